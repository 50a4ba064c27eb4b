/*
 * Checks the rules the groups screens enforce: an empty groups list shows its empty text, titles
 * with an account prefix are cut before they are shown, and new group names must be non-blank and
 * not already on the device. It also checks that a device-owned group offers no edit or delete,
 * that saving a member pick with nobody ticked is refused, and that an edit to an empty name is
 * refused. Each refusal test reads the alert or toast text, then checks that the screen stays open
 * and that both the device provider and the local tables are unchanged.
 */
package com.ralririo.groups;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ralririo.AddContactsToGroupActivity;
import com.example.ralririo.AddGroupActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.EditGroupActivity;
import com.example.ralririo.GroupedContactsActivity;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the groups list, new groups and group edits rest on. */
public class GroupRulesTest extends GroupsTestBase {

	/**
	 * Reads the message from the latest AlertDialog's custom txtMessage view, not the dialog's own
	 * message, because the app's alerts put their text in that layout.
	 */
	private static String alertText() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) alert.findViewById(R.id.txtMessage)).getText().toString();
	}

	@Test
	public void noGroupsShowsTheEmptyText() {
		ContactsTabActivity tabs = openGroups();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.txtNoGroup).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.listGroup).getVisibility());
	}

	@Test
	public void accountPrefixIsCutFromTwoPartTitlesOnly() {
		DeviceSamples.addAccount(app);
		// Inserts three titles under the sample account. "Phone:Friends" is expected to show as
		// "Friends", while "a:b:c" and "Work:" keep their whole titles; each group has no members,
		// so each count is 0.
		for (String title : new String[] { "Phone:Friends", "a:b:c", "Work:" }) {
			ContentValues values = new ContentValues();
			values.put(Groups.TITLE, title);
			values.put(Groups.ACCOUNT_NAME, DeviceSamples.ACCOUNT_NAME);
			values.put(Groups.ACCOUNT_TYPE, DeviceSamples.ACCOUNT_TYPE);
			app.getContentResolver().insert(Groups.CONTENT_URI, values);
		}
		openGroups();
		assertEquals("Friends 0, Work: 0, a:b:c 0", shownGroups());
	}

	@Test
	public void newGroupNeedsANameNotYetOnTheDevice() {
		DeviceSamples.addSampleDevice(app);
		ContactsTabActivity tabs = openGroups();
		tabs.findViewById(R.id.llAddGroup).performClick();
		AddGroupActivity add = follow(tabs, AddGroupActivity.class);
		EditText name = (EditText) add.findViewById(R.id.edtGroupName);
		// Typing a letter and then clearing the field makes it change to empty, so the asserts see
		// both buttons turned off by a text change and not only their starting state.
		name.setText("x");
		name.setText("");
		assertFalse(add.findViewById(R.id.btnSave).isEnabled());
		assertFalse(add.findViewById(R.id.btnAddMembers).isEnabled());

		// Blanks alone get past the enabled check, so Save is reached; it must then refuse them
		// with the alert, which means the name is judged trimmed at save time.
		name.setText("   ");
		add.findViewById(R.id.btnSave).performClick();
		assertEquals("Enter a group name.", alertText());
		name.setText("Family");
		add.findViewById(R.id.btnSave).performClick();
		assertEquals("Group is already available", ShadowToast.getTextOfLatestToast());

		// After both refusals the screen stays open and "Family" is found once in each store, so
		// no duplicate was written.
		assertFalse(add.isFinishing());
		assertEquals("Family", deviceStrings(Groups.CONTENT_URI, Groups.TITLE, null));
		assertEquals("Family", strings("select _group_name from tbl_groups"));
	}

	@Test
	public void deviceGroupOffersNoEditOrDeleteAndAddingNobodyIsRefused() {
		DeviceSamples.addSampleDevice(app);
		// Family comes from the sample device's own account, not the app's account, so its options
		// menu must have neither Edit nor Delete.
		GroupedContactsActivity group = openGroup(openGroups(), "Family").get();
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(GroupedContactsActivity.MENU_EDIT));
		assertNull(menu.findItem(GroupedContactsActivity.MENU_DELETE));

		group.findViewById(R.id.imgAddGroup).performClick();
		AddContactsToGroupActivity pick = follow(group, AddContactsToGroupActivity.class);
		// Save with nothing ticked must raise the alert and leave Family's members as contacts 1
		// and 2.
		pick.findViewById(R.id.btnSave).performClick();
		idle();
		assertEquals("Select any contact before continue", alertText());
		assertFalse(pick.isFinishing());
		assertEquals("1,2", strings("select _contact_id from tbl_grouped_contacts order by 1"));
	}

	@Test
	public void editWithAnEmptyNameIsRefused() {
		addAppGroupWithTwoMembers();
		GroupedContactsActivity group = openGroup(openGroups(), "Work").get();
		group.onOptionsItemSelected(new RoboMenuItem(GroupedContactsActivity.MENU_EDIT));
		EditGroupActivity edit = follow(group, EditGroupActivity.class);
		((EditText) edit.findViewById(R.id.edtGroupName)).setText("");
		// Saving the blank name must alert and keep "Work" in both the provider and tbl_groups.
		edit.findViewById(R.id.btnSave).performClick();
		idle();

		assertEquals("Enter a group name.", alertText());
		assertFalse(edit.isFinishing());
		assertEquals("Work", deviceStrings(Groups.CONTENT_URI, Groups.TITLE, null));
		assertEquals("Work", strings("select _group_name from tbl_groups"));
	}
}
