/*
 * Edits one existing device contact taken from the shared AppState. The form is filled with its
 * name, phone and e-mail rows, groups, ringtone and photo, and the user can add or remove rows and
 * pick a new photo or ringtone. On save, the changes go to the Android contacts provider and are
 * mirrored into the app's local SQLite tables. Each phone or e-mail row view carries its source
 * ContactPropertiesData as its tag, which is null for rows added on screen, and deletedData
 * collects the tags of removed rows. This lets the save choose update, insert or delete for each
 * row. Group choices are kept as positions into groupList in seletedGroupPositions, and the form
 * is rebuilt on every onResume.
 */
package com.example.ralririo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralririo.adapters.AccountAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.ProgressWindow;
import com.ralririo.data.AccountData;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.ContactPropertiesData;
import com.ralririo.data.GroupData;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.db.access.ContactPropertiesAccess;
import com.ralririo.db.access.GroupDataAccess;
import com.ralririo.db.access.GroupedContactAccess;
import com.ralririo.util.ImageLoader;
import com.ralririo.util.ImageUtils;
import com.ralririo.util.Utility;
import com.vips.ralririo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EditContactsActivity extends Activity {

	private static final String MIMETYPE_RALRIRIO_TOKEN = "vnd.android.cursor.item/callzapptoken";
	/**
	 * Shared by the two row loaders: each stored phone or e-mail row is inflated into this field
	 * before it is added, so after loading it points at the last row built.
	 */
	private LinearLayout newRow;
	private LayoutInflater inflater;
	private TextView txtAddEmail;
	private TextView txtAddPhone;
	/**
	 * Localized phone type labels (Home, Work, Mobile, Other) built in initialization. Every phone
	 * and e-mail spinner uses this list, so a spinner position is an index into contactTypes or
	 * EMAIL_TYPES.
	 */
	private ArrayList<String> spinnerlist;
	/**
	 * Phone type constants in spinner order: TYPE_HOME (1), TYPE_WORK (3), TYPE_MOBILE (2),
	 * TYPE_OTHER (7).
	 */
	private ArrayList<Integer> contactTypes;
	// The same spinner positions (Home, Work, Mobile, Other) as e-mail type constants.
	private static final List<Integer> EMAIL_TYPES = Arrays.asList(Email.TYPE_HOME, Email.TYPE_WORK,
			Email.TYPE_MOBILE, Email.TYPE_OTHER);
	private LinearLayout llPhoneContainer;
	private LinearLayout llEmailContainer;
	private Spinner spinnerAccountType;
	/**
	 * Filled only by onAccountsUpdated; initialization resets it to an empty list on each resume,
	 * so the account spinner has nothing to select until that method runs.
	 */
	private ArrayList<AccountData> mAccounts;
	private AccountAdapter mAccountAdapter;
	private ArrayList<GroupData> groupList;
	// array used to store state values for groups
	public ArrayList<Integer> seletedGroupPositions = new ArrayList<Integer>();
	/**
	 * Group names in groupList order, used as the multi-choice dialog items. It is only reassigned
	 * when the loaded group list is non-empty.
	 */
	public String[] groupItems;
	private TextView txtSelectedGroups;
	private ImageView imgContactImage;
	private TextView txtSelectedRingtone;
	/**
	 * Set from the ringtone picker result. While non-null, it stops onResume from overwriting the
	 * shown ringtone label, and the save writes it to the contact.
	 */
	private Uri selectedRingtoneUri;
	private String contactName;
	private AccountData mSelectedAccount;
	private AlertDialog mDialog;
	/**
	 * The order is significant: imagePickerListener treats index 0 as the camera and index 1 as
	 * the gallery.
	 */
	private CharSequence[] itemImagePicker = { "Camera", "Gallery" };
	private static final int REQUEST_CODE_CAMERA = 2001;
	private static final int REQUEST_CODE_GALLERY = 2002;
	/**
	 * Base name of the temp photo file ContactPhotos/<name>.jpg under the app's external files
	 * directory. The camera and gallery write it; setContactImage, rotateImage and setContactPhoto
	 * read it; saveContactImage deletes it.
	 */
	private static final String TEMP_CONTACT_IMAGE_FILE_NAME = "0000";
	/**
	 * Rebuilt on each save with the local records to persist. Entries with id -1 are inserted into
	 * the local table; the rest are updated by their id.
	 */
	private ArrayList<ContactPropertiesData> contactDataList = new ArrayList<>();
	private ContactDetails contactDetails;
	private String lookUpKey;
	/**
	 * Set only by setContactImage once a picked image decodes. It keeps setContactDetails from
	 * reloading the stored photo over the picked one, and makes the save upload the temp file.
	 */
	private boolean isImageReplaced=false;
	/**
	 * Tags of rows removed on screen, which are null for rows that were also added on screen. The
	 * save uses it twice: for provider deletes inside the batch and, after the batch succeeds, for
	 * local deletes by id.
	 */
	private ArrayList<ContactPropertiesData> deletedData =new ArrayList<ContactPropertiesData>();
	private String selectedGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the layout is set here. Everything else is bound in onResume, which also runs after
		// the camera, gallery and ringtone pickers return.
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_new_contact);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the phone and e-mail rows and the group selection are
		// reloaded from stored data each time the screen comes back.
		initialization();
	}

	/**
	 * Without contact details in AppState the screen closes at once. Otherwise it builds the type
	 * labels, wires the views, hides the account row, loads the rows and groups, and shows the
	 * ringtone unless one was just picked.
	 */
	private void initialization() {
		contactDetails=AppState.getInstance().getContactDetails();
		if(contactDetails!=null){
		spinnerlist = new ArrayList<>();
		contactTypes = new ArrayList<>();
		contactTypes.add(Phone.TYPE_HOME);
		contactTypes.add(Phone.TYPE_WORK);
		contactTypes.add(Phone.TYPE_MOBILE);
		contactTypes.add(Phone.TYPE_OTHER);
		// The labels are added in contactTypes order, which keeps spinner position i paired with
		// contactTypes.get(i); for example, position 2 gives the Mobile label and TYPE_MOBILE.
		Iterator<Integer> iter = contactTypes.iterator();
		while (iter.hasNext())
			spinnerlist.add(Phone.getTypeLabel(getResources(), iter.next(),
					getString(R.string.undefinedTypeLabel)).toString());

		txtAddPhone = (TextView) findViewById(R.id.txtAddPhone);
		txtAddEmail = (TextView) findViewById(R.id.txtAddEmail);
		// Both add links share one listener, which tells them apart by view identity.
		txtAddEmail.setOnClickListener(addRowClickListener);
		txtAddPhone.setOnClickListener(addRowClickListener);
		((LinearLayout) findViewById(R.id.llGroups))
				.setOnClickListener(clickListener);
		llPhoneContainer = (LinearLayout) findViewById(R.id.llPhoneContainer);
		llEmailContainer = (LinearLayout) findViewById(R.id.llEmailContainer);
		spinnerAccountType = (Spinner) findViewById(R.id.spinnerAccountYpe);
		txtSelectedGroups = (TextView) findViewById(R.id.txtSelectedGroups);
		imgContactImage = (ImageView) findViewById(R.id.imgContact);
		imgContactImage.setOnClickListener(clickListener);
		txtSelectedRingtone = (TextView) findViewById(R.id.txtSelectedRingtone);
		((LinearLayout) findViewById(R.id.llRingTone))
				.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.txtSave)).setOnClickListener(clickListener);
		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.llBack)).setOnClickListener(clickListener);
		((TextView)findViewById(R.id.txtSave)).setText("Update");
		((TextView) findViewById(R.id.txtCancel)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.llACcountType)).setVisibility(View.GONE);
		inflater = getLayoutInflater();
		// Inflated with no parent, so the inflated root's own layout parameters are not applied
		// until the row is added to a container.
		newRow = (LinearLayout) inflater.inflate(R.layout.layout_item_add_contact_entry, null);
		// A fresh empty list on every resume; the adapter is bound to this same list object, so
		// onAccountsUpdated can refill it and notify the adapter.
		mAccounts = new ArrayList<AccountData>();
		mAccountAdapter = new AccountAdapter(this, mAccounts);
		spinnerAccountType.setAdapter(mAccountAdapter);
		
		setContactDetails();
		// Rebuilds groupList from the local group table and replaces seletedGroupPositions with
		// the stored assignments, so group choices not yet saved are reset on resume.
		setMappedGoups();
		
		// A ringtone picked on this screen stays shown until it is saved.
		if(selectedRingtoneUri==null)
		getcustomRingTone();
		}else{
			// No contact to edit, so the activity closes without showing the form.
			finish();
		}
	}

	/**
	 * Fills the name field, the photo (unless a picked one is waiting to be saved), the account
	 * selection and the phone and e-mail rows.
	 */
	private void setContactDetails() {
		if(contactDetails!=null){
		((EditText)findViewById(R.id.etContactName)).setText(contactDetails.contactName);
		ImageLoader.context = this;
		// onActivityResult runs before onResume, so a photo just picked has already set this flag
		// and is not replaced by the stored one.
		if(!isImageReplaced){
		ImageLoader.loadToView(contactDetails.lookUpKey, imgContactImage);
		}
		setAccountSpinner();
		// The rows are rebuilt from the stored data, so removals not yet saved are undone too.
		deletedData.clear();
		setPhoneLayouts();
		setEmailLayouts();
		}
	}

	/**
	 * Selects the first account whose name equals the contact's account name, ignoring case. With
	 * no match, an empty list or no account name, the selection is left as it is.
	 */
	private void setAccountSpinner() {
		if(contactDetails!=null){
		if(contactDetails.accountName!=null && spinnerAccountType!=null){
			if (mAccounts != null && mAccounts.size() > 0) {
				for (int i = 0; i < mAccounts.size(); i++) {
					if (mAccounts.get(i).mName.equalsIgnoreCase(contactDetails.accountName)) {
						spinnerAccountType.setSelection(i);
						break;
					}
				}
			}
		}
		}
	}

	/**
	 * Loads the contact's e-mail records from the local properties table by local contact id and
	 * rebuilds the e-mail container with one editable row each. It uses the phone label list for
	 * the type spinner.
	 */
	private void setEmailLayouts() {
		ArrayList<ContactPropertiesData> contactData=new ArrayList<ContactPropertiesData>();
		ContactPropertiesAccess access =new ContactPropertiesAccess(this);
		
		String whereCondition="_mime_type = 'vnd.android.cursor.item/email_v2' and _contact_id = "+contactDetails.contactId;
		
		contactData = (ArrayList<ContactPropertiesData>) access.select(whereCondition, null);
		llEmailContainer.removeAllViews();
		TextView txtRemove=null;
		Spinner spinnerType=null;
		int selectedItem=0;
		if(contactData!=null && contactData.size()>0){
		for(ContactPropertiesData contactPropertiesData :contactData){
		newRow = (LinearLayout) inflater.inflate(R.layout.layout_item_add_contact_entry, null);
		txtRemove =(TextView) newRow.findViewById(R.id.txtRemove);
		spinnerType=(Spinner) newRow.findViewById(R.id.spinnerType);
		// The tag set on the remove link is not read by removeRowClickListener, which finds the
		// row through getParent instead.
		txtRemove.setTag(newRow);
		txtRemove.setOnClickListener(removeRowClickListener);
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, R.layout.layout_spinner_item, spinnerlist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(dataAdapter);
		// contactFieldType is a numeric string. For example, "2" parses to Email.TYPE_WORK, which
		// is at index 1 and shows Work. A type outside the list, such as a custom type, gives -1.
		// A non-numeric value makes Integer.valueOf throw NumberFormatException, which this method
		// does not catch.
		selectedItem=EMAIL_TYPES.indexOf(Integer.valueOf(contactPropertiesData.contactFieldType));
		// An unmatched type falls back to the last entry (Other).
		if(selectedItem>=0)
		spinnerType.setSelection(selectedItem);
		else
			spinnerType.setSelection(spinnerlist.size()-1);
		
		((EditText) newRow.findViewById(R.id.etContactData)).setText(contactPropertiesData.contactDataField);
		((EditText) newRow.findViewById(R.id.etContactData)).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The row keeps its source record, so the save updates that provider row by its native row
		// id instead of inserting a new one.
		newRow.setTag(contactPropertiesData);
		llEmailContainer.addView(newRow);
		}
		}
	}

	/**
	 * Same as setEmailLayouts for phone records. The spinner position is found by comparing label
	 * text through getContentTypePosition, not by looking up the type constant.
	 */
	private void setPhoneLayouts() {
		ArrayList<ContactPropertiesData> contactData=new ArrayList<ContactPropertiesData>();
		ContactPropertiesAccess access =new ContactPropertiesAccess(this);
		String whereCondition="_mime_type = 'vnd.android.cursor.item/phone_v2' and _contact_id = "+contactDetails.contactId;
		contactData =(ArrayList<ContactPropertiesData>) access.select(whereCondition, null);
		llPhoneContainer.removeAllViews();
		TextView txtRemove;
		Spinner spinnerType;
		int selectedItem=0;
		if(contactData!=null && contactData.size()>0){
			for(ContactPropertiesData contactPropertiesData :contactData){
		newRow = (LinearLayout) inflater.inflate(R.layout.layout_item_add_contact_entry, null);
		txtRemove=(TextView) newRow.findViewById(R.id.txtRemove);
		spinnerType=(Spinner) newRow.findViewById(R.id.spinnerType);
		txtRemove.setTag(newRow);
		txtRemove.setOnClickListener(removeRowClickListener);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, R.layout.layout_spinner_item, spinnerlist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(dataAdapter);
		selectedItem=getContentTypePosition(contactPropertiesData.contactFieldType);
		// getContentTypePosition returns spinnerlist.size() when no label matched. For example,
		// type "5" (TYPE_FAX_HOME) matches none of the four labels, gives 4, and falls back to
		// Other.
		if(selectedItem<spinnerlist.size())
		spinnerType.setSelection(getContentTypePosition(contactPropertiesData.contactFieldType));
		else
			spinnerType.setSelection(spinnerlist.size()-1);
		
		((EditText) newRow.findViewById(R.id.etContactData)).setText(contactPropertiesData.contactDataField);
		((EditText) newRow.findViewById(R.id.etContactData)).setInputType(InputType.TYPE_CLASS_PHONE);
		newRow.setTag(contactPropertiesData);
		llPhoneContainer.addView(newRow);
		}
		}
	}

	private View.OnClickListener addRowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == txtAddEmail)
				addNewEmailRows();
			else if (v == txtAddPhone)
				addNewPhoneRows();
		}
	};

	/**
	 * Removes the row holding the clicked remove link from its container and records that row's
	 * tag. This relies on the link being a direct child of the row's root layout.
	 */
	private View.OnClickListener removeRowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
				LinearLayout layout=((LinearLayout)v.getParent());
				((LinearLayout)layout.getParent()).removeView(layout);
				ContactPropertiesData data=(ContactPropertiesData) layout.getTag();
				// A null tag, from a row added on this screen, is recorded too; both delete passes
				// skip null entries.
				deletedData.add(data);
			}
	};

	/**
	 * A new row has a null tag, so the save inserts it rather than updating. The spinner starts at
	 * position 0, so an untouched row is saved as Home.
	 */
	private void addNewEmailRows() {
		LinearLayout newRow = (LinearLayout) inflater
				.inflate(R.layout.layout_item_add_contact_entry,
						null);
		TextView txtRemove = (TextView) newRow
				.findViewById(R.id.txtRemove);
		Spinner spinnerType = (Spinner) newRow
				.findViewById(R.id.spinnerType);
		txtRemove.setTag(newRow);
		txtRemove.setOnClickListener(removeRowClickListener);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, R.layout.layout_spinner_item, spinnerlist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(dataAdapter);
		newRow.setTag(null);
		((EditText) newRow.findViewById(R.id.etContactData))
				.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		llEmailContainer.addView(newRow);
	}

	/**
	 * Same as addNewEmailRows, but with phone input and the phone container; an untouched spinner
	 * saves TYPE_HOME.
	 */
	private void addNewPhoneRows() {
		LinearLayout newRow = (LinearLayout) inflater
				.inflate(R.layout.layout_item_add_contact_entry,
						null);
		TextView txtRemove = (TextView) newRow
				.findViewById(R.id.txtRemove);
		Spinner spinnerType = (Spinner) newRow
				.findViewById(R.id.spinnerType);
		txtRemove.setTag(newRow);
		txtRemove.setOnClickListener(removeRowClickListener);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, R.layout.layout_spinner_item, spinnerlist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(dataAdapter);
		newRow.setTag(null);
		((EditText) newRow.findViewById(R.id.etContactData))
				.setInputType(InputType.TYPE_CLASS_PHONE);
		llPhoneContainer.addView(newRow);
	}
	
	/**
	 * Replaces the account list with the given accounts whose type contains "google" or whose name
	 * contains "Phone", then reselects the contact's account. One account with no matching
	 * authenticator makes getAuthenticatorDescription throw, which ends the loop.
	 */
	public void onAccountsUpdated(Account[] accounts) {
		mAccounts.clear();
		AuthenticatorDescription[] accountTypes = AccountManager.get(this).getAuthenticatorTypes();
		for (int i = 0; i < accounts.length; i++) {
			String systemAccountType = accounts[i].type;
			AuthenticatorDescription ad = getAuthenticatorDescription(
					systemAccountType, accountTypes);
			AccountData data = new AccountData(accounts[i].name, ad, this);
			if(data.mType.contains("google")||data.mName.contains("Phone")){
				mAccounts.add(data);
			}
		}
		mAccountAdapter.notifyDataSetChanged();
		setAccountSpinner();
	}

	/**
	 * Linear search by account type. Returns the first match and throws a RuntimeException when
	 * none of the entries matches.
	 */
	private static AuthenticatorDescription getAuthenticatorDescription(
			String type, AuthenticatorDescription[] dictionary) {
		for (int i = 0; i < dictionary.length; i++) {
			if (dictionary[i].type.equals(type)) {
				return dictionary[i];
			}
		}
		throw new RuntimeException("Unable to find matching authenticator");
	}

	/**
	 * Compares the clicked view with fresh findViewById results on each click. The group dialog
	 * opens only when groups exist. Save runs SaveContactTask in the background. Back and Cancel
	 * both close the screen without saving.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == (LinearLayout) findViewById(R.id.llGroups)) {
				if (groupList != null && groupList.size() > 0)
					showgroupSelectDialog();
			} else if (v == imgContactImage)
				startCameraActivity();
			else if (v == (LinearLayout) findViewById(R.id.llRingTone))
				startRingtonePicker();
			else if (v==(TextView)findViewById(R.id.txtSave))
				new SaveContactTask().execute();
			else if (v==(ImageView)findViewById(R.id.imgBack)||v==(LinearLayout)findViewById(R.id.llBack))
				moveBack();
			else if (v==(TextView)findViewById(R.id.txtCancel))
				moveBack();
		}

	};

	/**
	 * Shows every group with its checked state from getCheckedGroups. Each tick edits
	 * seletedGroupPositions immediately; Save only refreshes the label, and Cancel does not undo
	 * ticks already made.
	 */
	private void showgroupSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Groups");

		builder.setMultiChoiceItems(groupItems, getCheckedGroups(),
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int indexSelected, boolean isChecked) {
						if (isChecked) {
							// If user select a item then add it in selected
							// items
							seletedGroupPositions.add(indexSelected);
						} else if (seletedGroupPositions != null
								&& groupList != null) {
							// if the item is already selected then remove it
							if (seletedGroupPositions.contains(indexSelected)) {
								// Boxing the index makes this remove(Object), which removes by
								// value; remove(int) would instead delete the element at that list
								// index.
								seletedGroupPositions.remove(Integer
										.valueOf(indexSelected));
							}
						}
					}
				}).setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// For example, ticked positions [0, 2] over groups Family, Work, Friends
						// give "Family,Friends," and the trailing comma is cut. With nothing
						// ticked, the label keeps its previous text.
						String groups = "";
						if (seletedGroupPositions != null
								&& seletedGroupPositions.size() > 0) {
							for (int pos : seletedGroupPositions) {
								groups += groupList.get(pos).groupName + ",";
							}
						}
						if (groups.length() > 0 && groups.contains(",")) {
							groups = groups.substring(0, groups.length() - 1);
							txtSelectedGroups.setText(groups);
						}
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens the system ringtone picker with the silent option hidden and the default option shown.
	 * Request code 999 is matched in onActivityResult.
	 */
	public void startRingtonePicker() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_RINGTONE);
		startActivityForResult(intent, 999);
	}

	/**
	 * Runs on the background thread of SaveContactTask. An empty trimmed name saves nothing, but
	 * the task still closes the screen. Otherwise it builds one ordered batch for the name, each
	 * non-empty phone and e-mail row, and each removed row. It writes any new photo directly,
	 * applies the batch, and then updates groups, local tables and the ringtone.
	 */
	protected void updateContact() {
		contactDataList.clear();
		contactName = ((EditText) findViewById(R.id.etContactName)).getText().toString().trim();
		if (contactName.length() >= 1) {
			final String RALRIRIO_TOKEN = String.format(
					"RALRIRIO_TOKEN_%d", System.currentTimeMillis());
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			int rawContactUpdateIndex = ops.size();

			// The name row is found through the first raw contact that getRawContatId returns for
			// the native contact id.
			String where1 = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?" ;
	        String[] params1 = new String[] {
	                ""+getRawContatId(contactDetails.nativeContactId),
	                StructuredName.CONTENT_ITEM_TYPE};

	        // The whole typed name goes into the given-name column, and the display and family
	        // names are blanked.
	        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
	                .withSelection(where1, params1) 
	                .withValue(StructuredName.DISPLAY_NAME, "")
	                .withValue(StructuredName.FAMILY_NAME, "")
	                .withValue(StructuredName.GIVEN_NAME, contactName)
	                .withYieldAllowed(true)
	                .build());
			// FOR ADDING NUMBER OF PHONE ROWS
			for (int i = 0; i < llPhoneContainer.getChildCount(); i++) {
				View v = llPhoneContainer.getChildAt(i);
				Spinner spinnerType = (Spinner) v
						.findViewById(R.id.spinnerType);
				EditText etPhone = (EditText) v
						.findViewById(R.id.etContactData);
				// Spinner positions map to contactTypes in the same order the labels were built,
				// so position 2 gives TYPE_MOBILE. Email rows use EMAIL_TYPES in that order.
				int phoneType = contactTypes.get(spinnerType
						.getSelectedItemPosition());
				String phone = etPhone.getText().toString().trim();
				// Blank rows are skipped entirely, so clearing the text of an existing number
				// neither updates nor deletes it.
				if (phone != null && phone.length() > 0) {
					ContactPropertiesData data = (ContactPropertiesData) v.getTag();
					if(data!=null){
							// The provider receives the number as typed, while the local record
							// stores it with separators stripped: for example, "(555) 123-4567"
							// stays as is on the device and becomes "5551234567" locally.
							ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				                    .withSelection(ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/phone_v2'", new String[] {data.nativeRowId+""} )
				                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				                    .withValue(Phone.DATA1,phone)
				                    .withValue(Phone.TYPE,phoneType)
				                    .withYieldAllowed(true)
				                    .build());
					data.contactDataField = PhoneNumberUtils.stripSeparators(phone);
					data.contactFieldType = phoneType + "";
					addToContactDataList(data);
					}else{
						// A new number is inserted against the raw contact id. Its local record
						// gets id -1, so insertContactToLocalDb inserts it and looks up its new
						// provider row id after the batch.
						ContentValues contentValues=new ContentValues();
						contentValues.put(Phone.RAW_CONTACT_ID, getRawContatId(contactDetails.nativeContactId));
						contentValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
						contentValues.put(Phone.DATA1,phone);
						contentValues.put(Phone.TYPE,phoneType);
						ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							    .withValues(contentValues)
							    .build());
						
						ContactPropertiesData propertiesData=new ContactPropertiesData();
						propertiesData.contactDataField=phone;
						propertiesData.contactMimeType=Phone.CONTENT_ITEM_TYPE;
						propertiesData.contactFieldType=phoneType+"";
						propertiesData.id=-1;
						
						addToContactDataList(propertiesData);
					}

					
				}
			}
			// FOR ADDING NUMBER OF EMAL ROWS
			for (int i = 0; i < llEmailContainer.getChildCount(); i++) {
				View v = llEmailContainer.getChildAt(i);
				Spinner spinnerType = (Spinner) v
						.findViewById(R.id.spinnerType);
				EditText etEmail = (EditText) v
						.findViewById(R.id.etContactData);
				int emailType = EMAIL_TYPES.get(spinnerType
						.getSelectedItemPosition());
				String email = etEmail.getText().toString().trim();
				if (email != null && email.length() > 0) {
					ContactPropertiesData data = (ContactPropertiesData) v.getTag();
					if(data!=null){
						ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/email_v2'", new String[] {data.nativeRowId+""} )
								.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
								.withValue(Email.DATA1,email)
								.withValue(Email.TYPE,emailType)
								.withYieldAllowed(true)
								.build());
						// Unlike phone numbers, the e-mail text is stored locally exactly as
						// trimmed.
						data.contactDataField = email;
						data.contactFieldType = emailType + "";
						addToContactDataList(data);
					}else{
						ContentValues contentValues=new ContentValues();
						contentValues.put(Email.RAW_CONTACT_ID, getRawContatId(contactDetails.nativeContactId));
						contentValues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
						contentValues.put(Email.DATA1,email);
						contentValues.put(Email.TYPE,emailType);
						ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							    .withValues(contentValues)
							    .build());
						
						ContactPropertiesData propertiesData=new ContactPropertiesData();
						propertiesData.contactDataField=email;
						propertiesData.contactMimeType=Email.CONTENT_ITEM_TYPE;
						propertiesData.contactFieldType=emailType+"";
						propertiesData.id=-1;
						
						addToContactDataList(propertiesData);
					}
				}
					
			}
			// Removed numbers are matched in the provider by their native row id, since the local
			// number has its separators stripped; removed e-mails by raw contact, mimetype, type and
			// value. Null entries come from rows added and removed on this screen, and they are
			// skipped.
			if(deletedData!=null && deletedData.size()>0){
				for(ContactPropertiesData propertiesData:deletedData){
					if(propertiesData!=null){
						if(propertiesData.contactMimeType.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)){
							String mimetype = ContactsContract.Data.MIMETYPE + "=?";

							String WHERE = ContactsContract.Data._ID + " = ? AND " + mimetype;
							String[] whereParameters = new String[] {propertiesData.nativeRowId+"",
									Phone.CONTENT_ITEM_TYPE};
							
							ops.add(ContentProviderOperation
									.newDelete(Data.CONTENT_URI)
									.withSelection(WHERE, whereParameters)
									.build());
						}else if(propertiesData.contactMimeType.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)){
							String mimetype = ContactsContract.Data.MIMETYPE + "=?";
							String addressClause = ContactsContract.CommonDataKinds.Email.ADDRESS + " =?";
							String emailTypeClause = ContactsContract.CommonDataKinds.Email.TYPE + " =?";

							// The delete matches the stored type string and address from the
							// removed row's record. For example, type "1" and a given address
							// delete every e-mail row of that raw contact with both values.
							String WHERE = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + mimetype + " AND " + emailTypeClause + " AND "  + addressClause ;
							String[] whereParameters = new String[] {getRawContatId(contactDetails.nativeContactId)+"",
									Email.CONTENT_ITEM_TYPE,
									String.valueOf(propertiesData.contactFieldType),
									propertiesData.contactDataField};
							
							ops.add(ContentProviderOperation
									.newDelete(Data.CONTENT_URI)
									.withSelection(WHERE, whereParameters)
									.build());
						}
					}
				}
			}
			// The photo is written through separate resolver calls before the batch, so it is kept
			// even if applyBatch then fails.
			if(isImageReplaced){
				setContactPhoto();
			}
			try {
				// The operations run in list order, with yield points allowed between the update
				// operations. If this throws a RemoteException or OperationApplicationException,
				// none of the steps below run.
				ContentProviderResult[] res = getContentResolver().applyBatch(ContactsContract.AUTHORITY,ops);
				if(res!=null && res[0]!=null){
					Uri uri=res[0].uri;
				}
				// The order matters: insertContactToNativeGroup also clears the contact's local
				// group rows, which insertContactToLocalGroupDb then refills.
				// insertContactToLocalDb needs the provider rows inserted by the batch to find
				// their native row ids.
				insertContactToNativeGroup();
				insertContactToLocalDb();
				insertContactToLocalGroupDb();
				setcustomRingTone();
				deleteContactData();
				setUpdatedContactDetails();
			} catch (RemoteException  | OperationApplicationException e2) {
				e2.printStackTrace();
				// toasts must be shown on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Utility.showToast(EditContactsActivity.this, "Could not save the contact.");
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Reloads the contact by its local id and replaces AppState's copy with the first result. With
	 * no result, the old copy stays in AppState.
	 */
	private void setUpdatedContactDetails() {
		 ArrayList<ContactDetails> lstContactList=(ArrayList<ContactDetails>) ContactsHelper.getInstance(this).getContactByMimeTypeAndId(StructuredName.CONTENT_ITEM_TYPE,contactDetails.contactId);
		 if(lstContactList!=null && lstContactList.size()>0)
			 AppState.getInstance().setContactDetails(lstContactList.get(0));
	}
	
	/**
	 * Adds one local group row per selected position, using the group ids in groupList. This runs
	 * after deleteContactFromLocalGroup has cleared this contact's rows, so the table is rebuilt
	 * from the current selection.
	 */
	private void insertContactToLocalGroupDb() {
		if(seletedGroupPositions!=null && seletedGroupPositions.size()>0){
			GroupedContactData data;
			GroupedContactAccess access =new GroupedContactAccess(this);
			for (int index : seletedGroupPositions) {
				data=new GroupedContactData();
				data.groupId=groupList.get(index).groupId;
				data.contactId=contactDetails.contactId;
				access.insert(data);
			}
		}
	}

	private void addToContactDataList(String contactDataField,
			String contactMimeType, String contactMimeTypeData) {
		ContactPropertiesData data = new ContactPropertiesData();
		
		data.contactDataField=contactDataField;
		data.contactMimeType=StructuredName.CONTENT_ITEM_TYPE;
		data.contactFieldType="data2";
		contactDataList .add(data);
	}
	
	private void addToContactDataList(ContactPropertiesData data) {
		contactDataList .add(data);
	}

	/**
	 * Caches the provider's current photo for the contact under its lookup key, through the photo
	 * URI on Honeycomb and later or the photo id before that. The temp file is then deleted, even
	 * when no photo was found.
	 */
	private void saveContactImage() {
		String photoUri = getPhotoUri();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (photoUri != null && photoUri.length() > 0) {
				ImageUtils.saveContactImage(this, contactDetails.lookUpKey,contactDetails.contactId);
			}
		} else {
			if (photoUri != null && photoUri.length() > 0) {
				Bitmap bmp = ContactsHelper.getInstance(this)
						.queryContactImage(Integer.parseInt(photoUri));
				ImageUtils.saveContactImage(this, bmp, contactDetails.lookUpKey);
			}
		}

		File file = getTempContactImageFile();
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns PHOTO_URI, which may be null, on Honeycomb and later; before that it returns
	 * PHOTO_ID as a decimal string. It returns null when no contact row matches the native id.
	 */
	private String getPhotoUri() {
		String photoUri = null;
		String[] PROJECTION = { Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.PHOTO_URI
				: Contacts.PHOTO_ID };
		Cursor cur = getContentResolver().query(Contacts.CONTENT_URI,
				PROJECTION, Contacts._ID + " = ?", new String[] { "" + contactDetails.nativeContactId }, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				cur.moveToFirst();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					photoUri = cur.getString(cur
							.getColumnIndex(Contacts.PHOTO_URI));

				} else {
					photoUri = "" + cur.getInt(cur.getColumnIndex(Contacts.PHOTO_ID));
				}
			}
			cur.close();
		}
		return photoUri;
	}
	
/**
 * Removes the raw contact from every listed group on the device and clears the local group rows,
 * then adds device membership for each selected group. Each local groupId is used as the
 * provider's group row id.
 */
private void insertContactToNativeGroup() {
	deleteContactFromGroup();
	deleteContactFromLocalGroup();
	if(seletedGroupPositions!=null && seletedGroupPositions.size()>0){
		for (int index : seletedGroupPositions) {
			addToGroup(contactDetails.nativeContactId, groupList.get(index).groupId);
		}
	}
}

	private void deleteContactFromLocalGroup() {
		GroupedContactAccess  access=new GroupedContactAccess(this);
		String where="_contact_id = "+contactDetails.contactId;
		// Removes every local group assignment of this contact by local contact id.
		RalriRio.sqLiteDatabase.execSQL("delete from tbl_grouped_contacts where _contact_id = "+contactDetails.contactId);
	}

	/**
	 * Does nothing unless the local base record exists. It updates the stored name, the name
	 * copied into the call log and the local name data row, then inserts or updates each record
	 * collected in contactDataList.
	 */
	private void insertContactToLocalDb() {
		ContactBaseData baseData;
		ContactBaseDataAccess baseDataAccess=new ContactBaseDataAccess(this);
		ContactPropertiesAccess propertiesAccess= new ContactPropertiesAccess(this);
		ArrayList<ContactBaseData> list=(ArrayList<ContactBaseData>) baseDataAccess.select("_id = " + contactDetails.contactId, null);
		if(list!=null && list.size()>0){
			baseData=list.get(0);
			baseData.contactName=contactName;
			
			baseDataAccess .update(baseData,"_id = " + contactDetails.contactId, null);
			//  UPDATE CALL LOG
			String updateCallLogName ="update tbl_call_log set _contact_name = ? where _contact_id = "+contactDetails.contactId;
			// The name is bound as a parameter, so quotes or other special characters in it do not
			// alter the SQL.
			RalriRio.sqLiteDatabase.execSQL(updateCallLogName, new Object[] { contactName });
			//  UPDATE contact_data
			String updateName = "update tbl_contact_data set _contact_data = ? where _mime_type = 'vnd.android.cursor.item/name' and _contact_id = "+ contactDetails.contactId;
			RalriRio.sqLiteDatabase.execSQL(updateName, new Object[] { contactName });
			
			if(contactDataList!=null && contactDataList.size()>0){
				for(ContactPropertiesData propertiesData:contactDataList){
					// New records get the local contact id and the provider row id that the batch
					// just created, found by matching the value among the contact's rows.
					if(propertiesData.id==-1){
						propertiesData.contactId=contactDetails.contactId;
						propertiesData.nativeRowId=getNativeRowId(propertiesData);
						// Kept without separators, as the first sync keeps numbers; the device keeps
						// what was typed, so the native row above is found by that.
						if(propertiesData.contactMimeType == Phone.CONTENT_ITEM_TYPE)
							propertiesData.contactDataField=PhoneNumberUtils.stripSeparators(propertiesData.contactDataField);
						propertiesAccess.insert(propertiesData);
					}else
						propertiesAccess.update(propertiesData, "_id = "+propertiesData.id, null);
				}
			}
		}
	}

	/**
	 * Chooses the query by mimetype reference. New records carry the same constant objects they
	 * were built from, so the identity test matches them. Other mimetypes return 0.
	 */
	private int getNativeRowId(ContactPropertiesData data) {
		int nativeRowId=0;
		if(data.contactMimeType != ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE){
			if(data.contactMimeType == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				nativeRowId = getNativeRowId(ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER , ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.Data.LOOKUP_KEY, data.contactDataField);
			if(data.contactMimeType == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				nativeRowId = getNativeRowId(ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.DATA , ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.Data.LOOKUP_KEY, data.contactDataField);
			if(data.contactMimeType == ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
				nativeRowId = getNativeRowId(ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Im.DATA , ContactsContract.Data.CONTENT_URI, ContactsContract.Data.LOOKUP_KEY, data.contactDataField);

		}
		return nativeRowId;
	}

	/**
	 * Walks the rows of the contact with this lookup key until the data column equals the value,
	 * ignoring case. With no match, it returns the last row's id: rows (10, "555") and (11, "777")
	 * searched for "999" give 11. It returns 0 when there are no rows.
	 */
	private int getNativeRowId(String idColumn, String dataColumn,
			Uri contentUri, String lookUpKeyColumn, String contactDataField) {
		String[] PROJECTION = new String[] { idColumn, dataColumn };
		int nativeRowId = 0;
		Cursor cur = getContentResolver().query(
				contentUri,
				PROJECTION,
				lookUpKeyColumn + " = ?",
				new String[] { contactDetails.lookUpKey}, null);
		while(cur.moveToNext()){
		nativeRowId = cur.getInt(cur.getColumnIndex(idColumn));
		String datafield=cur.getString(cur.getColumnIndex(dataColumn));
		if(datafield.equalsIgnoreCase(contactDataField))
			break;
			
		}
		cur.close();
		return nativeRowId;
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks. After an IOException it returns whatever
	 * was read before the error, possibly an empty array.
	 */
	private byte[] getImageArray(File file) {
		InputStream in;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[1024];
			for (int readNum; (readNum = in.read(buf)) != -1;) {
				bos.write(buf, 0, readNum);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * Marks index i when groupList[i] has the same groupId as the group at any selected position.
	 * The array length follows groupItems, so it matches the dialog's item list.
	 */
	private boolean[] getCheckedGroups() {
		boolean[] checked = new boolean[groupItems.length];
		if (seletedGroupPositions != null && seletedGroupPositions.size() > 0) {
			for (int index = 0; index < groupList.size(); index++) {
				int groupId = groupList.get(index).groupId;
				for (int position : seletedGroupPositions) {
					if (groupId == groupList.get(position).groupId) {
						checked[index] = true;
					}
				}
			}
			return checked;
		}
		return checked;
	}

	protected void startCameraActivity() {
		// The picker dialog is built on the first tap and reused afterwards.
		if (mDialog == null) {
			// Lazy initialization of dialog
			mDialog = createDialog("Pick image from..", itemImagePicker,
					imagePickerListener);
		}
		mDialog.show();
	}

	private AlertDialog createDialog(String title, CharSequence[] items,
			DialogInterface.OnClickListener positiveActionListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(items, positiveActionListener);
		builder.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		return builder.create();
	}
	
	private DialogInterface.OnClickListener imagePickerListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) { // CAMERA
				capturePhotoFromCamera(TEMP_CONTACT_IMAGE_FILE_NAME);
			} else if (which == 1) { // GALLERY
				pickPhotFromGallery(TEMP_CONTACT_IMAGE_FILE_NAME);
			}
		}

	};
	
	/**
	 * Asks the picker to crop and write the image to the temp file, with return-data false.
	 * onActivityResult then reads the result from that file, not from the returned intent.
	 */
	private void pickPhotFromGallery(String fileName) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		File folder = new File(getExternalFilesDir(null) + File.separator
				+ "ContactPhotos");
		if (!folder.exists())
			folder.mkdir();

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(folder,
				fileName + ".jpg")));
		intent.putExtra("return-data", false);

		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	private void capturePhotoFromCamera(String fileName) {
		// If no activity handles image capture, nothing happens and no message is shown.
		if (isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			File folder = new File(getExternalFilesDir(null) + File.separator
					+ "ContactPhotos");
			if (!folder.exists())
				folder.mkdir();
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(folder, fileName + ".jpg")));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		}
	}

	public boolean isIntentAvailable(String action) {
		final PackageManager packageManager = getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}
	
	/**
	 * Only RESULT_OK is handled. Camera images are rotated upright first, and both picker paths
	 * then show the temp file. Request 999 carries the picked ringtone. Any exception here is only
	 * logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == REQUEST_CODE_CAMERA) {
					adjustImageRotationProblem();
					setContactImage(TEMP_CONTACT_IMAGE_FILE_NAME);
				} else if (requestCode == REQUEST_CODE_GALLERY) {
					setContactImage(TEMP_CONTACT_IMAGE_FILE_NAME);
				} else if (requestCode == 999) {
					// A null intent makes this line throw, and the outer catch only logs it.
					selectedRingtoneUri = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

					if (selectedRingtoneUri == null) {
						Toast.makeText(getApplicationContext(),
								"No Ringtone Path Found!", Toast.LENGTH_LONG)
								.show();
					} else {

						// Get the ringtone's title from the picked Uri
						Ringtone r = RingtoneManager.getRingtone(this,
								selectedRingtoneUri);
						String ringToneName = r.getTitle(this);

						txtSelectedRingtone.setText(ringToneName);
					}
				}
			}
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	/**
	 * Rotates the temp image by 90 or 180 degrees according to its EXIF orientation. Every other
	 * orientation value, including 270, leaves the file unchanged.
	 */
	private void adjustImageRotationProblem() {
		File file = getTempContactImageFile();
		try {
			if (file != null && file.exists()) {
				ExifInterface exif = new ExifInterface(file.getPath());
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateImage(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateImage(180);
					break;
				default:
					break;
				}
			}
		} catch (IOException er) {
			er.printStackTrace();
		}

	}

	/**
	 * Decodes the temp file at a quarter of its width and height (4000×3000 becomes 1000×750),
	 * rotates it and overwrites the same .jpg path with PNG data. The quality value is ignored for
	 * PNG.
	 */
	private void rotateImage(int rotation) {
		File file = getTempContactImageFile();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getPath(), options);
		Bitmap destBitmap = Bitmap
				.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
						sourceBitmap.getHeight(), matrix, true);

		if (destBitmap != null) {
			try {
				OutputStream outStream = new FileOutputStream(file);
				destBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			sourceBitmap.recycle();
			destBitmap.recycle();
		}
	}

	/**
	 * The same path that the camera and gallery intents are told to write to.
	 */
	private File getTempContactImageFile() {
		return new File(getExternalFilesDir(null), "ContactPhotos"
				+ File.separator + TEMP_CONTACT_IMAGE_FILE_NAME + ".jpg");
	}
	/**
	 * Decodes the temp file at a quarter of its size and scales it to a square whose side is the
	 * current drawable's intrinsic height: a drawable 120 pixels high gives 120×120.
	 * isImageReplaced is set only when decoding succeeds.
	 */
	private void setContactImage(String fileName) {
	File file = new File(getExternalFilesDir(null),"ContactPhotos" + File.separator+ fileName+".jpg");
	try {
InputStream in = new FileInputStream(file);
BitmapFactory.Options options = new BitmapFactory.Options();
options.inSampleSize=4;
options.outHeight=imgContactImage.getDrawable().getIntrinsicHeight();
options.outWidth=imgContactImage.getDrawable().getIntrinsicWidth();
Bitmap bitmap = BitmapFactory.decodeStream(in, null,options);
in.close();
if (bitmap != null) {
	Bitmap temp = Bitmap.createScaledBitmap(bitmap, imgContactImage.getDrawable().getIntrinsicHeight(), imgContactImage.getDrawable().getIntrinsicHeight(), false);
	imgContactImage.setImageBitmap(temp);
	isImageReplaced=true;
	bitmap.recycle();
	
}
	} catch (IOException e) {
		Log.w("ExternalStorage", "Error writing " + file, e);
	}
	}

	/**
	 * Shows a progress window on the UI thread, runs updateContact in the background, then closes
	 * the window and leaves the screen, whether or not the save succeeded.
	 */
	class SaveContactTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressWindow.show(EditContactsActivity.this, "Please wait");
		}

		@Override
		protected Void doInBackground(Void... params) {
			updateContact();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ProgressWindow.close();
			moveBack();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Inserts a group-membership data row for the first raw contact of the given contact. It
	 * returns the new row's URI, or null when the insert throws.
	 */
	private Uri addToGroup(long personId, long groupId) {
		Uri uri = null;
		try {
		long rawContactId = getRawContatId(personId);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		uri = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}catch (Exception er) {
			er.printStackTrace();
		}
		return uri;
	}

	/**
	 * For each group in groupList, deletes this raw contact's membership row in that group. The
	 * raw contact id is looked up again for each group, and each failure is logged and skipped.
	 */
	private void deleteContactFromGroup() {
		if(groupList!=null && groupList.size()>0){
			for(GroupData data:groupList){
				String where = GroupMembership.GROUP_ROW_ID + "=" + data.groupId + " AND "+ Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
				try {
					getContentResolver().delete(Data.CONTENT_URI, where, new String[] { String.valueOf(getRawContatId(contactDetails.nativeContactId)) });
				}catch (Exception er) {
					er.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Returns the id of the first raw contact belonging to the aggregate contact, or -1 when it
	 * has none. The long id is cast to int.
	 */
	private int getRawContatId(long personId) {
		long rawContactId = -1;

		Cursor rawContactIdCursor = getContentResolver().query(
				RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(personId) }, null);
		try {
			if (rawContactIdCursor.moveToFirst()) {
				rawContactId = rawContactIdCursor.getLong(0);
			}
		} finally {
			rawContactIdCursor.close();
		}
		return (int) rawContactId;
	}

protected void moveBack() {
		finish();
		// overridePendingTransition is called right after finish, as the framework expects, so the
		// slide animation replaces the default one.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}



	
	/**
	 * Runs only when a ringtone was picked and the native contact id is positive. It confirms that
	 * the contact row exists and then writes the picked URI as its custom ringtone through the
	 * contact's URI.
	 */
	private void setcustomRingTone() {
		if(selectedRingtoneUri!=null && contactDetails.nativeContactId > 0){
			final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME };
			final String SELECTION = ContactsContract.Contacts._ID + " = " + contactDetails.nativeContactId;
			Uri contactData = ContactsContract.Contacts.CONTENT_URI;
			String contactId = contactData.getLastPathSegment();
			Cursor cursor = getContentResolver().query(contactData, PROJECTION,SELECTION, null, null);
			
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String contactRowId = cursor.getString(0);
				Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactRowId);
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, selectedRingtoneUri.toString());
				getContentResolver().update(contactUri, values, null, null);
			}
		}
	}
	
	/**
	 * Shows the title of the contact's custom ringtone, or "Default" when the column is empty or
	 * the contact is not found.
	 */
	private void getcustomRingTone(){
		 String ringTone="";
		 final String[] PROJECTION = new String[] { Contacts.CUSTOM_RINGTONE };
		 final String SELECTION =Contacts._ID + " = " + contactDetails.nativeContactId;
		 Uri contactData = Contacts.CONTENT_URI;
		 Cursor localCursor = getContentResolver().query(contactData, PROJECTION,SELECTION, null, null);
		 if(localCursor!= null && localCursor.getCount()>0)
		 {   localCursor.moveToFirst();
			 ringTone=localCursor.getString(0);
		  }
		 if(localCursor!= null)
		     localCursor.close(); 
		 
		 if(ringTone!=null && ringTone.length()>0){
			  Uri ringToneUri = Uri.parse(ringTone);
			  Ringtone r = RingtoneManager.getRingtone(this,ringToneUri);
			  String ringToneName = r.getTitle(this);
			  ((TextView) findViewById(R.id.txtSelectedRingtone)).setText(ringToneName);
		 }else
			  ((TextView) findViewById(R.id.txtSelectedRingtone)).setText("Default"); 
	}

	// IMAGE ARRAY IS SAVING TO DATA TABLE
	public void setContactPhoto() {
		File file = getTempContactImageFile();
		if (file != null && file.exists()) {	
			int rawContactId = getRawContatId(contactDetails.nativeContactId);
			ContentValues values = new ContentValues();

			// Look up the raw contact's existing photo row, if any
			int photoRow = -1;
			// Looks for the raw contact's existing photo data row so that it is updated; a new row
			// is inserted only when none exists (photoRow stays -1).
			String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
			Cursor cursor = getContentResolver().query(Data.CONTENT_URI, null, where, null, null);
			int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
			if (cursor.moveToFirst()) {
				photoRow = cursor.getInt(idIdx);
			}
			cursor.close();

			// Upload photo and set as super primary
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			// The photo row is marked super primary, so it is the primary photo of the aggregate
			// contact.
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, getImageArray(file));
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

			// Either insert or update
			if (photoRow >= 0) {
				getContentResolver().update(Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
			} else {
				getContentResolver().insert(Data.CONTENT_URI, values);
			}
			// Caching the provider's photo also deletes the temp file afterwards.
			saveContactImage();
		}
	}

	/**
	 * Builds a raw-contact URI from the first RawContacts row whose CONTACT_ID equals the id
	 * returned by getRawContatId for the native contact. An empty result gives null.
	 */
	public Uri getPicture() {
        ContentResolver cr = this.getContentResolver();
        Uri rawContactUri = null;

        Cursor rawContactCursor = cr.query(RawContacts.CONTENT_URI
                ,new String[]{RawContacts._ID}
                ,RawContacts.CONTACT_ID + " = "+ getRawContatId(contactDetails.nativeContactId)
                , null, null);
        if (!rawContactCursor.isAfterLast()) {
            rawContactCursor.moveToFirst();
            long rawContactId = rawContactCursor.getLong(0);
            rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                    .appendPath(""+rawContactId).build();
        }
        rawContactCursor.close();
        return rawContactUri;
    }

/**
 * Deletes the local property record of each removed row by its local id. It runs only after the
 * provider batch has succeeded, and null entries are skipped.
 */
private void deleteContactData() {
	if(deletedData!=null && deletedData.size()>0){
		for(ContactPropertiesData propertiesData:deletedData){
			if(propertiesData!=null){
				ContactPropertiesAccess access=new ContactPropertiesAccess(this);
				access.delete("_id = "+propertiesData.id,null);
			}
		}
	}
}

	private ArrayList<GroupedContactData> getGroupdByContactId(int contactId) {
		GroupedContactAccess access=new GroupedContactAccess(this);
		String where="_contact_id = "+contactId;
		return  (ArrayList<GroupedContactData>) access.select(where,null);
	}

	/**
	 * Loads the groups, turns each stored local group assignment into its position in groupList,
	 * and shows the joined names. For example, with groupList ids [4, 7, 9] and stored group 9,
	 * position 2 is selected. Any exception is logged and leaves the selection partly built.
	 */
	private void setMappedGoups() {
		try{
		setGroups();
		ArrayList<GroupedContactData> list=getGroupdByContactId(contactDetails.contactId);
		if(list!=null && list.size()>0){
		for(GroupedContactData groupedContactData:list){
			int index=0;
			for(GroupData groupData:groupList){
			if(groupData.groupId==groupedContactData.groupId)
				seletedGroupPositions.add(index);
			index++;
			}
		}
	}
	String groups="";
	if(seletedGroupPositions!=null && seletedGroupPositions.size()>0){
		for (int pos : seletedGroupPositions) {
			groups += groupList.get(pos).groupName + ",";
		}
	}
	if(groups.length()>0 && groups.contains(",")){
		groups=groups.substring(0,groups.length()-1);
		txtSelectedGroups.setText(groups);
	}
		}catch (Exception er) {
			er.printStackTrace();
		}
	}

	/**
	 * Clears the selected positions, then loads the groups of the contact's account type, or all
	 * groups when the type is null. The account type is placed inside quotes in the SQL text.
	 */
	private void setGroups() {
		GroupDataAccess access=new GroupDataAccess(this);
		groupList=new ArrayList<GroupData>();
		String where="";
		if(seletedGroupPositions!=null){
			seletedGroupPositions.clear();
		}
		if(contactDetails.accountType!=null){
			where="_account_type = '"+contactDetails.accountType+"'";
				
			groupList= (ArrayList<GroupData>) access.select(where,null);
		}
		else
			groupList= (ArrayList<GroupData>) access.selectAll(null);
		if(groupList!=null && groupList.size()>0){
			groupItems=new String[groupList.size()];
			for(int i=0;i<groupList.size();i++){
				groupItems[i]=groupList.get(i).groupName;
			}
		}
	}
	
	/**
	 * Finds the spinner position whose label equals the label of the stored phone type. For
	 * example, "3" gives the Work label and position 1. With no match it returns
	 * spinnerlist.size(). A non-numeric type throws on the first label, and the catch returns 0,
	 * which is Home.
	 */
	private int getContentTypePosition(String contactFieldType) {
		String labelToCheck="";
		int pos=0;
		try{
		for(String label:spinnerlist){	
			labelToCheck = Phone.getTypeLabel(getResources(),
					Integer.parseInt(contactFieldType),
					getString(R.string.undefinedTypeLabel)).toString();
			if(label.equalsIgnoreCase(labelToCheck))
				break;
			pos++;
			}
		}catch (Exception er) {
			er.printStackTrace();
		}
		return pos;
	}
	
	
}
