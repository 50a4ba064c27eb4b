// Stand-in for the device's call log provider (authority call_log), used by runs and tests under
// Robolectric. It is not part of the app. Rows live in an in-memory SQLite table "calls" under the
// column names of android.provider.CallLog.Calls; URIs content://call_log/calls and /calls/<id>.
package com.ralririo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

/**
 * Every request runs as SQL on one calls table in a database that onCreate creates empty, so
 * unlike the device's call log nothing is kept once this provider is replaced.
 */
public class CallLogProviderStub extends ContentProvider {
	private static final int CALLS = 1, CALL_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
	}

	private SQLiteDatabase db;
	// the database of the provider this one replaces (each test registers fresh providers), closed on onCreate
	private static SQLiteDatabase previous;

	@Override
	public boolean onCreate() {
		if (previous != null)
			previous.close();
		previous = db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
				+ " post_dial_digits TEXT NOT NULL DEFAULT '', via_number TEXT NOT NULL DEFAULT '', date INTEGER, duration INTEGER,"
				+ " data_usage INTEGER, type INTEGER, features INTEGER NOT NULL DEFAULT 0, subscription_component_name TEXT,"
				+ " subscription_id TEXT, phone_account_address TEXT, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
				+ " countryiso TEXT, voicemail_uri TEXT, is_read INTEGER, geocoded_location TEXT, lookup_uri TEXT,"
				+ " matched_number TEXT, normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT,"
				+ " formatted_number TEXT, transcription TEXT, last_modified INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Query parameters such as Calls.LIMIT_PARAM_KEY are ignored here, unlike the device
		// provider, which limits the rows it returns.
		Cursor c = db.query("calls", projection, where(uri, selection), args, null, null,
				TextUtils.isEmpty(sortOrder) ? Calls.DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		v.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
		Uri result = ContentUris.withAppendedId(Calls.CONTENT_URI, db.insertOrThrow("calls", null, v));
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		v.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
		int n = db.update("calls", v, where(uri, selection), args);
		if (n > 0)
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete("calls", where(uri, selection), args);
		if (n > 0)
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALLS: return Calls.CONTENT_TYPE;
		case CALL_ID: return Calls.CONTENT_ITEM_TYPE;
		default: return null;
		}
	}

	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return selection;
		case CALL_ID:
			return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
