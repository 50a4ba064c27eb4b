/*
 * Sends SMS through the platform SmsManager, stores outgoing texts and links them to contacts in
 * the local texts table, and picks a priority from a message's leading word. saveSMSToDatabase
 * calls getPriority, so each stored row carries the priority its body prefix selects. SMSUriConsts
 * supplies the column names and flag values that the write, update and delete methods use.
 */
package com.ralririo.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.ralririo.app.RalriRio;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.MessageData;
import com.ralririo.constants.Constants;
import com.ralririo.db.access.MessageDataAccess;
import com.ralririo.util.Utility;

public class MessageHelper 
{

	/**
	 * No sent or delivery intents are passed, so the caller learns of a failure only through the
	 * toast shown when the call throws.
	 */
	public static void sendMessage(Context context, String phoneNumber,
			String messageBody) {
		SmsManager smsManager = SmsManager.getDefault();
		try{
			smsManager.sendTextMessage(phoneNumber, null, messageBody, null, null);
		}catch(Exception e){
			Utility.showToast(context, "Could not send SMS.");
		}
	}

	
    /**
     * pi is passed as the sent intent, and mBroadCastReceiver is registered for the INTENT_FILTER
     * action only after sendTextMessage returns without throwing; a null text sends nothing and
     * registers nothing.
     */
    public static void sendMessage(Context context, String mPhoneNumber, String mMessageText, BroadcastReceiver mBroadCastReceiver, PendingIntent pi, String INTENT_FILTER) {
        if (mMessageText != null) {
            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager != null) {
                try {
                	smsManager.sendTextMessage(mPhoneNumber, null, mMessageText, pi, null);
                    context.registerReceiver(mBroadCastReceiver, new IntentFilter(INTENT_FILTER));

                } catch (Exception e) {
                    Utility.showToast(context, "Could not send SMS as the phone number seems to be invalid.");
                }

            }
            
        }
    }
	
	
	
/**
 * Stores the text as an already read and seen outgoing message with status -1, no error and the
 * current time; contactId and person are kept as passed.
 */
public static void saveSMSToDatabase(String address,String sms, int contactId, String person, MessageDataAccess messageDataAccess){
		
		MessageData messageData = new MessageData();
		
		messageData.contactId = contactId;
		messageData.person = person;
		
		messageData.address = address;
		
		messageData.type = SMSUriConsts.MESSAGE_TYPE_SENT;
		
		messageData.body = sms;
		
		
		messageData.read = SMSUriConsts.MESSAGE_IS_READ;
		
		
		messageData.status = -1;
		messageData.locked = 0;
		messageData.errorCode = 0;
		messageData.seen = SMSUriConsts.MESSAGE_IS_SEEN;
		messageData.deletable = 1;
				
		messageData.date = System.currentTimeMillis();
		messageData.msgPriority = getPriority(sms);
				
		messageDataAccess.insert(messageData);
	}
	
	/**
	 * The leading % in the LIKE pattern makes this a suffix match, so every stored address ending
	 * with the last CONTACT_NUMBER_COMPARE_LENGTH characters of the contact's number gets that
	 * contact's id and name, whatever prefix it was stored with.
	 */
	public static void updateContactInSMSLogs(Context context, ContactDetails contactObj){
		
		String where = SMSUriConsts.ADDRESS +" like ?";
		
		String sql = " update tbl_texts set "+SMSUriConsts.CONTACT_ID+" = ? , "
		+SMSUriConsts.PERSON+" = ? "
		+ "where "+where;
		
		// Values are bound so names containing quotes cannot break the statement
		RalriRio.sqLiteDatabase.execSQL(sql, new Object[] { contactObj.contactId, contactObj.contactName,
				"%" + Utility.getLastNCharString(contactObj.contactDataField, Constants.CONTACT_NUMBER_COMPARE_LENGTH) });
		
	}
	
	
	/**
	 * Only the start is checked, and case matters: "Urgent, call back" gives URGENT, while
	 * "urgent" or "Call, Urgent" gives CASUAL; a null or empty body stays CASUAL.
	 */
	public static int getPriority(String msgBody) {

		int priority = Constants.Priority.CASUAL;

		if (msgBody != null && msgBody.length() != 0) {
			if (msgBody.startsWith("Urgent")) {
				priority = Constants.Priority.URGENT;
			} else if (msgBody.startsWith("Important")) {
				priority = Constants.Priority.IMPORTANT;
			} else if (msgBody.startsWith("Emergency")) {
				priority = Constants.Priority.EMERGENCY;
			} else {
				priority = Constants.Priority.CASUAL;
			}
		}
		
		return priority;
	}

	public interface SMSUriConsts {

        public static final String _ID = "_id";

        public static final String THREAD_ID = "thread_id";

        public static final String ADDRESS = "address";

        public static final String PERSON = "person";
        
        public static final String CONTACT_ID = "contact_id";

        public static final String DATE = "date";

        public static final String PROTOCOL = "protocol";

        public static final String READ = "read";

        public static final String STATUS = "status";

        public static final String TYPE = "type";

        public static final String REPLY_PATH_PRESENT = "reply_path_present";

        public static final String SUBJECT = "subject";

        public static final String BODY = "body";

        public static final String SERVICE_CENTER = "service_center";

        public static final String LOCKED = "locked";

        public static final String ERROR_CODE = "error_code";

        public static final String SEEN = "seen";
        
        public static final String DELETABLE = "deletable";
        
        public static final String DELIVERY_DATE = "delivery_date";

        public final static String SORT_DEFAULT = DATE + " DESC";

        public final static String SORT_DATE_ASC = DATE + " ASC";

        public static final int MESSAGE_TYPE_INBOX = 1;

        public static final int MESSAGE_TYPE_SENT = 2;
        
        
        public static final String MESSAGE_PRIORITY = "msg_priority";
        
        
       public static final int MESSAGE_IS_READ = 1;
       
       public static final int MESSAGE_IS_NOT_READ = 0;
       
       

       public static final int MESSAGE_IS_SEEN = 1;
       
       public static final int MESSAGE_IS_NOT_SEEN = 0;

    }
	
	/**
	 * A new MessageDataAccess is made on each call, and the id is written straight into the where
	 * clause, so no selection arguments are needed.
	 */
	public static void deleteMessageLog(Context context,MessageData messageData){
		
		MessageDataAccess messageDataAccess = new MessageDataAccess(context);
		
		String where = SMSUriConsts._ID + " = " + messageData._id;
		
		messageDataAccess.delete(where, null);
	}
	
	
}
