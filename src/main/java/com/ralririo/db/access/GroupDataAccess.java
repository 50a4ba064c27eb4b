/*
 * Translates between GroupData objects and rows of tbl_groups for AbstractDb, keyed by _group_id
 * rather than by an _id column. loadColumns builds each GroupData through its four-argument
 * constructor, then sets the custom flag separately, and closes the cursor when done. buildColumns
 * writes all five columns, including the group id key.
 */
package com.ralririo.db.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralririo.data.GroupData;
import com.ralririo.db.AbstractDb;

import java.util.ArrayList;

public class GroupDataAccess extends AbstractDb{
	
	public GroupDataAccess(Context c){
		super(c);
	}
	
	//column constants
	
	public final static String COLUMN_GROUP_ID = "_group_id";
	public final static String COLUMN_GROUP_NAME = "_group_name";
	public final static String COLUMN_ACCOUNT_NAME = "_account_name";
	public final static String COLUMN_ACCOUNT_TYPE = "_account_type";
	public final static String COLUMN_CUSTOM= "_is_custom";
	
	public final static String TABLE_NAME = "tbl_groups";
	
	@Override
	protected String getPrimaryKey() {
		return COLUMN_GROUP_ID;
	}
	@Override
	protected String getTablename(){
		return TABLE_NAME;
	}
	protected String[] getColumns(){
		return new String[]{COLUMN_GROUP_ID,
							COLUMN_GROUP_NAME,
							COLUMN_ACCOUNT_NAME,
							COLUMN_ACCOUNT_TYPE,
							COLUMN_CUSTOM
		};
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<GroupData> loadColumns(Cursor c){
		ArrayList<GroupData> currentData = new ArrayList<GroupData>();
		// Indexes are found before the cursor is moved because they depend only on the result's
		// columns, not on its position, so they stay valid for every row.
		int groupId = c.getColumnIndex(COLUMN_GROUP_ID);
		int groupName = c.getColumnIndex(COLUMN_GROUP_NAME);
		int accountName = c.getColumnIndex(COLUMN_ACCOUNT_NAME);
		int accountType = c.getColumnIndex(COLUMN_ACCOUNT_TYPE);
		int isCustom = c.getColumnIndex(COLUMN_CUSTOM);
		
		c.moveToFirst();
		if(c != null && c.getCount() > 0){
			do{
				GroupData data = new GroupData( c.getInt(groupId),
						 c.getString(groupName),
						 c.getString(accountName),
						 c.getString(accountType)
						);
				// The _is_custom value is copied as a plain int, not converted to a boolean.
				data.isAddedFromRalriRio = c.getInt(isCustom);
				currentData.add(data);
			}while(c.moveToNext());
		}
		if(c != null){
			c.close();
		}
		return currentData;
	}
	@Override
	protected ContentValues buildColumns(Object o){
		GroupData data = (GroupData) o;
		ContentValues cv = new ContentValues();
		// Unlike the call-log, contact and message classes, this one includes the key column in
		// the written values, so the group id comes from the object itself.
		cv.put(COLUMN_GROUP_ID, data.groupId);
		cv.put(COLUMN_GROUP_NAME, data.groupName);
		cv.put(COLUMN_ACCOUNT_NAME, data.accountName);
		cv.put(COLUMN_ACCOUNT_TYPE, data.accounType);
		cv.put(COLUMN_CUSTOM, data.isAddedFromRalriRio);
		return cv;
	}
	
}
