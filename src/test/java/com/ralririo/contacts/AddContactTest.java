/*
 * Checks that saving in AddContactsActivity writes the contact both to the device's
 * ContactsContract data and to the local tables tbl_contacts, tbl_contact_data and
 * tbl_grouped_contacts. Covered are adding from the contacts list or from a keypad number, chosen
 * email and IM types, photo caching, saving with no account, switching accounts, a slash in the
 * name, and an empty name. rows and read turn cursors into "col|col" strings, follow builds the
 * screen a click started, and pickPhoto fakes a gallery pick.
 */
package com.ralririo.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ralririo.AddContactsActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.common.ContactsHelper;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddContactTest extends AppTestBase {

	/**
	 * row picks the n-th entry of a phone, email or IM container; each entry holds its own
	 * etContactData field.
	 */
	private static void type(LinearLayout container, int row, String text) {
		((EditText) container.getChildAt(row).findViewById(R.id.etContactData)).setText(text);
	}

	/** Rows of one table as "column|column" strings. */
	static List<String> rows(String sql, String... args) {
		// args are bound to the "?" placeholders in sql.
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sql, args);
		return read(c);
	}

	static List<String> read(Cursor c) {
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// A SQL NULL in a later column is joined as the text "null", so "0|null" means id 0
			// and no name.
			String row = c.getString(0);
			for (int i = 1; i < c.getColumnCount(); i++) {
				row += "|" + c.getString(i);
			}
			rows.add(row);
		}
		// Closes the cursor once read, so callers pass a fresh cursor each time.
		c.close();
		return rows;
	}

	private AddContactsActivity follow(Intent add) {
		assertEquals(AddContactsActivity.class.getName(), add.getComponent().getClassName());
		AddContactsActivity screen = Robolectric.buildActivity(AddContactsActivity.class, add).setup().get();
		// Runs the loads the screen posted, such as the account spinner, before the test reads its
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void addFromContactsListSavesToDeviceAndLocalTables() {
		DeviceSamples.addSampleDevice(app);
		ActivityController<ContactsTabActivity> tabsController = ContactsListTest.openContacts(startMain().get());
		ContactsTabActivity tabs = tabsController.get();
		tabs.findViewById(R.id.lnAddContact).performClick();
		AddContactsActivity screen = follow(shadowOf(tabs).getNextStartedActivity());

		Spinner account = (Spinner) screen.findViewById(R.id.spinnerAccountYpe);
		// The sample device offers a single account, shown as "Phone".
		assertEquals(1, account.getCount());
		assertEquals("Phone", account.getSelectedItem().toString());
		((EditText) screen.findViewById(R.id.etContactName)).setText("Dan Ek");
		LinearLayout phones = (LinearLayout) screen.findViewById(R.id.llPhoneContainer);
		type(phones, 0, "0701112233");
		screen.findViewById(R.id.txtAddPhone).performClick();
		// The second phone is typed with separators, and its type spinner is moved to position 2.
		type(phones, 1, "070-444 55 66");
		((Spinner) phones.getChildAt(1).findViewById(R.id.spinnerType)).setSelection(2);
		LinearLayout emails = (LinearLayout) screen.findViewById(R.id.llEmailContainer);
		type(emails, 0, "dan@example.org");
		screen.findViewById(R.id.txtAddEmail).performClick();
		type(emails, 1, "dan@work.example");
		screen.findViewById(R.id.txtAddIM).performClick();
		type((LinearLayout) screen.findViewById(R.id.llImContainer), 0, "dan.ek");
		screen.findViewById(R.id.llGroups).performClick();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is "Family". The positive button confirms the choice, and idle lets the label
		// update.
		shadowOf(groups).clickOnItem(0);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Family", ((TextView) screen.findViewById(R.id.txtSelectedGroups)).getText().toString());
		screen.findViewById(R.id.txtSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		List<String> contact = rows("select _id, _native_contact_id, _account_name, _account_type from tbl_contacts where _contact_name = 'Dan Ek'");
		assertEquals(1, contact.size());
		String id = contact.get(0).split("\\|")[0];
		String nativeId = contact.get(0).split("\\|")[1];
		// The row ends with account name "Phone" and type "com.google"; the ids before them vary.
		assertEquals("Phone|com.google", contact.get(0).substring(contact.get(0).indexOf("Phone")));
		// Locally the second phone loses its separators and keeps type 2, while the emails and the
		// IM keep type 1.
		assertEquals(Arrays.asList("vnd.android.cursor.item/name|Dan Ek|data2", "vnd.android.cursor.item/phone_v2|0701112233|1",
				"vnd.android.cursor.item/phone_v2|0704445566|2", "vnd.android.cursor.item/email_v2|dan@example.org|1",
				"vnd.android.cursor.item/email_v2|dan@work.example|1", "vnd.android.cursor.item/im|dan.ek|1"),
				rows("select _mime_type, _contact_data, _contact_data_type from tbl_contact_data where _contact_id = ? order by _id", id));
		// The chosen group is stored as group id 1 for the new local contact.
		assertEquals(Arrays.asList("1"), rows("select _group_id from tbl_grouped_contacts where _contact_id = ?", id));
		// the local number without separators, as the sync keeps them, so a call or text from it finds Dan
		assertEquals("Dan Ek", ContactsHelper.getInstance(app).getContactDetail("0704445566").contactName);

		// Leaves out the app's own callzapptoken row. The device keeps the phone exactly as typed
		// and also gets a group_membership row.
		List<String> device = read(app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
				Data.CONTACT_ID + " = ? and " + Data.MIMETYPE + " <> 'vnd.android.cursor.item/callzapptoken'", new String[] { nativeId }, Data._ID));
		assertEquals(Arrays.asList("vnd.android.cursor.item/name|Dan Ek", "vnd.android.cursor.item/phone_v2|0701112233",
				"vnd.android.cursor.item/phone_v2|070-444 55 66", "vnd.android.cursor.item/email_v2|dan@example.org",
				"vnd.android.cursor.item/email_v2|dan@work.example", "vnd.android.cursor.item/im|dan.ek",
				"vnd.android.cursor.item/group_membership|1"), device);

		// Pause and resume reload the list, which then shows the new contact.
		tabsController.pause().resume();
		assertTrue(ContactsListTest.rows((ListView) tabs.findViewById(R.id.listContacts)).contains("Dan Ek"));
	}

	@Test
	public void addFromKeypadNumberLinksItsEarlierCallsByTheLast8Digits() {
		DeviceSamples.addAccount(app);
		// A missed call is logged before the contact exists, so the local log row has contact id 0
		// and no name.
		DeviceSamples.addCall(app, "+46709998877", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60_000L, 0);
		MainActivity main = startMain().get();
		assertEquals(Arrays.asList("0|null"), rows("select _contact_id, _contact_name from tbl_call_log"));
		main.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) main.findViewById(R.id.etDialedNumber)).setText("0709998877");
		// The number is set directly rather than through key presses, and add-to-contact carries
		// it to the screen.
		main.findViewById(R.id.btnAddToContact).performClick();
		AddContactsActivity screen = follow(shadowOf(main).getNextStartedActivity());

		LinearLayout phones = (LinearLayout) screen.findViewById(R.id.llPhoneContainer);
		// The screen opens with the keypad number already in the first phone row.
		assertEquals("0709998877", ((EditText) phones.getChildAt(0).findViewById(R.id.etContactData)).getText().toString());
		((EditText) screen.findViewById(R.id.etContactName)).setText("Eva Sund");
		screen.findViewById(R.id.txtSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String id = rows("select _id from tbl_contacts where _contact_name = 'Eva Sund'").get(0);
		// "+46709998877" and "0709998877" share the last eight digits "09998877", so after saving,
		// the earlier call row points to Eva.
		assertEquals(Arrays.asList(id + "|Eva Sund"), rows("select _contact_id, _contact_name from tbl_call_log"));
		// Exactly one raw contact is created on the device.
		assertEquals(1, read(app.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null)).size());
	}

	private AddContactsActivity openAdd() {
		ContactsTabActivity tabs = ContactsListTest.openContacts(startMain().get()).get();
		tabs.findViewById(R.id.lnAddContact).performClick();
		return follow(shadowOf(tabs).getNextStartedActivity());
	}

	private static void save(AddContactsActivity screen, String name) {
		((EditText) screen.findViewById(R.id.etContactName)).setText(name);
		// Setting the name and then pressing Save is the whole save step; idle runs the work Save
		// posts.
		screen.findViewById(R.id.txtSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the photo and picks Gallery, which leaves its picture in the screens' temp file. */
	static void pickPhoto(Activity screen) throws IOException {
		// Item 1 of the photo dialog is Gallery. The 40x40 JPEG is written before the result is
		// delivered, because the screen reads that file once the OK result arrives.
		screen.findViewById(R.id.imgContact).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		try (FileOutputStream out = new FileOutputStream(new File(screen.getExternalFilesDir(null), "ContactPhotos/0000.jpg"))) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void emailAndImTypesAreStoredAsChosen() {
		DeviceSamples.addSampleDevice(app);
		AddContactsActivity screen = openAdd();
		LinearLayout emails = (LinearLayout) screen.findViewById(R.id.llEmailContainer);
		// Three emails with spinner positions 1 to 3, which map to Work, Mobile and Other. The IM
		// at position 1 is stored as Im.TYPE_WORK.
		for (int row = 0; row < 3; row++) {
			if (row > 0)
				screen.findViewById(R.id.txtAddEmail).performClick();
			type(emails, row, "dan" + row + "@example.org");
			((Spinner) emails.getChildAt(row).findViewById(R.id.spinnerType)).setSelection(row + 1); // Work, Mobile, Other
		}
		screen.findViewById(R.id.txtAddIM).performClick();
		LinearLayout ims = (LinearLayout) screen.findViewById(R.id.llImContainer);
		type(ims, 0, "dan.ek");
		((Spinner) ims.getChildAt(0).findViewById(R.id.spinnerType)).setSelection(1);
		save(screen, "Dan Ek");

		List<String> stored = Arrays.asList("dan0@example.org|" + Email.TYPE_WORK, "dan1@example.org|" + Email.TYPE_MOBILE,
				"dan2@example.org|" + Email.TYPE_OTHER, "dan.ek|" + Im.TYPE_WORK);
		// The device rows must carry the same type numbers as the local ones checked below.
		assertEquals(stored, read(app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1, Data.DATA2 },
				Data.MIMETYPE + " in (?, ?) and " + Data.DATA1 + " like 'dan%'", new String[] { Email.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE }, Data._ID)));
		// glob is case-sensitive and 'dan[0-9.]*' matches "dan0@…" and "dan.ek", so the name row
		// "Dan Ek" is left out.
		assertEquals(stored, rows("select _contact_data, _contact_data_type from tbl_contact_data where _contact_data glob 'dan[0-9.]*' order by _id"));
	}

	@Test
	public void photoIsCachedForTheNewContact() throws IOException {
		DeviceSamples.addSampleDevice(app);
		AddContactsActivity screen = openAdd();
		pickPhoto(screen);
		save(screen, "Dan Ek");

		// The cached photo is named by the new contact's lookup key.
		String key = rows("select _look_up_key from tbl_contacts where _contact_name = 'Dan Ek'").get(0);
		assertTrue(new File(app.getExternalFilesDir(null), "ContactPhotos/" + key + ".jpg").exists());
	}

	@Test
	public void withoutAnAccountTheContactIsKeptOnThePhone() {
		AddContactsActivity screen = openAdd();
		// No account was added, so the spinner is empty, and both stores keep null account name
		// and type.
		assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerAccountYpe)).getCount());
		type((LinearLayout) screen.findViewById(R.id.llPhoneContainer), 0, "0701112233");
		save(screen, "Dan Ek");

		assertEquals(Arrays.asList("null|null"), rows("select _account_name, _account_type from tbl_contacts where _contact_name = 'Dan Ek'"));
		assertEquals(Arrays.asList("null|null"), read(app.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE }, null, null, null)));
	}

	@Test
	public void groupsPickedForOneAccountAreDroppedWhenAnotherIsChosen() {
		DeviceSamples.addSampleDevice(app);
		DeviceSamples.addGroup(app, "Work");
		// A second account, "Office", is added along with its own group "Club".
		shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription("com.google.work", "com.google.android", 0, 0, 0, 0));
		shadowOf(AccountManager.get(app)).addAccount(new Account("Office", "com.google.work"));
		ContentValues club = new ContentValues();
		club.put(Groups.TITLE, "Club");
		club.put(Groups.ACCOUNT_NAME, "Office");
		club.put(Groups.ACCOUNT_TYPE, "com.google.work");
		app.getContentResolver().insert(Groups.CONTENT_URI, club);
		AddContactsActivity screen = openAdd();
		screen.findViewById(R.id.llGroups).performClick();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(groups).clickOnItem(1);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) screen.findViewById(R.id.spinnerAccountYpe)).setSelection(1);
		// Choosing the other account clears the groups picked before, and idle lets the label
		// refresh.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) screen.findViewById(R.id.txtSelectedGroups)).getText().toString());
		save(screen, "Dan Ek");

		// The contact is saved under Office with no group links.
		assertEquals(Arrays.asList("Office|0"), rows("select _account_name, (select count(*) from tbl_grouped_contacts g where g._contact_id = c._id)"
				+ " from tbl_contacts c where _contact_name = 'Dan Ek'"));
	}

	@Test
	public void aNameWithASlashIsFoundAgainAndKeptLocally() {
		DeviceSamples.addSampleDevice(app);
		// The contact is saved and found again by its name, slash included.
		save(openAdd(), "Mum/Dad");
		assertEquals(Arrays.asList("Mum/Dad"), rows("select _contact_name from tbl_contacts where _contact_name like 'Mum%'"));
	}

	@Test
	public void emptyNameWritesNothing() {
		DeviceSamples.addSampleDevice(app);
		AddContactsActivity screen = openAdd();
		type((LinearLayout) screen.findViewById(R.id.llPhoneContainer), 0, "0701112233");
		// A name of spaces counts as empty. The screen still finishes, but the counts stay at 3
		// contacts from the sample device, and the phone number is not stored.
		save(screen, "   ");

		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("3"), rows("select count(*) from tbl_contacts"));
		assertEquals(Arrays.asList("0"), rows("select count(*) from tbl_contact_data where _contact_data = '0701112233'"));
		assertEquals(3, read(app.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null)).size());
	}
}
