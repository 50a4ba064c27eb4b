/*
 * Lets the user name a new contact group, pick its members in AddContactsToGroupActivity and save
 * it. Saving checks the Contacts provider for a group with the same title, inserts a provider
 * group row, takes its id from the returned URI and writes a matching local GroupData row.
 * AddToGroupTask then writes a GroupedContactData row and a provider membership row for each
 * member off the UI thread, and finishes the activity. The list lstContactList is shared by the
 * adapter, the sort and the task, and groupId must be set before the task starts, since the worker
 * thread reads it.
 */
package com.example.ralririo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralririo.adapters.GroupsMemberAdapter;
import com.ralririo.app.AppState;
import com.ralririo.common.Alert;
import com.ralririo.common.BaseActivity;
import com.ralririo.common.ProgressWindow;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.GroupData;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.GroupDataAccess;
import com.ralririo.db.access.GroupedContactAccess;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddGroupActivity extends BaseActivity implements View.OnClickListener, GroupsMemberAdapter.OnGroupDeleteClickListener{
	
	private Button btnAddMember;
	private EditText etGroupName;
	private ListView lvContacts;
	/**
	 * The same list instance is handed to the adapter and to AddToGroupTask, so it is only ever
	 * changed in place with clear, addAll and remove, never replaced.
	 */
	private ArrayList<ContactDetails> lstContactList = new ArrayList<ContactDetails>();
	private GroupsMemberAdapter adapter;
	
	private static final int REQUEST_CODE = 1234;
	/**
	 * Stays 0 until a save; it is then set from the provider's new group URI and read by
	 * insertGroupToLocalDb and by the worker thread.
	 */
	private int groupId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_group);
		initialization();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return super.onCreateOptionsMenu(menu);
	}	
	
	private void initialization(){
		btnAddMember = (Button) findViewById(R.id.btnAddMembers);
		etGroupName = (EditText) findViewById(R.id.edtGroupName);
		lvContacts = (ListView) findViewById(R.id.listContacts);
		
		btnAddMember.setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		etGroupName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The untrimmed text is checked, so a name of only spaces enables Save;
				// addToNativeGroup then trims it to empty and shows the "Enter a group name."
				// alert instead.
				if(s.length() > 0){
					btnAddMember.setEnabled(true);
					findViewById(R.id.btnSave).setEnabled(true);
				} else {
					btnAddMember.setEnabled(false);
					findViewById(R.id.btnSave).setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// The adapter is built here but attached to the ListView only on the first refreshList
		// call.
		adapter = new GroupsMemberAdapter(this, lstContactList, this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity; Save and Cancel are looked up again on each click
		// rather than kept in fields.
		if(v == btnAddMember){
			Intent intent = new Intent(this, AddContactsToGroupActivity.class);
			intent.putExtra("groups", true);
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}else if(v == findViewById(R.id.btnSave)){
			saveGroup();
		} else if(v == findViewById(R.id.btnCancel)){
			moveBack();
		}
	}
	
	private void saveGroup(){
		addToNativeGroup();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or any other request code leaves the current member list untouched.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE){
			updateMemberList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateMemberList(){
		lstContactList.clear();
		// The members come from the AppState singleton, not from the result Intent, so the picker
		// must fill that list before returning RESULT_OK.
		lstContactList.addAll(AppState.getInstance().getListForNewGroup());
		// Case-insensitive order by name, so "bob" sorts before "Carl".
		Collections.sort(lstContactList, new Comparator<ContactDetails>() {

	        public int compare(ContactDetails s1, ContactDetails s2) {
	            return s1.contactName.compareToIgnoreCase(s2.contactName);
	        }

	    });
		refreshList();		
	}
	
	private void refreshList(){
		lvContacts.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRemoveMember(ContactDetails detail) {
		// The removal acts on the shared list, so the adapter and a later save both see it.
		lstContactList.remove(detail);
		refreshList();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		moveBack();
	}		
	
	private void addToNativeGroup(){
		String grpId = "";
	    ContentResolver cr = getContentResolver();
	    // Trimming makes " Work " and "Work" the same title for the duplicate check and for the
	    // stored name.
	    String groupName = etGroupName.getText().toString().trim();
	    if(groupName != null && groupName.length() > 0){
	    	Uri uri = null;
		    String[] GROUP_PROJECTION = new String[]{
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE
	            };   	    
		    Cursor groupCursor = cr.query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, ContactsContract.Groups.TITLE + "=?",
		    		new String[]{groupName}, ContactsContract.Groups.TITLE + " ASC");
		    
		    Log.d("*** Here Counts: ", "** " + groupCursor.getCount());
		    
	    	// A match in any account stops the save with a toast; nothing is written to the
	    	// provider or the local database.
	    	if(groupCursor.getCount() > 0){
	    		groupCursor.close();
	    		Toast.makeText(this, "Group is already available", Toast.LENGTH_SHORT).show();
	    	}else{
	    		try {
			        ContentValues groupValues = new ContentValues();	
			        groupValues.put(Groups.TITLE, groupName);
			        groupValues.put(Groups.GROUP_VISIBLE, 1);			        
			        groupValues.put(android.provider.ContactsContract.Groups.ACCOUNT_NAME,"Local groups");
			        groupValues.put(android.provider.ContactsContract.Groups.ACCOUNT_TYPE, "RalriRio Groups");
			        
			        // Any exception from the insert leaves uri null and grpId "0", which ends in
			        // the failure toast below.
			        uri = cr.insert(Groups.CONTENT_URI, groupValues);
	    		} catch (Exception e) {
	    			grpId = "0";
				}
		       
		       if(uri != null){
		    	   grpId = uri.getPathSegments().get(1);
		       }
			    groupCursor.close();
		       try {
				// With no URI and no exception grpId is still "", which fails to parse and also
				// yields 0.
				groupId = Integer.parseInt(grpId);
	    		} catch (Exception e) {
					groupId = 0;
				}
			    // Local and membership rows are written only for a positive provider id; without one
			    // the user is told. The local group row is written first, and members are added
			    // afterwards on a worker thread.
			    if(groupId > 0){
			    	insertGroupToLocalDb();
			    	insertContactsToGroup();
			    }else{
			    	Toast.makeText(this, "Group could not be created", Toast.LENGTH_SHORT).show();
			    }
	    	}
		   
		} else{
			Alert alert = new Alert(getString(R.string.app_name), "Enter a group name.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			alert.show(this);
		}
	}
	
	/**
	 * Runs on the UI thread before and after the loop: a progress window is shown first, and when
	 * every member is written it is closed and the activity finished.
	 */
	class AddToGroupTask extends AsyncTask<List<ContactDetails>, Void, Void> {
		ContactDetails details;
		GroupedContactAccess access = new GroupedContactAccess(AddGroupActivity.this);
		GroupedContactData contactData;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressWindow.show(AddGroupActivity.this, "Please wait...");
		}
		
		@Override
		protected Void doInBackground(List<ContactDetails>... params) {
			List<ContactDetails> contactDetails = params[0];
			// For each member a local row is written first, then the provider membership row; a
			// provider failure is swallowed in addToNativeContactGroup, so the loop goes on with
			// the next member.
			for(ContactDetails details : contactDetails){
				contactData = new GroupedContactData();
				contactData.groupId = groupId;
				contactData.contactId = details.contactId;				
				access.insert(contactData);
				
				// The stored native id is an aggregate contact id; the membership row needs a raw
				// contact id, which addToNativeContactGroup looks up.
				addToNativeContactGroup(details.nativeContactId, groupId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ProgressWindow.close();
			AddGroupActivity.this.finish();
		}
		
		/**
		 * Builds a data row of the GroupMembership type whose DATA1 column holds the group's row
		 * id, and returns the inserted URI, or null if any step throws.
		 */
		private Uri addToNativeContactGroup(long personId, long groupId) {
            
            
            Uri uri = null;
            try {
            	// Yields -1 when the contact has no raw contact.
            	long rawContactId = getRawContatId(personId);
                ContentValues values = new ContentValues();
                values.put(
                	GroupMembership.RAW_CONTACT_ID, rawContactId);
                values.put(
                	ContactsContract.Data.DATA1, groupId);              
                values.put(
                	ContactsContract.Data.MIMETYPE,
                	GroupMembership.CONTENT_ITEM_TYPE);
                uri = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception er) {
                er.printStackTrace();
                uri = null;
            }
            return uri;
        }		
	}
	
	private void insertContactsToGroup(){
		// The live member list is passed, so it is read on the worker thread while the progress
		// window is up.
		new AddToGroupTask().execute(lstContactList);
	}	
	
	private void insertGroupToLocalDb(){
		GroupDataAccess access = new GroupDataAccess(AddGroupActivity.this);
		GroupData data = new GroupData(groupId, etGroupName.getText().toString().trim(), "Phone contacts", "");
		// The flag is set to 1 before the insert.
		data.isAddedFromRalriRio = 1;
		access.insert(data);
	}		
	/**
	 * Queries raw contacts by CONTACT_ID and returns the _ID of the first row, or -1 when there is
	 * none; the cursor is closed in finally even if reading fails.
	 */
	private int getRawContatId(long personId) {
        Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
            /* Our projection. We only need the raw contact id */
           new String[]{ContactsContract.RawContacts._ID} ,
            /* The where clause. Which is the person's id we are looking for */
		ContactsContract.RawContacts.CONTACT_ID+ "=?",
            /* The parameters for the where clause. */
            new String[]{String.valueOf(personId)},
            /* We don't care about the sort order as we only expect one match. */
            null);
        long rawContactId = -1;
        try {
            if (c.moveToFirst()) {
                /* We found the person. Now get the raw contact id */
            	rawContactId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        return (int) rawContactId;
    }
}
