/*
 * A transparent, cancelable dialog of actions for one contact, which must be supplied through
 * setContactDetails. Its Share button opens a list dialog, built once and reused, that sends the
 * contact's name and data field by email through a chooser or by SMS with an empty recipient. Each
 * dial button carries a numeric tag that is parsed as a call priority and passed with the
 * contact's data field to DialHelper, after which the dialog closes.
 */
package com.example.ralririo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.ralririo.common.DialHelper;
import com.ralririo.data.ContactDetails;
import com.vips.ralririo.R;

public class ContactDetailsMenuDialog extends Dialog {
	
	/**
	 * Kept to start the share activities and to build the share list dialog.
	 */
	private Context context;
	private ContactDetails contactDetails = null;
	/**
	 * Created on the first Share click and reused after that.
	 */
	private AlertDialog mShareContactDialog;
    /**
     * The order matters: index 0 is handled as email and index 1 as SMS in shareContactListener.
     */
    private CharSequence[] itemShareContact = new CharSequence[] { "Email", "Message" };

	public ContactDetailsMenuDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public ContactDetailsMenuDialog(Context context) {
		super(context);
		this.context = context;
	}

	protected ContactDetailsMenuDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the layout's own drawing visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_contact_details_menu);

		initialization();
	}
	
	private void initialization() {				
		
		findViewById(R.id.btnShare).setOnClickListener(btnShareClickListener);
		findViewById(R.id.btnCasual).setOnClickListener(btnDialClickListener);
		findViewById(R.id.btnEmergency).setOnClickListener(btnDialClickListener);
		findViewById(R.id.btnUrgent).setOnClickListener(btnDialClickListener);
		findViewById(R.id.btnImportant).setOnClickListener(btnDialClickListener);		
	}
	
	/**
	 * The share listener reads this without a null check, unlike the dial listener, so it has to
	 * be set before Share is used.
	 */
	public void setContactDetails(ContactDetails contactDetails){
		this.contactDetails = contactDetails;
	}
	
	private AlertDialog createDialog(String title, CharSequence[] items, DialogInterface.OnClickListener positiveActionListener, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items,	positiveActionListener);
		// The empty listener still gives a Cancel button; the AlertDialog closes itself when it is
		// pressed.
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		return builder.create();
	}	
	
	private View.OnClickListener btnShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mShareContactDialog == null) {
				mShareContactDialog = createDialog("Share contact using..", itemShareContact, shareContactListener, context);
			}
			mShareContactDialog.show();
		}
	};
	
	private DialogInterface.OnClickListener shareContactListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int which) {
			if (which == 0) {
				// A mailto URI with an empty address leaves the recipient for the user to pick; a
				// null or empty name becomes "", so the text still has its fixed prefix.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				String name = "";
				if(!TextUtils.isEmpty(contactDetails.contactName)) name = contactDetails.contactName; 
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Info:" + name);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Contact Details of:" + name + "\n" + contactDetails.contactDataField);
				context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			} else if (which == 1) {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", "", null));
				String name = "";
				if(!TextUtils.isEmpty(contactDetails.contactName)) name = contactDetails.contactName;
				// sms_body and exit_on_sent are extras read by messaging apps; the sms: URI
				// carries no number.
				sendIntent.putExtra("sms_body", "Contact Details of:" + name + "\n" + contactDetails.contactDataField);
				sendIntent.putExtra("exit_on_sent", true);
				context.startActivity(sendIntent);
			}
		}
	};
	
	private View.OnClickListener btnDialClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(contactDetails == null || v.getTag() == null){ return ;}
			// The view's tag is the priority, e.g. tag "2" gives 2; a button without a tag, or no
			// contact set, returns before dialing.
			int callPriority = Integer.parseInt(v.getTag().toString());
			DialHelper.dialNumber(context, contactDetails.contactDataField, callPriority);
			dismiss();
		}
	};

}
