/*
 * Shows the members of the group held in AppState and lets the user open a member, add members, or
 * send the group an email or SMS. Groups created in this app can also be edited or deleted from
 * the options menu. onResume reloads both the group and its members each time, so changes made in
 * EditGroupActivity or AddContactsToGroupActivity show on return. Deleting removes the group from
 * the Contacts provider first, then its local rows, and then closes the screen. Email recipients
 * come from the group's email data in the local database, and SMS recipients from the phone data
 * loaded for the list.
 */
package com.example.ralririo;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.adapters.ContactsListAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.Alert;
import com.ralririo.common.ContactsHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.GroupData;
import com.ralririo.db.access.GroupDataAccess;
import com.ralririo.db.access.GroupedContactAccess;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

public class GroupedContactsActivity extends Activity implements View.OnClickListener {
	private ListView lvContacts;
	private GroupData groupData;
	/**
	 * Members from the latest getGroupedContacts call; startGroupSMS takes its recipients from
	 * this list.
	 */
	private ArrayList<ContactDetails> groupLlist;
	private List<ContactDetails> lstContactList = null;
	private ContactsListAdapter contactsListAdapter;

	public static final int MENU_EDIT = 1;
	public static final int MENU_DELETE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_grouped_contacts);
		lvContacts = (ListView) findViewById(R.id.listContacts);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
		findViewById(R.id.imgAddGroup).setOnClickListener(this);
		findViewById(R.id.llGroupMail).setOnClickListener(this);
		findViewById(R.id.llGroupSMS).setOnClickListener(this);

		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows whose tag is a ContactsListAdapter.ViewHolder open details. The chosen
				// contact goes through AppState, and the extra tells ContactDetailsActivity it was
				// opened from a group.
				if (view.getTag() instanceof ContactsListAdapter.ViewHolder) {
					ContactsListAdapter.ViewHolder holder = (ContactsListAdapter.ViewHolder) view
							.getTag();
                    AppState.getInstance().setContactDetails(holder.getContact());
					Intent intent = new Intent(GroupedContactsActivity.this,
							ContactDetailsActivity.class);
					intent.putExtra(Constants.TAG_IS_FROM_GROUP, true);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		// Edit and Delete are offered only for groups created in this app (isAddedFromRalriRio ==
		// 1). This relies on groupData being loaded by getGroupedContacts.
		if (groupData.isAddedFromRalriRio == 1) {
			// In this branch the result of super is ignored and true is returned, so the added
			// Edit and Delete items are displayed.
			super.onCreateOptionsMenu(menu);
			menu.add(0, MENU_EDIT, 0, "Edit");
			menu.add(0, MENU_DELETE, 0, "Delete");
		} else {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_EDIT:
			// EditGroupActivity reads the same group from AppState, so no extras are passed.
			Intent intent = new Intent(GroupedContactsActivity.this,
					EditGroupActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
			break;
		case MENU_DELETE:
			showDeleteDialog();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showDeleteDialog() {
		Alert alert = new Alert("Delete group",
				"The group will be deleted");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Provider deletion runs first, then local deletion; each method catches its own
				// exceptions, so local rows are removed even if the provider call fails.
				deleteGroup();
				deleteGroupFromLocal();
				GroupedContactsActivity.this.finish();
				dialog.dismiss();
			}

		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show(GroupedContactsActivity.this);
	}

	protected void deleteGroupFromLocal() {
		try {
			GroupedContactAccess contactAccess = new GroupedContactAccess(
					GroupedContactsActivity.this);
			GroupDataAccess groupDataAccess = new GroupDataAccess(
					GroupedContactsActivity.this);
			// Membership rows for the group are removed before the group row itself.
			contactAccess.delete("_group_id = " + groupData.groupId, null);
			groupDataAccess.delete("_group_id = " + groupData.groupId, null);
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	 protected void deleteGroup() {
			ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
			// CALLER_IS_SYNCADAPTER=true makes the Contacts provider remove the group row outright
			// rather than only flag it as deleted.
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Groups.CONTENT_URI, groupData.groupId)
					.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newDelete(uri);
			mOperations.add(builder.build());
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY,
						mOperations);
			} catch (Exception e) {
				Log.d("########## Exception :", "" + e.getMessage());
			}
		}


	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Exceptions are only printed, so a failed load leaves the screen as it was last
			// shown.
			getGroupedContacts();
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	private void getGroupedContacts() {
		// Re-read on every resume so a name saved by EditGroupActivity is displayed here.
		groupData = AppState.getInstance().getGroupData();
		((TextView) findViewById(R.id.txtGroupName))
				.setText(groupData.groupName);
		// Same member query as EditGroupActivity: one row per contact that has phone data,
		// restricted to this group and sorted by name.
		String sqlQuery = "select distinct a.*, b.* ,a.data1 tbl_contact_data1 from tbl_contacts a inner join tbl_contact_data b on a._id = b._contact_id inner join tbl_grouped_contacts gc  on gc._contact_id = b._contact_id  where b._mime_type = '"
				+ Phone.CONTENT_ITEM_TYPE
				+ "' and gc._group_id = "
				+ groupData.groupId
				+ " group by b._contact_id order by a._contact_name asc";
		groupLlist = (ArrayList<ContactDetails>) ContactsHelper
				.getContactListFromString(sqlQuery);
		// The mail and SMS actions are only visible when the group has members; otherwise they are
		// hidden and the no-contacts text is shown.
		if (groupLlist != null && groupLlist.size() > 0) {
			findViewById(R.id.txtNoContacts).setVisibility(View.GONE);
			findViewById(R.id.llGroupMail).setVisibility(View.VISIBLE);
			findViewById(R.id.llGroupSMS).setVisibility(View.VISIBLE);
			findViewById(R.id.viewGroupMail).setVisibility(View.VISIBLE);
			findViewById(R.id.viewGroupSMS).setVisibility(View.VISIBLE);
			lvContacts.setVisibility(View.VISIBLE);
			contactsListAdapter = new ContactsListAdapter(
					GroupedContactsActivity.this, groupLlist);
			lvContacts.setAdapter(contactsListAdapter);
			contactsListAdapter.notifyDataSetChanged();
		} else {
			findViewById(R.id.txtNoContacts).setVisibility(View.VISIBLE);
			lvContacts.setVisibility(View.GONE);
			findViewById(R.id.llGroupMail).setVisibility(View.GONE);
			findViewById(R.id.llGroupSMS).setVisibility(View.GONE);
			findViewById(R.id.viewGroupMail).setVisibility(View.GONE);
			findViewById(R.id.viewGroupSMS).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.imgBack) || v == findViewById(R.id.llBack)) {
			moveBack();
		} else if (v == findViewById(R.id.imgAddGroup)) {
			startActivity(new Intent(GroupedContactsActivity.this,
					AddContactsToGroupActivity.class));
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
		} else if (v == findViewById(R.id.llGroupMail)) {
			startGroupMail();

		} else if (v == findViewById(R.id.llGroupSMS)) {
			startGroupSMS();
		}
	}

	protected void moveBack() {
		finish();
		overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);

	}

	private void startGroupSMS() {
		String toNumbers = "";
		// Joins each member's contactDataField with commas and then drops the trailing comma.
		// Example: "111" and "222" become "111,222," and then "111,222".
		for (ContactDetails contactDetails : groupLlist) {
			toNumbers = toNumbers + contactDetails.contactDataField + ",";
		}
		toNumbers = toNumbers.substring(0, toNumbers.length() - 1);
		// The SMS body is left empty for the user to type.
		String message = "";

		Uri sendSmsTo = Uri.parse("smsto:" + toNumbers);
		Intent intent = new Intent(Intent.ACTION_SENDTO, sendSmsTo);
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}

	private void startGroupMail() {

		String[] emails = getEmailList();
		// getEmailList returns null when no member has an email address, and that case shows an
		// alert instead.
		if (emails != null && emails.length > 0) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("plain/text");

			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Email From RalriRio Group");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} else {
			Alert alert = new Alert("No email accounts found");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show(GroupedContactsActivity.this);
		}

	}

	/**
	 * Collects one email per member of the group from tbl_contact_data, since grouping by
	 * _contact_id keeps one row per contact. The array is sized from the cursor count and filled
	 * in row order; the method returns null when there are no rows.
	 */
	private String[] getEmailList() {
		String[] list = null;
		String sqlQuery = "select distinct b._contact_data from tbl_contacts a inner join tbl_contact_data b on a._id = b._contact_id inner join tbl_grouped_contacts gc  on gc._contact_id = b._contact_id  where b._mime_type = '"
				+ Email.CONTENT_ITEM_TYPE
				+ "' and gc._group_id = "
				+ groupData.groupId + " group by b._contact_id order by a._contact_name asc";
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sqlQuery, null);
		if (c != null && c.getCount() > 0) {
			list = new String[c.getCount()];
			int index = 0;
			while (c.moveToNext()) {
				list[index] = c.getString(0);
				index++;
			}
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		moveBack();
	}

}
