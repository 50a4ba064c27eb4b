/*
 * Keeps the app's own call log table, tbl_call_log, in step with the device call log, finished
 * calls and priority text messages. A call and a priority message about the same number are
 * paired. Each path looks, through getUnProcessedCallLogFor, for an unprocessed row written by the
 * other path inside the Constants.TIME_COMPARE_LIMIT_IN_MILLSEC window. If it finds one, it merges
 * into that row and marks it processed; otherwise it inserts its own row. Each pairing path ends
 * with processUnProcessedLogsAboveTimeLimit, which closes rows too old to pair. All methods share
 * the static mContext, and the raw SQL goes through the app-wide RalriRio.sqLiteDatabase.
 */
package com.ralririo.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ralririo.app.RalriRio;
import com.ralririo.constants.Constants;
import com.ralririo.data.CallLogData;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.ContactDetails;
import com.ralririo.db.access.CallLogDataAccess;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.fragments.EmergencyFragment;
import com.ralririo.util.Utility;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogHelper {
	/**
	 * Lazily created shared instance; its instance methods and the static methods all read the
	 * same static mContext below.
	 */
	private static CallLogHelper callLogHelper = null;
	private static Context mContext = null;

	/**
	 * Returns the one shared instance and replaces the stored context with the one given, so later
	 * calls, static ones included, use this context.
	 */
	public static CallLogHelper getInstance(Context mContext) {
		if (callLogHelper == null)
			callLogHelper = new CallLogHelper();
		CallLogHelper.mContext = mContext;
		return callLogHelper;
	}

	/**
	 * Walks the device call log and refreshes each matched contact's last call time. Rows are
	 * inserted only when isFirstTimeInsertion is true, after the table is cleared. Returns true
	 * only when the device log has at least one row; an empty log or any exception (logged) gives
	 * false.
	 */
	public boolean syncCallLog(boolean isFirstTimeInsertion) {
		Cursor cursorCallLog = null;
		try {
			if (isFirstTimeInsertion)
				deleteAll();
			ContactBaseDataAccess contactBaseDataAccess = new ContactBaseDataAccess(mContext);
			ContentResolver resolver = mContext.getContentResolver();
			// Newest first: the first row matched to a contact carries its latest call. The
			// in-memory lastCallTime bump below then makes that contact's older rows fail the date
			// check, so the contact table is written at most once per contact in a sync.
			cursorCallLog = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
			if (cursorCallLog != null && cursorCallLog.moveToFirst()) {
				int dateCol = cursorCallLog.getColumnIndex(android.provider.CallLog.Calls.DATE);
				int durationCol = cursorCallLog.getColumnIndex(android.provider.CallLog.Calls.DURATION);
				int numberCol = cursorCallLog.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
				int numberTypeCol = cursorCallLog.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE);
				int callTypeCol = cursorCallLog.getColumnIndex(android.provider.CallLog.Calls.TYPE);
				// Contacts with phone data are loaded once before the loop, and each log row is
				// matched against this list in memory.
				List<ContactDetails> lstContactDetails = ContactsHelper.getInstance(mContext)
						.getAllContactByMimeType((Phone.CONTENT_ITEM_TYPE), "");
				do {
					String number = cursorCallLog.getString(numberCol);
					ContactDetails contactDetail = getContactDetail(number, lstContactDetails);
					CallLogData callLogData = new CallLogData();
					callLogData.date = cursorCallLog.getLong(dateCol);
					// The device keeps seconds; the local log keeps milliseconds, as CallStateReceiver does.
					callLogData.duration = cursorCallLog.getLong(durationCol) * 1000;
					callLogData.number = number;
					callLogData.numberType = cursorCallLog.getInt(numberTypeCol);
					callLogData.callType = cursorCallLog.getInt(callTypeCol);
					if (contactDetail != null) {
						callLogData.contactId = contactDetail.contactId;
						callLogData.contactName = contactDetail.contactName;
						if (callLogData.date > contactDetail.lastCallTime) {
							// contactDetail is the same object held in lstContactDetails, so this
							// new value is what later rows for the same contact are compared
							// against.
							contactDetail.lastCallTime = callLogData.date;

							// The contact row is re-read by id so that only lastCallTime changes
							// and its other stored fields are written back as they were.
							ContactBaseData contactBaseData = new ContactBaseData();
							ArrayList<ContactBaseData> lstContactBaseData = (ArrayList<ContactBaseData>) contactBaseDataAccess
									.select(" _id = " + contactDetail.contactId, null);

							contactBaseData = lstContactBaseData.get(0);
							if (contactBaseData != null) {
								contactBaseData.lastCallTime = callLogData.date;

								contactBaseDataAccess.update(contactBaseData, "_id = " + contactBaseData.contactId,
										null);
							}
						}
					}

					// Imported rows are stamped CASUAL and already processed, so
					// getUnProcessedCallLogFor never pairs a later priority message with a
					// historic call.
					if (isFirstTimeInsertion) {
						callLogData.callPriority = Constants.Priority.CASUAL;
						callLogData.isProcessed = true;
						CallLogDataAccess callLogDataAccess = new CallLogDataAccess(mContext);
						callLogDataAccess.insert(callLogData);
					}

				} while (cursorCallLog.moveToNext());

				if (cursorCallLog != null)
					cursorCallLog.close();
				return true;
			} else {
				if (cursorCallLog != null)
					cursorCallLog.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (cursorCallLog != null)
				cursorCallLog.close();
		}
		return false;
	}

	/**
	 * Linear scan that returns the first contact whose number PhoneNumberUtils.compare treats as
	 * equal, or null when none does; numbers that differ only in formatting characters can still
	 * match.
	 */
	private ContactDetails getContactDetail(String number, List<ContactDetails> lstContactDetails) {
		for (ContactDetails contactDetails : lstContactDetails) {
			if (PhoneNumberUtils.compare(number, contactDetails.contactDataField)) {
				return contactDetails;
			}
		}
		return null;
	}

	/**
	 * A null selection deletes every row of the local call log; syncCallLog runs this before a
	 * first-time import so imported rows are not duplicated.
	 */
	private void deleteAll() {
		CallLogDataAccess callLogDataAccess = new CallLogDataAccess(mContext);
		callLogDataAccess.delete(null, null);
	}

	// Doubles single quotes so the value can be placed inside a SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the newest row whose _number ends with the compared suffix of number, whose date
	 * falls within TIME_COMPARE_LIMIT_IN_MILLSEC of now, which is unprocessed and which has the
	 * given logged-by-message flag; returns null when there is none. With a limit of 60,000 ms and
	 * a current time of 1,000,000, only rows with _date above 940,000 qualify.
	 */
	public static CallLogData getUnProcessedCallLogFor(String number, boolean isLoggedByMessage) {
		CallLogData logData = null;
		int isByMsg = (isLoggedByMessage ? 1 : 0);
		long timeLimit = System.currentTimeMillis() - Constants.TIME_COMPARE_LIMIT_IN_MILLSEC;
		// The leading '%' makes LIKE match any stored number that ends in this suffix, so a stored
		// number with extra leading digits, such as a country code, still matches.
		String execString = "select * from tbl_call_log where _number like '%"
				+ escapeSql(Utility.getLastNCharString(number, Constants.CONTACT_NUMBER_COMPARE_LENGTH)) + "' and _date>" + timeLimit
				+ " and _processed=0 and _log_by_msg=" + isByMsg + " ORDER BY _date desc";

		List<CallLogData> lst = getCallLogList(execString);
		if (lst != null && lst.size() > 0)
			logData = lst.get(0);
		return logData;
	}

	/**
	 * Records a finished call. If a recent unprocessed row written by
	 * insertOrUpdateCallPriorityBasedOnMsg exists, this call overwrites it and is marked
	 * processed, keeping that row's id, contact and the priority the message announced. Otherwise
	 * a new row is inserted, named after the contact or, for an unknown number, after the matching
	 * emergency-number preference key.
	 */
	public static void insertOrUpdateCallLog(Context mContext, CallLogData callLogData) {
		// Replaces the shared context that getCallLogList uses if it must open the database.
		CallLogHelper.mContext = mContext;
		CallLogDataAccess callLogDataAccess = new CallLogDataAccess(CallLogHelper.mContext);
		// Check if any call made for this number
		CallLogData callLog = getUnProcessedCallLogFor(callLogData.number, true);
		ContactDetails contactDetails = ContactsHelper.getInstance(CallLogHelper.mContext).getContactDetail(
				callLogData.number);

		if (callLog != null) {
			callLogData.id = callLog.id;
			callLogData.contactId = callLog.contactId;
			callLogData.contactName = callLog.contactName;
			callLogData.callPriority = callLog.callPriority;
			callLogData.isProcessed = true;
			callLogDataAccess.update(callLogData, " _id = " + callLogData.id, null);
		} else {
			if (contactDetails == null) {
				SharedPreferences preferences = mContext.getSharedPreferences("SCPref", Context.MODE_PRIVATE);
				// Emergency numbers are stored in the SCPref preferences under the keys of
				// EmergencyFragment.keyArray; the first key whose number compares equal becomes
				// the display name.
				for (String emKey : EmergencyFragment.keyArray) {
					String emVal = preferences.getString(emKey, "");
					if (PhoneNumberUtils.compare(emVal, callLogData.number)) {
						callLogData.contactName = emKey;
						break;
					}
				}
			} else {
				callLogData.contactId = contactDetails.contactId;
				callLogData.contactName = contactDetails.contactName;
			}

			callLogDataAccess.insert(callLogData);
		}

		// Closes every row older than the window, so a call or message arriving later cannot pair
		// with them.
		processUnProcessedLogsAboveTimeLimit();
		// contactDetails comes from the fresh lookup by number, not from the paired row, and it
		// receives the final priority, which is the message's priority when a pair was found.
		if (contactDetails != null) {
			contactDetails.lastCallTime = callLogData.date;
			contactDetails.lastCallPriority = callLogData.callPriority;
			// Set last call time and last call priority for given contact
			ContactsHelper.getInstance(mContext).updateLastCallTimeAndPriority(contactDetails);
		}
	}

	/**
	 * Title, ticker and icon follow the priority. Any other priority leaves the label empty and
	 * sets no icon. The text uses the contact name and falls back to the raw number when the name
	 * is empty.
	 */
	private static void showNotification(CallLogData callLogData) {
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_REFERENCE, null,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder m_notificationBuilder = new NotificationCompat.Builder(mContext);
		m_notificationBuilder.setContentIntent(contentIntent);
		String callPriorityLabel = "";
		if (callLogData.callPriority == Constants.Priority.EMERGENCY)
			callPriorityLabel = "Emergency Call";
		else if (callLogData.callPriority == Constants.Priority.URGENT)
			callPriorityLabel = "Urgent Call";
		else if (callLogData.callPriority == Constants.Priority.IMPORTANT)
			callPriorityLabel = "Important Call";
		m_notificationBuilder.setContentTitle(callPriorityLabel);
		m_notificationBuilder.setTicker(callPriorityLabel);
		long when = new Date().getTime();
		if (when != -1)
			m_notificationBuilder.setWhen(when);
		m_notificationBuilder.setAutoCancel(true);
		if (TextUtils.isEmpty(callLogData.contactName))
			m_notificationBuilder.setContentText("You have an " + callPriorityLabel + " from " + callLogData.number);
		else
			m_notificationBuilder.setContentText("You have an " + callPriorityLabel + " from " + callLogData.contactName);
		if (callLogData.callPriority == Constants.Priority.EMERGENCY)
			m_notificationBuilder.setSmallIcon(R.drawable.ico_red_call);
		else if (callLogData.callPriority == Constants.Priority.IMPORTANT)
			m_notificationBuilder.setSmallIcon(R.drawable.ico_yellow_call);
		else if (callLogData.callPriority == Constants.Priority.URGENT)
			m_notificationBuilder.setSmallIcon(R.drawable.ico_orange_call);
		Notification notification = m_notificationBuilder.build();
		if (manager != null && notification != null) {
			// Each notification takes the current id and then advances it, so successive
			// notifications stay side by side instead of replacing each other.
			manager.notify(NOTIFICATION_REFERENCE, notification);
			NOTIFICATION_REFERENCE++;
		}
	}

	/**
	 * Records a priority message from number. If an unprocessed call from that number is already
	 * logged within the window, that row takes the priority, and the message date unless date is
	 * -1, and the contact's last call fields are updated. Otherwise a missed-call row flagged as
	 * logged by message is inserted for a later call to merge into; here a date of -1 means the
	 * current time.
	 */
	public static void insertOrUpdateCallPriorityBasedOnMsg(Context mContext, String number, int callPriority,
			long date) {
		CallLogData callLogData = getUnProcessedCallLogFor(number, false);
		ContactDetails contactDetails = ContactsHelper.getInstance(mContext).getContactDetail(number);
		if (callLogData != null) {
			callLogData.callPriority = callPriority;
			callLogData.isProcessed = true;
			if (date != -1)
				callLogData.date = date;
			CallLogDataAccess dataAccess = new CallLogDataAccess(mContext);
			dataAccess.update(callLogData, " _id = " + callLogData.id, null);
			if (contactDetails != null) {
				contactDetails.lastCallTime = callLogData.date;
				contactDetails.lastCallPriority = callLogData.callPriority;
				// Set last call time and last call priority for given contact
				ContactsHelper.getInstance(mContext).updateLastCallTimeAndPriority(contactDetails);
			}
		} else {
			callLogData = new CallLogData();
			callLogData.number = number;
			callLogData.callPriority = callPriority;
			if (date != -1)
				callLogData.date = date;
			else
				callLogData.date = System.currentTimeMillis();
			callLogData.callType = CallLog.Calls.MISSED_TYPE;
			callLogData.isLoggedByMsg = true;
			if (contactDetails != null) {
				callLogData.contactId = contactDetails.contactId;
				callLogData.contactName = contactDetails.contactName;
			}

			CallLogDataAccess dataAccess = new CallLogDataAccess(mContext);
			dataAccess.insert(callLogData);

		}

		processUnProcessedLogsAboveTimeLimit();
	}

	/**
	 * Notification id counter used and advanced by showNotification; it starts at 100 and, being
	 * static, lasts only as long as the process.
	 */
	private static int NOTIFICATION_REFERENCE = 100;

	/**
	 * Marks every row whose _date is older than now minus the window as processed, which closes it
	 * for pairing; rows inside the window are left as they are.
	 */
	public static void processUnProcessedLogsAboveTimeLimit() {
		long timeLimit = System.currentTimeMillis() - Constants.TIME_COMPARE_LIMIT_IN_MILLSEC;
		String execString = "update tbl_call_log set _processed=1 where _date<" + timeLimit;
		RalriRio.sqLiteDatabase.execSQL(execString);
	}

	/**
	 * Points every stored row whose number ends with the contact's compared suffix at this
	 * contact, setting its id and name. Single quotes in the name are doubled so the name fits
	 * inside the SQL literal.
	 */
	public void updateContactInCallLogs(ContactDetails contactDetails) {
		String where = " where _number like '%"
				+ escapeSql(Utility.getLastNCharString(contactDetails.contactDataField, Constants.CONTACT_NUMBER_COMPARE_LENGTH)) + "'";
		String contactName = contactDetails.contactName.replaceAll("'", "''");
		RalriRio.sqLiteDatabase.execSQL(" update tbl_call_log set _contact_id = " + contactDetails.contactId
				+ " , _contact_name = '" + contactName + "'" + where);
	}

	/**
	 * This method fetches the call log from SQLite database and maps into
	 * entity and create the list.
	 * 
	 * @return list of call logs
	 */
	public static ArrayList<CallLogData> getCallLogList(String execString) {
		// Opens the shared database through the application when it is not open yet, using the
		// stored mContext.
		if (RalriRio.sqLiteDatabase == null)
			RalriRio.getApp().openDatabase(mContext);
		Cursor dbCursor;
		dbCursor = RalriRio.sqLiteDatabase.rawQuery(execString, null);
		// When the query yields no rows, the list comes back empty rather than null.
		ArrayList<CallLogData> lstCallLogs = new ArrayList<CallLogData>();
		dbCursor.moveToFirst();
		if (dbCursor != null && dbCursor.getCount() > 0) {
			// Column positions are resolved by name once before the loop, so any query passed in
			// must return these column names.
			int e_id = dbCursor.getColumnIndex("_id");
			int e_contactId = dbCursor.getColumnIndex("_contact_id");
			int e_contactName = dbCursor.getColumnIndex("_contact_name");
			int e_date = dbCursor.getColumnIndex("_date");
			int e_duration = dbCursor.getColumnIndex("_duration");
			int e_number = dbCursor.getColumnIndex("_number");
			int e_numberType = dbCursor.getColumnIndex("_number_type");
			int e_callType = dbCursor.getColumnIndex("_call_type");
			int e_callPriority = dbCursor.getColumnIndex("_call_priority");
			int e_processed = dbCursor.getColumnIndex("_processed");
			int e_IsCallByMsg = dbCursor.getColumnIndex("_log_by_msg");
			do {
				CallLogData callLogData = new CallLogData();
				callLogData.callPriority = dbCursor.getInt(e_callPriority);
				callLogData.callType = dbCursor.getInt(e_callType);
				callLogData.contactId = dbCursor.getInt(e_contactId);
				callLogData.contactName = dbCursor.getString(e_contactName);
				callLogData.date = dbCursor.getLong(e_date);
				callLogData.duration = dbCursor.getLong(e_duration);
				callLogData.id = dbCursor.getInt(e_id);
				// Integer flags become booleans: any value above zero is true.
				callLogData.isLoggedByMsg = (dbCursor.getInt(e_IsCallByMsg) > 0) ? true : false;
				callLogData.isProcessed = dbCursor.getInt(e_processed) > 0 ? true : false;
				callLogData.number = dbCursor.getString(e_number);
				callLogData.numberType = dbCursor.getInt(e_numberType);
				lstCallLogs.add(callLogData);
			} while (dbCursor.moveToNext());
		}
		if (dbCursor != null)
			dbCursor.close();
		return lstCallLogs;
	}

	/**
	 * Removes only the row with this id; other rows for the same number stay.
	 */
	public static void deleteCallLog(Context mContext, CallLogData callLogData) {
		CallLogDataAccess dataAccess = new CallLogDataAccess(mContext);
		dataAccess.delete("_id = " + callLogData.id, null);
	}

}
