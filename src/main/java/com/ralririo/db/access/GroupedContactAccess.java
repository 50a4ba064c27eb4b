/*
 * Stores pairings of a contact id with a group id in tbl_grouped_contacts, converting between
 * those rows and GroupedContactData for AbstractDb. loadColumns reads the id, group id and contact
 * id of each row into a list and closes the cursor. buildColumns writes only the group and contact
 * ids.
 */
package com.ralririo.db.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralririo.data.GroupedContactData;
import com.ralririo.db.AbstractDb;

import java.util.ArrayList;

public class GroupedContactAccess extends AbstractDb{
	
	public GroupedContactAccess(Context c){
		super(c);
	}
	
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_CONTACT_ID = "_contact_id";
	public final static String COLUMN_GROUP_ID = "_group_id";
	
	public final static String TABLE_NAME = "tbl_grouped_contacts";
	
	@Override
	protected String getPrimaryKey() {
		return COLUMN_GROUP_ID;
	}
	@Override
	protected String getTablename(){
		return TABLE_NAME;
	}
	protected String[] getColumns(){
		return new String[]{COLUMN_ID,
							COLUMN_GROUP_ID,
							COLUMN_CONTACT_ID
		};
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<GroupedContactData> loadColumns(Cursor c){
		ArrayList<GroupedContactData> currentData = new ArrayList<GroupedContactData>();
		// The three indexes are found once, before the loop, and reused for every row; a cursor
		// with no rows gives an empty list.
		int id = c.getColumnIndex(COLUMN_ID);
		int group = c.getColumnIndex(COLUMN_GROUP_ID);
		int contact = c.getColumnIndex(COLUMN_CONTACT_ID);
		c.moveToFirst();
		if(c != null && c.getCount() > 0){
			do{
				GroupedContactData data = new GroupedContactData();
				data.contactId = c.getInt(contact);
				data.groupId = c.getInt(group);
				data.id = c.getInt(id);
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
		GroupedContactData data = (GroupedContactData) o;
		ContentValues cv = new ContentValues();
		// _id is left out, so only the group and contact pairing is written and the object's id is
		// ignored.
		cv.put(COLUMN_GROUP_ID, data.groupId);
		cv.put(COLUMN_CONTACT_ID, data.contactId);
		return cv;
	}
	
	
}
