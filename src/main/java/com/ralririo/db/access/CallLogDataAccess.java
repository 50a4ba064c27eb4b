/*
 * Maps call-log records between CallLogData objects and rows of the tbl_call_log table, supplying
 * AbstractDb with the table name, key column and column list through overridden hooks. loadColumns
 * turns a query Cursor into a list of CallLogData and closes the cursor. buildColumns turns one
 * CallLogData into ContentValues for a write. Boolean flags are stored as 1 or 0, and any value
 * above zero reads back as true.
 */
package com.ralririo.db.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralririo.data.CallLogData;
import com.ralririo.db.AbstractDb;

import java.util.ArrayList;

public class CallLogDataAccess extends AbstractDb{
	
	public CallLogDataAccess(Context c){
		super(c);
	}
	
	//column constants
	
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_CONTACTID = "_contact_id";
	public final static String COLUMN_CONTACTNAME = "_contact_name";
	public final static String COLUMN_DATE = "_date";
	public final static String COLUMN_DURATION = "_duration";
	public final static String COLUMN_NUMBER = "_number";
	public final static String COLUMN_NUMBERTYPE = "_number_type";
	public final static String COLUMN_CALLTYPE = "_call_type";
	public final static String COLUMN_CALLPRIORITY = "_call_priority";
	public final static String COLUMN_PROCESSED = "_processed";
	public final static String COLUMN_LOGBYMSG = "_log_by_msg";
	
	public final static String TABLE_NAME = "tbl_call_log";
	
	@Override
	protected String getPrimaryKey() {
		return COLUMN_ID;
	}
	@Override
	protected String getTablename(){
		return TABLE_NAME;
	}
	/**
	 * loadColumns finds every column by name with getColumnIndex, so reading rows does not depend
	 * on the order of this array.
	 */
	protected String[] getColumns(){
		return new String[]{COLUMN_ID,COLUMN_CONTACTID,COLUMN_CONTACTNAME,COLUMN_DATE,COLUMN_DURATION,COLUMN_NUMBER,COLUMN_NUMBERTYPE,COLUMN_CALLTYPE,COLUMN_CALLPRIORITY,COLUMN_PROCESSED,COLUMN_LOGBYMSG};
	}
	
	
	
	@Override
	protected ArrayList<CallLogData> loadColumns(Cursor c){
		ArrayList<CallLogData> currentData = new ArrayList<CallLogData>();
		c.moveToFirst();
		if(c != null && c.getCount() > 0){
			// Column indexes are found once, before the loop, and reused for every row instead of
			// being looked up again for each field of each row.
			int id = c.getColumnIndex(COLUMN_ID);
			int contcatId = c.getColumnIndex(COLUMN_CONTACTID);
			int contactName = c.getColumnIndex(COLUMN_CONTACTNAME);
			int date = c.getColumnIndex(COLUMN_DATE);
			int duration = c.getColumnIndex(COLUMN_DURATION);
			int number = c.getColumnIndex(COLUMN_NUMBER);
			int numberType = c.getColumnIndex(COLUMN_NUMBERTYPE);
			int callType = c.getColumnIndex(COLUMN_CALLTYPE);
			int callPriority = c.getColumnIndex(COLUMN_CALLPRIORITY);
			int processed = c.getColumnIndex(COLUMN_PROCESSED);
			int logByMsg = c.getColumnIndex(COLUMN_LOGBYMSG);
			// Each pass builds one CallLogData from the current row. The loop relies on
			// moveToFirst having placed the cursor on the first row, and it ends when moveToNext
			// returns false after the last row.
			do{
				CallLogData data = new CallLogData();
				data.callPriority = c.getInt(callPriority);
				data.callType = c.getInt(callType);
				data.contactId = c.getInt(contcatId);
				data.contactName = c.getString(contactName);
				data.date = c.getLong(date);
				data.duration = c.getLong(duration);
				data.id = c.getInt(id);
				// Any stored value above zero reads as true, so the 1 written by buildColumns
				// gives true and 0 gives false.
				data.isLoggedByMsg = c.getInt(logByMsg) > 0;
				data.isProcessed = c.getInt(processed)>0;
				data.number = c.getString(number);
				data.numberType = c.getInt(numberType);
				currentData.add(data);
			}while(c.moveToNext());
		}
		// The cursor is closed whether or not it had rows, so a caller cannot use it after this
		// returns; a cursor with no rows yields an empty list, not null.
		if(c != null)
			c.close();
		return currentData;
	}
	@Override
	protected ContentValues buildColumns(Object o) {
		// The cast throws ClassCastException if anything but a CallLogData is passed. The _id
		// column is never put, so the values carry no key.
		CallLogData data = (CallLogData) o;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CONTACTID, data.contactId);
		cv.put(COLUMN_CONTACTNAME, data.contactName);
		cv.put(COLUMN_DATE, data.date);
		cv.put(COLUMN_DURATION, data.duration);
		cv.put(COLUMN_NUMBER, data.number);
		cv.put(COLUMN_NUMBERTYPE, data.numberType);
		cv.put(COLUMN_CALLTYPE,data.callType);
		cv.put(COLUMN_CALLPRIORITY, data.callPriority);
		// Booleans are written as 1 or 0 to match the "> 0" test that loadColumns uses when
		// reading.
		cv.put(COLUMN_PROCESSED, data.isProcessed?1:0);
		cv.put(COLUMN_LOGBYMSG, data.isLoggedByMsg?1:0);
		return cv;
	}
	
}
