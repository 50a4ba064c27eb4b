/*
 * Stores per-contact data rows in tbl_contact_data: a mime type, a value, a value type, a native
 * row id and a primary-for-groups marker, each carrying a _contact_id. These rows are translated
 * to and from ContactPropertiesData for AbstractDb. loadColumns reads each cursor row into an
 * object and closes the cursor. buildColumns produces ContentValues without the _id key.
 */
package com.ralririo.db.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralririo.data.ContactPropertiesData;
import com.ralririo.db.AbstractDb;

import java.util.ArrayList;

public class ContactPropertiesAccess extends AbstractDb{
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_MIME_TYPE = "_mime_type";
	public final static String COLUMN_CONTACT_ID = "_contact_id";
	public final static String COLUMN_CONATCT_NATIVE_ID = "_native_id";
	public final static String COLUMN_CONATCT_DATA = "_contact_data";
	public final static String COLUMN_CONATCT_DATA_TYPE = "_contact_data_type";
	public final static String COLUMN_CONATCT_IS_PRIMARY_FOR_GROUPS = "_is_primary_for_groups";
	
	public final static String TABLE_NAME = "tbl_contact_data";
	
	@Override
	protected String getPrimaryKey() {
		return COLUMN_ID;
	}
	@Override
	protected String getTablename(){
		return TABLE_NAME;
	}
	protected String[] getColumns(){
		return new String[]{
				COLUMN_ID,
				COLUMN_CONTACT_ID,
				COLUMN_MIME_TYPE,
				COLUMN_CONATCT_DATA,
				COLUMN_CONATCT_DATA_TYPE,
				COLUMN_CONATCT_NATIVE_ID,
				COLUMN_CONATCT_IS_PRIMARY_FOR_GROUPS
				};
		
	}
	
	public ContactPropertiesAccess(Context c) {
		super(c);
	}
	
	@Override
	protected ArrayList<ContactPropertiesData> loadColumns(Cursor c){
		ArrayList<ContactPropertiesData> currentData = new ArrayList<ContactPropertiesData>();
		c.moveToFirst();
		if(c != null && c.getCount() > 0){
			do{
				ContactPropertiesData data = new ContactPropertiesData();
				data.id = c.getInt(c.getColumnIndex(COLUMN_ID));
				data.contactId = c.getInt(c.getColumnIndex(COLUMN_CONTACT_ID));
				data.contactDataField = c.getString(c.getColumnIndex(COLUMN_CONATCT_DATA));
				data.contactFieldType = c.getString(c.getColumnIndex(COLUMN_CONATCT_DATA_TYPE));
				data.contactMimeType = c.getString(c.getColumnIndex(COLUMN_MIME_TYPE));
				data.nativeRowId = c.getInt(c.getColumnIndex(COLUMN_CONATCT_NATIVE_ID));
				// isPrimaryForGroup is kept as the raw int rather than turned into a boolean, so
				// any stored value passes through unchanged.
				data.isPrimaryForGroup = c.getInt(c.getColumnIndex(COLUMN_CONATCT_IS_PRIMARY_FOR_GROUPS));
				currentData.add(data);
			}while(c.moveToNext());
		}
		if(c != null)
			c.close();
		return currentData;
	}
	@Override
	protected ContentValues buildColumns(Object o){
		// The cast fails with ClassCastException for any other type. No _id is written, so the row
		// key does not come from the object.
		ContactPropertiesData data = (ContactPropertiesData) o;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CONATCT_DATA, data.contactDataField);
		cv.put(COLUMN_CONATCT_DATA_TYPE, data.contactFieldType);
		cv.put(COLUMN_CONTACT_ID, data.contactId);
		cv.put(COLUMN_MIME_TYPE, data.contactMimeType);
		cv.put(COLUMN_CONATCT_NATIVE_ID, data.nativeRowId);
		cv.put(COLUMN_CONATCT_IS_PRIMARY_FOR_GROUPS, data.isPrimaryForGroup);
		return cv;
	}
	
	
}
