/*
 * Backs an expandable list. headerList sets the order of the account headers, and childList maps
 * each header string to that account's groups. The setters replace either collection wholesale and
 * do not notify the list, so the caller calls notifyDataSetChanged afterwards. Each header row
 * shows its text; each child row shows a group's name and member count.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralririo.data.GroupData;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Account names as headers, each with its groups and their member counts as children.
 */
public class GroupListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater mLayoutInflator;
	/**
	 * Both collections start empty, so the list shows nothing until the setters run.
	 */
	private ArrayList<String> headerList = new ArrayList<String>();
	/**
	 * Keys must equal the strings in headerList exactly; a header with no entry here shows no
	 * children.
	 */
	private HashMap<String, List<GroupData>> childList = new HashMap<String, List<GroupData>>();

	public GroupListAdapter(Context context) {
		mLayoutInflator = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show after the next notify.
	 */
	public void setHeaderList(ArrayList<String> headerList) {
		this.headerList = headerList;
	}

	public void setChildList(HashMap<String, List<GroupData>> childList) {
		this.childList = childList;
	}

	@Override
	public int getGroupCount() {
		return headerList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A header missing from the map counts as zero children instead of failing.
		List<GroupData> children = childList.get(headerList.get(groupPosition));
		return children == null ? 0 : children.size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return headerList.get(groupPosition);
	}

	@Override
	public GroupData getChild(int groupPosition, int childPosition) {
		// No null check here; the list asks only for positions below getChildrenCount, which is 0
		// for a header missing from the map.
		return childList.get(headerList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Uses the group's own groupId, but hasStableIds is false, so the list does not rely on
		// these ids across data changes.
		return getChild(groupPosition, childPosition).groupId;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered; a reused row just gets new text.
		if (convertView == null) {
			convertView = mLayoutInflator.inflate(R.layout.layout_item_group_header, parent, false);
		}
		((TextView) convertView.findViewById(R.id.txtAccountName)).setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflator.inflate(R.layout.layout_item_group, parent, false);
		}
		GroupData data = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.txtGroupName)).setText(data.groupName);
		((TextView) convertView.findViewById(R.id.txtGroupCount)).setText(String.valueOf(data.groupCount));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
