/*
 * Lists the contacts marked as favourites in the app's database. Tapping a row hands its contact
 * to the detail screen through AppState. The adapter's delete callback clears the favourite flag.
 * refreshContacts runs on each resume and after each unmark, and either builds a new adapter or
 * hides the list and shows the no-favourites text.
 */
package com.ralririo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralririo.adapters.FavListAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.BaseFragment;
import com.ralririo.common.ContactsHelper;
import com.ralririo.data.ContactDetails;
import com.vips.ralririo.R;

import java.util.List;

public class FavFragment extends BaseFragment implements FavListAdapter.OnFavDeleteClickListener {

	private ListView lvContacts;
	private FavListAdapter favListAdapter;
	private List<ContactDetails> lstContactList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fav, null);
		lvContacts = (ListView) view.findViewById(R.id.listFav);
		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view.getTag() instanceof FavListAdapter.ViewHolder) {
					FavListAdapter.ViewHolder holder = (FavListAdapter.ViewHolder) view.getTag();
					AppState.getInstance().setContactDetails(
							holder.getContact());
					moveToContactDetails("");
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshContacts(getActivity());
	}

	@Override
	public void onDeleteFav(ContactDetails contactDetails) {
		// The contact itself is not deleted, only its favourite flag is set to 0; the refresh that
		// follows drops it from this list.
		String updateQuery = " update tbl_contacts set _favourite = 0 where _id = "
				+ contactDetails.contactId;
		RalriRio.sqLiteDatabase.execSQL(updateQuery);
		refreshContacts(getActivity());

	}

	public void refreshContacts(Context context) {
		// Joins each favourite contact with its phone data rows and groups by contact, giving one
		// row per contact sorted by name. A favourite with no phone row is not listed.
		String sqlQuery = "select distinct a.*, b.*,a.data1 tbl_contact_data1 from tbl_contacts a inner join "
				+ "tbl_contact_data b on a._id = b._contact_id"
				+ " where b._mime_type = 'vnd.android.cursor.item/phone_v2'"
				+ " and a._favourite = 1"
				+ " group by b._contact_id order by a._contact_name asc";
		lstContactList = ContactsHelper.getContactListFromString(sqlQuery);
		// An empty or null result shows txtNoFav and hides the list. getView() is used, so this
		// must only run once onCreateView has returned.
		if (lstContactList != null && lstContactList.size() > 0
				&& lvContacts != null) {
			getView().findViewById(R.id.txtNoFav).setVisibility(View.GONE);
			lvContacts.setVisibility(View.VISIBLE);
			favListAdapter = new FavListAdapter(context, lstContactList, this);
			lvContacts.setAdapter(favListAdapter);
			favListAdapter.notifyDataSetChanged();
		} else {
			getView().findViewById(R.id.txtNoFav).setVisibility(View.VISIBLE);
			lvContacts.setVisibility(View.GONE);
		}
	}
}
