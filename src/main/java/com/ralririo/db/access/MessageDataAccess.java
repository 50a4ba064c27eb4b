/*
 * Keeps text-message records in tbl_texts, converting between MessageData objects and rows for
 * AbstractDb. The column names are unprefixed, such as address, body and thread_id, alongside
 * contact_id and msg_priority. loadColumns finds most column indexes once, fills one MessageData
 * per cursor row and then closes the cursor. buildColumns writes every column in getColumns except
 * _id.
 */
package com.ralririo.db.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralririo.data.MessageData;
import com.ralririo.db.AbstractDb;

import java.util.ArrayList;

public class MessageDataAccess extends AbstractDb{
	public final static String TABLE_NAME = "tbl_texts";
	public final static String _ID = "_id";
	public final static String THREAD_ID = "thread_id";
	public final static String ADDRESS = "address";
	public final static String PERSON = "person";
	public final static String DATE = "date";
	public final static String PROTOCOL = "protocol";
	public final static String READ = "read";
	public final static String STATUS = "status";
	public final static String TYPE = "type";
	public final static String REPLY_PATH_PRESENT = "reply_path_present";
	public final static String SUBJECT = "subject";
	public final static String BODY = "body";
	public final static String SERVICE_CENTER = "service_center";
	public final static String LOCKED = "locked";
	public final static String ERROR_CODE = "error_code";
	public final static String DELIVERY_DATE = "delivery_date";
	public final static String SEEN = "seen";
	public final static String CONTACT_ID = "contact_id";
	public final static String MESSAGE_PRIORITY = "msg_priority";
	public final static String DELETABLE = "deletable";
	
	@Override
	protected String getPrimaryKey(){
		return _ID;
	}
	@Override
	protected String getTablename() {
		return TABLE_NAME;
	}
	@Override
	protected String[] getColumns(){
		return new String[] { _ID ,
			THREAD_ID ,
			ADDRESS ,
			PERSON ,
			DATE ,
			PROTOCOL ,
			READ ,
			STATUS ,
			TYPE ,
			REPLY_PATH_PRESENT ,
			SUBJECT ,
			BODY ,
			SERVICE_CENTER ,
			LOCKED ,
			ERROR_CODE ,
			DELIVERY_DATE ,
			SEEN ,
			CONTACT_ID ,
			MESSAGE_PRIORITY
			};
	}
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<MessageData> loadColumns(Cursor c){
		ArrayList<MessageData> currentData = new ArrayList<MessageData>();
		// These indexes are found before moveToFirst. They stay valid for every row because they
		// depend only on the result's columns.
		int _id = c.getColumnIndex(_ID);
		int thread_id = c.getColumnIndex(THREAD_ID);
		int address_ = c.getColumnIndex(ADDRESS);
		int person = c.getColumnIndex(PERSON);
		int date_ = c.getColumnIndex(DATE);
		int protocol = c.getColumnIndex(PROTOCOL);
		int read = c.getColumnIndex(READ);
		int status = c.getColumnIndex(STATUS);
		int type = c.getColumnIndex(TYPE);
		int reply_path_present = c.getColumnIndex(REPLY_PATH_PRESENT);
		int subject = c.getColumnIndex(SUBJECT);
		int body = c.getColumnIndex(BODY );
		int service_center = c.getColumnIndex(SERVICE_CENTER);
		int locked = c.getColumnIndex(LOCKED);
		int error_code = c.getColumnIndex(ERROR_CODE);
		int seen= c.getColumnIndex(SEEN);
		int delivery_date= c.getColumnIndex(DELIVERY_DATE);
		int contactId= c.getColumnIndex(CONTACT_ID);
		c.moveToFirst();
		if(c != null && c.getCount() > 0){
			do{
				MessageData data = new MessageData();
				data._id =  c.getInt(_id);
				data.address = c.getString(address_);
				data.body = c.getString(body);
				data.contactId = c.getInt(contactId);
				// The two time columns are read with getLong, while ids, flags and codes use
				// getInt.
				data.date = c.getLong(date_);
				data.deliveryDate = c.getLong(delivery_date);
				data.errorCode= c.getInt(error_code);
				data.locked = c.getInt(locked);
				// The msg_priority index is looked up inside the loop on each row rather than with
				// the others above; it gives the same index every time.
				data.msgPriority =  c.getInt(c.getColumnIndex(MESSAGE_PRIORITY));
				data.person = c.getString(person);
				data.protocol = c.getString(protocol);
				// read, seen, locked and replyPathPresent are kept as raw ints rather than
				// booleans, so whatever value is stored passes through unchanged.
				data.read = c.getInt(read);
				data.replyPathPresent = c.getInt(reply_path_present);
				data.seen = c.getInt(seen);
				data.serviceCenter = c.getString(service_center);
				data.status = c.getInt(status);
				data.subject = c.getString(subject);
				data.threadId = c.getInt(thread_id);
				data.type = c.getInt(type);
				currentData.add(data);
			}while(c.moveToNext());
		}
		// The cursor is closed before returning, so the caller cannot reuse it; a cursor with no
		// rows yields an empty list.
		if(c != null){
			c.close();
		}
		return currentData;
	}
	@Override
	protected ContentValues buildColumns(Object o){
		// The cast throws ClassCastException if o is not a MessageData. The _id key is not
		// written, so the row key does not come from the object.
		MessageData data = (MessageData) o;
		ContentValues cv = new ContentValues();
		cv.put(THREAD_ID, data.threadId);
		cv.put(ADDRESS,data.address);
		cv.put(PERSON, data.person);
		cv.put(DATE, data.date);
		cv.put(PROTOCOL, data.protocol);
		cv.put(READ, data.read);
		cv.put(STATUS,data.status);
		cv.put(TYPE, data.type);
		cv.put(REPLY_PATH_PRESENT, data.replyPathPresent);
		cv.put(SUBJECT, data.subject);
		cv.put(BODY, data.body);
		cv.put(SERVICE_CENTER, data.serviceCenter);
		cv.put(LOCKED,data.locked);
		cv.put(ERROR_CODE, data.errorCode);
		cv.put(DELIVERY_DATE, data.deliveryDate);
		cv.put(SEEN, data.seen);
		cv.put(CONTACT_ID, data.contactId);
		cv.put(MESSAGE_PRIORITY, data.msgPriority);
		return cv;
	}

	public MessageDataAccess(Context c) {
		super(c);
	}

}
