/*
 * Lets the user tick contacts either for a group still being created or for the existing group
 * held by AppState. The intent's "groups" extra chooses the mode. In new-group mode, Save stores
 * the selection in AppState and returns RESULT_OK without touching the database. In the other
 * mode, only contacts not yet in the group are listed, and Save writes each chosen contact into
 * the group on a background AsyncTask before the screen closes.
 */
package com.example.ralririo;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.ralririo.adapters.AddToGroupsAdapter;
import com.ralririo.app.AppState;
import com.ralririo.common.Alert;
import com.ralririo.common.BaseActivity;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.ProgressWindow;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.GroupedContactAccess;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

public class AddContactsToGroupActivity extends BaseActivity implements View.OnClickListener
{
	private AddToGroupsAdapter adapter;
	private ListView lvContacts;
	private int groupId;
	private List<ContactDetails> lstContactList = null;
	/**
	 * Read from the "groups" extra and false when the intent has no extras, so the default is
	 * adding to the existing group.
	 */
	private boolean isForAddGroup = false;
	private List<ContactDetails> lstContactListSelected = new ArrayList<ContactDetails>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_to_groups);
		
		if (getIntent().getExtras() != null)
		{
			isForAddGroup = getIntent().getExtras().getBoolean("groups", false);
		}

		lvContacts = (ListView) findViewById(R.id.listContacts);

		String query;
		
		// Both queries pick name-type data rows whose _contact_data_type is 'data2' and sort them
		// by contact name. The existing-group query also leaves out contacts already linked to
		// that group. groupId is set only in this branch; in new-group mode it stays 0, and no
		// task runs to use it.
		if (isForAddGroup)
		{
			query = "select a.*, b.* from tbl_contacts a "
					+ "inner join tbl_contact_data b on a._id = b._contact_id "
					+ " where b._mime_type = '"	+ android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' and b._contact_data_type = 'data2'     "
					+ " order by a._contact_name asc";
		}
		else
		{
			query = "select a.*, b.* from tbl_contacts a "
					+ "inner join tbl_contact_data b on a._id = b._contact_id "
					+ " where b._mime_type = '"	+ android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' and b._contact_data_type = 'data2'   and a._id not in (select _contact_id from tbl_grouped_contacts where _group_id = "
					+ AppState.getInstance().getGroupData().groupId + " )   order by a._contact_name asc";
			
			groupId = AppState.getInstance().getGroupData().groupId;			
		}

		lstContactList = ContactsHelper.getContactListFromString(query);
		adapter = new AddToGroupsAdapter(AddContactsToGroupActivity.this, lstContactList);
		lvContacts.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		moveBack();
	}

	@Override
	public void onClick(View v)
	{
		if (v == findViewById(R.id.btnCancel) || v == findViewById(R.id.imgBack) || v == findViewById(R.id.llBack))
		{
			setResult(RESULT_CANCELED);
			moveBack();
		}
		else if (v == findViewById(R.id.btnSave))
		{	
			addContactsToGroups();		
		}
	}

	/**
	 * Collects the index and item of every selected row from the adapter's list, then either hands
	 * the items to AppState or inserts them, depending on isForAddGroup.
	 */
	private void addContactsToGroups()
	{
		ArrayList<Integer> contactPositionList = new ArrayList<Integer>();
		
		if (adapter.lstContacts != null)
		{
			// Clears any earlier staged list, so in existing-group mode nothing from a previous
			// pick stays in AppState.
			AppState.getInstance().setListForNewGroup(null);
			
			for (int i = 0; i < adapter.lstContacts.size(); i++)
			{
				if (adapter.lstContacts.get(i).isSelected)
				{
					contactPositionList.add(i);
					lstContactListSelected.add(adapter.lstContacts.get(i));
				}
			}			
			
			// The caller reads the selection from AppState after RESULT_OK; an empty selection is
			// allowed here and shows no alert.
			if (isForAddGroup)
			{
				AppState.getInstance().setListForNewGroup(lstContactListSelected);
				
				setResult(RESULT_OK);
				moveBack();
			}
			else
			{
				if (contactPositionList != null && contactPositionList.size() > 0)
				{
					// Runs only when something is selected; the positions index into
					// lstContactList, the list the adapter was built from.
					new AddToGroupTask().execute(contactPositionList);
				}
				
				// With nothing selected the alert is shown and the screen stays open.
				if (lstContactListSelected.size() == 0)
				{
					Alert alert = new Alert(getString(R.string.app_name), "Select any contact before continue");
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					alert.show(AddContactsToGroupActivity.this);
				}				
			}
		}
	}	

	/**
	 * Shows a progress window, inserts one grouped-contact row per position and calls addToGroup
	 * with the native contact id, then closes the window and finishes.
	 */
	class AddToGroupTask extends AsyncTask<List<Integer>, Void, Void>
	{
		GroupedContactAccess access = new GroupedContactAccess(AddContactsToGroupActivity.this);
		GroupedContactData contactData;
		ContactDetails details;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ProgressWindow.show(AddContactsToGroupActivity.this, "Please wait...");
		}

		@Override
		protected Void doInBackground(List<Integer>... params)
		{
			List<Integer> positions = params[0];
			for (Integer pos : positions)
			{
				// Reused fields hold the current row; each pass builds a new GroupedContactData,
				// so no insert shares an object.
				details = lstContactList.get(pos);
				contactData = new GroupedContactData();
				contactData.groupId = groupId;
				contactData.contactId = details.contactId;
				access.insert(contactData);
				
				addToGroup(details.nativeContactId, groupId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ProgressWindow.close();
			// Only this path closes the screen after a save in existing-group mode; no result code
			// is set here.
			finish();
		}
	}
}
