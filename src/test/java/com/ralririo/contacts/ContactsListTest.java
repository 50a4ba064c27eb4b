/*
 * Robolectric tests for the contacts list in ContactsTabActivity: letter header rows, the side
 * index, search by name or number, opening details, deleting through the context menu and leaving
 * via a tab. The static helpers are also used by the other tests in this package, so a change to
 * them affects every contact test. rows reads the adapter's lstContacts field directly, so header
 * entries appear next to names. Deletion is checked against every table that holds the contact's
 * id.
 */
package com.ralririo.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralririo.ContactDetailsActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.adapters.ContactsListAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.FragmentManager;
import com.ralririo.data.ContactDetails;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsListTest extends AppTestBase {

	/** Follows MainActivity's Contacts tab into ContactsTabActivity, as a user does. */
	public static ActivityController<ContactsTabActivity> openContacts(MainActivity main) {
		// Selecting navigation item 0 makes MainActivity start ContactsTabActivity; the idle lets
		// that selection run before the started intent is read.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactsTabActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ContactsTabActivity> tabs = Robolectric.buildActivity(ContactsTabActivity.class, next).setup();
		// A second idle runs anything posted during setup, so callers see the list filled.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** The rows the list shows, letter headers included. */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (ContactDetails c : ((ContactsListAdapter) list.getAdapter()).lstContacts) {
			names.add(c.contactName);
		}
		return names;
	}

	/** Taps the row showing this name; returns its position. */
	static int tapRow(ListView list, String name) {
		// The name must be shown; otherwise indexOf gives -1 and getView is asked for position -1.
		// The position also serves as the row id.
		int pos = rows(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return pos;
	}

	/**
	 * Returns the first column of the first row as an int, with id bound as a string; the SQL must
	 * return at least one row, as count(*) does.
	 */
	static int count(String sql, Object id) {
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(id) });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Deletes the row at pos through its context menu and the dialog's OK. */
	static void deleteRow(ListView list, int pos) {
		// Calls the contacts fragment's handler directly instead of long-pressing. The
		// RoboMenuItem subclass overrides getMenuInfo because the handler reads the target
		// position from the item. The list's first child only fills the view slot.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), pos, pos);
		FragmentManager.getInstance().getContactsFragmentInstance().onContextItemSelected(new RoboMenuItem(R.id.deleteContact) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Confirms the delete dialog; the idle lets the list refresh before callers read rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listSearchOpenDeleteAndPhoneTab() {
		DeviceSamples.addSampleDevice(app);
		ContactsTabActivity tabs = openContacts(startMain().get()).get();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		// Each letter header comes before its contacts, so "C" is row 4, and the side index has
		// one entry per letter.
		assertEquals(Arrays.asList("A", "Anna Berg", "B", "Bo Lind", "C", "Carl Holm"), rows(list));
		LinearLayout index = (LinearLayout) tabs.findViewById(R.id.llSideIndex);
		assertEquals(3, index.getChildCount());
		assertEquals("C", ((TextView) index.getChildAt(2)).getText().toString());
		index.getChildAt(2).performClick();
		assertEquals(4, list.getSelectedItemPosition());

		EditText search = (EditText) tabs.findViewById(R.id.edtSearchContacts);
		// Search matches names regardless of case ("lind") and phone numbers ("5550101" is part of
		// Carl's 085550101), keeping the matching letter header. Clearing it restores all 6 rows.
		search.setText("lind");
		assertEquals(Arrays.asList("B", "Bo Lind"), rows(list));
		search.setText("5550101");
		assertEquals(Arrays.asList("C", "Carl Holm"), rows(list));
		search.setText("");
		assertEquals(6, rows(list).size());

		int pos = tapRow(list, "Bo Lind");
		assertEquals(ContactDetailsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		// Tapping stores the contact in AppState. Bo has call log rows and one group row
		// beforehand, so the zero counts after the delete show those tables were cleared too.
		int bo = AppState.getInstance().getContactDetails().contactId;
		assertEquals("Bo Lind", AppState.getInstance().getContactDetails().contactName);
		assertTrue(count("select count(*) from tbl_call_log where _contact_id = ?", bo) > 0);
		assertEquals(1, count("select count(*) from tbl_grouped_contacts where _contact_id = ?", bo));

		deleteRow(list, pos);
		assertEquals(Arrays.asList("A", "Anna Berg", "C", "Carl Holm"), rows(list));
		// Each string is a table plus its id column, completed with " = ?"; tbl_texts uses
		// contact_id without the underscore.
		for (String table : new String[] { "tbl_contacts where _id", "tbl_contact_data where _contact_id",
				"tbl_grouped_contacts where _contact_id", "tbl_call_log where _contact_id", "tbl_texts where contact_id" }) {
			assertEquals(table, 0, count("select count(*) from " + table + " = ?", bo));
		}

		// Navigation item 3 starts MainActivity and finishes the contacts screen.
		tabs.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void quoteInNameIsSyncedListedAndSearched() {
		DeviceSamples.addAccount(app);
		DeviceSamples.addContact(app, "Dan O'Neil", "0701112233", "dan@example.org");
		DeviceSamples.addContact(app, "Ola Nord", "0704445566", null);
		ContactsTabActivity tabs = openContacts(startMain().get()).get();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		assertEquals(Arrays.asList("D", "Dan O'Neil", "O", "Ola Nord"), rows(list));

		((EditText) tabs.findViewById(R.id.edtSearchContacts)).setText("O'Ne");
		assertEquals(Arrays.asList("D", "Dan O'Neil"), rows(list));
		tapRow(list, "Dan O'Neil");
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		assertEquals("Dan O'Neil", ((TextView) details.findViewById(R.id.txtContactName)).getText().toString());
	}

	@Test
	public void searchWithNoContacts() {
		ContactsTabActivity tabs = openContacts(startMain().get()).get();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		((EditText) tabs.findViewById(R.id.edtSearchContacts)).setText("an");
		// Searching an empty list leaves it empty.
		assertEquals(0, rows(list).size());
	}

	@Test
	public void lastContactDeletedLeavesTheList() {
		DeviceSamples.addAccount(app);
		DeviceSamples.addContact(app, "Anna Berg", "0701234567", null);
		ContactsTabActivity tabs = openContacts(startMain().get()).get();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		// Position 1 is the only contact, since position 0 is its "A" header. Once it is deleted,
		// the list and the side index are both empty.
		deleteRow(list, 1);
		assertEquals(0, rows(list).size());
		assertEquals(0, ((LinearLayout) tabs.findViewById(R.id.llSideIndex)).getChildCount());
	}

	@Test
	public void digitNamesShareOneHashHeader() {
		DeviceSamples.addAccount(app);
		DeviceSamples.addContact(app, "112 Rescue", "0701112233", null);
		DeviceSamples.addContact(app, "24h Taxi", "0702223344", null);
		DeviceSamples.addContact(app, "Anna Berg", "0701234567", null);
		ContactsTabActivity tabs = openContacts(startMain().get()).get();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		// Names starting with digits share one "#" header placed before the letters. Index entry 1
		// ("A") selects row 3 and entry 0 selects row 0.
		assertEquals(Arrays.asList("#", "112 Rescue", "24h Taxi", "A", "Anna Berg"), rows(list));
		LinearLayout index = (LinearLayout) tabs.findViewById(R.id.llSideIndex);
		index.getChildAt(1).performClick();
		assertEquals(3, list.getSelectedItemPosition());
		index.getChildAt(0).performClick();
		assertEquals(0, list.getSelectedItemPosition());
	}
}
