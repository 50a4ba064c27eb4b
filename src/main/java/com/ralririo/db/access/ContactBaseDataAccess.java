/*
 * Converts between ContactBaseData objects and rows of the tbl_contacts table, giving AbstractDb
 * the table name, key column and column list through overridden hooks. loadColumns walks a Cursor
 * row by row into a list of ContactBaseData and then closes the cursor. buildColumns flattens one
 * object into ContentValues for a write. The _id key column is read into contactId, and it is left
 * out of the written values.
 */
package com.ralririo.db.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralririo.data.ContactBaseData;
import com.ralririo.db.AbstractDb;

import java.util.ArrayList;

public class ContactBaseDataAccess extends AbstractDb{
	
	public ContactBaseDataAccess(Context c) {
		super(c);
	}
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_CONTACT_NAME = "_contact_name";
	public final static String COLUMN_CONTACT_NUMBER = "_number";
	public final static String COLUMN_FAVORITE= "_favourite";
	public final static String COLUMN_LAST_CALL_TIME= "_last_call_time";
	public final static String COLUMN_LAST_MSG_TIME = "_last_msg_time";
	public final static String COLUMN_LAST_CALL_PRIORITY = "_last_call_priority";
	public final static String COLUMN_LAST_MSG_PRIORITY= "_last_msg_priority";
	public final static String COLUMN_LOOKUP_KEY = "_look_up_key";
	public final static String COLUMN_CONTACT_LINK_ID = "_link_id";
	public final static String COLUMN_ACCOUNT_TYPE = "_account_type";
	public final static String COLUMN_ACCOUNT_NAME = "_account_name";
	public final static String COLUMN_GROUP_ID = "_group_id";
	public final static String COLUMN_CONATCT_NATIVE_ID = "_native_contact_id";
	public final static String COLUMN_SHOW_EMERGENCY_POPUP_ON_CALL = "data1";
	
	public final static String TABLE_NAME = "tbl_contacts";
	
	@Override
	protected String getPrimaryKey() {
		return COLUMN_ID;
	}
	@Override
	protected String getTablename(){
		return TABLE_NAME;
	}
	/**
	 * Lists fifteen column names, _id first. loadColumns finds each column by name, so it does not
	 * rely on this order.
	 */
	protected String[] getColumns(){
		return new String[]{
				COLUMN_ID,
				COLUMN_CONTACT_NAME,
				COLUMN_CONTACT_NUMBER,
				COLUMN_LAST_CALL_PRIORITY,
				COLUMN_LAST_MSG_PRIORITY,
				COLUMN_FAVORITE,
				COLUMN_LAST_CALL_TIME,
				COLUMN_LAST_MSG_TIME,
				COLUMN_LOOKUP_KEY,
				COLUMN_CONTACT_LINK_ID,
				COLUMN_GROUP_ID,
				COLUMN_ACCOUNT_TYPE,
				COLUMN_ACCOUNT_NAME,
				COLUMN_CONATCT_NATIVE_ID,
				COLUMN_SHOW_EMERGENCY_POPUP_ON_CALL
				};
		
	}
	/**
	 * The return type is Object, so a caller receives an ArrayList<ContactBaseData> and must cast
	 * it to use it as a list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object loadColumns(Cursor c){
		c.moveToFirst();
		ArrayList<ContactBaseData> currentData = new ArrayList<ContactBaseData>();
		if(c != null && c.getCount() > 0){
			do{
				ContactBaseData data = new ContactBaseData();
				// Each column index is looked up by name again on every row, so the getColumnIndex
				// cost repeats for each row. The table key _id goes into contactId rather than
				// into a field named id.
				data.contactId = c.getInt(c.getColumnIndex(COLUMN_ID));
				data.accountName = c.getString(c.getColumnIndex(COLUMN_ACCOUNT_NAME));
				data.accountType = c.getString(c.getColumnIndex(COLUMN_ACCOUNT_TYPE));
				data.contactLinkId = c.getInt(c.getColumnIndex(COLUMN_CONTACT_LINK_ID));
				data.contactName = c.getString(c.getColumnIndex(COLUMN_CONTACT_NAME));
				data.conTactNumber = c.getString(c.getColumnIndex(COLUMN_CONTACT_NUMBER));
				// The favourite flag is true for any stored value above zero.
				data.favourite = c.getInt(c.getColumnIndex(COLUMN_FAVORITE)) > 0;
				data.groupId = c.getInt(c.getColumnIndex(COLUMN_GROUP_ID));
				data.lastCallPriority = c.getInt(c.getColumnIndex(COLUMN_LAST_CALL_PRIORITY));
				data.lastMsgPriority = c.getInt(c.getColumnIndex(COLUMN_LAST_MSG_PRIORITY));
				data.lastCallTime = c.getLong(c.getColumnIndex(COLUMN_LAST_CALL_TIME));
				data.lastMsgTime = c.getLong(c.getColumnIndex(COLUMN_LAST_MSG_TIME));
				data.lookUpKey = c.getString(c.getColumnIndex(COLUMN_LOOKUP_KEY));
				data.nativeContactId = c.getInt(c.getColumnIndex(COLUMN_CONATCT_NATIVE_ID));
				currentData.add(data);
			}while(c.moveToNext());
		}
		// The cursor is closed after reading, so the caller cannot reuse it. With no rows, the
		// list comes back empty.
		if(c != null)
			c.close();
		return currentData;
	}
	@Override
	protected ContentValues buildColumns(Object o){
		// The cast throws ClassCastException if o is not a ContactBaseData. _id is not written, so
		// a row's key is not taken from the object.
		ContactBaseData data = (ContactBaseData) o;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_LOOKUP_KEY, data.lookUpKey);
		cv.put(COLUMN_ACCOUNT_NAME, data.accountName);
		cv.put(COLUMN_ACCOUNT_TYPE, data.accountType);
		cv.put(COLUMN_CONTACT_LINK_ID, data.contactLinkId);
		cv.put(COLUMN_CONTACT_NAME, data.contactName);
		cv.put(COLUMN_CONTACT_NUMBER, data.conTactNumber);
		// favourite goes in as a Boolean, which Android binds as 1 or 0; the "> 0" test in
		// loadColumns turns that back into the same value.
		cv.put(COLUMN_FAVORITE, data.favourite);
		cv.put(COLUMN_GROUP_ID, data.groupId);
		cv.put(COLUMN_LAST_CALL_PRIORITY, data.lastCallPriority);
		cv.put(COLUMN_LAST_CALL_TIME, data.lastCallTime );
		cv.put(COLUMN_LAST_MSG_PRIORITY, data.lastMsgPriority);
		cv.put(COLUMN_LAST_MSG_TIME, data.lastMsgTime);
		cv.put(COLUMN_CONATCT_NATIVE_ID, data.nativeContactId);
		return cv;
	}
	
}
