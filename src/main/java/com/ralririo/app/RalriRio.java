package com.ralririo.app;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralririo.db.DatabaseHelper;

import java.io.File;

public class RalriRio extends Application {

	public static SQLiteDatabase sqLiteDatabase = null;
	private static RalriRio instance = null;

	/**
	 * Full file path of the database, built once from the helper's directory and file name.
	 */
	private String dbPath;

	private int dbOldVersion = 0;
	
	//Screen width and height
	public static int screenWidth =0;
	public static int screenHeight =0;

	public static RalriRio getApp() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialization();
	}

	private void initialization() {
		instance = this;
		// The platform's folder for this app's databases, which the helper's default may not be.
		DatabaseHelper.DB_PATH = getDatabasePath(DatabaseHelper.DB_NAME).getParent() + "/";
		dbPath = DatabaseHelper.DB_PATH + DatabaseHelper.DB_NAME;
	}



	public void openDatabase(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

		File dbFile = new File(dbPath);

		if (dbFile.exists()) {
			// Remember the version of the existing database before the helper opens it
			SQLiteDatabase dbChatsWorth = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			dbOldVersion = dbChatsWorth.getVersion();
			dbChatsWorth.close();
			dbHelper.close();
			sqLiteDatabase = dbHelper.openDataBase();
		} else {
			// With no file yet, the old version is read after the helper creates the database, so
			// it equals the current version and isRestoreRequired returns false.
			sqLiteDatabase = dbHelper.openDataBase();
			dbOldVersion = sqLiteDatabase.getVersion();
		}

	}

	public void closeDatabase() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.close();
		}
		sqLiteDatabase = null;
	}

	/**
	 * Restores only after a version increase, then reopens through the helper either way, so
	 * sqLiteDatabase is set afterwards; a failed restore is logged and the fresh database opened.
	 */
	public void restoreDatabase() {
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

		if (isRestoreRequired()) {
			try {
				dbHelper.restoreDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sqLiteDatabase = dbHelper.openDataBase();
	}

	public boolean isRestoreRequired() {
		// True only when opening through the helper raised the version above the one openDatabase
		// recorded; openDatabase must run first so sqLiteDatabase is not null.
		return (sqLiteDatabase.getVersion() > dbOldVersion);
	}

}
