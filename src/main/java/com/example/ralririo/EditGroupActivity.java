/*
 * Lets the user rename the group held in AppState and remove members from it. onResume reloads the
 * members from the local database, leaving out any already removed on this screen. Removals are
 * only recorded in deletedData until Save. Save checks that the name is not empty, then runs an
 * AsyncTask that renames the group in the Contacts provider and in tbl_groups. The task then
 * deletes each removed member from both the provider's group membership and tbl_grouped_contacts,
 * writes the new name back into AppState and finishes.
 */
package com.example.ralririo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.adapters.GroupsMemberAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.Alert;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.ProgressWindow;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.GroupData;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.GroupedContactAccess;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

public class EditGroupActivity extends Activity implements View.OnClickListener,
		GroupsMemberAdapter.OnGroupDeleteClickListener {

	private EditText etGroupName;

	/**
	 * Members currently shown; onResume replaces this reference with a freshly queried list, and
	 * the adapter wraps this same list so removals show directly.
	 */
	private ArrayList<ContactDetails> lstContactList = new ArrayList<ContactDetails>();
	/**
	 * Members removed since the activity was created but not yet deleted; it outlives resumes,
	 * filters each reload and is what Save hands to the delete task.
	 */
	private ArrayList<ContactDetails> deletedData = new ArrayList<ContactDetails>();

	private Button btnAddMember;
	private ListView lvContacts;
	private GroupsMemberAdapter adapter;
	private GroupData groupData;
	private int groupId = 0;
	private static final int REQUEST_CODE = 1234;
	private String sqlQuery;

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

	private void initialization() {
		btnAddMember = (Button) findViewById(R.id.btnAddMembers);
		etGroupName = (EditText) findViewById(R.id.edtGroupName);
		lvContacts = (ListView) findViewById(R.id.listContacts);
		// Shared group object from the AppState singleton; onPostExecute writes the new name back
		// into it so the group screen shows it on return.
		groupData = AppState.getInstance().getGroupData();

		btnAddMember.setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnSave).setEnabled(true);
		btnAddMember.setEnabled(true);

		etGroupName.setText(groupData.groupName);
		((TextView) findViewById(R.id.txtGroupName))
				.setText(groupData.groupName);
		// Built once because the group id does not change here. The query joins contacts with
		// their phone data rows and this group's membership rows, and grouping by _contact_id
		// keeps one row per contact, sorted by name.
		sqlQuery = "select distinct a.*, b.* ,a.data1 tbl_contact_data1 from tbl_contacts a inner join tbl_contact_data b on a._id = b._contact_id inner join tbl_grouped_contacts gc  on gc._contact_id = b._contact_id  where b._mime_type = '"
				+ Phone.CONTENT_ITEM_TYPE
				+ "' and gc._group_id = "
				+ groupData.groupId
				+ " group by b._contact_id order by a._contact_name asc";

	}

	@Override
	protected void onResume() {
		super.onResume();
		lstContactList.clear();
		// Reloaded on every resume so that members added in AddContactsToGroupActivity appear when
		// returning here. Members removed here stay off the list until Save deletes them.
		lstContactList = (ArrayList<ContactDetails>) ContactsHelper
				.getContactListFromString(sqlQuery);
		// Matches on contactId rather than the objects, so fresh query results line up with
		// earlier removals; scanning backwards keeps indexes valid while removing. Example:
		// removed id 5 and list ids [2,5,9] become [2,9].
		for (ContactDetails removed : deletedData) {
			for (int i = lstContactList.size() - 1; i >= 0; i--) {
				if (lstContactList.get(i).contactId == removed.contactId) {
					lstContactList.remove(i);
				}
			}
		}
		// A new adapter is needed because lstContactList now points to a different list than the
		// previous adapter held.
		adapter = new GroupsMemberAdapter(EditGroupActivity.this,
				lstContactList, this);
		refreshList();

	}

	@Override
	public void onClick(View v) {
		if (v == btnAddMember) {
			Intent intent = new Intent(EditGroupActivity.this,
					AddContactsToGroupActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		} else if (v == findViewById(R.id.btnSave)) {
			deleteContactsFromGroup();
		} else if (v == findViewById(R.id.btnCancel)) {
			moveBack();
		}
	}

	protected void moveBack() {
		finish();
		overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);

	}

	private void refreshList() {
		lvContacts.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRemoveMember(ContactDetails detail) {
		// Recorded first so the removal survives the reload in onResume; nothing is written to
		// storage until Save.
		deletedData.add(detail);
		lstContactList.remove(detail);
		refreshList();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		moveBack();
	}

	private void deleteContactsFromGroup() {
		if (etGroupName.getText() != null
				&& etGroupName.getText().toString().length() > 0) {
			// Runs even when deletedData is empty, in which case the task only renames the group.
			new DeleteContactFromGroup().execute(deletedData);
		} else {
			Alert alert = new Alert(getString(R.string.app_name),
					"Enter a group name.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show(this);
		}
	}

	/**
	 * Shows a progress window on the UI thread, does the provider and database work in the
	 * background, then closes the window and finishes the activity.
	 */
	class DeleteContactFromGroup extends
			AsyncTask<List<ContactDetails>, Void, Void> {
		ContactDetails details;
		GroupedContactData contactData;
		GroupedContactAccess access = new GroupedContactAccess(
				EditGroupActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressWindow.show(EditGroupActivity.this, "Please wait...");
		}

		@Override
		protected Void doInBackground(List<ContactDetails>... params) {
			try {
				// Renaming comes before the deletions. updateGroupName and deleteContactFromGroup
				// catch their own errors, but an exception from access.delete leaves this loop and
				// skips the remaining members.
				updateGroupName();
				List<ContactDetails> contactDetails = params[0];
				for (ContactDetails details : contactDetails) {
					int contactId = details.contactId;
					int groupId = groupData.groupId;
					// The provider deletion uses nativeContactId (the Contacts provider id) and
					// the local deletion uses contactId (the local table id).
					deleteContactFromGroup(details.nativeContactId);
					access.delete("_contact_id = " + contactId
							+ " and _group_id = " + groupId, null);
				}
			} catch (Exception er) {
				er.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ProgressWindow.close();
			// onPostExecute runs on the UI thread, so reading the EditText and updating shared
			// state here is allowed.
			groupData.groupName = etGroupName.getText().toString();
			AppState.getInstance().setGroupData(groupData);
			EditGroupActivity.this.finish();
		}
	}

	/**
	 * Deletes the GroupMembership data row that links the contact's raw contact to this group. If
	 * no raw contact is found the argument is -1, which matches no membership row.
	 */
	private void deleteContactFromGroup(int nativeContactId) {
		String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
				+ "=" + groupData.groupId + " AND "
				+ ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
				+ "=?" + " AND " + ContactsContract.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
				+ "'";

		String[] params = new String[] { String
				.valueOf(getRawContatId(nativeContactId)) };
		try {
			getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where,
					params);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Updates the group TITLE in the Contacts provider by _id and then tbl_groups with the name as
	 * a bound argument. Both sit in one try, so tbl_groups is left unchanged if the provider batch
	 * throws.
	 */
	public void updateGroupName() {
		ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<android.content.ContentProviderOperation>();
		ops.add(android.content.ContentProviderOperation
				.newUpdate(ContactsContract.Groups.CONTENT_URI)
				.withSelection(ContactsContract.Groups._ID + " = ? ",
						new String[] { "" + groupData.groupId })
				.withValue(ContactsContract.Groups.TITLE,
						etGroupName.getText().toString()).build());
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			String update = " update tbl_groups set _group_name= ? where _group_id = "
					+ groupData.groupId;
			RalriRio.sqLiteDatabase.execSQL(update,
					new Object[] { etGroupName.getText().toString() });
		} catch (Exception e) {
			Log.e("Error", e.toString());
		}
	}

	/**
	 * Returns the first raw contact of an aggregated contact, or -1 when there is none, narrowed
	 * to int; a contact made of several raw contacts only has its first one matched.
	 */
	private int getRawContatId(long personId) {
		long rawContactId = -1;
		final Cursor c = getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(personId) }, null);
		try {
			if (c.moveToFirst()) {
				rawContactId = c.getLong(0);
			}
		} finally {
			c.close();
		}
		return (int) rawContactId;
	}
}
