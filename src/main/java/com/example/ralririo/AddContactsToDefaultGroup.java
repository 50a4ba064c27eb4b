/*
 * Lets the user pick contacts who have a phone number and are not yet in the group held by
 * AppState, then, on Send, adds them to that group and texts each of them a fixed invitation. The
 * contacts come from a local SQL query built in onCreate and kept in lstContactList, which both
 * the list adapter and the background task read. A Send click runs addContactsToGroups, which
 * collects the selected rows, starts AddToGroupTask for the database work, and then calls
 * startGroupSMS, which sends on its own thread. The select-all checkbox swaps in a new adapter
 * instead of changing the existing one.
 */
package com.example.ralririo;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.adapters.AddToGroupsAdapter;
import com.ralririo.app.AppState;
import com.ralririo.common.Alert;
import com.ralririo.common.BaseActivity;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.ProgressWindow;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.GroupedContactAccess;
import com.ralririo.util.Utility;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

public class AddContactsToDefaultGroup extends BaseActivity implements View.OnClickListener
{
	private AddToGroupsAdapter adapter;
	private ListView lvContacts;
	private int groupId;
	/**
	 * AddToGroupTask looks up positions collected from adapter.lstContacts in this list, so both
	 * must hold the same rows in the same order; the adapter is built from this list, and the
	 * select-all listener rebuilds both together.
	 */
	private List<ContactDetails> lstContactList = null;
	/**
	 * Filled by addContactsToGroups and read by the SMS thread; each contact added here gets one
	 * invitation message.
	 */
	private List<ContactDetails> lstContactListSelected = new ArrayList<ContactDetails>();
	
	/**
	 * Kept as a field so the select-all listener can run it again when the box is unchecked.
	 */
	private String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_default_group);

		lvContacts = (ListView) findViewById(R.id.listContacts);

		// Joins each contact to its data rows and keeps only phone-number rows. It leaves out
		// contacts already linked to the current group and groups by contact id so each contact
		// appears once. Favourites come first, then contacts sorted by name; the group id is
		// pasted into the SQL text as a number.
		query = "select distinct a.*, b.*, a.data1 tbl_contact_data1 from tbl_contacts a "
				+ "inner join tbl_contact_data b on a._id = b._contact_id " + " where b._mime_type = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' and a._id not in ( select _contact_id from tbl_grouped_contacts where _group_id = "
				+ AppState.getInstance().getGroupData().groupId + ") group by b._contact_id  "
				+ " order by a._favourite desc, a._contact_name";

		groupId = AppState.getInstance().getGroupData().groupId;
		lstContactList = ContactsHelper.getContactListFromString(query);
		adapter = new AddToGroupsAdapter(AddContactsToDefaultGroup.this, lstContactList);
		adapter.isForDefaultGroup = true;
		lvContacts.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		findViewById(R.id.btnSend).setOnClickListener(this);
		findViewById(R.id.btnSend1).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txtGroupName)).setText("Invite a Friend");
		 ((CheckBox)findViewById(R.id.cbSelectAll)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked builds a new adapter over the same list with isSelectAll set. Unchecked
				// first reloads the rows from the query, so the new adapter starts from freshly
				// loaded items rather than the ones select-all worked on.
				if(isChecked){
					adapter = new AddToGroupsAdapter(AddContactsToDefaultGroup.this, lstContactList);
					adapter.isSelectAll=true;
					adapter.needToConsiderUnselectAll = false;
					lvContacts.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else{
					lstContactList = ContactsHelper.getContactListFromString(query);
					adapter = new AddToGroupsAdapter(AddContactsToDefaultGroup.this, lstContactList);
					adapter.isSelectAll=false;
					adapter.needToConsiderUnselectAll = true;
					lvContacts.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				
			}
		});

		sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(INTENT_MSG_SENT), 0);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v)
	{
		// Views are matched by comparing them with findViewById results; Back leaves with
		// RESULT_CANCELED, and either send button takes the same path.
		if (v == findViewById(R.id.imgBack) || v == findViewById(R.id.llBack))
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (v == findViewById(R.id.btnSend) || v == findViewById(R.id.btnSend1))
		{
			addContactsToGroups();
		}
	}

	/**
	 * Walks the adapter's list and records both the index and the item of every selected contact.
	 * For example, if items 0 and 2 are selected, positions [0, 2] go to AddToGroupTask and both
	 * contacts go to the SMS list. The task is started before the empty check, and it only runs
	 * when at least one contact is selected.
	 */
	private void addContactsToGroups()
	{
		ArrayList<Integer> contactPositionList = new ArrayList<Integer>();

		if (adapter.lstContacts != null)
		{
			// Clears any contact list staged in AppState for a new group before this selection is
			// processed.
			AppState.getInstance().setListForNewGroup(null);

			for (int i = 0; i < adapter.lstContacts.size(); i++)
			{
				if (adapter.lstContacts.get(i).isSelected)
				{
					contactPositionList.add(i);
					lstContactListSelected.add(adapter.lstContacts.get(i));
				}
			}

			if (contactPositionList != null && contactPositionList.size() > 0)
			{
				new AddToGroupTask().execute(contactPositionList);
			}

			// With nothing selected, an alert is shown and the method returns, so no message is
			// sent.
			if (lstContactListSelected.size() == 0)
			{
				Alert alert = new Alert(getString(R.string.app_name), "Select any contact before continue");
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alert.show(this);
				return;
			}
			// Start multiple sms code
			startGroupSMS();
		}
	}

	private PendingIntent sentIntent;
	public static final String INTENT_MSG_SENT = "smartcomm.msg.sent";

	/**
	 * The same message parts go to every selected contact. A failure for one number is caught
	 * inside the loop, so the remaining contacts are still sent to. Null sent and delivery intents
	 * are passed, so no per-message result comes back.
	 */
	private void startGroupSMS()
	{

		SmsManager smsManager = SmsManager.getDefault();
		String msg = " Hi,\n\nI would recommend you to use Ralririo, the dialer app which facilitates making and recieving  priority tagged calls.\n Download RalriRio:\nhttp://get.dialerapp.example/\n www.dialerapp.example/";

		// divideMessage splits the text into SMS-sized parts, which sendMultipartTextMessage then
		// sends together as one message.
		final ArrayList<String> parts = smsManager.divideMessage(msg);

		if (smsManager != null)
		{
			new Thread(new Runnable() {
				public void run()
				{
					for (ContactDetails contactDetails : lstContactListSelected)
					{
						try
						{
							// contactDataField is used as the destination; because of the query's
							// mime-type filter, it comes from a phone-number row.
							smsManager.sendMultipartTextMessage(contactDetails.contactDataField, null, parts, null, null);
						}
						catch (Exception e)
						{
							// toasts must be shown on the UI thread
							runOnUiThread(new Runnable() {
								public void run()
								{
									Utility.showToast(AddContactsToDefaultGroup.this, "Could not send SMS as the phone number seems to be invalid.");
								}
							});
						}
					}
				}
			}).start();
			// The activity finishes right away while sending continues on the thread, and its
			// progress window is closed first. AddToGroupTask also calls finish when it completes.
			ProgressWindow.close();
			finish();
		}
	}

	private void moveToMainActivity()
	{
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Shows a progress window on the UI thread, writes one group link per selected position in the
	 * background, then closes the window and finishes the activity.
	 */
	class AddToGroupTask extends AsyncTask<List<Integer>, Void, Void>
	{
		/**
		 * Created with the task object, which happens on the UI thread when the task is
		 * constructed in addContactsToGroups.
		 */
		GroupedContactAccess access = new GroupedContactAccess(AddContactsToDefaultGroup.this);
		GroupedContactData contactData;
		ContactDetails details;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ProgressWindow.show(AddContactsToDefaultGroup.this, "Please wait...");
		}

		@Override
		protected Void doInBackground(List<Integer>... params)
		{
			List<Integer> positions = params[0];

			for (Integer pos : positions)
			{
				// pos is an index into the adapter's list, used here on lstContactList; see the
				// rule on that field.
				details = lstContactList.get(pos);

				contactData = new GroupedContactData();
				contactData.groupId = groupId;
				contactData.contactId = details.contactId;
				// Records the membership in the app's own grouped-contacts table; the next line
				// passes the native contact id to addToGroup along with the same group id.
				access.insert(contactData);

				addToGroup(details.nativeContactId, groupId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// The progress window is closed before finish so it does not outlive the activity.
			ProgressWindow.close();

			finish();
		}
	}
}
