/*
 * Covers the invite flow on the More tab's Share button. Ticked contacts are added to a device and
 * local group titled "RalriRio", and each of them is sent the invite SMS from a background thread.
 * To make the send possible, each test that sends gives SmsManager a subscription first, and the
 * @After method takes it away and clears the recorded send. lastInvite waits for the sending
 * thread before anything about the SMS is checked. Other tests check the refusal when nothing is
 * ticked, that a contact already invited is left out of the next picker, and that select-all does
 * not leak ticks into the group member picker.
 */
package com.ralririo.groups;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.example.ralririo.AddContactsToDefaultGroup;
import com.example.ralririo.AddContactsToGroupActivity;
import com.example.ralririo.GroupedContactsActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More, Share: the "RalriRio" group and the invite SMS. */
public class InviteFriendTest extends GroupsTestBase {

	/**
	 * MIME type of the Data rows that record a contact's membership in a group; DATA1 of such a
	 * row holds the group id.
	 */
	private static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";

	/**
	 * Robolectric's SmsManager has no SMS service, so divideMessage (which asks it for the default
	 * subscription) throws "Sms is not supported"; the stand-in phone is given subscription 1.
	 */
	private static void giveSmsSubscription(int subId) {
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", subId);
	}

	@After
	public void dropSmsSubscription() {
		// Sets a different subscription value back and clears the last multipart send the shadow
		// recorded. nothingPickedShowsTheAlertAndInvitesNobody relies on that cleared value to
		// prove no SMS went out.
		giveSmsSubscription(Integer.MAX_VALUE);
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	/** Starts the app and opens the More tab. */
	private MainActivity openMore() {
		MainActivity main = startMain().get();
		// Navigation item 3 is the More tab, which holds the Share button.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		return main;
	}

	/** Taps Share on More; returns the invite screen it opens. */
	private AddContactsToDefaultGroup openInvite(MainActivity main) {
		main.findViewById(R.id.ivShare).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AddContactsToDefaultGroup.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AddContactsToDefaultGroup.class, next).setup().get();
	}

	/** Waits for the invite thread to send its SMS; returns the last one (the shadow keeps no more). */
	private ShadowSmsManager.TextMultipartParams lastInvite() throws InterruptedException {
		// Finds every live thread with a stack frame in AddContactsToDefaultGroup or one of its
		// nested classes (startsWith also matches the "$" names) and waits up to five seconds for
		// each to end. A thread that has already ended is simply not found.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(AddContactsToDefaultGroup.class.getName())) {
					thread.getKey().join(5000);
				}
			}
		}
		// Runs what the sender posted back to the main thread, such as closing the screen, before
		// the recorded SMS is read.
		idle();
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	@Test
	public void pickedFriendsJoinTheRalriRioGroupAndGetTheInvite() throws InterruptedException {
		DeviceSamples.addSampleDevice(app);
		giveSmsSubscription(1);
		AddContactsToDefaultGroup invite = openInvite(openMore());
		tick((ListView) invite.findViewById(R.id.listContacts), "Anna Berg", "Carl Holm");
		invite.findViewById(R.id.btnSend).performClick();
		ShadowSmsManager.TextMultipartParams last = lastInvite();

		assertTrue(invite.isFinishing());
		// The app creates the group under the title "RalriRio", and its device id is the key for
		// both the local rows and the membership rows.
		String groupId = deviceStrings(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + " = ?", "RalriRio");
		assertEquals("RalriRio", strings("select _group_name from tbl_groups where _group_id = ?", groupId));
		assertEquals("Anna Berg,Carl Holm", strings("select c._contact_name from tbl_grouped_contacts g join tbl_contacts c on c._id = g._contact_id where g._group_id = ? order by 1", groupId));
		assertEquals("1,3", deviceStrings(Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + " = ? and " + Data.DATA1 + " = ?", MEMBERSHIP, groupId));
		// Carl is the last one picked in list order, so his invite is the one the shadow kept.
		assertEquals("085550101", last.getDestinationAddress());
		assertTrue(String.join("", last.getParts()).contains("Download RalriRio"));
	}

	@Test
	public void inviteScreenClosesWithItsPleaseWaitWindowClosed() throws InterruptedException {
		DeviceSamples.addSampleDevice(app);
		giveSmsSubscription(1);
		AddContactsToDefaultGroup invite = openInvite(openMore());
		tick((ListView) invite.findViewById(R.id.listContacts), "Bo Lind");
		invite.findViewById(R.id.btnSend).performClick();

		assertTrue(invite.isFinishing());
		// The send closes the screen and dismisses the please-wait dialog right away, before the
		// sending thread is waited for.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		lastInvite();
		// Group 1 is the sample Family group, whose members are 1 and 2, so leaving it out leaves
		// only the invite group's rows; Bo is contact 2.
		assertEquals("2", strings("select _contact_id from tbl_grouped_contacts where _group_id <> 1"));
	}

	@Test
	public void nothingPickedShowsTheAlertAndInvitesNobody() {
		DeviceSamples.addSampleDevice(app);
		AddContactsToDefaultGroup invite = openInvite(openMore());
		// With nothing ticked, the btnSend1 view is clicked; it must raise the alert, keep the
		// screen open, send no SMS and add no membership.
		invite.findViewById(R.id.btnSend1).performClick();
		idle();

		assertEquals("Select any contact before continue",
				((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtMessage)).getText().toString());
		assertFalse(invite.isFinishing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertEquals("", strings("select _id from tbl_grouped_contacts where _group_id <> 1"));
	}

	@Test
	public void pickerListsEachContactOnceAndNotThoseAlreadyInvited() throws InterruptedException {
		DeviceSamples.addSampleDevice(app);
		long dan = DeviceSamples.addContact(app, "Dan Ek", "070-111 2222", null);
		ContentValues work = new ContentValues();
		work.put(Data.RAW_CONTACT_ID, dan);
		work.put(Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");
		work.put(Data.DATA1, "08 333 4444");
		app.getContentResolver().insert(Data.CONTENT_URI, work);
		giveSmsSubscription(1);
		MainActivity main = openMore();
		AddContactsToDefaultGroup invite = openInvite(main);
		ListView list = (ListView) invite.findViewById(R.id.listContacts);
		// Dan now has two phone rows but must be listed once.
		assertEquals("Anna Berg,Bo Lind,Carl Holm,Dan Ek", shownNames(list));
		tick(list, "Bo Lind", "Dan Ek");
		invite.findViewById(R.id.btnSend).performClick();
		lastInvite();

		// A second picker opened from the same More screen must leave out Bo and Dan, who are now
		// invited. The title lookup returns "RalriRio" once, so inviting again did not make a
		// second group.
		assertEquals("Anna Berg,Carl Holm", shownNames((ListView) openInvite(main).findViewById(R.id.listContacts)));
		assertEquals("RalriRio", deviceStrings(Groups.CONTENT_URI, Groups.TITLE, Groups.TITLE + " = ?", "RalriRio"));
	}

	@Test
	public void selectAllInvitesEveryoneAndLeavesTheNextPickerUnticked() throws InterruptedException {
		DeviceSamples.addSampleDevice(app);
		giveSmsSubscription(1);
		MainActivity main = openMore();
		AddContactsToDefaultGroup invite = openInvite(main);
		// Select All ticks every row; idle lets its updates run before Send.
		invite.findViewById(R.id.cbSelectAll).performClick();
		idle();
		invite.findViewById(R.id.btnSend).performClick();
		lastInvite();
		assertEquals("1,2,3", strings("select _contact_id from tbl_grouped_contacts where _group_id <> 1 order by 1"));

		GroupedContactsActivity family = openGroup(openGroups(main), "Family").get();
		family.findViewById(R.id.imgAddGroup).performClick();
		AddContactsToGroupActivity pick = follow(family, AddContactsToGroupActivity.class);
		ListView list = (ListView) pick.findViewById(R.id.listContacts);
		assertEquals("Carl Holm", shownNames(list));
		// Carl is in the invite group but not in Family, so he is offered, and his box must start
		// unticked even though Select All ticked him on the invite screen.
		assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cbGroup)).isChecked());
		pick.findViewById(R.id.btnSave).performClick();
		idle();
		// Saving this untouched picker must leave Family's members at contacts 1 and 2.
		assertEquals("1,2", strings("select _contact_id from tbl_grouped_contacts where _group_id = 1 order by 1"));
	}
}
