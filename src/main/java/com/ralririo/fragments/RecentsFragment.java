/*
 * refreshCallLogs reloads tbl_call_log through CallLogHelper into the adapter and shows the empty
 * text when there are no rows. It runs on every resume, and MainActivity also calls it when the
 * first sync completes. A click looks up the row's number among the contacts; only when a contact
 * is found does it store the contact and the call in AppState and call moveToCallLogDetails.
 */
package com.ralririo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralririo.adapters.RecentsListAdapter;
import com.ralririo.app.AppState;
import com.ralririo.common.BaseFragment;
import com.ralririo.common.CallLogHelper;
import com.ralririo.common.ContactsHelper;
import com.ralririo.data.CallLogData;
import com.ralririo.data.ContactDetails;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The local call log, newest first. A row of a known contact opens its call log details.
 */
public class RecentsFragment extends BaseFragment {

	private ListView lvRecents;
	private RecentsListAdapter recentsListAdapter;
	/**
	 * The adapter is built over this list, and refreshCallLogs judges emptiness from it.
	 */
	private final List<CallLogData> lstCallLogs = new ArrayList<CallLogData>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recents, null);
		lvRecents = (ListView) view.findViewById(R.id.listRecents);
		recentsListAdapter = new RecentsListAdapter(getActivity(), lstCallLogs);
		lvRecents.setAdapter(recentsListAdapter);
		lvRecents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallLogData callLogData = recentsListAdapter.getItem(position);
				ContactDetails contactDetails = ContactsHelper.getInstance(getActivity()).getContactDetail(callLogData.number);
				// A number with no matching contact, such as an unknown caller, makes the click do
				// nothing.
				if (contactDetails != null) {
					AppState.getInstance().setContactDetails(contactDetails);
					AppState.getInstance().setCallLogData(callLogData);
					moveToCallLogDetails();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshCallLogs();
	}

	/**
	 * Needs the fragment's view through getView, so it is valid only after onCreateView;
	 * MainActivity calls it only when the fragment is added.
	 */
	public void refreshCallLogs() {
		recentsListAdapter.setData(CallLogHelper.getCallLogList("select * from tbl_call_log order by _date desc"));
		recentsListAdapter.notifyDataSetChanged();
		// Runs after setData so the empty text reflects the rows just loaded.
		getView().findViewById(R.id.txtNoRecents).setVisibility(lstCallLogs.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
