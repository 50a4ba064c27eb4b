/*
 * Shows the app's own contacts in a list with a letter side index, a search box, a long-press menu
 * that deletes a contact, and a button that opens the add-contact screen. Each onResume reloads
 * every contact through ContactsHelper, builds a fresh adapter and rebuilds the side index. Typing
 * filters the list by swapping the contents of lstContactList in place, and clearing the box
 * reloads it. A tapped row's contact is handed to the detail screen through the AppState
 * singleton. A delete runs five SQL statements on the shared RalriRio database, all keyed by the
 * contact id, and then reloads.
 */
package com.ralririo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.adapters.ContactsListAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.calback.FragmentLifecycle;
import com.ralririo.common.Alert;
import com.ralririo.common.BaseFragment;
import com.ralririo.common.ContactsHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactDetails;
import com.example.ralririo.AddContactsActivity;
import com.vips.ralririo.R;

import java.util.List;

public class ContactsFragment extends BaseFragment implements FragmentLifecycle {

	private EditText edtSearchContact;
	private List<ContactDetails> lstContactList = null;
	private ContactsListAdapter contactsListAdapter;
	private ListView lvContacts;
	private LinearLayout llSideIndex;
	private ContactDetails contactDetailsToDelete ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the child views are looked up once the view exists, in
		// onViewCreated.
		View view = inflater.inflate(R.layout.fragment_contacts, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are attached here, before onResume loads the list, so the first search or tap
		// finds them in place.
		initialization(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so a contact saved in AddContactsActivity shows up when the
		// user returns.
		refreshContacts(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initialization(View view) {
		lvContacts = (ListView) view.findViewById(R.id.listContacts);
		llSideIndex = ((LinearLayout) view.findViewById(R.id.llSideIndex));
		edtSearchContact = (EditText) view
				.findViewById(R.id.edtSearchContacts);
		edtSearchContact.addTextChangedListener(searchWordChangeListener);

		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows tagged with the adapter's ViewHolder respond to a tap; a row without
				// that tag is ignored.
				if (view.getTag() instanceof ContactsListAdapter.ViewHolder) {
					ContactsListAdapter.ViewHolder holder = (ContactsListAdapter.ViewHolder) view.getTag();
					// The contact goes into AppState before moveToContactDetails runs, so the
					// detail screen can read it from there.
					AppState.getInstance().setContactDetails(
							holder.getContact());
					moveToContactDetails("");

				}
			}
		});
		
		// Opens the add screen with a slide animation; the new contact appears when this fragment
		// resumes and reloads.
		view.findViewById(R.id.lnAddContact).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent addContact = new Intent(getActivity(),
						AddContactsActivity.class);
				startActivity(addContact);
				getActivity().overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_left_out);
				
			}
		});

	}

	/**
	 * Builds a new adapter on each call, also for an empty list, so the last deleted contact
	 * leaves the list and a search finds an adapter. A null result leaves the old adapter as it was.
	 */
	public void refreshContacts(Context context) {
		// The helper is built from getActivity(), while the adapter below uses the context passed
		// in.
		lstContactList = ContactsHelper.getInstance(getActivity())
				.getAllContactByMimeType(Constants.CONTACT_MIME_TYPE_CONTENT_ITEM_TYPE,
						Constants.CONTACT_MIME_TYPE_DATA_FIRST_NAME);

		// lvContacts is still null until initialization has run, so no adapter is built before the
		// view exists.
		if (lstContactList != null && lvContacts != null) {

			contactsListAdapter = new ContactsListAdapter(context,
					lstContactList);
			lvContacts.setAdapter(contactsListAdapter);
			contactsListAdapter.notifyDataSetChanged();

			setSideIndex();

			// Registered here rather than in initialization, so long-press menus only work once a
			// list has been loaded.
			registerForContextMenu(lvContacts);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// mContext is used as an activity to reach its menu inflater; the favourite toggle is
		// hidden because this screen only offers delete.
		mContext.getMenuInflater().inflate(R.menu.contacts_item_context, menu);
		menu.findItem(R.id.changefavouriteStatus).setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // info.position is the index of the long-pressed row within the adapter's current list.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    try {
	    	// Any exception from this lookup is printed, and the item is reported as handled with
	    	// nothing else done.
	    	contactDetailsToDelete = contactsListAdapter.lstContacts.get(info.position);
	    } catch (Exception er) {
	    	er.printStackTrace();
			return true;
		}
	    
		boolean isMenuItemHandled = false;
		switch (item.getItemId()) {
		case R.id.deleteContact:
			isMenuItemHandled = true;
			
			
			// Nothing is deleted until the user presses OK; Cancel only closes the dialog.
			Alert alert = new Alert(getString(R.string.app_name), "The contact will be deleted");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// The finally block reloads the list and closes the dialog even when a delete
					// throws, so the list shows whatever rows remain.
					try {
						deleteEntry();
					} catch (Exception er) {
						er.printStackTrace();
					}finally {
						refreshContacts(getActivity());
						dialog.dismiss();
					}
					
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			alert.show(getActivity());
			break;

		default:
			isMenuItemHandled = super.onContextItemSelected(item);
			break;
		}

		return isMenuItemHandled;
	}

	/**
	 * Runs five deletes in order: the contact row, its data rows, its group links, its call log
	 * and its texts. Each one runs on its own, so a statement that throws stops the ones after it
	 * while the earlier deletes stay applied. The texts table is keyed by contact_id rather than
	 * _contact_id.
	 */
	private void deleteEntry() {
		String deleteContact = "delete from tbl_contacts where _id = "
				+ contactDetailsToDelete.contactId;
		String deleteContactProperties = "delete from tbl_contact_data where _contact_id = "
				+ contactDetailsToDelete.contactId;

		String deleteGroupedContacts = "delete from tbl_grouped_contacts where _contact_id = "
				+ contactDetailsToDelete.contactId;

		String deleteCallLog = " delete from tbl_call_log where _contact_id = "
				+ contactDetailsToDelete.contactId;
		
		String deleteMessageLog = " delete from  tbl_texts  where contact_id = "
				+ contactDetailsToDelete.contactId;

		RalriRio.sqLiteDatabase.execSQL(deleteContact);
		RalriRio.sqLiteDatabase.execSQL(deleteContactProperties);
		RalriRio.sqLiteDatabase.execSQL(deleteGroupedContacts);
		RalriRio.sqLiteDatabase.execSQL(deleteCallLog);
		RalriRio.sqLiteDatabase.execSQL(deleteMessageLog);
	}

	/**
	 * Search contacts.
	 */
	private TextWatcher searchWordChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A non-empty query searches; an empty box, for example after the last character is
			// deleted, reloads the full list instead.
			if (s != null && s.length() > 0) {

				ContactsHelper.getInstance(getActivity());

				// The search takes only the context and the query text, not lstContactList, so
				// both narrowing and widening a query give full results.
				List<ContactDetails> searchedContacts = ContactsHelper
						.searchContacts(mContext, s.toString(), ContactsHelper.SEARCH_NAME_NUMBER);

				if (lstContactList != null) {
					// Replaces the contents of the list the adapter was built on, in place. Before
					// the first load, lstContactList is null and typing changes nothing.
					lstContactList.clear();
					lstContactList.addAll(searchedContacts);
					contactsListAdapter.setData(lstContactList);
					contactsListAdapter.notifyDataSetChanged();
					setSideIndex();
				}

			} else {
				refreshContacts(getActivity());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Rebuilds the strip of section labels so that they fit its height. If the strip has not been
	 * measured yet and reports 0, the display height minus 100 px is used instead. The value 25
	 * serves only as the assumed height of each label, since it is never applied as a text size.
	 * The step jump is never below 1, so when every label fits, each section is shown; for
	 * example, 10 sections in a 500 px strip give 0.5, and all 10 appear.
	 */
	public void setSideIndex() {
		llSideIndex.removeAllViews();
		int llHeight = llSideIndex.getHeight(); 

		if (llHeight == 0) {
			Display display = mContext.getWindowManager().getDefaultDisplay();
			llHeight = display.getHeight() - 100;

		}
		int textSize = 25;
		int numElements;
		Object[] sections = contactsListAdapter.getSections();
		numElements = sections.length;
		int listItemHeight = textSize;
		// The division is done in double, so the step may be fractional. For example, with 26
		// sections and a 500 px strip, 650/500 gives 1.3 and 20 labels are shown, which fit.
		double numItemsThatCanBuilt = (double) listItemHeight * numElements
				/ llHeight;
		double jump = 1;
		if (numItemsThatCanBuilt < 1) {
			jump = 1;
		} else {
			jump = numItemsThatCanBuilt;
		}
		TextView tvSection;
		// The index is truncated to an int when used. With jump 1.3, i takes 0, 1.3, 2.6, 3.9, 5.2
		// and so on, which shows sections 0, 1, 2, 3, 5 and so on.
		for (double i = 0; i < numElements; i += jump) {

			tvSection = new TextView(mContext);
			tvSection.setTextColor(getResources().getColor(
					R.color.txt_contact_section_indexer));
			tvSection.setText((sections[(int) i].toString()));
			tvSection.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tvSection.setLayoutParams(params);

			// Every label shares one listener, which maps the label's text back to a list
			// position.
			tvSection.setOnClickListener(sectionClickListener);
			llSideIndex.addView(tvSection);
		}

	}

	private View.OnClickListener sectionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// on selecting indexer
			if (v instanceof TextView) {
				String selIndex = ((TextView) v).getText().toString();
				int position = contactsListAdapter.getPositionForSectionName(selIndex);
				// Scrolls the list so that the first row of the tapped section is at the top.
				lvContacts.setSelection(position);
			}
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();

	}

	/**
	 * Both FragmentLifecycle callbacks do nothing here; reloading happens in onResume instead.
	 */
	@Override
	public void onPauseFragment() {

	}

	@Override
	public void onResumeFragment() {

	}

}
