/*
 * Shows a menu of four image buttons: three open the demo, report and settings screens, and the
 * share button instead prepares a contacts-provider group titled RalriRio. One listener serves all
 * four buttons and tells them apart by id. The group step finds or creates that group, records its
 * id in AppState and opens AddContactsToDefaultGroup. A newly created group is also written to the
 * local database through GroupDataAccess.
 */
package com.ralririo.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralririo.app.AppState;
import com.ralririo.common.BaseFragment;
import com.ralririo.data.GroupData;
import com.ralririo.db.access.GroupDataAccess;
import com.example.ralririo.AddContactsToDefaultGroup;
import com.example.ralririo.DemoActivity;
import com.example.ralririo.ReportActivity;
import com.example.ralririo.SettingsActivity;
import com.vips.ralririo.R;

public class MoreFragment extends BaseFragment implements View.OnClickListener{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, null);
		initializatio(view);
		return view;
	}
	
	private void initializatio(View v){
		v.findViewById(R.id.ivDemo).setOnClickListener(this);
		v.findViewById(R.id.ivSettings).setOnClickListener(this);
		v.findViewById(R.id.ivShare).setOnClickListener(this);
		v.findViewById(R.id.ivReports).setOnClickListener(this);
	}
	
	private void moveToSettings(){
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}
	
	private void moveToReport(){
		Intent intent = new Intent(getActivity(), ReportActivity.class);
		startActivity(intent);
	}
	
	private void moveToShare(){
		// Runs the group step rather than any sharing.
		addToNativeGroup();
	}
	
	private void moveToDemo(){
		Intent intent = new Intent(getActivity(), DemoActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Called on a view, findViewById returns that view itself when its own id matches, so each
		// comparison tests whether the clicked view has that id.
		if(v == v.findViewById(R.id.ivDemo)){
			moveToDemo();
		}else if(v == v.findViewById(R.id.ivShare)){
			moveToShare();
		}else if(v == v.findViewById(R.id.ivReports)){
			moveToReport();
		}else if(v == v.findViewById(R.id.ivSettings)){
			moveToSettings();
		}
	}
	
	/**
	 * Looks up the non-deleted contacts provider group titled "RalriRio" and creates it if absent.
	 * It then stores the group id in AppState and opens AddContactsToDefaultGroup.
	 */
	private void addToNativeGroup() {

		String grpId = "";
		ContentResolver cr = getActivity().getContentResolver();
		String groupName = "RalriRio";

		Uri uri = null;

		final String[] GROUP_PROJECTION = new String[] { Groups._ID, Groups.TITLE };

		// Only groups with deleted = 0 match, so a group marked deleted is not reused and a new
		// one is created instead.
		Cursor groupCursor = cr.query(Groups.CONTENT_URI, GROUP_PROJECTION, Groups.TITLE
				+ "=? and deleted = ?", new String[] { groupName, "0" },
				Groups.TITLE + " ASC");

		Log.d("*** Here Counts: ", "** "+  groupCursor.getCount());
		
		if (groupCursor.getCount() > 0) {
			groupCursor.moveToFirst();
			// With several matches, the first row in title order supplies the id.
			int groupId = groupCursor.getInt(0);
			groupCursor.close();
			GroupData data = new GroupData(groupId, "", "", "");
			AppState.getInstance().setGroupData(data);
			startActivity(new Intent(getActivity(), AddContactsToDefaultGroup.class));
			
		} else {
			try {
				ContentValues groupValues = new ContentValues();

				groupValues.put(Groups.TITLE, groupName);
				groupValues.put(Groups.GROUP_VISIBLE, 1);
				groupValues.put(Groups.ACCOUNT_NAME, "Local groups");
				groupValues.put(Groups.ACCOUNT_TYPE, "RalriRio Groups");

				// The new group's account name and type are fixed strings set in the values above.
				uri = cr.insert(Groups.CONTENT_URI, groupValues);
			} catch (Exception e) {
				Log.e("MoreFragment", "The RalriRio group could not be created", e);
				// Setting 0 makes the parse below yield 0, so no activity opens after a failed
				// insert.
				grpId = "0";
			}

			// The insert returns the group's content URI, whose path segment 1 is the id; for
			// example, a URI ending in groups/42 gives 42.
			if (uri != null)
				grpId = uri.getPathSegments().get(1); // get the group id returned

			groupCursor.close();

			int groupId = 0;

			// When the insert returned null, grpId is still empty and parseInt throws; the
			// exception is swallowed, groupId stays 0, and nothing opens.
			try {
				groupId = Integer.parseInt(grpId);
			} catch (Exception e) {
			}
			if (groupId > 0) {
				// Only a newly created group is saved locally; a group found by the query is not
				// inserted again.
				insertGroupToLocalDb(groupId, groupName);
				GroupData data = new GroupData(groupId, "", "", "");
				AppState.getInstance().setGroupData(data);
				startActivity(new Intent(getActivity(), AddContactsToDefaultGroup.class));
			}
		}
	}

	private void insertGroupToLocalDb(int groupId, String groupName) {
		GroupDataAccess access = new GroupDataAccess(getActivity());
		// The local row is stored with Phone contacts as its account name and is marked
		// isAddedFromRalriRio = 1, unlike the Local groups account name given to the provider.
		GroupData data = new GroupData(groupId, groupName, "Phone contacts", "");
		data.isAddedFromRalriRio = 1;
		access.insert(data);

	}
}
