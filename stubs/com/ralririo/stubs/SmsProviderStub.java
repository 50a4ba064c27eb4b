// Stand-in for the device's SMS provider (authority sms), used by runs and tests under Robolectric.
// It is not part of the app. Rows live in an in-memory SQLite table under the column names of
// android.provider.Telephony.Sms. URIs: content://sms, content://sms/<id>, and the boxes
// content://sms/inbox (type 1), /sent (2), /draft (3), /outbox (4), /failed (5), /queued (6),
// each also with /<id>. Inserting into a box sets its type; a missing thread_id is given per address.
package com.ralririo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SmsProviderStub extends ContentProvider {
	private static final Uri SMS = Uri.parse("content://sms");
	private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

	private SQLiteDatabase db;
	// the database of the provider this one replaces (each test registers fresh providers), closed on onCreate
	private static SQLiteDatabase previous;

	@Override
	public boolean onCreate() {
		if (previous != null)
			previous.close();
		previous = db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
				+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
				+ " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
				+ " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		Cursor c = db.query("sms", projection, where(uri, selection), args, null, null,
				TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> segs = uri.getPathSegments();
		if (segs.size() > 1 || box(uri) < 0 || hasId(uri))
			throw new IllegalArgumentException("Cannot insert into " + uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (box(uri) > 0)
			v.put("type", box(uri));
		else if (!v.containsKey("type"))
			v.put("type", 1);
		if (!v.containsKey("date"))
			v.put("date", System.currentTimeMillis());
		if (v.getAsLong("thread_id") == null || v.getAsLong("thread_id") == 0)
			v.put("thread_id", threadFor(v.getAsString("address")));
		Uri result = ContentUris.withAppendedId(SMS, db.insertOrThrow("sms", null, v));
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update("sms", values, where(uri, selection), args);
		if (n > 0)
			getContext().getContentResolver().notifyChange(SMS, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete("sms", where(uri, selection), args);
		if (n > 0)
			getContext().getContentResolver().notifyChange(SMS, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return hasId(uri) ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
	}

	// The type of the box named by the URI's first segment: 0 for all messages, -1 when unknown.
	private static int box(Uri uri) {
		List<String> segs = uri.getPathSegments();
		if (segs.isEmpty() || TextUtils.isDigitsOnly(segs.get(0)))
			return 0;
		return BOXES.indexOf(segs.get(0));
	}

	private static boolean hasId(Uri uri) {
		List<String> segs = uri.getPathSegments();
		return !segs.isEmpty() && TextUtils.isDigitsOnly(segs.get(segs.size() - 1));
	}

	private static String where(Uri uri, String selection) {
		List<String> segs = uri.getPathSegments();
		int box = box(uri);
		if (box < 0 || segs.size() > (box > 0 ? 2 : 1) || segs.size() == 2 && !hasId(uri))
			throw new IllegalArgumentException("Unknown URI " + uri);
		String where = box > 0 ? "type = " + box : null;
		if (hasId(uri))
			where = DatabaseUtils.concatenateWhere(where, "_id = " + ContentUris.parseId(uri));
		return DatabaseUtils.concatenateWhere(where, selection);
	}

	// The thread of an earlier message with the same address (compared as phone numbers), else a new one.
	private long threadFor(String address) {
		long max = 0;
		try (Cursor c = db.rawQuery("SELECT DISTINCT thread_id, address FROM sms", null)) {
			while (c.moveToNext()) {
				if (address != null && c.getString(1) != null
						&& (address.equals(c.getString(1)) || PhoneNumberUtils.compare(address, c.getString(1))))
					return c.getLong(0);
				max = Math.max(max, c.getLong(0));
			}
		}
		return max + 1;
	}
}
