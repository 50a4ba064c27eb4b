/*
 * Copies the device's native contacts, with their phone numbers, emails and group links, and the
 * native contact groups into the app's own SQLite tables, and answers lookups and searches against
 * those tables. syncNativeContact walks each native contact that has a phone number and stores its
 * id, name, lookup key and starred flag in instance fields. It then calls managePhoneData, which
 * branches to manageExistingPhoneData or manageNewPhoneData and then runs manageEmailData. These
 * helpers read the shared fields instead of taking parameters, so they depend on that call order
 * and on contactId being set before the email step. The singleton from getInstance keeps the last
 * Context passed in a static field, which every method, static or not, uses for resolvers,
 * data-access objects and opening the database. The query methods join contacts to their property
 * rows and map each row to ContactDetails through getContactListFromString.
 */
package com.ralririo.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import com.ralririo.app.RalriRio;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.ContactPropertiesData;
import com.ralririo.data.GroupData;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.db.access.ContactPropertiesAccess;
import com.ralririo.db.access.GroupDataAccess;
import com.ralririo.db.access.GroupedContactAccess;
import com.ralririo.util.ImageUtils;
import com.ralririo.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ContactsHelper {
	/**
	 * Search-type codes for searchContacts, which has a case only for SEARCH_NUMBER and
	 * SEARCH_NAME_NUMBER.
	 */
	public static final int SEARCH_NAME = 1;
	public static final int SEARCH_NUMBER = 2;
	public static final int SEARCH_FAVOURITE = 3;
	public static final int SEARCH_NAME_NUMBER = 4;

	/**
	 * Local row id of the contact being synced. manageNewPhoneData or manageExistingPhoneData sets
	 * it, and every property write that follows uses it as the owning contact id.
	 */
	private int contactId;
	private String contactName;
	private boolean isFavorite = false;
	/**
	 * Lookup key of the native contact row being processed. It selects that contact's phones,
	 * emails, IM and postal rows, and it matches the stored contact through _look_up_key.
	 */
	private String lookUpKey;
	private ContentResolver contentResolver;
	/**
	 * Native Contacts._ID of the current row, passed to getGroupIdFor and to the photo-saving
	 * thread.
	 */
	private int _id;
	/**
	 * Single shared instance. Its per-contact fields are overwritten on each sync row, so one sync
	 * run at a time keeps them consistent.
	 */
	private static ContactsHelper contactsHelper;
	/**
	 * Context from the most recent getInstance call. Static methods such as
	 * getContactListFromString use it too, so getInstance must have run before them.
	 */
	private static Context mContext;
	/**
	 * Group id found by the last getGroupIdFor call; 0 means no group membership was found.
	 */
	private int groupId = 0;

	/**
	 * Get instance for contact operations
	 * 
	 * @param context
	 * @return
	 */
	public static ContactsHelper getInstance(Context context) {
		// Creates the instance once, but replaces mContext on every call, so later work uses
		// whichever context was passed last.
		if (contactsHelper == null) {
			contactsHelper = new ContactsHelper();
		}
		mContext = context;
		return contactsHelper;
	}

	/**
	 * Get contact look up URI
	 * 
	 * @param contactLookupKey
	 * @return
	 */
	public static Uri getContactLookupUri(String contactLookupKey) {
		return Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil, which stays a single literal inside '...'. A null
		// input gives null back.
		return value == null ? null : value.replace("'", "''");
	}

	public void syncNativeContact() {
		contentResolver = mContext.getContentResolver();
		// Chooses the name and photo columns by platform level: DISPLAY_NAME_PRIMARY and PHOTO_URI
		// from Honeycomb on, DISPLAY_NAME and PHOTO_ID before it.
		String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.LOOKUP_KEY,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
						: ContactsContract.Contacts.DISPLAY_NAME,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? ContactsContract.Contacts.PHOTO_URI
						: ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.Contacts.STARRED };
		// Only native contacts flagged as having a phone number are returned, so contacts without
		// numbers are never copied.
		Cursor cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				PROJECTION,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
				null, null);

		// All local writes for every contact in this run share one transaction, so they either
		// commit together or roll back together.
		RalriRio.sqLiteDatabase.beginTransaction();
		try {
			// A null or empty cursor writes nothing, and the empty transaction is still marked
			// successful.
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					_id = cur.getInt(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					String photoUri = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						photoUri = cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					}

					// Read each column into the shared fields before managePhoneData runs, because
					// the helpers it calls read these fields rather than arguments.
					contactName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? cur
							.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY))
							: cur.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					lookUpKey = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					// STARRED greater than 0 marks the contact as a favourite; 0 leaves it off.
					isFavorite = (cur.getInt(cur
							.getColumnIndex(ContactsContract.Contacts.STARRED)) > 0) ? true
							: false;
					if (Integer.parseInt(cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// A photo is saved only when the contact has a non-empty photo URI.
							if (photoUri != null && photoUri.length() > 0) {
								// capture the current contact, the fields change on the next row
								final String contactLookUpKey = lookUpKey;
								final int nativeId = _id;
								// The image is saved on its own thread, outside the transaction,
								// so it can finish before or after the row data commits.
								new Thread(new Runnable() {

									@Override
									public void run() {
										ImageUtils.saveContactImage(mContext, contactLookUpKey, nativeId);

									}
								}).start();

							}
						} else {

							if (photoUri != null && photoUri.length() > 0) {

								new Thread(new Runnable() {

									@Override
									public void run() {
										ImageUtils
												.saveContactImage(
														mContext,
														queryContactImage(cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID))),
														lookUpKey);
									}
								}).start();

							}

						}

					}

					// Runs the phone, base-record and email sync for this contact before the
					// cursor moves on and the fields are overwritten.
					managePhoneData();
				} while (cur.moveToNext());
			}

			// Marks the transaction to commit. This is reached only if every row was processed
			// without an exception.
			RalriRio.sqLiteDatabase.setTransactionSuccessful();

		} catch (Exception epd) {
			// The exception is logged and not rethrown. setTransactionSuccessful was skipped, so
			// endTransaction rolls back every local write from this run.
			epd.printStackTrace();
		} finally {
			// Always ends the transaction, which commits or rolls back depending on whether it was
			// marked successful.
			RalriRio.sqLiteDatabase.endTransaction();
			if (cur != null)
				cur.close();
		}

	}

	private void managePhoneData() {
		// Finds an already stored contact by its escaped lookup key. This match decides whether
		// the contact is updated or inserted.
		String where = "_look_up_key = '" + escapeSql(lookUpKey) + "'";
		ContactBaseDataAccess contactBaseDataAccess = new ContactBaseDataAccess(
				mContext);
		ArrayList<ContactBaseData> contactDataList = (ArrayList<ContactBaseData>) contactBaseDataAccess
				.select(where, null);
		// Any stored match means an update, using the first row inside manageExistingPhoneData; no
		// match creates a new local contact.
		if (contactDataList != null && contactDataList.size() > 0) {
			manageExistingPhoneData(contactDataList);
		} else {
			manageNewPhoneData();
		}
		// Emails are synced last because manageEmailData needs the contactId that the branch above
		// has just set.
		manageEmailData();
	}

	private void manageEmailData() {
		String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.TYPE,
				ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts._ID };
		// The projected _ID is the native data row id of each email, stored as nativeRowId so
		// later syncs can find the same row again.
		Cursor emailCursor = contentResolver
				.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						PROJECTION,
						ContactsContract.CommonDataKinds.Email.LOOKUP_KEY
								+ " = ?",
						new String[] { lookUpKey }, null);
		while (emailCursor.moveToNext()) {
			int emailType = emailCursor
					.getInt(emailCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			String email = emailCursor
					.getString(emailCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
			int nativeRowId = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.Contacts._ID));
			// A stored email is matched by mime type, native data row id and owning contact
			// together.
			String where = "_mime_type = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
					+ "' and _native_id = " + nativeRowId + " and _contact_id = " + contactId;
			ContactPropertiesAccess propertiesAccess = new ContactPropertiesAccess(mContext);
			ArrayList<ContactPropertiesData> emailPropertyList = (ArrayList<ContactPropertiesData>) propertiesAccess
					.select(where, null);
			ContactPropertiesData emailData = new ContactPropertiesData();
			// A stored row with the same native id is overwritten with the current address and
			// type.
			if (emailPropertyList != null && emailPropertyList.size() > 0) {
				emailData.contactId = contactId;
				// update properties
				emailData.contactDataField = email;
				emailData.contactFieldType = "" + emailType;
				emailData.contactMimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
				emailData.nativeRowId = nativeRowId;
				propertiesAccess.update(emailData, " _contact_id = " + contactId + " and _native_id = " + nativeRowId, null);
				continue;
			} else {

				// insert properties
				emailData.contactId = contactId;
				emailData.contactDataField = email;
				emailData.contactFieldType = "" + emailType;
				emailData.contactMimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
				emailData.nativeRowId = nativeRowId;
				// No row has this native id, so the same address is looked for among the contact's
				// emails. If it is already stored, for example under an older native row id,
				// nothing is inserted.
				List<ContactPropertiesData> list = (List<ContactPropertiesData>) propertiesAccess
						.select("_contact_id = " + contactId + " and _contact_data =  '" + escapeSql(email)
								+ "' and _mime_type like '%"
								+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "%'", null);
				if (list != null && list.size() > 0) {
					continue;
				}
				propertiesAccess.insert(emailData);
			}
		}

			// Closed after the loop ends; every row either continues or falls through to here.
			emailCursor.close();

	}

	/**
	 * Upserts instant-messaging entries for the current lookup key into the property table, keyed
	 * by native data row id and contactId in the same way as emails.
	 */
	private void manageIMData() {
		ContactPropertiesAccess propertiesAccess = new ContactPropertiesAccess(
				mContext);
		// For IM data rows, DATA1 holds the handle and DATA5 the protocol code; the protocol is
		// stored as the field type.
		String[] PROJECTION = new String[] {ContactsContract.Data.DATA1, ContactsContract.Contacts._ID, ContactsContract.Data.DATA5};
		String imWhere = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] imWhereParams = new String[] { lookUpKey, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
		Cursor imCur = contentResolver.query(ContactsContract.Data.CONTENT_URI,
				PROJECTION, imWhere, imWhereParams, null);
		while (imCur.moveToNext()) {
			String imName = imCur
					.getString(imCur
							.getColumnIndex(ContactsContract.Data.DATA1));
			String imType = imCur
					.getString(imCur
							.getColumnIndex(ContactsContract.Data.DATA5));
			int nativeRowId = imCur.getInt(imCur.getColumnIndex(ContactsContract.Contacts._ID));
			// A row counts as already stored when mime type, native row id and contactId all
			// match.
			String where = "_mime_type = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' "+" and _native_id = "+nativeRowId+" and _contact_id = "+contactId;
			ArrayList<ContactPropertiesData> iMPropertyList = (ArrayList<ContactPropertiesData>) propertiesAccess
					.select(where, null);
			// A matching row is updated in place. Unlike emails, there is no check by value before
			// inserting.
			if (iMPropertyList != null && iMPropertyList.size() > 0) {
				// update properties
				ContactPropertiesData imData = new ContactPropertiesData();
				imData.contactId = contactId;
				imData.contactDataField = imName;
				imData.contactFieldType = "" + imType;
				imData.contactMimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
				imData.nativeRowId = nativeRowId;
				propertiesAccess.update(imData, " _contact_id = " + contactId + " and _native_id = " + nativeRowId, null);
				continue;
			} else {

				// insert properties
				ContactPropertiesData imData = new ContactPropertiesData();
				imData.contactId = contactId;
				imData.contactDataField = imName;
				imData.contactFieldType = "" + imType;
				imData.contactMimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
				imData.nativeRowId = nativeRowId;
				propertiesAccess.insert(imData);
			}
		}
		imCur.close();
	}
	
	/**
	 * Copies native contact groups that are not marked deleted. Groups with a null or empty
	 * account name are skipped. A group already stored under the same _group_id is updated; any
	 * other group is inserted. Every exception is logged and stops here, so a failure leaves the
	 * groups partly synced.
	 */
	public void syncContactGroups() {
		try {

			GroupDataAccess groupDataAccess = new GroupDataAccess(mContext);

			ContentResolver contentResolver = mContext.getContentResolver();

			Uri groupUri = ContactsContract.Groups.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.Groups._ID,
					ContactsContract.Groups.TITLE,
					ContactsContract.Groups.ACCOUNT_NAME,
					ContactsContract.Groups.ACCOUNT_TYPE };

			// Only groups whose DELETED column is 0 are read.
			Cursor cursorGroups = contentResolver.query(groupUri, projection,
					ContactsContract.Groups.DELETED + " = " + 0, null, null);

			if (cursorGroups != null && cursorGroups.getCount() > 0) {
				cursorGroups.moveToFirst();
				do {
					GroupData item = new GroupData(
							cursorGroups.getInt(cursorGroups
									.getColumnIndex(ContactsContract.Groups._ID)),
							cursorGroups.getString(cursorGroups
									.getColumnIndex(ContactsContract.Groups.TITLE)),
							cursorGroups.getString(cursorGroups
									.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME)),
							cursorGroups.getString(cursorGroups
									.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE)));
					
					// Groups whose account type is "RalriRio Groups", compared case-insensitively,
					// are flagged as created in this app.
					if(item.accounType!=null && item.accounType.equalsIgnoreCase("RalriRio Groups")){
						item.isAddedFromRalriRio = 1;
					}
					
					ArrayList<GroupData> groupList = new ArrayList<GroupData>();
					// A stored group is matched by _group_id, which holds the native group _ID
					// read above.
					groupList = (ArrayList<GroupData>) groupDataAccess.select("_group_id = " + item.groupId, null);
					 // Groups with a null or empty account name are neither inserted nor updated.
					 if(item.accountName!=null && item.accountName.length()>0){
						 if(groupList!=null && groupList.size()>0){
								 // update ralririo groups
								 groupDataAccess.update(item,"_group_id = " + item.groupId, null);
						 }else{
								groupDataAccess.insert(item);
						 } 
					 }
				} while (cursorGroups.moveToNext());
			}
			if (cursorGroups != null)
				cursorGroups.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the native group membership data rows of one native contact and returns the
	 * GROUP_ROW_ID of the first row, or 0 when it has none. With several memberships only one
	 * group is returned, and the query sets no sort order.
	 */
	public int getGroupIdFor(int nativeContactId) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String select = String.format("%s = ? AND %s = ?", Data.MIMETYPE,
				ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);
		String[] selectArgs = new String[] {
				ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
				Long.toString(nativeContactId) };
		String[] projection = new String[] { ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID };
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				select, selectArgs, null);
		try {
			// No membership rows gives 0, which insertGroupedContacts treats as no group.
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
	/**
	 * Splits each structured postal address of the current contact into separate property rows,
	 * one per non-blank part, each tagged with a prefix constant and the address type.
	 */
	private void managePostalAddress() {

		ContactPropertiesAccess propertiesAccess = new ContactPropertiesAccess(
				mContext);
		String postalWhere = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] postalWhereParams = new String[] { lookUpKey, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
		// Postal column meanings: DATA5 PO box, DATA4 street, DATA7 city, DATA8 region, DATA9
		// postcode, DATA10 country, DATA2 address type.
		String[] PROJECTION = new String[] {
				  ContactsContract.Contacts._ID,ContactsContract.Data.DATA5, ContactsContract.Data.DATA4,
				  ContactsContract.Data.DATA7, ContactsContract.Data.DATA8,
				  ContactsContract.Data.DATA9,ContactsContract.Data.DATA10,ContactsContract.Data.DATA2,};

		Cursor addrCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, 
				postalWhere, postalWhereParams, null);
		while (addrCur.moveToNext()) {
			String poBox = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA5));
			String street = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA4));
			String city = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA7));
			String state = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA8));
			String postalCode = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA9));
			String country = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA10));
			String type = addrCur.getString(addrCur
					.getColumnIndex(ContactsContract.Data.DATA2));
			int nativeRowId = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.Contacts._ID));
			// properties
			String where = "_mime_type = '"+ ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' "
					+ "and _contact_data_type = " + type+" and _contact_id = "+contactId;

			// remove previously stored address parts of this type
			ArrayList<ContactPropertiesData> postalList = (ArrayList<ContactPropertiesData>) propertiesAccess
					.select(where, null);
			// Parts stored earlier for this contact and address type are deleted first, so
			// re-syncing an address replaces its parts instead of adding another copy.
			if (postalList != null && postalList.size() > 0) {
				propertiesAccess.delete(where, null);
			}

			ContactPropertiesData postalData = null;

			// A part is written only when non-blank after trimming. For example, a city of "  " is
			// skipped, while " Paris" is stored with its space, because only the test trims.
			if (poBox != null && poBox.trim().length() > 0) {
				// POB_
				postalData = new ContactPropertiesData();
				postalData.contactId = contactId;
				postalData.contactDataField = Constants.CONTACT_POSTAL_PREFIX_POBOX + poBox;
				postalData.contactFieldType = "" + type;
				postalData.contactMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				postalData.nativeRowId = nativeRowId;
				propertiesAccess.insert(postalData);
			}
			if (street != null && street.trim().length() > 0) {
				// STREET_
				postalData = new ContactPropertiesData();
				postalData.contactId = contactId;
				postalData.contactDataField = Constants.CONTACT_POSTAL_PREFIX_STREET + street;
				postalData.contactFieldType = "" + type;
				postalData.contactMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				propertiesAccess.insert(postalData);
			}
			if (state != null && state.trim().length() > 0) {
				// STATE_
				postalData = new ContactPropertiesData();
				postalData.contactId = contactId;
				postalData.contactDataField = Constants.CONTACT_POSTAL_PREFIX_STATE + state;
				postalData.contactFieldType = "" + type;
				postalData.contactMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				propertiesAccess.insert(postalData);
			}
			if (city != null && city.trim().length() > 0) {
				postalData = new ContactPropertiesData();
				postalData.contactId = contactId;
				postalData.contactDataField = Constants.CONTACT_POSTAL_PREFIX_CITY + city;
				postalData.contactFieldType = "" + type;
				postalData.contactMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				propertiesAccess.insert(postalData);
			}
			if (postalCode != null && postalCode.trim().length() > 0) {
				postalData = new ContactPropertiesData();
				postalData.contactId = contactId;
				postalData.contactDataField = Constants.CONTACT_POSTAL_PREFIX_POSTALCODE + postalCode;
				postalData.contactFieldType = "" + type;
				postalData.contactMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				propertiesAccess.insert(postalData);
			}

			if (country != null && country.trim().length() > 0) {
				postalData = new ContactPropertiesData();
				postalData.contactId = contactId;
				postalData.contactDataField = Constants.CONTACT_POSTAL_PREFIX_COUNTRY + country;
				postalData.contactFieldType = "" + type;
				postalData.contactMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
				propertiesAccess.insert(postalData);
			}

		}
		addrCur.close();
	}

	/**
	 * Creates a new local contact for the current lookup key and adds its name and phone numbers
	 * as property rows. Nothing is written when the native contact has no phone rows.
	 */
	private void manageNewPhoneData() {

		String[] PROJECTION = new String[] { Phone.DATA2, Phone.NUMBER,
				Phone._ID, Phone.DATA3, Data.CONTACT_ID };
		Cursor cur = contentResolver.query(Phone.CONTENT_URI, PROJECTION,
				ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ? ",
				new String[] { lookUpKey }, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			// The first phone row is read only for its native CONTACT_ID, and the cursor is
			// closed. The phones are read again below by a second query.
			int nativeContactId = cur.getInt(cur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			cur.close();
			ContactPropertiesAccess contactPropertiesAccess = new ContactPropertiesAccess(
					mContext);
			ContactBaseDataAccess baseDataAccess = new ContactBaseDataAccess(
					mContext);
			ContactBaseData data = new ContactBaseData();
			data.accountName = null;
			data.accountType = null;
			data.contactName = contactName;
			data.lookUpKey = lookUpKey;
			data.favourite = isFavorite;
			// getting group id
			groupId = getGroupIdFor(_id);
			data.groupId = groupId;
			data.nativeContactId = nativeContactId;
			// insert returns the new row id, narrowed to int, which becomes contactId for the
			// group link and every property row after it.
			contactId = (int) baseDataAccess.insert(data);
			// add to grouped contact if group Id is > 0
			insertGroupedContacts(data.groupId, contactId);

			// properties add
			ContactPropertiesData propertiesData = new ContactPropertiesData();
			propertiesData.contactId = contactId;
			propertiesData.contactMimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			propertiesData.contactDataField = data.contactName;
			// The field type is the literal column name from Phone.DATA2, not a phone type.
			// manageExistingPhoneData looks for this same value when it finds the name row.
			propertiesData.contactFieldType = Phone.DATA2;
			contactPropertiesAccess.insert(propertiesData);

			Cursor pCur = contentResolver.query(Phone.CONTENT_URI, PROJECTION,
					ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
					new String[] { lookUpKey }, null);
			while (pCur.moveToNext()) {
				int phoneType = pCur.getInt(pCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
				String phoneNumber = pCur
						.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int nativeRowId = pCur.getInt(pCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				// Removes formatting, e.g. "(555) 123-4567" becomes "5551234567", so the stored
				// values compare on digits.
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
				// insert properties
				ContactPropertiesData propertiesData1 = new ContactPropertiesData();
				propertiesData1.contactId = contactId;
				propertiesData1.contactMimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
				propertiesData1.contactDataField = phoneNumber;
				propertiesData1.contactFieldType = "" + phoneType;
				propertiesData1.nativeRowId = nativeRowId;
				// Compares by the trailing characters kept by Utility.getLastNCharString. A number
				// stored with a country code and the same number without one end alike, so the
				// second is not added.
				String number = Utility.getLastNCharString(phoneNumber, Constants.CONTACT_NUMBER_COMPARE_LENGTH);
				List<ContactPropertiesData> list = (List<ContactPropertiesData>) contactPropertiesAccess
						.select("_contact_id = " + contactId
								+ " and _contact_data like  '%"
								+ escapeSql(number)
								+ "'", null);
				// A property of this contact already ends with the same digits, so this number is
				// skipped.
				if (list != null && list.size() > 0) {
					continue;
				}
				contactPropertiesAccess.insert(propertiesData1);
			}
			pCur.close();
		}
	}

	/**
	 * Links a local contact to a group in the grouped-contact table. It does nothing when groupId
	 * is 0 or negative, or when the same contact and group pair is already stored, so repeated
	 * syncs add no duplicate links.
	 */
	private void insertGroupedContacts(int groupId, int contactId) {
		// add to grouped contact if group Id is > 0

		if (groupId > 0) {

			GroupedContactAccess groupedContactAccess = new GroupedContactAccess(
					mContext);
			ArrayList<GroupedContactAccess> groupedContactList = (ArrayList<GroupedContactAccess>) groupedContactAccess
					.select("_contact_id = " + contactId + " and _group_id = "
							+ groupId, null);
			if (groupedContactList == null || groupedContactList.size() <= 0) {
				// insert as group is exist in table
				GroupedContactData groupedContactData = new GroupedContactData();
				groupedContactData.contactId = contactId;
				groupedContactData.groupId = groupId;
				groupedContactAccess.insert(groupedContactData);
			}
		}
	}

	/**
	 * Refreshes a contact that is already stored: its group link, name, favourite flag and group,
	 * then its name property and phone numbers. Stored numbers that the native contact no longer
	 * has are left in place.
	 */
	private void manageExistingPhoneData(
			ArrayList<ContactBaseData> contactDataList) {
		ContactBaseDataAccess contactBaseDataAccess = new ContactBaseDataAccess(
				mContext);
		ContactPropertiesAccess contactPropertiesAccess = new ContactPropertiesAccess(
				mContext);

		// Only the first stored match is used when several rows share the lookup key.
		contactId = contactDataList.get(0).contactId;
		// getting group id
		groupId = getGroupIdFor(_id);
		// add to grouped contact if group Id is > 0
		insertGroupedContacts(groupId, contactId);

		ContactBaseData data = new ContactBaseData();
		// data is the stored object itself, so fields not set below, such as account and native
		// contact id, keep their stored values when it is written back.
		data = contactDataList.get(0);
		data.contactName = contactName;
		data.favourite = isFavorite;
		data.groupId = groupId;

		contactBaseDataAccess.update(data, "_id = " + contactId, null);

		// add properties
		ContactPropertiesData propertiesData = new ContactPropertiesData();
		propertiesData.contactId = contactId;
		propertiesData.contactMimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
		propertiesData.contactDataField = data.contactName;
		propertiesData.contactFieldType = Phone.DATA2;

		// Finds the name property by the same literal field type that manageNewPhoneData writes,
		// so each contact keeps a single name row that is updated in place.
		String whereCondition = " _contact_id = " + contactId
				+ " and _mime_type = '" + propertiesData.contactMimeType
				+ "' and _contact_data_type = '" + Phone.DATA2 + "'";

		ArrayList<ContactPropertiesData> namelist = (ArrayList<ContactPropertiesData>) contactPropertiesAccess
				.select(whereCondition, null);
		if (namelist != null && namelist.size() > 0) {
			contactPropertiesAccess.update(propertiesData, whereCondition,
					null);
		} else {
			contactPropertiesAccess.insert(propertiesData);
		}

		String[] PROJECTION = new String[] { Phone.DATA2, Phone.NUMBER,
				Phone._ID };
		Cursor pCur = contentResolver.query(Phone.CONTENT_URI, PROJECTION, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
				new String[] { lookUpKey }, null);
		while (pCur.moveToNext()) {
			int phoneType = pCur
					.getInt(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
			String phoneNumber = pCur
					.getString(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			int nativeRowId = pCur.getInt(pCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
			// Unlike manageNewPhoneData, this match looks for the whole stripped number anywhere
			// inside a stored value, not for a trailing suffix.
			whereCondition = " _contact_id = " + data.contactId
					+ " and _contact_data like '%" + escapeSql(phoneNumber) + "%' ";
			ArrayList<ContactPropertiesData> phoneList = (ArrayList<ContactPropertiesData>) contactPropertiesAccess
					.select(whereCondition, null);
			if (phoneList != null && phoneList.size() > 0) {
				// refresh the stored phone type and native row id
				int rowId = phoneList.get(0).id;
				// The first matched row gets its phone type and native row id refreshed through
				// raw SQL on tbl_contact_data, and its number is left as stored.
				String updateQuery = " update tbl_contact_data set _contact_data_type = "
						+ phoneType
						+ " , _native_id = "
						+ nativeRowId
						+ "  where _id = " + rowId;
				RalriRio.sqLiteDatabase.execSQL(updateQuery);
			} else {
				// add properties
				ContactPropertiesData propertiesData1 = new ContactPropertiesData();
				// An unmatched number is inserted without the suffix check used for new contacts.
				propertiesData1.contactId = data.contactId;
				propertiesData1.contactMimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
				propertiesData1.contactDataField = phoneNumber;
				propertiesData1.contactFieldType = "" + phoneType;
				propertiesData1.nativeRowId = nativeRowId;
				contactPropertiesAccess.insert(propertiesData1);
			}
		}
		pCur.close();
	}

	/**
	 * Returns one ContactDetails per property row of the given mime type, joined with its contact
	 * and ordered by contact name. A contact with two matching rows appears twice.
	 */
	public List<ContactDetails> getAllContactByMimeType(String contactMimeType,
			String fieldType) {
		String sqlQuery = "select a.*, b.*, a.data1 tbl_contact_data1 from tbl_contacts a "
				+ "inner join tbl_contact_data b on a._id = b._contact_id "
				+ "where b._mime_type = '"
				+ contactMimeType
				+ "' order by a._contact_name asc";
		// An empty fieldType means no type filter; otherwise only rows whose _contact_data_type
		// equals it are returned.
		if (fieldType.length() > 0) {
			sqlQuery =

			"select a.*, b.*, a.data1 tbl_contact_data1 from tbl_contacts a "
					+ "inner join tbl_contact_data b on a._id = b._contact_id "
					+ "where b._mime_type = '"
					+ contactMimeType
					+ "' and b._contact_data_type = '"
					+ fieldType
					+ "' order by a._contact_name asc";
		}
		return getContactListFromString(sqlQuery);
	}

	/**
	 * Same join as above, limited to one local contact id, giving that contact's rows of one mime
	 * type.
	 */
	public List<ContactDetails> getContactByMimeTypeAndId(String contactMimeType, int contactId) {
		String sqlQuery = "select a.*, b.* ,a.data1 tbl_contact_data1 " +
				"from tbl_contacts a inner join " +
				"tbl_contact_data b on a._id = b._contact_id " +
				"where b._mime_type = '" +
				contactMimeType +
				"' and b._contact_id = " + contactId+
				" order by a._contact_name asc";
		return getContactListFromString(sqlQuery);
	}

	/**
	 * Runs the given SQL on the app database and maps each row of the contact and property join to
	 * a ContactDetails. An empty result gives an empty list.
	 */
	public static List<ContactDetails> getContactListFromString(
			String sqlQuery) {
		// Opens the database on first use with the static mContext, so getInstance must have been
		// called before.
		if (RalriRio.sqLiteDatabase == null) {
			RalriRio.getApp().openDatabase(mContext);
		}

		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sqlQuery, null);
		ContactDetails data = null;
		List<ContactDetails> list = new ArrayList<ContactDetails>();
		if (c != null && c.getCount() >0) {
			
			while(c.moveToNext()){
			
				data = new ContactDetails();
				// The contact id is read from the property row's _contact_id, which equals the
				// joined contact's _id.
				data.contactId = c.getInt(c
						.getColumnIndex("_contact_id"));
				data.nativeContactId = c.getInt(c
						.getColumnIndex("_native_contact_id"));
				data.accountName = c
						.getString(
								c.getColumnIndex("_account_name"));
				data.accountType = c
						.getString(
								c.getColumnIndex("_account_type"));
				data.contactLinkId = c
						.getInt(c
								.getColumnIndex("_link_id"));
				data.contactName = c
						.getString(
								c.getColumnIndex("_contact_name"));
				data.conTactNumber = c
						.getString(c
								.getColumnIndex("_number"));
				// A _favourite value greater than 0 maps to true.
				data.favourite = (c
						.getInt(c
								.getColumnIndex("_favourite")) > 0) ? true
						: false;
				data.groupId = c
						.getInt(c.getColumnIndex("_group_id"));
				data.lastCallPriority = c
						.getInt(c
								.getColumnIndex("_last_call_priority"));
				data.lastMsgPriority = c
						.getInt(c.getColumnIndex("_last_msg_priority"));
				data.lastCallTime = c
						.getLong(c
								.getColumnIndex("_last_call_time"));
				data.lastMsgTime = c
						.getLong(c.getColumnIndex("_last_msg_time"));
				data.lookUpKey = c
						.getString(c.getColumnIndex("_look_up_key"));
				// _id is stored as the property row id.
				data.contactPropertiesId = c
						.getInt(c
								.getColumnIndex("_id"));
				data.contactDataField = c
						.getString(c
								.getColumnIndex("_contact_data"));
				data.contactFieldType = c
						.getString(c
								.getColumnIndex("_contact_data_type"));
				data.contactMimeType = c
						.getString(c.getColumnIndex("_mime_type"));
				data.nativeContactDataPk = c
						.getInt(c
								.getColumnIndex("_native_id"));
				if(data.contactName.equalsIgnoreCase("sampleuser")){
					
				}
				list.add(data);
			}
		}
		c.close();
		return list;
	}

	/**
	 * Searches local contacts by substring. SEARCH_NUMBER looks only in phone rows, and
	 * SEARCH_NAME_NUMBER looks in both name and phone rows. Each matching property row yields its
	 * own entry, ordered by contact name.
	 */
	public static List<ContactDetails> searchContacts(Activity mContext,
			String searchText, int searchType) {
		String sqlQuery = "";
		switch (searchType) {
		// Substring match, so "123" finds both 5551234567 and 1230000.
		case SEARCH_NUMBER:
			sqlQuery = "select a.*, b.*, a.data1 tbl_contact_data1 from tbl_contacts a "
					+ "inner join tbl_contact_data b on a._id = b._contact_id "
					+ "where  b._mime_type = '"
					+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					+ "'  and b._contact_data like '%"
					+ escapeSql(searchText)
					+ "%' order by a._contact_name asc";
			break;
		// The parentheses make the LIKE condition apply to both mime types, not just the second
		// one.
		case SEARCH_NAME_NUMBER:
			sqlQuery = "select a.*, b.*, a.data1 tbl_contact_data1 from tbl_contacts a "
					+ "inner join tbl_contact_data b on a._id = b._contact_id "
					+ "where ( b._mime_type = '"
					+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "'"
					+ " or b._mime_type = '"
					+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					+ "' )"
					+ " and b._contact_data like '%"
					+ escapeSql(searchText)
					+ "%' order by a._contact_name asc";
			break;
		}
		return getContactListFromString(sqlQuery);
	}

	/**
	 * Finds the contact owning a phone number in two steps. A suffix LIKE narrows the candidates,
	 * then PhoneNumberUtils.compare confirms the first candidate. Only that first row is checked,
	 * and null is returned when it does not match or nothing is found.
	 */
	public ContactDetails getContactDetail(String contactNumber) {
		String sqlQuery = "select a.*, b.* ,a.data1 tbl_contact_data1 from tbl_contacts a "
				+ "inner join tbl_contact_data b on a._id = b._contact_id "
				+ "where b._mime_type = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "' and b._contact_data like '%"
				+ escapeSql(Utility.getLastNCharString(contactNumber, Constants.CONTACT_NUMBER_COMPARE_LENGTH))
				+ "' order by a._contact_name asc";
		List<ContactDetails> lst = getContactListFromString(sqlQuery);
		if (lst != null && lst.size() != 0) {
			// compare ignores formatting differences, e.g. "+1 555-123-4567" against a stored
			// "15551234567".
			if (PhoneNumberUtils.compare(contactNumber,
					lst.get(0).contactDataField)) {
				return lst.get(0);
			}
		}
		return null;
	}

	/**
	 * Marks every call-log row older than now minus Constants.TIME_COMPARE_LIMIT_IN_MILLSEC as
	 * processed.
	 */
	public void processUnProcessedLogsAboveTimeLimit() {

		// 3 minutes = 180000 milliseconds
		long timeLimit = (System.currentTimeMillis() - Constants.TIME_COMPARE_LIMIT_IN_MILLSEC);
		// With a current time T and limit L, any row whose _date is below T - L gets _processed =
		// 1; newer rows keep their value.
		String query = "update tbl_call_log set _processed=1 where _date<"
				+ timeLimit;
		RalriRio.sqLiteDatabase.execSQL(query);
	}

	/**
	 * Stores the last call time and priority on the contact row, then passes the same details to
	 * the call-log and SMS-log helpers so their copies of the contact are updated too.
	 */
	public void updateLastCallTimeAndPriority(ContactDetails details) {
		RalriRio.sqLiteDatabase.execSQL("update tbl_contacts set _last_call_time = "
				+ details.lastCallTime+" , _last_call_priority = "
				+ details.lastCallPriority+" where _id = "+details.contactId);
		CallLogHelper.getInstance(mContext).updateContactInCallLogs(
				details);
		MessageHelper.updateContactInSMSLogs(mContext, details);
	}

	/**
	 * Same as updateLastCallTimeAndPriority, but writes the last message time and priority before
	 * updating the call and SMS logs.
	 */
	public void updateLastMessageTimeAndPriority(ContactDetails details) {
		RalriRio.sqLiteDatabase.execSQL("update tbl_contacts set _last_msg_time = "
				+ details.lastMsgTime+" , _last_msg_priority = "
				+ details.lastMsgPriority+" where _id = "+details.contactId);
		CallLogHelper.getInstance(mContext).updateContactInCallLogs(
				details);
		MessageHelper.updateContactInSMSLogs(mContext, details);
		
	}

	/**
	 * Returns the stored contact with this local id, or null when there is none.
	 */
	public ContactBaseData getContactBaseDataById(int contactId) {
		ContactBaseData item = null;
		ContactBaseDataAccess contactBaseDataAccess = new ContactBaseDataAccess(
				mContext);
		List<ContactBaseData> contactDataList = (List<ContactBaseData>) contactBaseDataAccess
				.select("_id = " + contactId, null);
		if (contactDataList != null && contactDataList.size() > 0) {
			item = contactDataList.get(0);
		}
		return item;
	}

	/**
	 * Runs caller-supplied SQL that must return tbl_contacts columns and maps each row to
	 * ContactBaseData. An empty result gives an empty list.
	 */
	public ArrayList<ContactBaseData> getContactBaseDataList(String query) {
		Cursor c = RalriRio.sqLiteDatabase
				.rawQuery(query, null);
		ContactBaseData data = null;
		ArrayList<ContactBaseData> list = new ArrayList<ContactBaseData>();

		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				data = new ContactBaseData();
				// Here _id is the contact's own id, since this query reads the contacts table
				// alone.
				data.contactId = c.getInt(c
						.getColumnIndex("_id"));
				data.accountName = c
						.getString(
								c.getColumnIndex("_account_name"));
				data.accountType = c
						.getString(
								c.getColumnIndex("_account_type"));
				data.contactLinkId = c
						.getInt(c
								.getColumnIndex("_link_id"));
				data.contactName = c
						.getString(
								c.getColumnIndex("_contact_name"));
				data.conTactNumber = c
						.getString(c
								.getColumnIndex("_number"));
				data.favourite = (c
						.getInt(c
								.getColumnIndex("_favourite")) > 0) ? true
						: false;
				data.groupId = c
						.getInt(c.getColumnIndex("_group_id"));
				data.lastCallPriority = c
						.getInt(c
								.getColumnIndex("_last_call_priority"));
				data.lastMsgPriority = c
						.getInt(c.getColumnIndex("_last_msg_priority"));
				data.lastCallTime = c
						.getLong(c
								.getColumnIndex("_last_call_time"));
				data.lastMsgTime = c
						.getLong(c.getColumnIndex("_last_msg_time"));
				data.lookUpKey = c
						.getString(c.getColumnIndex("_look_up_key"));
				list.add(data);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return list;

	}

	/**
	 * Loads the photo blob from the native data row whose _ID is photoID and decodes it into a
	 * Bitmap.
	 */
	public Bitmap queryContactImage(int photoID) {
		byte[] photoBinary = null;
		Bitmap bitMap = null;
		Cursor cursor = mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data._ID + "=?", new String[] { Integer.toString(photoID) },
				null);
		// No matching row leaves photoBinary null, and the cursor is closed before decoding.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photoBinary = cursor.getBlob(0);
			}
			cursor.close();
		}
		// null comes back when there is no blob, and decodeByteArray also returns null for bytes
		// it cannot decode.
		if (photoBinary != null) {
			bitMap = BitmapFactory.decodeByteArray(photoBinary, 0,
					photoBinary.length);
		}
		return bitMap;
	}
}
