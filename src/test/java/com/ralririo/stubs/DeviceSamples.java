// Puts sample rows on the stand-in device (contacts, groups, calls, SMS, an account) the way the
// platform's own apps would write them. Used by the README start and by tests; not part of the app.
package com.ralririo.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import static org.robolectric.Shadows.shadowOf;

/**
 * Only static helpers; the private constructor keeps the class from being instantiated.
 */
public final class DeviceSamples {
	/**
	 * Every contact and group these helpers add is placed under this account name and type, which
	 * addAccount registers.
	 */
	public static final String ACCOUNT_NAME = "Phone";
	public static final String ACCOUNT_TYPE = "com.google";

	private DeviceSamples() {
	}

	/** The device account that AddContactsActivity offers. */
	public static void addAccount(Context context) {
		// The authenticator for the account type is registered before the account itself, both on
		// Robolectric's AccountManager shadow.
		shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription(ACCOUNT_TYPE, "com.google.android", 0, 0, 0, 0));
		shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT_NAME, ACCOUNT_TYPE));
	}

	/** Adds a contact with a mobile number and, when given, an e-mail; returns its raw contact id. */
	public static long addContact(Context context, String name, String number, String email) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
		values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
		// The raw contact id is parsed from the URI the insert returns, and each data row below
		// points to it.
		long rawId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));
		// The name goes into DATA1 and again into GIVEN_NAME. The number is stored as given,
		// separators included, with the mobile type.
		addData(cr, rawId, StructuredName.CONTENT_ITEM_TYPE, name, StructuredName.GIVEN_NAME, name);
		addData(cr, rawId, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
		// A null email adds no email row.
		if (email != null) {
			addData(cr, rawId, Email.CONTENT_ITEM_TYPE, email, Email.TYPE, String.valueOf(Email.TYPE_HOME));
		}
		return rawId;
	}

	/** Adds a group of the sample account; returns its id. */
	public static long addGroup(Context context, String title) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, ACCOUNT_NAME);
		values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
		// GROUP_VISIBLE 1 marks the group visible. The returned id is parsed from the URI the
		// insert gives back.
		values.put(Groups.GROUP_VISIBLE, 1);
		return ContentUris.parseId(context.getContentResolver().insert(Groups.CONTENT_URI, values));
	}

	public static void addToGroup(Context context, long rawContactId, long groupId) {
		// A membership row holds the group id as text in DATA1 and has no type column, hence the
		// two nulls.
		addData(context.getContentResolver(), rawContactId, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null, null);
	}

	/**
	 * Writes one data row of the given MIME type for a raw contact. When typeColumn is null, only
	 * the raw contact id, MIME type and DATA1 are written.
	 */
	private static void addData(ContentResolver cr, long rawId, String mimeType, String data1, String typeColumn, String type) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		if (typeColumn != null) {
			values.put(typeColumn, type);
		}
		cr.insert(Data.CONTENT_URI, values);
	}

	public static void addCall(Context context, String number, int type, long date, long durationSeconds) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		// Duration is in seconds; the date is epoch milliseconds as passed by the caller.
		values.put(CallLog.Calls.DURATION, durationSeconds);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** type 1 is received, 2 sent. */
	public static void addSms(Context context, String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		values.put("read", 1);
		context.getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	/** A small address book: three contacts, a group, two calls and two texts. */
	public static void addSampleDevice(Context context) {
		// Times are relative to now: the incoming call an hour ago, the missed call two hours ago,
		// and the texts 30 and 15 minutes ago.
		long now = System.currentTimeMillis();
		addAccount(context);
		long anna = addContact(context, "Anna Berg", "+46 70 123 4567", "anna@example.org");
		long bo = addContact(context, "Bo Lind", "070-765 4321", null);
		addContact(context, "Carl Holm", "08 555 0101", "carl@example.org");
		long family = addGroup(context, "Family");
		// Anna and Bo join Family; Carl stays in no group.
		addToGroup(context, anna, family);
		addToGroup(context, bo, family);
		// Call and SMS numbers are written without separators, using the same digits as the
		// contacts' formatted numbers.
		addCall(context, "+46701234567", CallLog.Calls.INCOMING_TYPE, now - 3_600_000L, 95);
		addCall(context, "0707654321", CallLog.Calls.MISSED_TYPE, now - 7_200_000L, 0);
		addSms(context, "+46701234567", "See you at six", 1, now - 1_800_000L);
		addSms(context, "0707654321", "On my way", 2, now - 900_000L);
	}
}
