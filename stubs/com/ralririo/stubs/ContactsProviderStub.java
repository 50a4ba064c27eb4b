// Stand-in for the device's contacts provider (authority com.android.contacts), used by runs and
// tests under Robolectric. It is not part of the app. Rows live in an in-memory SQLite database
// under the column names of android.provider.ContactsContract, so raw SQL selections, projections
// and sort orders work unchanged. The caller_is_syncadapter query parameter is accepted.
package com.ralririo.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each operation maps its URI to SQL on four tables and two views that compute the contact
 * columns; unlike the device's provider, the data starts empty in every onCreate, and raw contacts
 * are never aggregated, versioned or marked dirty.
 */
public class ContactsProviderStub extends ContentProvider {
	private static final String[] PATHS = { "contacts", "contacts/#", "contacts/#/photo", "contacts/lookup/*", "contacts/lookup/*/#",
			"contacts/filter/*", "raw_contacts", "raw_contacts/#", "data", "data/#", "data/phones", "data/phones/#",
			"data/phones/filter/*", "data/emails", "data/emails/#", "phone_lookup/*", "groups", "groups/#" };
	private static final int CONTACTS = 0, CONTACT_ID = 1, CONTACT_PHOTO = 2, LOOKUP = 3, LOOKUP_ID = 4, CONTACTS_FILTER = 5,
			RAW = 6, RAW_ID = 7, DATA = 8, DATA_ID = 9, PHONES = 10, PHONE_ID = 11, PHONES_FILTER = 12, EMAILS = 13,
			EMAIL_ID = 14, PHONE_LOOKUP = 15, GROUPS = 16, GROUP_ID = 17;
	// getType per path; a data row's own type is its mimetype
	private static final String[] TYPES = { Contacts.CONTENT_TYPE, Contacts.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE,
			Contacts.CONTENT_ITEM_TYPE, Contacts.CONTENT_ITEM_TYPE, Contacts.CONTENT_TYPE, RawContacts.CONTENT_TYPE,
			RawContacts.CONTENT_ITEM_TYPE, Data.CONTENT_TYPE, null, Phone.CONTENT_TYPE, Phone.CONTENT_ITEM_TYPE, Phone.CONTENT_TYPE,
			Email.CONTENT_TYPE, Email.CONTENT_ITEM_TYPE, Contacts.CONTENT_TYPE, Groups.CONTENT_TYPE, Groups.CONTENT_ITEM_TYPE };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++)
			MATCHER.addURI(ContactsContract.AUTHORITY, PATHS[i], i);
	}
	private static final String NAME = q(StructuredName.CONTENT_ITEM_TYPE), PHONE = q(Phone.CONTENT_ITEM_TYPE),
			EMAIL = q(Email.CONTENT_ITEM_TYPE), PHOTO = q(Photo.CONTENT_ITEM_TYPE), MEMBER = q(GroupMembership.CONTENT_ITEM_TYPE);
	// the columns a contact update may write, as on the device
	private static final List<String> CONTACT_OPTIONS = Arrays.asList(Contacts.STARRED, Contacts.PINNED, Contacts.CUSTOM_RINGTONE,
			Contacts.SEND_TO_VOICEMAIL, Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED);
	// data rows of the contact c, used by the computed contact columns
	private static final String OF_CONTACT = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND ";
	private static final String PHOTO_URI = "CASE WHEN photo_id IS NULL THEN NULL ELSE '" + Contacts.CONTENT_URI + "/' || _id || '/photo' END";

	private SQLiteDatabase db;
	// the database of the provider this one replaces (each test registers fresh providers), closed on onCreate
	private static SQLiteDatabase previous;

	@Override
	public boolean onCreate() {
		if (previous != null)
			previous.close();
		previous = db = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(" TEXT");
		// in_visible_group is a stored column that defaults to 1 here, whereas the device computes
		// it from group visibility.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0,"
				+ " pinned INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
				+ " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1,"
				+ " contact_last_updated_timestamp INTEGER)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
				+ " account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
				+ " deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
				+ " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0"
				+ data + ", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT,"
				+ " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
				+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
				+ " should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0,"
				+ " group_is_read_only INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		// Computed like the device: the display name comes from the name row, else a phone number, else an email.
		db.execSQL("CREATE VIEW contacts_v AS SELECT *, display_name AS display_name_primary, display_name AS display_name_alt,"
				+ " display_name AS sort_key, display_name AS sort_key_alt, " + PHOTO_URI + " AS photo_uri, " + PHOTO_URI
				+ " AS photo_thumb_uri FROM (SELECT c.*, (SELECT d.data1" + OF_CONTACT + "d.mimetype IN (" + NAME + ", " + PHONE
				+ ", " + EMAIL + ") AND ifnull(d.data1, '') <> '' ORDER BY d.mimetype = " + NAME + " DESC, d.mimetype = " + PHONE
				+ " DESC, d._id LIMIT 1) AS display_name, EXISTS (SELECT 1" + OF_CONTACT + "d.mimetype = " + PHONE
				+ ") AS has_phone_number, (SELECT d._id" + OF_CONTACT + "d.mimetype = " + PHOTO
				+ " AND d.data15 IS NOT NULL ORDER BY d.is_super_primary DESC, d._id LIMIT 1) AS photo_id FROM contacts c)");
		// Data rows (also Phone and Email rows) carry the contact_id and contact fields of their raw contact.
		db.execSQL("CREATE VIEW data_v AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.sourceid, c.lookup,"
				+ " c.display_name, c.display_name_primary, c.display_name_alt, c.starred, c.photo_id, c.photo_uri, c.photo_thumb_uri,"
				+ " c.has_phone_number, c.in_visible_group, c.custom_ringtone, c.send_to_voicemail, c.times_contacted,"
				+ " c.last_time_contacted FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts_v c ON c._id = r.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table = "data_v", where;
		List<String> segs = uri.getPathSegments();
		int m = match(uri);
		switch (m) {
		case CONTACTS: case CONTACT_ID: case LOOKUP: case LOOKUP_ID: table = "contacts_v"; where = contactWhere(uri, null); break;
		case CONTACTS_FILTER: table = "contacts_v"; where = nameMatches(segs.get(2)); break;
		case CONTACT_PHOTO: where = "_id = (SELECT photo_id FROM contacts_v WHERE _id = " + Long.parseLong(segs.get(1)) + ")"; break;
		case RAW: case RAW_ID: table = "raw_contacts"; where = byId(uri); break;
		case GROUPS: case GROUP_ID: table = "groups"; where = byId(uri); break;
		case PHONES_FILTER: where = "mimetype = " + PHONE + " AND (" + nameMatches(segs.get(3)) + " OR " + numberMatches(segs.get(3), true) + ")"; break;
		case PHONE_LOOKUP:
			where = null;
			// normalized_number is data4 just as the caller wrote it; the device fills that column
			// in itself, this stub never does.
			table = "(SELECT contact_id AS _id, contact_id, lookup, display_name, display_name_primary, data1 AS number, data2 AS type,"
					+ " data3 AS label, data4 AS normalized_number, photo_id, photo_uri, photo_thumb_uri, starred, in_visible_group,"
					+ " has_phone_number, custom_ringtone, send_to_voicemail, times_contacted, last_time_contacted, _id AS data_id"
					+ " FROM data_v WHERE " + numberMatches(segs.get(1), false) + ")";
			break;
		default: where = dataWhere(uri, m);
		}
		// SQLite may name a column read through a view by its source column (display_name_primary
		// as display_name), so every plain column of the projection is named explicitly.
		String[] cols = projection == null ? null : projection.clone();
		for (int i = 0; cols != null && i < cols.length; i++)
			if (cols[i].matches("\\w+"))
				cols[i] = cols[i] + " AS " + cols[i];
		Cursor c = db.query(table, cols, and(where, selection), args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		Uri result;
		int m = match(uri);
		if (m == RAW) {
			// a new raw contact gets a contact of its own
			long raw = db.insertOrThrow("raw_contacts", RawContacts.ACCOUNT_NAME, v);
			ContentValues c = new ContentValues();
			c.put(Contacts.LOOKUP_KEY, "0r" + raw);
			c.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
			// Unlike the device, which may join raw contacts with matching data into one contact,
			// each raw contact here always keeps a contact of its own.
			db.execSQL("UPDATE raw_contacts SET contact_id = " + db.insertOrThrow("contacts", null, c) + " WHERE _id = " + raw);
			result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw);
		} else if (m == DATA || m == PHONES || m == EMAILS) {
			if (m != DATA)
				v.put(Data.MIMETYPE, m == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
			Long raw = v.getAsLong(Data.RAW_CONTACT_ID);
			if (raw == null || DatabaseUtils.queryNumEntries(db, "raw_contacts", "_id = " + raw) == 0)
				throw new IllegalArgumentException("Invalid or missing " + Data.RAW_CONTACT_ID + ": " + raw);
			if (v.getAsString(Data.MIMETYPE) == null)
				throw new IllegalArgumentException(Data.MIMETYPE + " is required");
			result = ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, primary(v)));
			fixNames();
		} else if (m == GROUPS) {
			result = ContentUris.withAppendedId(Groups.CONTENT_URI, db.insertOrThrow("groups", Groups.TITLE, v));
		} else {
			throw new UnsupportedOperationException("Insert not supported on " + uri);
		}
		notifyChange();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		int m = match(uri), n;
		if (m <= LOOKUP_ID && m != CONTACT_PHOTO) {
			for (String key : new ArrayList<>(v.keySet()))
				if (!CONTACT_OPTIONS.contains(key))
					v.remove(key);
			// Only the contacts row changes here, and contact_last_updated_timestamp keeps the
			// value set on insert, while the device moves it on each change to the contact's data.
			n = v.size() == 0 ? 0 : db.update("contacts", v, "_id IN (SELECT _id FROM contacts_v WHERE " + contactWhere(uri, selection) + ")", args);
		} else if (m == RAW || m == RAW_ID || m == GROUPS || m == GROUP_ID) {
			// Raw contact updates here leave version and dirty as they are; the device bumps
			// version and, for callers that are not sync adapters, also sets dirty.
			n = db.update(m <= RAW_ID ? "raw_contacts" : "groups", v, and(byId(uri), selection), args);
		} else if (m >= DATA && m <= EMAIL_ID && m != PHONES_FILTER) {
			n = db.update("data", primary(v), "_id IN (SELECT _id FROM data_v WHERE " + and(dataWhere(uri, m), selection) + ")", args);
			fixNames();
		} else {
			throw new UnsupportedOperationException("Update not supported on " + uri);
		}
		if (n > 0)
			notifyChange();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int m = match(uri), n;
		// Unlike the device, which only marks raw contacts deleted when the caller is not a sync
		// adapter, contacts and their raw contacts are removed at once here whatever
		// caller_is_syncadapter says.
		if (m <= LOOKUP_ID && m != CONTACT_PHOTO) {
			// a contact goes with its raw contacts and their data
			String ids = "SELECT _id FROM contacts_v WHERE " + contactWhere(uri, selection);
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + ids + "))", args);
			db.delete("raw_contacts", "contact_id IN (" + ids + ")", args);
			n = db.delete("contacts", "_id IN (" + ids + ")", args);
		} else if (m == RAW || m == RAW_ID) {
			String ids = "SELECT _id FROM raw_contacts WHERE " + and(byId(uri), selection);
			db.delete("data", "raw_contact_id IN (" + ids + ")", args);
			n = db.delete("raw_contacts", "_id IN (" + ids + ")", args);
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)", null);
		} else if (m == GROUPS || m == GROUP_ID) {
			String where = and(byId(uri), selection);
			db.delete("data", "mimetype = " + MEMBER + " AND data1 IN (SELECT _id FROM groups WHERE " + where + ")", args);
			if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
				n = db.delete("groups", where, args);
			} else {
				// as on the device, a delete that does not come from a sync adapter only marks the group deleted
				ContentValues v = new ContentValues();
				v.put(Groups.DELETED, 1);
				v.put(Groups.DIRTY, 1);
				n = db.update("groups", v, where, args);
			}
		} else if (m >= DATA && m <= EMAIL_ID && m != PHONES_FILTER) {
			n = db.delete("data", "_id IN (SELECT _id FROM data_v WHERE " + and(dataWhere(uri, m), selection) + ")", args);
		} else {
			throw new UnsupportedOperationException("Delete not supported on " + uri);
		}
		if (n > 0)
			notifyChange();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		int m = MATCHER.match(uri);
		if (m != DATA_ID)
			return m < 0 ? null : TYPES[m];
		try (Cursor c = db.rawQuery("SELECT mimetype FROM data WHERE _id = " + ContentUris.parseId(uri), null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	// One transaction per batch, so a failing operation rolls the whole batch back as on the device.
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private static int match(Uri uri) {
		int m = MATCHER.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	// "_id = <id>" when the URI ends with a row id
	private static String byId(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && TextUtils.isDigitsOnly(last) ? "_id = " + last : null;
	}

	private static String dataWhere(Uri uri, int m) {
		String type = m == PHONES || m == PHONE_ID ? PHONE : m == EMAILS || m == EMAIL_ID ? EMAIL : null;
		return type == null ? byId(uri) : and("mimetype = " + type, byId(uri));
	}

	private static String contactWhere(Uri uri, String selection) {
		int m = match(uri);
		// For lookup/<key>/<id> only the key is used here; the device also tries the trailing id.
		return and(m == LOOKUP || m == LOOKUP_ID ? "lookup = " + esc(uri.getPathSegments().get(2)) : byId(uri), selection);
	}

	// A filter matches the start of any word of the display name, ignoring case.
	private static String nameMatches(String text) {
		String t = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		return "(display_name LIKE " + esc(t + "%") + " ESCAPE '\\' OR display_name LIKE " + esc("% " + t + "%") + " ESCAPE '\\')";
	}

	// Phone rows whose number equals the given one by PhoneNumberUtils.compare, as the device's lookup
	// does, or with part set, whose number without separators contains the given digits.
	private String numberMatches(String number, boolean part) {
		StringBuilder ids = new StringBuilder("-1");
		String digits = PhoneNumberUtils.stripSeparators(number);
		try (Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = " + PHONE, null)) {
			while (c.moveToNext()) {
				String n = c.getString(1);
				if (n != null && (part ? !TextUtils.isEmpty(digits) && PhoneNumberUtils.stripSeparators(n).contains(digits)
						: PhoneNumberUtils.compare(number, n)))
					ids.append(", ").append(c.getLong(0));
			}
		}
		return "(mimetype = " + PHONE + " AND _id IN (" + ids + "))";
	}

	// Builds the display name (data1) of name rows given only by their parts, as the device does.
	private void fixNames() {
		// Only building data1 from the parts is done here; a name row given only data1 is not
		// split into its parts, as the device does.
		db.execSQL("UPDATE data SET data1 = trim(ifnull(nullif(data4, '') || ' ', '') || ifnull(nullif(data2, '') || ' ', '')"
				+ " || ifnull(nullif(data5, '') || ' ', '') || ifnull(nullif(data3, ''), '')) || ifnull(', ' || nullif(data6, ''), '')"
				+ " WHERE mimetype = " + NAME + " AND ifnull(data1, '') = ''");
	}

	// A super primary row is also primary.
	private static ContentValues primary(ContentValues v) {
		Integer sp = v.getAsInteger(Data.IS_SUPER_PRIMARY);
		if (sp != null && sp != 0)
			v.put(Data.IS_PRIMARY, 1);
		return v;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	// Joins the URI's own condition and the caller's selection; "1" when there is neither.
	private static String and(String a, String b) {
		return a == null && TextUtils.isEmpty(b) ? "1" : DatabaseUtils.concatenateWhere(a, b);
	}

	private static String esc(String s) {
		return DatabaseUtils.sqlEscapeString(s);
	}

	private static String q(String s) {
		return "'" + s + "'";
	}
}
