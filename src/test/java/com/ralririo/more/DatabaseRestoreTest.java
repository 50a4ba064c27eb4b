/*
 * Tests what happens when the app starts over a database file that is already in place. Each test
 * writes a file at the app's database path, either at schema version 9 or as a copy of the bundled
 * asset, and closes it. It then calls startMain and reads the app's own handle through rows to
 * compare against expected strings. Where migrated contact data is expected, a matching contact is
 * first added to the device provider, and deviceLookupKey reads that contact's lookup key back to
 * build the expected row.
 */
package com.ralririo.more;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.contacts.ContactsListTest;
import com.ralririo.stubs.DeviceSamples;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DatabaseRestoreTest extends AppTestBase {

	/** A database file as an older release left it, before the app starts over it. */
	private SQLiteDatabase oldDatabase(int version) {
		File file = app.getDatabasePath("smartcom.db");
		// A fresh test run may have no databases directory yet, and SQLite cannot create a file in
		// a missing directory.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Writes the file's user_version so the app reads it as a schema older than its own. The
		// caller adds tables and must close the handle before startMain.
		db.setVersion(version);
		return db;
	}

	/**
	 * Flattens a result from the app's database into one string: columns are joined with commas
	 * and each row ends with a semicolon. Rows (1,a) and (2,b) give "1,a;2,b;", and no rows give
	 * an empty string. SQL NULL comes out as the text null, because getString returns null and
	 * StringBuilder appends it as "null".
	 */
	private static String rows(String sql) {
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				out.append(i == 0 ? "" : ",").append(c.getString(i));
			}
			out.append(";");
		}
		c.close();
		return out.toString();
	}

	@Test
	public void startOverAnOlderDatabaseReplaysItsRowsAndMigratesContacts() {
		// The device contact must exist before start, because the expected _look_up_key is the one
		// the device provider gives this contact.
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		SQLiteDatabase old = oldDatabase(9);
		// A backup from before _look_up_key, with its columns where the migration reads them.
		old.execSQL("create table tbl_contacts (_id INTEGER PRIMARY KEY, _last_call_priority INTEGER, _number TEXT, _contact_name TEXT,"
				+ " _last_msg_priority INTEGER, _favourite INTEGER, _last_call_time INTEGER, _last_msg_time INTEGER)");
		old.execSQL("insert into tbl_contacts values (7, 3, '0707654321', 'Bo Lind', 2, 1, 1000, 2000)");
		old.execSQL("create table tbl_groups (_group_id INTEGER, _group_name TEXT, _account_name TEXT, _account_type TEXT, _is_custom INTEGER)");
		// The doubled quote is SQL escaping. The expected row checks that the apostrophe arrives
		// as O'Neil after the rows are carried into the new schema.
		old.execSQL("insert into tbl_groups values (5, 'O''Neil friends', 'Phone', 'com.google', 1)");
		old.close();
		// the older release had made its first sync, so none overwrites the restored rows
		PreferenceHelper.putToPreference("isSynced", true);

		startMain();

		// Version 9 on disk must read 10 once the app has opened the file.
		assertEquals(10, RalriRio.sqLiteDatabase.getVersion());
		assertEquals("5,O'Neil friends,Phone,com.google,1;", rows("select * from tbl_groups"));
		assertEquals("7,3,0707654321,Bo Lind,2,1,1000,2000," + deviceLookupKey() + ";",
				rows("select _id, _last_call_priority, _number, _contact_name, _last_msg_priority, _favourite, _last_call_time, _last_msg_time, _look_up_key from tbl_contacts"));
		// The phone row is expected with separators removed and type 2, the platform's mobile
		// type. The name row is expected with data2 in its type column.
		assertEquals("vnd.android.cursor.item/name,Bo Lind,data2;vnd.android.cursor.item/phone_v2,0707654321,2;",
				rows("select _mime_type, _contact_data, _contact_data_type from tbl_contact_data where _contact_id = 7 order by _id"));
	}

	@Test
	public void startOverAnOlderDatabaseCachesAContactsPhoto() {
		long bo = DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 by 40 bitmap compressed to PNG gives valid image bytes for the photo row.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, bo);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		// Stored as a data row of the same raw contact, so the device contact has a photo when the
		// restored row is migrated.
		app.getContentResolver().insert(Data.CONTENT_URI, photo);
		SQLiteDatabase old = oldDatabase(9);
		old.execSQL("create table tbl_contacts (_id INTEGER PRIMARY KEY, _last_call_priority INTEGER, _number TEXT, _contact_name TEXT,"
				+ " _last_msg_priority INTEGER, _favourite INTEGER, _last_call_time INTEGER, _last_msg_time INTEGER)");
		old.execSQL("insert into tbl_contacts values (7, 1, '0707654321', 'Bo Lind', 1, 0, 1000, 2000)");
		old.close();
		PreferenceHelper.putToPreference("isSynced", true);

		startMain();

		// the first photo saved on a fresh install
		assertTrue(new File(app.getExternalFilesDir(null), "ContactPhotos/" + deviceLookupKey() + ".jpg").exists());
	}

	@Test
	public void aContactWithoutANameKeepsTheWholeRestore() {
		SQLiteDatabase old = oldDatabase(9);
		old.execSQL("create table tbl_contacts (_id INTEGER PRIMARY KEY, _last_call_priority INTEGER, _number TEXT, _contact_name TEXT,"
				+ " _last_msg_priority INTEGER, _favourite INTEGER, _last_call_time INTEGER, _last_msg_time INTEGER)");
		// The only contact has a NULL _contact_name. The groups must still be restored, and once
		// the contacts list is opened the name must read as the number.
		old.execSQL("insert into tbl_contacts values (7, 3, '0707654321', NULL, 2, 1, 1000, 2000)");
		old.execSQL("create table tbl_groups (_group_id INTEGER, _group_name TEXT, _account_name TEXT, _account_type TEXT, _is_custom INTEGER)");
		old.execSQL("insert into tbl_groups values (5, 'Friends', 'Phone', 'com.google', 1)");
		old.close();
		PreferenceHelper.putToPreference("isSynced", true);

		ContactsListTest.openContacts(startMain().get());

		assertEquals("5,Friends;", rows("select _group_id, _group_name from tbl_groups"));
		assertEquals("7,3,0707654321,0707654321,2;", rows("select _id, _last_call_priority, _number, _contact_name, _last_msg_priority from tbl_contacts"));
	}

	@Test
	public void restoredNullsStayNull() {
		SQLiteDatabase old = oldDatabase(9);
		// a phone-only contact: no account
		old.execSQL("create table tbl_contacts (_id INTEGER PRIMARY KEY, _contact_name TEXT, _number TEXT, _look_up_key TEXT, _account_type TEXT, _account_name TEXT)");
		// This older table already has _look_up_key and account columns. The NULL account values
		// must come back as SQL NULL, which rows shows as null.
		old.execSQL("insert into tbl_contacts values (7, 'Bo Lind', '0707654321', 'k7', NULL, NULL)");
		old.close();
		PreferenceHelper.putToPreference("isSynced", true);

		startMain();

		assertEquals("7,Bo Lind,k7,null,null;", rows("select _id, _contact_name, _look_up_key, _account_type, _account_name from tbl_contacts"));
	}

	@Test
	public void startOverTheSameVersionKeepsTheFileAsItIs() throws Exception {
		File file = app.getDatabasePath("smartcom.db");
		file.getParentFile().mkdirs();
		// Files.copy fails if the target already exists, so this relies on no database file being
		// there yet. The asset is copied byte for byte, so its schema version is the one the app
		// ships with.
		try (InputStream in = app.getAssets().open("smartcom.db")) {
			Files.copy(in, file.toPath());
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// An extra table and group row that building the schema from scratch would not produce;
		// finding both after start shows the file was kept.
		db.execSQL("create table tbl_kept (_id INTEGER)");
		db.execSQL("insert into tbl_groups values (5, 'Friends', 'Phone', 'com.google', 1)");
		db.close();

		startMain();

		assertEquals("5,Friends;", rows("select _group_id, _group_name from tbl_groups"));
		// Querying a dropped table would throw, so an empty result here proves tbl_kept survived.
		assertEquals("", rows("select * from tbl_kept"));
		// No temp_smartcom.db may be left beside the database after start.
		assertFalse(new File(file.getParent(), "temp_smartcom.db").exists());
	}

	/**
	 * Reads the lookup key of the first contact the device provider returns. Callers add exactly
	 * one contact, so that is the expected key. With no contacts, moveToFirst fails and getString
	 * throws.
	 */
	private String deviceLookupKey() {
		Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		c.moveToFirst();
		String key = c.getString(0);
		c.close();
		return key;
	}
}
