/*
 * Shows the app's stored groups as an expandable list, with one header per account name and that
 * account's groups beneath it. Every onResume rebuilds the data from tbl_groups and
 * tbl_grouped_contacts and sets a new adapter, so groups added in the screens this fragment opens
 * appear on return. Tapping a group puts its GroupData into AppState and then opens
 * GroupedContactsActivity, and the add row opens AddGroupActivity. When no groups exist, the list
 * is hidden and the no-group text is shown instead.
 */
package com.ralririo.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ralririo.adapters.GroupListAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.BaseFragment;
import com.ralririo.data.GroupData;
import com.example.ralririo.AddGroupActivity;
import com.example.ralririo.GroupedContactsActivity;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupsFragment extends BaseFragment{

	private ExpandableListView lvGroups;
	private GroupListAdapter groupListAdapter;
	private ArrayList<GroupData> list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_groups, null);
		initialization(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here rather than only in onCreateView picks up groups added or changed while
		// another activity was in front.
		refreshGroups();
	}

	private void initialization(View view) {
		lvGroups = (ExpandableListView) view.findViewById(R.id.listGroup);
		
		lvGroups.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The clicked GroupData goes into AppState before the activity starts, because no
				// intent extra carries the selection to it.
				AppState.getInstance().setGroupData(groupListAdapter.getChild(groupPosition, childPosition));
				moveToGroupedContacts();
				return false;
			}
		});
		
		view.findViewById(R.id.llAddGroup).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createNewGroup();
			}
		});
	}

	protected void createNewGroup() {
		Intent intent = new Intent(getActivity(), AddGroupActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	private void moveToGroupedContacts(){
		Intent intent = new Intent(getActivity(), GroupedContactsActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	/**
	 * Works in two passes: first the distinct account names become the headers in query order,
	 * then each account's groups are read sorted by name and paired with their member counts. It
	 * calls getView(), which is non-null here because onResume runs after onCreateView.
	 */
	private void refreshGroups(){
		ArrayList<String> list_acc = new ArrayList<String>();
		HashMap<String, List<GroupData>> list = new HashMap<String, List<GroupData>>();
		ArrayList<GroupData> list_header = new ArrayList<GroupData>();
		String query = "select distinct _account_name from tbl_groups";
		Cursor cu = RalriRio.sqLiteDatabase.rawQuery(query, null);
		if(cu != null && cu.getCount() > 0){
			cu.moveToFirst();
			do{
				list_acc.add(cu.getString(0));
			}while(cu.moveToNext());
		}
		if(cu != null)
			cu.close();
		
		for(String account : list_acc){
			List<GroupData> child_list = new ArrayList<GroupData>();
			query = "select * from tbl_groups where _account_name = ? order by _group_name asc";
			cu = RalriRio.sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(account)});
			if(cu != null && cu.getCount() > 0){
				cu.moveToFirst();
				do{
					
					int id = cu.getInt(cu.getColumnIndex("_group_id"));
					String groupName = cu.getString(cu.getColumnIndex("_group_name"));
					// This is one extra count query for each group row read.
					int groupCount = getContactGroupCount(id);
					GroupData gd = new GroupData(id, groupName, "", "");
					gd.groupCount = groupCount;
					gd.isAddedFromRalriRio = cu.getInt(cu.getColumnIndex("_is_custom"));
					child_list.add(gd);
				}while(cu.moveToNext());
				cu.close();
				// An account gets a map entry only when its group query returned rows.
				list.put(account, child_list);
			}
		}
		
		// The map is empty only when tbl_groups had no rows, and in that case the empty message
		// replaces the list.
		if(list != null && list.size() > 0){
			getView().findViewById(R.id.txtNoGroup).setVisibility(View.GONE);
			lvGroups.setVisibility(View.VISIBLE);
			groupListAdapter = new GroupListAdapter(getActivity());
			groupListAdapter.setHeaderList(list_acc);
			groupListAdapter.setChildList(list);
			lvGroups.setAdapter(groupListAdapter);
			lvGroups.setGroupIndicator(null);
			// Every header is expanded and the group indicator removed, so groups show without the
			// user tapping a header.
			for (int i=0; i < groupListAdapter.getGroupCount(); i++) {
				lvGroups.expandGroup(i);
			}
			groupListAdapter.notifyDataSetChanged();
		}else{
			getView().findViewById(R.id.txtNoGroup).setVisibility(View.VISIBLE);
			lvGroups.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * A count(*) query returns one row even when no contacts match, which gives 0; the method also
	 * returns 0 if the cursor is null.
	 */
	private int getContactGroupCount(int groupId){
		int count = 0;
		String query = "select count(*) from tbl_grouped_contacts where _group_id = " + groupId;
		Cursor cu = RalriRio.sqLiteDatabase.rawQuery(query, null);
		if(cu != null && cu.getCount() > 0){
			cu.moveToFirst();
			count = cu.getInt(0);
			cu.close();
		}
		
		return count;
	}
}
