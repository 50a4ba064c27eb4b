/*
 * Walks the groups flows the way a user does, starting from the groups list that the base class
 * opens. The tests cover making a group with picked members, opening a group to text, mail or add
 * members, and deleting or editing a group the app made itself. Each flow starts the next screen
 * from the intent the previous one fired, through follow or followController. Each result is then
 * checked in both stores: the device provider's Groups and Data rows, and the local tbl_groups and
 * tbl_grouped_contacts tables. Pausing and resuming a kept controller checks that a screen reloads
 * what was saved.
 */
package com.ralririo.groups;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralririo.AddContactsToGroupActivity;
import com.example.ralririo.AddGroupActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.EditGroupActivity;
import com.example.ralririo.GroupedContactsActivity;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups as a user works with them: MainActivity, Contacts tab, Groups tab. */
public class GroupsTest extends GroupsTestBase {

	@Test
	public void groupsListShowsAccountHeadersWithMemberCounts() {
		DeviceSamples.addSampleDevice(app);
		ContactsTabActivity tabs = openGroups();

		ExpandableListView list = (ExpandableListView) tabs.findViewById(R.id.listGroup);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.txtNoGroup).getVisibility());
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The sample device has one account, so the list has a single header whose children are
		// that account's groups.
		assertEquals(1, adapter.getGroupCount());
		View header = adapter.getGroupView(0, true, null, list);
		assertEquals(DeviceSamples.ACCOUNT_NAME, ((TextView) header.findViewById(R.id.txtAccountName)).getText().toString());
		assertEquals("Family 2", shownGroups());
	}

	@Test
	public void newGroupWithMembersIsMadeOnDeviceAndLocally() {
		DeviceSamples.addSampleDevice(app);
		ContactsTabActivity tabs = openGroups();
		tabs.findViewById(R.id.llAddGroup).performClick();
		AddGroupActivity add = follow(tabs, AddGroupActivity.class);
		((EditText) add.findViewById(R.id.edtGroupName)).setText(" Friends ");
		// Add Members starts the picker for a result, so its intent is taken from the
		// started-for-result record, and the picker is built from that same intent.
		add.findViewById(R.id.btnAddMembers).performClick();
		Intent pickIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		AddContactsToGroupActivity pick = Robolectric.buildActivity(AddContactsToGroupActivity.class, pickIntent).setup().get();
		ListView pickList = (ListView) pick.findViewById(R.id.listContacts);
		assertEquals("Anna Berg,Bo Lind,Carl Holm", shownNames(pickList));
		tick(pickList, "Anna Berg", "Carl Holm");
		pick.findViewById(R.id.btnSave).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// The picker's result is handed back to the add screen by hand with RESULT_OK and no data,
		// so the add screen must keep the ticked contacts itself; the list that follows shows Anna
		// and Carl.
		shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, null);
		assertEquals("Anna Berg,Carl Holm", shownNames((ListView) add.findViewById(R.id.listContacts)));
		add.findViewById(R.id.btnSave).performClick();
		idle();

		assertTrue(add.isFinishing());
		// The name was typed as " Friends ", and the device lookup matches "Friends" exactly, so
		// the save must trim the name; the local row is then found by that device id.
		String groupId = deviceStrings(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + " = ?", "Friends");
		assertEquals("Friends", strings("select _group_name from tbl_groups where _group_id = ?", groupId));
		assertEquals("Anna Berg,Carl Holm", strings("select c._contact_name from tbl_grouped_contacts g join tbl_contacts c on c._id = g._contact_id where g._group_id = ? order by 1", groupId));
		// Device memberships are group-membership Data rows whose DATA1 holds the group id; the
		// ticked contacts are raw contacts 1 and 3.
		assertEquals("1,3", deviceStrings(Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + " = ? and " + Data.DATA1 + " = ?",
				"vnd.android.cursor.item/group_membership", groupId));
		// Pausing and resuming the kept Contacts controller makes the groups list reload, and it
		// now shows the new group with its two members.
		tabsScreen.pause().resume();
		assertEquals("Family 2, Friends 2", shownGroups());
	}

	@Test
	public void groupScreenListsMembersSendsGroupSmsAndMailAndAddsMembers() {
		DeviceSamples.addSampleDevice(app);
		ActivityController<GroupedContactsActivity> screen = openGroup(openGroups(), "Family");
		GroupedContactsActivity group = screen.get();

		assertEquals("Family", ((TextView) group.findViewById(R.id.txtGroupName)).getText().toString());
		ListView members = (ListView) group.findViewById(R.id.listContacts);
		assertEquals("Anna Berg,Bo Lind", shownNames(members));
		group.findViewById(R.id.llGroupSMS).performClick();
		Intent sms = shadowOf(group).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent carries the members' numbers joined by commas after "smsto:", in the
		// order the list shows them.
		assertEquals("smsto:+46701234567,0707654321", sms.getDataString());
		group.findViewById(R.id.llGroupMail).performClick();
		// Mail is started through a wrapper intent whose EXTRA_INTENT holds the ACTION_SEND. Only
		// Anna's address is expected in it.
		Intent mail = shadowOf(group).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "anna@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		group.findViewById(R.id.imgAddGroup).performClick();
		AddContactsToGroupActivity pick = follow(group, AddContactsToGroupActivity.class);
		ListView pickList = (ListView) pick.findViewById(R.id.listContacts);
		// The picker opened from a group leaves out that group's current members, so only Carl is
		// offered.
		assertEquals("Carl Holm", shownNames(pickList));
		tick(pickList, "Carl Holm");
		pick.findViewById(R.id.btnSave).performClick();
		idle();
		assertTrue(pick.isFinishing());
		assertEquals("Anna Berg,Bo Lind,Carl Holm", strings("select c._contact_name from tbl_grouped_contacts g join tbl_contacts c on c._id = g._contact_id join tbl_groups r on r._group_id = g._group_id where r._group_name = 'Family' order by 1"));
		assertEquals("1,2,3", deviceStrings(Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + " = ?", "vnd.android.cursor.item/group_membership"));
		// Resuming the group screen must reload its members from storage, which now includes Carl.
		screen.pause().resume();
		assertEquals("Anna Berg,Bo Lind,Carl Holm", shownNames((ListView) group.findViewById(R.id.listContacts)));
	}

	@Test
	public void appGroupIsDeletedFromDeviceAndLocally() {
		long work = addAppGroupWithTwoMembers();
		GroupedContactsActivity group = openGroup(openGroups(), "Work").get();
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		// Work belongs to the app's own account type, so unlike a device group it gets a Delete
		// item.
		assertEquals("Delete", menu.findItem(GroupedContactsActivity.MENU_DELETE).getTitle().toString());

		group.onOptionsItemSelected(new RoboMenuItem(GroupedContactsActivity.MENU_DELETE));
		// Delete only asks first; the group is removed only when the dialog's positive button is
		// clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(group.isFinishing());
		assertEquals("", deviceStrings(Groups.CONTENT_URI, Groups._ID, null));
		assertEquals("", strings("select _group_id from tbl_groups"));
		// The member rows of the deleted group must go too, and the groups list must fall back to
		// its empty text once resumed.
		assertEquals("", strings("select _id from tbl_grouped_contacts where _group_id = ?", String.valueOf(work)));
		tabsScreen.pause().resume();
		assertEquals(View.VISIBLE, tabsScreen.get().findViewById(R.id.txtNoGroup).getVisibility());
	}

	@Test
	public void editGroupRenamesAndRemovesMembersInBothStores() {
		long work = addAppGroupWithTwoMembers();
		ActivityController<GroupedContactsActivity> screen = openGroup(openGroups(), "Work");
		GroupedContactsActivity group = screen.get();
		group.onOptionsItemSelected(new RoboMenuItem(GroupedContactsActivity.MENU_EDIT));
		EditGroupActivity edit = follow(group, EditGroupActivity.class);
		ListView members = (ListView) edit.findViewById(R.id.listContacts);
		assertEquals("Anna Berg,Bo Lind", shownNames(members));
		// Row 1 is Bo, and his delete icon takes him off the list at once; nothing is saved until
		// Save is clicked.
		members.getAdapter().getView(1, null, members).findViewById(R.id.imgDelete).performClick();
		assertEquals("Anna Berg", shownNames(members));
		((EditText) edit.findViewById(R.id.edtGroupName)).setText("Team");
		edit.findViewById(R.id.btnSave).performClick();
		idle();

		assertTrue(edit.isFinishing());
		assertEquals("Team", deviceStrings(Groups.CONTENT_URI, Groups.TITLE, null));
		assertEquals("Team", strings("select _group_name from tbl_groups where _group_id = ?", String.valueOf(work)));
		assertEquals("Anna Berg", strings("select c._contact_name from tbl_grouped_contacts g join tbl_contacts c on c._id = g._contact_id where g._group_id = ?", String.valueOf(work)));
		// Only Anna's membership row is left on the device after the save.
		assertEquals("1", deviceStrings(Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + " = ?", "vnd.android.cursor.item/group_membership"));
		screen.pause().resume();
		assertEquals("Team", ((TextView) group.findViewById(R.id.txtGroupName)).getText().toString());
		assertEquals("Anna Berg", shownNames((ListView) group.findViewById(R.id.listContacts)));
	}

	@Test
	public void memberRemovedInEditStaysOffTheListAfterAddMembers() {
		addAppGroupWithTwoMembers();
		GroupedContactsActivity group = openGroup(openGroups(), "Work").get();
		group.onOptionsItemSelected(new RoboMenuItem(GroupedContactsActivity.MENU_EDIT));
		ActivityController<EditGroupActivity> edit = followController(group, EditGroupActivity.class);
		ListView members = (ListView) edit.get().findViewById(R.id.listContacts);
		members.getAdapter().getView(1, null, members).findViewById(R.id.imgDelete).performClick();
		// Opening the picker and coming back pauses and resumes the edit screen. Bo's unsaved
		// removal must survive that resume rather than be reloaded from storage.
		edit.get().findViewById(R.id.btnAddMembers).performClick();
		follow(edit.get(), AddContactsToGroupActivity.class);
		edit.pause().resume();
		assertEquals("Anna Berg", shownNames((ListView) edit.get().findViewById(R.id.listContacts)));
	}
}
