/*
 * Keeps the app's SQLite file in the databases folder, seeded from a copy bundled in assets.
 * openDataBase copies the asset only when the file can't be opened and then returns a writable
 * handle. restoreDatabase saves the live file to a temp file, overwrites the live file with the
 * asset, and inside one transaction empties every table listed in the temp file and replays its
 * rows as generated INSERT statements; when the temp contacts table has no _look_up_key column it
 * also looks up keys in the system contacts and adds name and phone data rows. The new handle is
 * published in RalriRio.sqLiteDatabase, where AbstractDb subclasses read it.
 */
package com.ralririo.db;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ralririo.app.RalriRio;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactBaseData;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.util.DirectoryUtil;
import com.ralririo.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database.
	@SuppressLint("SdCardPath")
	public static String DB_PATH = "/data/data/com.vips.ralririo/databases/";

	public static String DB_NAME = Constants.DBConstants.DATABASE_NAME;

	/**
	 * onCreate and onUpgrade are empty, so raising this number runs no migration; the helper only
	 * records the new version.
	 */
	public static int DB_VERSION = Constants.DATABASE_NEW_VERSION;

	private SQLiteDatabase dbRalriRio;
	private final Context myContext;
	/**
	 * Both paths are built once from the static fields when the helper is created; changing
	 * DB_PATH or DB_NAME later doesn't move them.
	 */
	private final String tempDbPath = DB_PATH + "temp_" + DB_NAME;
	private SQLiteDatabase tempDataBase;
	final String DB_FULL_PATH = DB_PATH + DB_NAME;
	private ArrayList<String> tableData;
	private ArrayList<String> tableList;
	private String queryString = "";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		myContext = context;
	}

	/**
	 * File.delete's result is ignored, so a missing file goes unnoticed; open handles are not
	 * closed.
	 */
	public void DeleteDB() {
		File f = new File(DB_FULL_PATH);
		f.delete();
	}

	@Override
	public synchronized void close() {

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase arg0) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}

	/**
	 * Overwrites DB_PATH + DB_NAME byte for byte with the asset of the same name, in 1 KB chunks.
	 */
	private void copyDatabase() throws IOException {

		// The input stream to read from your database stored in the project
		// assets: /assets/<yourdatabse>
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// The output stream to write data to the location where the android
		// system is expecting a database
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	public SQLiteDatabase openDataBase() throws SQLException {

		boolean isExists = checkDataBase();

		if (!isExists) {

			// Opening through the helper creates the databases folder and a file, so the
			// FileOutputStream in copyDatabase has a place to write; the handle is closed before
			// the file is overwritten.
			SQLiteDatabase myDb = this.getReadableDatabase();

			myDb.close();

			try {

				copyDatabase();

			} catch (IOException e) {

				// An IOException becomes an Error, which callers that catch Exception do not
				// catch.
				throw new Error("Error copying database");

			}

		}
		// If the copied file's stored version differs from DB_VERSION, the helper calls the empty
		// onCreate or onUpgrade and then records DB_VERSION.
		return this.getWritableDatabase();

	}

	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;
		String myPath = DB_PATH + DB_NAME;
		try {
			// OPEN_READWRITE without CREATE fails on a missing file, so no empty file is made
			// here; any SQLiteException, missing or unreadable, counts as absent.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			e.printStackTrace();
			// database does't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	public void restoreDatabase() {
		try {
			// Makes sure the temp file exists before copyDatabaseToTemp overwrites it with the
			// live file's bytes.
			tempDataBase = SQLiteDatabase.openOrCreateDatabase(tempDbPath, null);
			tempDataBase.close();
			// The live file stays in place until copyDatabase overwrites it.
			copyDatabaseToTemp();

			// copy the bundled database file from assets to database folder
			getReadableDatabase();
			// The helper's own handle is closed before the asset is written over the file it
			// points at.
			close();
			copyDatabase();

			// Opened directly rather than through the helper, so the version check and onCreate or
			// onUpgrade are not run here.
			dbRalriRio = SQLiteDatabase.openDatabase(DB_FULL_PATH, null,SQLiteDatabase.OPEN_READWRITE);
			tempDataBase = SQLiteDatabase.openDatabase(tempDbPath, null,SQLiteDatabase.OPEN_READWRITE);
			// AbstractDb accessors made after this line, like the ContactBaseDataAccess below,
			// share this handle and therefore its open transaction.
			RalriRio.sqLiteDatabase = dbRalriRio ;
			Cursor c = tempDataBase.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
			// A temp file without tbl_contacts makes this query throw and aborts the restore; a
			// missing _look_up_key column gives -1, which selects the contact migration below.
			Cursor contactCursor = tempDataBase.rawQuery("select * from tbl_contacts", null);
			int look_up_col_index = contactCursor.getColumnIndex("_look_up_key");
			// Every delete and insert on the live file from here on commits together at
			// setTransactionSuccessful.
			dbRalriRio.beginTransaction();
			tableData = new ArrayList<String>();
			tableList = new ArrayList<String>();
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// Column 1 of sqlite_master is the object name.
				String tableName = c.getString(1);
				tableList.add(tableName);
			}
			c.close();

			for (int i = 0; i < tableList.size(); i++) {

				String tableName = tableList.get(i);
				Cursor cursor = tempDataBase.rawQuery("SELECT * FROM "+ tableName, null);

				String colString = "";
				String query = "INSERT INTO " + tableName;
				// The column list comes from the temp table, giving for example "INSERT INTO t
				// (_id,_name) VALUES "; a column the live table lacks makes each of that table's
				// inserts fail.
				for (int colCount = 0; colCount < cursor.getColumnCount(); colCount++) {
					if (colCount == cursor.getColumnCount() - 1) {
						colString = colString + cursor.getColumnName(colCount);
					} else {
						colString = colString + cursor.getColumnName(colCount)+ ",";
					}
				}
				query = query + " (" + colString + ") VALUES ";
				tableData.clear();
				for (int rowCount = 0; rowCount < cursor.getCount(); rowCount++) {
					cursor.moveToPosition(rowCount);
					String values = "";
					// getString reads numbers as text, which SQLite converts back on columns with
					// numeric affinity; a BLOB column makes it throw and aborts the whole restore.
					for (int valueCount = 0; valueCount < cursor.getColumnCount(); valueCount++) {

						// Every value is written as quoted text and NULL as NULL. Quotes are
						// doubled, so O'Neil becomes 'O''Neil'.
						String data = cursor.getString(valueCount);
						String quote = "'";
						if(data == null) {
							data = "NULL";
							quote = "";
						}
						if(data.contains("'"))
						{
							data = data.replaceAll("'", "''");
						}
						
						if (valueCount == cursor.getColumnCount() - 1) {
							values = values + quote + data + quote;
						} else {

							values = values + quote + data + quote + ",";
						}
					}
					tableData.add(values);
				}
				cursor.close();

				queryString = "";
				try
				{
					// The asset's own rows are removed first so replayed rows don't clash with
					// them; if the table is absent in the live file, the error is logged and each
					// insert then fails too.
					dbRalriRio.execSQL("delete from "+tableName);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				for (int rowLoop = 0; rowLoop < tableData.size(); rowLoop++) {
					String values = tableData.get(rowLoop);
					// For example, row values "'1','x'" give "INSERT INTO t (_id,_name) VALUES
					// ('1','x')".
					queryString = query + "(" + values + ")";
					try {

						// A failing row, for example one breaking a constraint, is logged and
						// skipped while the other rows still commit.
						dbRalriRio.execSQL(queryString);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The fixed positions 0 and 2 to 7 below assume the older contacts layout that had no
			// look-up key column.
			if ((-1 == look_up_col_index )) {
				for (int i = 0; i < contactCursor.getCount(); i++) {
					contactCursor.moveToPosition(i);
					int id = contactCursor.getInt(0);
					String contactNumber = contactCursor.getString(2);
					String contactName = contactCursor.getString(3);
					int lastCallPriority = contactCursor.getInt(contactCursor.getColumnIndex("_last_call_priority"));
					int lastMsgPriority = contactCursor.getInt(4);
					long lastCallTime = contactCursor.getLong(6);
					long lastMsgTime = contactCursor.getLong(7);
					// Quotes are doubled here because the name is spliced into the SQL literals
					// below. A contact without a name is named by its number, as the device shows it.
					contactName = (contactName == null ? contactNumber : contactName).replaceAll("'", "''");
					String look_up_key = "";
					// The key is "" when the system contacts have no match for the number.
					look_up_key = getContactLookupKey(contactName, contactNumber);

					ContactBaseData contactBaseData = new ContactBaseData();
					ContactBaseDataAccess contactBaseDataAccess = new ContactBaseDataAccess(myContext);
					contactBaseData.accountName = null;
					contactBaseData.accountType = null;
					contactBaseData.lookUpKey = look_up_key;
					// This runs on the published handle inside the same transaction; the raw
					// update just after rewrites the same row with all contact columns.
					contactBaseDataAccess.update(contactBaseData,"_id = "+ id, null);

					String cotactUpdateQuery = "update tbl_contacts set _account_type = null , _account_name = null ,_contact_name = '"+ contactName + "'" + " ,  _number = "+ "'"+ contactNumber+"'"+" , _look_up_key = " + "'" + look_up_key + "'" + " , " + "_last_call_priority " + " = "+ lastCallPriority  + " , _last_msg_priority = "
							+ lastMsgPriority + " , _favourite = "+ contactCursor.getInt(5) + " , _last_call_time = "+ lastCallTime + " , _last_msg_time ="+lastMsgTime+
							"  where _id = " + id;

					dbRalriRio.execSQL(cotactUpdateQuery);

					// Adds a name data row whose type is the data2 key.
					String contactInsertQuery = "Insert into  tbl_contact_data (_contact_id,_mime_type,_contact_data,_contact_data_type) values ( ";
					contactInsertQuery = contactInsertQuery + id + ",'"
							+ Constants.CONTACT_MIME_TYPE_CONTENT_ITEM_TYPE
							+ "', '" + contactName + "' , '"
							+ Constants.CONTACT_MIME_TYPE_DATA_FIRST_NAME + "' )";
					dbRalriRio.execSQL(contactInsertQuery);

					// Adds a phone data row whose type is the mobile phone code, stored as its
					// number in text.
					contactInsertQuery = "Insert into  tbl_contact_data (_contact_id,_mime_type,_contact_data,_contact_data_type) values ( ";
					contactInsertQuery = contactInsertQuery + id + ",'"
							+ Constants.CONTACT_MIME_TYPE_PHONE_TYPE + "', '"
							+ contactNumber + "' , '"
							+ Constants.CONTACT_MIME_TYPE_DATA_PHONE_MOBILE + "' )";
					dbRalriRio.execSQL(contactInsertQuery);
				}
			}
			contactCursor.close();
			// Reached only if nothing threw. Otherwise every replayed table rolls back, while the
			// live file already holds the fresh asset, and the caller gets the exception.
			dbRalriRio.setTransactionSuccessful();
		} catch (Exception er) {
			er.printStackTrace();
			throw new RuntimeException("Error restoring database", er);
		}
		finally
		{
			// A failure may come before the database is opened or its transaction begun.
			if (dbRalriRio != null && dbRalriRio.inTransaction())
				dbRalriRio.endTransaction();
			if (tempDataBase != null && tempDataBase.isOpen())
				tempDataBase.close();
		}
	}
	/**
	 * Uses the first PhoneLookup match for the number and returns its LOOKUP_KEY, or "" when the
	 * cursor is null or empty; the name argument is not read.
	 */
	private String getContactLookupKey(String contactName,String contactNumber) 
	{
		String lookUpKey = "";
		Uri contactUri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(contactNumber));
		ContentResolver cr = myContext.getContentResolver();
		Cursor cursor = cr.query(contactUri, null, null, null, null);
		try
		{
			if (cursor != null) 
			{
				if (cursor.getCount() > 0) 
				{
					cursor.moveToNext();
					lookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));             
							
					File path = new File(myContext.getExternalFilesDir(null),"ContactPhotos/"+contactNumber+".jpg");
				
					// A photo saved under the number is renamed to the look-up key; otherwise
					// ImageUtils.saveContactImage is called with the key.
					if(DirectoryUtil.isFileExists(new File(myContext.getExternalFilesDir(null),"ContactPhotos/"+contactNumber+".jpg").getAbsolutePath()))
					{
						File sd = new File(myContext.getExternalFilesDir(null),"ContactPhotos/"+lookUpKey+".jpg");
						// renameTo's result is ignored, so on failure the photo keeps its
						// number-based name.
						path.renameTo(sd);
					}
					else
					{
						ImageUtils.saveContactImage(myContext, lookUpKey);
					}
				}
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return lookUpKey;
	}

	/**
	 * Throws FileNotFoundException when the live file is absent, which restoreDatabase rethrows as
	 * a RuntimeException.
	 */
	private void copyDatabaseToTemp() throws IOException {
		InputStream myInput = new FileInputStream(DB_PATH + DB_NAME);
		String outFileName = DB_PATH + "temp_" + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
}
