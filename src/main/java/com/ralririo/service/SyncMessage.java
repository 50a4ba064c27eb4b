/*
 * Copies every SMS in the platform message store into the app's own message table, newest first,
 * and tags each message with a priority taken from its body. Each message's address is normalised
 * and matched to a known contact, which supplies the contact id and display name. A matched
 * message whose date is newer than the contact's stored last-message time also updates the
 * contact's last-message time and priority in tbl_contacts. Handling an intent always clears the
 * stored messages first, so every run is a full resync.
 */
package com.ralririo.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.ralririo.app.RalriRio;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.MessageHelper;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.MessageData;
import com.ralririo.db.access.MessageDataAccess;

public class SyncMessage extends IntentService
{
	public SyncMessage()
	{
		super("SyncMessage");
	}

	public SyncMessage(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Always passes true, so every intent deletes the stored messages before copying them
		// again.
		syncWithAndroid(true);
	}
	
	/**
	 * With isFirstTimeSync false, the stored rows are kept and each SMS is inserted alongside
	 * them. The cursor is closed at the end whether or not it had rows.
	 */
	public void syncWithAndroid(boolean isFirstTimeSync)
	{
		final MessageDataAccess access = new MessageDataAccess(getApplicationContext());

		if (isFirstTimeSync)
		{
			deleteAll();	// delete already saved message list first
		}
		
		// Sorted by date, newest first. For example, with messages dated 300 and 200 from the same
		// contact, 300 is seen first; it passes the newer-than check and sets the contact's stamp
		// to 300.
		Cursor cursorSmsLog = getApplicationContext().getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date DESC");
		// _id, thread_id, address, person, date, protocol, read, status, type, reply_path_present, subject, body, service_center, locked, error_code, seen
		
		if (cursorSmsLog!=null && cursorSmsLog.moveToFirst()) 
		{
			// Column indexes are looked up once, outside the loop. getColumnIndex returns -1 for a
			// column the cursor lacks, and only delivery_date is guarded against that.
			int nThreadId = cursorSmsLog.getColumnIndex("thread_id");
			int nAddress = cursorSmsLog.getColumnIndex("address");
			int nPerson = cursorSmsLog.getColumnIndex("person");
			int nDate = cursorSmsLog.getColumnIndex("date");
			int nProtocol = cursorSmsLog.getColumnIndex("protocol");
			int nRead = cursorSmsLog.getColumnIndex("read");
			int nStatus = cursorSmsLog.getColumnIndex("status");
			int nType = cursorSmsLog.getColumnIndex("type");
			int nReplyPathPresent = cursorSmsLog.getColumnIndex("reply_path_present");
			int nSubject = cursorSmsLog.getColumnIndex("subject");
			int nBody = cursorSmsLog.getColumnIndex("body");
			int nServiceCenter = cursorSmsLog.getColumnIndex("service_center");
			int nLocked = cursorSmsLog.getColumnIndex("locked");
			int nErrorCode = cursorSmsLog.getColumnIndex("error_code");
			int nSeen = cursorSmsLog.getColumnIndex("seen");
			int nDeliveryDate = cursorSmsLog.getColumnIndex("delivery_date");
			
			ContactsHelper.getInstance(getApplicationContext())
					.getAllContactByMimeType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "");
			MessageData item;
			do
			{
				item = new MessageData();
				item.threadId = cursorSmsLog.getInt(nThreadId);
				// stripSeparators drops formatting characters, so "(555) 123-4567" becomes
				// "5551234567" before the contact lookup below.
				item.address = PhoneNumberUtils.stripSeparators(cursorSmsLog.getString(nAddress));
				item.person = cursorSmsLog.getString(nPerson);
				item.date = cursorSmsLog.getLong(nDate);
				item.protocol = cursorSmsLog.getString(nProtocol);
				item.read = cursorSmsLog.getInt(nRead);
				item.status = cursorSmsLog.getInt(nStatus);
				item.type = cursorSmsLog.getInt(nType);
				item.replyPathPresent = cursorSmsLog.getInt(nReplyPathPresent);
				item.subject = cursorSmsLog.getString(nSubject);
				item.body = cursorSmsLog.getString(nBody);
				item.serviceCenter = cursorSmsLog.getString(nServiceCenter);
				item.locked = cursorSmsLog.getInt(nLocked);
				item.errorCode = cursorSmsLog.getInt(nErrorCode);
				item.seen = cursorSmsLog.getInt(nSeen);
				if (nDeliveryDate != -1)
				{
					item.deliveryDate = cursorSmsLog.getLong(nDeliveryDate);
				}
				
				// When no contact matches, the message keeps the provider's person value and has
				// no contact id set.
				ContactDetails contactDetail = ContactsHelper.getInstance(getApplicationContext()).getContactDetail(item.address);
				if (contactDetail != null)
				{
					item.contactId = contactDetail.contactId;
					item.person = contactDetail.contactName;
					
					// update contact table with latest message
					if (item.date > contactDetail.lastMsgTime)
					{
						// Only a newer message moves the contact's stamp. It is written to the
						// _last_msg_* columns.
						contactDetail.lastMsgTime = item.date;
						contactDetail.lastMsgPriority = MessageHelper.getPriority(item.body);
						RalriRio.sqLiteDatabase.execSQL("update tbl_contacts set _last_msg_time = " + contactDetail.lastMsgTime
											 								   + " , _last_msg_priority = " + contactDetail.lastMsgPriority
											 								   + " where _id = " + contactDetail.contactId);
					}
				}
				
				// Computed for every message, matched or not, using the same helper that sets the
				// contact's last-message priority.
				item.msgPriority = MessageHelper.getPriority(item.body);
				
				// Every message is stored, whether or not a contact matched.
				access.insert(item);
			} while (cursorSmsLog.moveToNext());
		}
		if (cursorSmsLog != null)
			cursorSmsLog.close();
	}	

	private void deleteAll()
	{
		final MessageDataAccess access = new MessageDataAccess(getApplicationContext());
		// Passes no selection to the delete call.
		access.delete(null, null);
	}	
}
