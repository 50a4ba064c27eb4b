/*
 * Robolectric tests for EditContactsActivity, reached from the details screen's edit button as a
 * user would. Each test changes fields, taps save and then checks the result twice: in the app's
 * own tables through AddContactTest.rows, and in the device contacts provider through device() or
 * AddContactTest.read. openEdit keeps the details controller in a field, so a test can pause and
 * resume that screen after saving to see whether it reloads.
 */
package com.ralririo.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ralririo.ContactDetailsActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.EditContactsActivity;
import com.ralririo.AppTestBase;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditContactTest extends AppTestBase {

	/**
	 * Returns the DATA1 values of one raw contact's rows of the given mime type, in _id order.
	 */
	private List<String> device(String rawId, String mimeType) {
		return AddContactTest.read(app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
				Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ?", new String[] { rawId, mimeType }, Data._ID));
	}

	/**
	 * Set by openEdit; JUnit makes a new instance for each test, so no test sees another's screen.
	 */
	private ActivityController<ContactDetailsActivity> details;

	/** Anna gets a second, work e-mail. */
	private void addWorkEmail() {
		ContentValues work = new ContentValues();
		// Raw contact 1 is Anna in the sample data; this runs before openEdit, so the edit screen
		// loads both e-mails.
		work.put(Data.RAW_CONTACT_ID, 1);
		work.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		work.put(Email.ADDRESS, "anna@work.example");
		work.put(Email.TYPE, Email.TYPE_WORK);
		app.getContentResolver().insert(Data.CONTENT_URI, work);
	}

	private ActivityController<EditContactsActivity> openEdit(String name) {
		ContactsTabActivity tabs = ContactsListTest.openContacts(startMain().get()).get();
		ContactsListTest.tapRow((ListView) tabs.findViewById(R.id.listContacts), name);
		details = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
		details.get().findViewById(R.id.imgEdit).performClick();
		Intent edit = shadowOf(details.get()).getNextStartedActivity();
		assertEquals(EditContactsActivity.class.getName(), edit.getComponent().getClassName());
		// The intent check guards against the edit button starting a different screen before
		// building it.
		return Robolectric.buildActivity(EditContactsActivity.class, edit).setup();
	}

	private static void save(EditContactsActivity screen) {
		// The idle runs the work posted by save before the caller checks stored data.
		screen.findViewById(R.id.txtSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editNameNumbersAndGroupsFromDetails() {
		DeviceSamples.addSampleDevice(app);
		DeviceSamples.addGroup(app, "Work");
		addWorkEmail();
		EditContactsActivity screen = openEdit("Anna Berg").get();

		TextView groupsLabel = (TextView) screen.findViewById(R.id.txtSelectedGroups);
		assertEquals("Family", groupsLabel.getText().toString());
		EditText name = (EditText) screen.findViewById(R.id.etContactName);
		assertEquals("Anna Berg", name.getText().toString());
		name.setText("Anna Lund");
		LinearLayout phones = (LinearLayout) screen.findViewById(R.id.llPhoneContainer);
		assertEquals(1, phones.getChildCount());
		// The new phone row is appended at index 1; removing index 0 then drops Anna's original
		// number.
		screen.findViewById(R.id.txtAddPhone).performClick();
		((EditText) phones.getChildAt(1).findViewById(R.id.etContactData)).setText("070 999 88 77");
		phones.getChildAt(0).findViewById(R.id.txtRemove).performClick();
		screen.findViewById(R.id.llGroups).performClick();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		// populateItems builds the dialog's list items so clickOnItem can toggle them; the two
		// clicks leave only Work selected, as the label check shows.
		shadowOf(groups.getListView()).populateItems();
		shadowOf(groups).clickOnItem(0);
		shadowOf(groups).clickOnItem(1);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Work", groupsLabel.getText().toString());
		screen.findViewById(R.id.txtSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		assertEquals(Arrays.asList("Anna Lund"), AddContactTest.rows("select _contact_name from tbl_contacts where _id = 1"));
		// The app stores the new phone without spaces ("0709998877"), while the provider keeps it
		// as typed; Work is group 2 in both stores.
		assertEquals(Arrays.asList("vnd.android.cursor.item/name|Anna Lund", "vnd.android.cursor.item/email_v2|anna@example.org",
				"vnd.android.cursor.item/email_v2|anna@work.example", "vnd.android.cursor.item/phone_v2|0709998877"),
				AddContactTest.rows("select _mime_type, _contact_data from tbl_contact_data where _contact_id = 1 order by _id"));
		assertEquals(Arrays.asList("2"), AddContactTest.rows("select _group_id from tbl_grouped_contacts where _contact_id = 1"));
		assertEquals(Arrays.asList("Anna Lund"), device("1", "vnd.android.cursor.item/name"));
		assertEquals(Arrays.asList("070 999 88 77"), device("1", "vnd.android.cursor.item/phone_v2"));
		assertEquals(Arrays.asList("anna@example.org", "anna@work.example"), device("1", Email.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("2"), device("1", "vnd.android.cursor.item/group_membership"));

		// Pause and resume make the details screen reload, so it shows the saved name.
		details.pause().resume();
		assertEquals("Anna Lund", ((TextView) details.get().findViewById(R.id.txtContactName)).getText().toString());
	}

	@Test
	public void emailTypesAreShownAndStoredAsEmailTypes() {
		DeviceSamples.addSampleDevice(app);
		addWorkEmail();
		EditContactsActivity screen = openEdit("Anna Berg").get();
		LinearLayout emails = (LinearLayout) screen.findViewById(R.id.llEmailContainer);
		// The second e-mail row shows Work, the type addWorkEmail stored.
		assertEquals("Work", ((Spinner) emails.getChildAt(1).findViewById(R.id.spinnerType)).getSelectedItem());
		((Spinner) emails.getChildAt(0).findViewById(R.id.spinnerType)).setSelection(2); // Mobile
		screen.findViewById(R.id.txtAddEmail).performClick();
		((EditText) emails.getChildAt(2).findViewById(R.id.etContactData)).setText("anna@club.example");
		((Spinner) emails.getChildAt(2).findViewById(R.id.spinnerType)).setSelection(3); // Other
		save(screen);

		// Each entry is address|type; the provider and the app table must hold the same e-mail
		// type codes, in the same order.
		List<String> stored = Arrays.asList("anna@example.org|" + Email.TYPE_MOBILE, "anna@work.example|" + Email.TYPE_WORK,
				"anna@club.example|" + Email.TYPE_OTHER);
		assertEquals(stored, AddContactTest.read(app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1, Data.DATA2 },
				Data.RAW_CONTACT_ID + " = 1 and " + Data.MIMETYPE + " = ?", new String[] { Email.CONTENT_ITEM_TYPE }, Data._ID)));
		assertEquals(stored, AddContactTest.rows("select _contact_data, _contact_data_type from tbl_contact_data"
				+ " where _contact_id = 1 and _mime_type = ? order by _id", Email.CONTENT_ITEM_TYPE));
	}

	@Test
	public void pickersKeepWhatTheyReturnAndRemovedRowsComeBack() throws Exception {
		DeviceSamples.addSampleDevice(app);
		ActivityController<EditContactsActivity> edit = openEdit("Bo Lind");
		EditContactsActivity screen = edit.get();
		LinearLayout phones = (LinearLayout) screen.findViewById(R.id.llPhoneContainer);
		// Bo's only phone row is removed and a photo is picked between pause and resume; the row
		// count of 1 afterwards shows the removed row came back.
		phones.getChildAt(0).findViewById(R.id.txtRemove).performClick();
		edit.pause();
		AddContactTest.pickPhoto(screen);
		edit.resume();
		assertEquals(1, phones.getChildCount());
		screen.findViewById(R.id.llRingTone).performClick();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		edit.pause();
		// Answers the ringtone picker's started activity with RESULT_OK and a picked tone URI, as
		// the system picker would.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		edit.resume();
		save(screen);

		// the row shows, and so saves, the number as the app keeps it
		assertEquals(Arrays.asList("0707654321"), device("2", Phone.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("0707654321"), AddContactTest.rows("select _contact_data from tbl_contact_data where _contact_id = 2 and _mime_type = ?", Phone.CONTENT_ITEM_TYPE));
		// Contact 2 gets the picked ringtone. Its lookup key 0r2 is also the name of the photo
		// file in ContactPhotos.
		assertEquals(Arrays.asList(tone + "|0r2"), AddContactTest.read(app.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts.CUSTOM_RINGTONE, Contacts.LOOKUP_KEY }, Contacts._ID + " = 2", null, null)));
		assertTrue(new File(app.getExternalFilesDir(null), "ContactPhotos/0r2.jpg").exists());
	}
}
