/*
 * Handles incoming SMS broadcasts by joining the message parts into one MessageData, adding a
 * thread id and contact details, and passing it to checkAndInsert. A body that contains "Time : "
 * and one of the call labels, with a resulting priority from 1 to 4, is kept out of the inbox. It
 * updates the call log priority, plays the notification sound and posts a notification, and
 * emergency, important and urgent labels also show a persistent popup. Any other message is stored
 * in the local text table. When its sender has no known contact, a background thread may create a
 * system contact and copy it locally. The fields context, nativeContactId, lookUpKey and szName
 * carry state between these steps, so saveContact's search must run before insertContactToLocalDb
 * and getNativeRowId read them.
 */
package com.ralririo.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.ralririo.app.RalriRio;
import com.ralririo.common.CallLogHelper;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.MessageHelper;
import com.ralririo.common.PersistentPopupHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.ContactPropertiesData;
import com.ralririo.data.MessageData;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.db.access.ContactPropertiesAccess;
import com.ralririo.db.access.MessageDataAccess;
import com.ralririo.util.Utility;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * This receiver listens for incoming message
 * In case if its a special call priority message (containing "Time : " and a call priority)
 * in that case the message will not be inserted into inbox
 * and will be shown as a notification, with a persistent popup
 * for emergency, important and urgent calls
 * 
 * If its a normal message then it will be inserted into inbox
 * */
public class SMSReceiver extends WakefulBroadcastReceiver {

	/**
	 * Static, so it is shared by every receiver instance in the process. It starts at 100 and goes
	 * up by one after each priority notification, so each notification gets its own id and later
	 * ones do not replace earlier ones.
	 */
	public static int NOTIFICATION_REFERENCE = 100;
	/**
	 * Overwritten on every onReceive. The helpers and the background contact thread read it
	 * instead of taking a context parameter.
	 */
	private Context context;

	/**
	 * Only the SMS_RECEIVED action is handled. Any exception while parsing or storing is printed
	 * and swallowed, so a bad message never propagates out of the receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			final Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					// "pdus" holds one byte array per message part, and a long SMS arrives as
					// several parts. Bodies are appended in order, while address, date and status
					// are overwritten by each part, so the last part's values are kept.
					final Object[] pdus = (Object[]) bundle.get("pdus");
					final SmsMessage[] msgs = new SmsMessage[pdus.length];
					MessageData data = new MessageData();
					StringBuilder completeMessage = new StringBuilder();
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						data.address = PhoneNumberUtils.stripSeparators(msgs[i].getOriginatingAddress());
						data.date = msgs[i].getTimestampMillis();
						data.status = msgs[i].getStatus();
						completeMessage.append(msgs[i].getMessageBody());
					}
					// Every received message starts out as an unseen, unread inbox message,
					// whichever path checkAndInsert takes later.
					data.type = MessageHelper.SMSUriConsts.MESSAGE_TYPE_INBOX;
					data.seen = MessageHelper.SMSUriConsts.MESSAGE_IS_NOT_SEEN;
					data.read = MessageHelper.SMSUriConsts.MESSAGE_IS_NOT_READ;
					data.body = completeMessage.toString();
					data.msgPriority = MessageHelper.getPriority(data.body);
					// Reuses the thread id of an earlier text whose address has the same number
					// tail; a new correspondent gets 0.
					data.threadId = getThreadIdFromAddress(data.address);

					// When no contact matches, contactId and person keep their defaults, and the
					// notification text then falls back to the raw address.
					ContactDetails details = ContactsHelper.getInstance(context).getContactDetail(data.address);
					if (details != null) {
						data.contactId = details.contactId;
						data.person = details.contactName;
					}
					checkAndInsert(data, context);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Chooses between the priority path, which aborts the broadcast and notifies, and the normal
	 * path, which stores the message. The choice rests entirely on the text in the body.
	 */
	private void checkAndInsert(MessageData objMessageData, Context context) {
		String fromNumber = objMessageData.address;
		String callPriorityLabel = "";
		int priority = 0;
		long priorityTime = -1;
		
		// Call time sent in the message, if present
		try{
			// Expects a body whose second block, after a blank line, reads "label : date text".
			// Index 1 of the " : " split is parsed as a date. Too few blocks or parts, or an
			// unparsable date, throws here, is ignored, and leaves priorityTime at -1.
			String[] msgTimes = objMessageData.body.split("\n\n");
			String[] timeMsg = msgTimes[1].split(" : ");
			Date messageDate = new Date(timeMsg[1]);
			// The parsed date is formatted in the phone's locale and parsed again, and the
			// resulting milliseconds become priorityTime.
			Date phoneDate = new Date(messageDate.toLocaleString());
			priorityTime = phoneDate.getTime();
		}catch(Exception exp){
			
		}
		
		
		// Labels are tested in the order Casual, Emergency, Important, Urgent, and the first match
		// wins. For example, a body containing both "Casual Call" and "Urgent Call" is treated as
		// casual and shows no popup. A body with "Time : " but no label keeps priority 0 and is
		// stored as a normal message.
		if (objMessageData.body != null && objMessageData.body.contains("Time : ")) {

			// Extracted once here and reused by each label branch below; it is "" when the body
			// has no pair of ".." markers.
			String priorityMessage = getPopupMessageText(objMessageData.body);

			if (objMessageData.body.contains("Casual Call")) {
				callPriorityLabel = "Casual Call";
				priority = Constants.Priority.CASUAL;
			} else if (objMessageData.body.contains("Emergency Call")) {
				callPriorityLabel = "Emergency Call";
				priority = Constants.Priority.EMERGENCY;
				if (priorityMessage != null && priorityMessage.length() > 0) {
					// The popup shows the label, plus the extracted text on a second line when
					// there is any.
					PersistentPopupHelper.showMessage(context, "Emergency Call\n" + priorityMessage, priority);
				} else {
					PersistentPopupHelper.showMessage(context, "Emergency Call", priority);

				}
			} else if (objMessageData.body.contains("Important Call")) {
				callPriorityLabel = "Important Call";
				priority = Constants.Priority.IMPORTANT;
				if (priorityMessage != null && priorityMessage.length() > 0) {
					PersistentPopupHelper.showMessage(context, "Important Call\n" + priorityMessage, priority);
				} else {
					PersistentPopupHelper.showMessage(context, "Important Call", priority);
				}

			} else if (objMessageData.body.contains("Urgent Call")) {
				callPriorityLabel = "Urgent Call";
				priority = Constants.Priority.URGENT;
				if (priorityMessage != null && priorityMessage.length() > 0) {
					PersistentPopupHelper.showMessage(context, "Urgent Call\n" + priorityMessage, priority);
				} else {
					PersistentPopupHelper.showMessage(context, "Urgent Call", priority);
				}
			}
		}
		// Stops the broadcast from going on to later receivers, so the message is not delivered
		// further. It is also never written to the local text table, because that happens only in
		// the else branch.
		if (priority > 0 && priority < 5) {
			abortBroadcast();
			// priorityTime may still be -1 here when the time could not be parsed.
			CallLogHelper.insertOrUpdateCallPriorityBasedOnMsg(context, fromNumber, priority, priorityTime);
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();

			// An empty intent: tapping the notification opens nothing and only clears it.
			PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_REFERENCE,
					new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification noti;
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setContentTitle(callPriorityLabel);
			notificationBuilder.setTicker(callPriorityLabel);
			// Without a parsed time, the builder keeps its default timestamp.
			if (priorityTime != -1) {
				notificationBuilder.setWhen(priorityTime);
			}

			notificationBuilder.setAutoCancel(true);
			// The contact name is used when the earlier lookup found one; otherwise the number is
			// shown.
			if (TextUtils.isEmpty(objMessageData.person)) {
				notificationBuilder.setContentText("You have an " + callPriorityLabel + " from " + objMessageData.address);
			} else {
				notificationBuilder.setContentText("You have an " + callPriorityLabel + " from " + objMessageData.person);
			}

			// The icon follows the priority. A priority matching none of these four constants
			// leaves no small icon set.
			if (priority == Constants.Priority.CASUAL) {
				notificationBuilder.setSmallIcon(R.drawable.call_casual);
			} else if (priority == Constants.Priority.EMERGENCY) {
				notificationBuilder.setSmallIcon(R.drawable.ico_red_call);
			} else if (priority == Constants.Priority.IMPORTANT) {
				notificationBuilder.setSmallIcon(R.drawable.ico_yellow_call);
			} else if (priority == Constants.Priority.URGENT) {
				notificationBuilder.setSmallIcon(R.drawable.ico_orange_call);
			}

			noti = notificationBuilder.build();

			if (nm != null && noti != null) {
				// The current counter value is the id, and the increment happens only after
				// notify.
				nm.notify(NOTIFICATION_REFERENCE++, noti);
			}
		} else {
			// The normal path stores the message first, then refreshes the contact's last message
			// time and priority, but only when this message is newer than the recorded one.
			MessageDataAccess msgDataAccess = new MessageDataAccess(context);
			msgDataAccess.insert(objMessageData);
			ContactDetails details = ContactsHelper.getInstance(context).getContactDetail(objMessageData.address);
			if (details != null) {
				if (objMessageData.date > details.lastMsgTime) {
					details.lastMsgTime = objMessageData.date;
					details.lastMsgPriority = objMessageData.msgPriority;
					ContactsHelper.getInstance(context).updateLastMessageTimeAndPriority(details);
				}
			} else {
				// The contact creation runs off the receiver thread because it does a provider
				// batch and several queries. Numbers of 8 characters or fewer never create a
				// contact, and exceptions are only printed.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							if (fromNumber.length() > 8) {
								saveContact(fromNumber);
							}
						} catch (Exception er) {
							er.printStackTrace();
						}
					}
				});
				t.start();

			}
		}
	}

	/**
	 * Inserts a raw contact named by its own number, with a phone row and a token row. It then
	 * searches the contacts filtered by that number for the token. Only when the token is found is
	 * the contact copied into the local database.
	 */
	protected void saveContact(String szNumber) {
		// The token is unique per millisecond, e.g. "RALRIRIO_TOKEN_12345", and tells this insert
		// apart from others.
		String szToken = String.format("RALRIRIO_TOKEN_%d", System.currentTimeMillis());
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// This is 0, the index of the raw contact insert. The name, phone and token rows use it as
		// a back reference, so they attach to the raw contact created in the same batch.
		int rawContactInsertIndex = ops.size();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());

		// Name
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, szNumber).withYieldAllowed(true).build());

		// Phone Number
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, szNumber).withValue(Phone.TYPE, Phone.TYPE_HOME)
				.withYieldAllowed(true).build());

		// Token
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, Constants.MIMETYPE_RALRIRIO_TOKEN)
				.withValue(ContactsContract.Data.DATA1, szToken).withYieldAllowed(true).build());

		Uri newContactUri = null;
		try {
			ContentProviderResult[] res = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// res[0] is the raw contact insert. If the batch fails, it is logged, newContactUri
			// stays null and nothing else happens.
			if (res != null && res[0] != null) {
				newContactUri = res[0].uri;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		// Other contacts may share the number, so each contact the filter returns is checked for a
		// token row. Only one holding exactly szToken counts as the contact just inserted.
		if (newContactUri != null) {
			boolean foundToken = false;

			// Reset before the search, so a stale key from an earlier call is not used if no row
			// is read.
			lookUpKey = "";

			Uri lkup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, szNumber);
			ContentResolver cr = context.getContentResolver();
			Cursor idCursor = context.getContentResolver().query(lkup, null, null, null, null);
			while (idCursor.moveToNext()) {
				// These fields are overwritten for every candidate. After a break they hold the
				// matching contact, which insertContactToLocalDb then reads.
				nativeContactId = idCursor.getString(idCursor.getColumnIndex(BaseColumns._ID));
				szName = idCursor.getString(idCursor.getColumnIndex(Contacts.DISPLAY_NAME));
				lookUpKey = idCursor.getString(idCursor.getColumnIndex(Contacts.LOOKUP_KEY));

				String tokenWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE
						+ " = ?";
				String[] tokenWhereParams = new String[] { nativeContactId, Constants.MIMETYPE_RALRIRIO_TOKEN };
				Cursor tokenCur = cr.query(ContactsContract.Data.CONTENT_URI, null, tokenWhere, tokenWhereParams, null);
				while (tokenCur.moveToNext()) {
					String token = tokenCur.getString(tokenCur.getColumnIndex(ContactsContract.Data.DATA1));
					// compareTo returning 0 means the stored token equals the one generated for
					// this insert.
					if (szToken.compareTo(token) == 0) {
						tokenCur.close();
						foundToken = true;
						break;
					}
				}
				tokenCur.close();
				if (foundToken)
					break;
			}
			idCursor.close();

			// Without a matching token, nothing is copied into the local tables, even though the
			// system contact exists.
			if (foundToken) {
				insertContactToLocalDb(szNumber);
			}
		}
	}

	/**
	 * Compares only the last CONTACT_NUMBER_COMPARE_LENGTH characters, with a leading "%" so a
	 * stored address only has to end with them. For example, with a length of 4, "+15550001234"
	 * searches "%1234". An empty address returns 0 without a query.
	 */
	private int getThreadIdFromAddress(String address) {
		int threadId = 0;
		if (address.length() > 0) {
			String query = "select thread_id from tbl_texts where " + "address like ? limit 1 ";

			// The shared database is opened on demand because the receiver can run before the app
			// has opened it.
			if (RalriRio.sqLiteDatabase == null) {
				RalriRio.getApp().openDatabase(context);
			}

			Cursor c = RalriRio.sqLiteDatabase.rawQuery(query,
					new String[] { "%" + Utility.getLastNCharString(address, Constants.CONTACT_NUMBER_COMPARE_LENGTH) });
			// Only the first matching row is read, because of "limit 1"; no match leaves threadId
			// at 0.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				threadId = c.getInt(0);
			}
			if (c != null)
				c.close();
		}
		return threadId;
	}

	/**
	 * Returns the text between the first and last "..". For example, "A..hello..B" gives "hello".
	 * Returns "" when no ".." is found or only one, e.g. "Wait.." or "...".
	 */
	private String getPopupMessageText(String strText) {
		String strMessageText = "";
		int startIndexOfDots = strText.indexOf("..");
		int lastIndexOfDots = strText.lastIndexOf("..");
		if (startIndexOfDots >= 0 && lastIndexOfDots >= startIndexOfDots + 2) {
			strMessageText = strText.substring(startIndexOfDots + 2, lastIndexOfDots);
		}
		return strMessageText;
	}

	/**
	 * Writes a base row and then two property rows, one for the name and one for the number, each
	 * with its provider row id. It then links existing call log and text rows whose number ends
	 * with the same tail.
	 */
	private void insertContactToLocalDb(String contactDataField) {
		ContactBaseDataAccess objContactBase;
		ContactPropertiesAccess objContactPropertiesAccess;
		ContactBaseData objContactBaseData;
		ContactPropertiesData objContactPropertiesData;
		objContactBase = new ContactBaseDataAccess(context);
		objContactPropertiesAccess = new ContactPropertiesAccess(context);
		objContactBaseData = new ContactBaseData();
		objContactPropertiesData = new ContactPropertiesData();
		// Uses nativeContactId, szName and lookUpKey set by saveContact's search.
		objContactBaseData.nativeContactId = Integer.parseInt(nativeContactId);
		objContactBaseData.contactName = szName;
		objContactBaseData.accountType = null;
		objContactBaseData.accountName = null;
		objContactBaseData.lookUpKey = lookUpKey;
		// The returned row id becomes the local contactId that both property rows and the two
		// updates refer to.
		int contactId = (int) objContactBase.insert(objContactBaseData);

		objContactPropertiesData.contactId = contactId;
		objContactPropertiesData.contactMimeType = StructuredName.CONTENT_ITEM_TYPE;
		objContactPropertiesData.contactFieldType = "data2";
		objContactPropertiesData.contactDataField = szName;
		// For the name row this is 0, because getNativeRowId skips the name type.
		objContactPropertiesData.nativeRowId = getNativeRowId(objContactPropertiesData);
		objContactPropertiesAccess.insert(objContactPropertiesData);
		objContactPropertiesData = new ContactPropertiesData();
		objContactPropertiesData.contactId = contactId;
		objContactPropertiesData.contactMimeType = Phone.CONTENT_ITEM_TYPE;
		objContactPropertiesData.contactFieldType = "1";
		objContactPropertiesData.contactDataField = contactDataField;
		objContactPropertiesData.nativeRowId = getNativeRowId(objContactPropertiesData);
		objContactPropertiesAccess.insert(objContactPropertiesData);

		String numberPattern = "%" + Utility.getLastNCharString(objContactPropertiesData.contactDataField, Constants.CONTACT_NUMBER_COMPARE_LENGTH);

		// Only rows with _contact_id 0, which are not yet linked, are changed, so rows already
		// tied to another contact are left alone.
		String updateCallLogName = "update tbl_call_log set _contact_name = ? , _contact_id = " + contactId
				+ " where _number like ? and " + " _contact_id = 0";

		RalriRio.sqLiteDatabase.execSQL(updateCallLogName,
				new Object[] { objContactBaseData.contactName, numberPattern });

		String updateMessageLogName = "update tbl_texts set person = ? , contact_id = " + contactId
				+ " where address like ? and " + " contact_id = 0";

		// Uses the same number pattern as the call log update, so any stored text, including the
		// one just inserted, is linked if its address ends with the new number's tail.
		RalriRio.sqLiteDatabase.execSQL(updateMessageLogName,
				new Object[] { objContactBaseData.contactName, numberPattern });
	}

	/**
	 * Picks the provider table from the mime type and returns 0 without a query for the name type,
	 * or for any type not listed.
	 */
	private int getNativeRowId(ContactPropertiesData objContactPropertiesData) {
		int nativeRowId = 0;
		if (objContactPropertiesData.contactMimeType != StructuredName.CONTENT_ITEM_TYPE) {
			if (objContactPropertiesData.contactMimeType == Phone.CONTENT_ITEM_TYPE) {
				nativeRowId = getNativeRowId(BaseColumns._ID, Phone.NUMBER, Phone.CONTENT_URI, Phone.LOOKUP_KEY,
						objContactPropertiesData.contactDataField);
			} if (objContactPropertiesData.contactMimeType == Email.CONTENT_ITEM_TYPE) {
				nativeRowId = getNativeRowId(BaseColumns._ID, Email.DATA, Email.CONTENT_URI, Email.LOOKUP_KEY,
						objContactPropertiesData.contactDataField);
			} if (objContactPropertiesData.contactMimeType == Im.CONTENT_ITEM_TYPE) {
				nativeRowId = getNativeRowId(BaseColumns._ID, Email.DATA, ContactsContract.Data.CONTENT_URI,
						ContactsContract.Data.LOOKUP_KEY, objContactPropertiesData.contactDataField);
			}
		}
		return nativeRowId;
	}

	/**
	 * Reads rows whose lookup key column equals the shared lookUpKey field. It returns the id of
	 * the first row whose data matches contactDataField, ignoring case. With no match it returns
	 * the id of the last row read, and with no rows it returns 0.
	 */
	private int getNativeRowId(String idColumn, String dataColumn, Uri contentUri, String lookUpKeyColumn,
			String contactDataField) {
		int nativeRowId = 0;
		final String[] PROJECTION = new String[] { idColumn, dataColumn };
		Cursor cur = context.getContentResolver().query(contentUri, PROJECTION, lookUpKeyColumn + " = ?",
				new String[] { lookUpKey }, null);
		while (cur.moveToNext()) {
			nativeRowId = cur.getInt(cur.getColumnIndex(idColumn));
			String rowData = cur.getString(cur.getColumnIndex(dataColumn));
			if (rowData.equalsIgnoreCase(contactDataField)) {
				break;
			}
		}
		cur.close();
		return nativeRowId;
	}

	/**
	 * Filled by saveContact's search and read afterwards by insertContactToLocalDb and
	 * getNativeRowId, so they are valid only after a search has run.
	 */
	private String nativeContactId, lookUpKey, szName;
}
