/*
 * Table accessors get insert, select, update and delete for free: each public method calls the
 * abstract hooks for table name, columns and the object-to-ContentValues or cursor-to-object
 * mapping, then forwards to SQLiteDatabase. The handle is copied from the application-wide static
 * at construction; the private select re-reads it if it was still null then, but insert, update,
 * delete and the raw helpers do not.
 */
package com.ralririo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralririo.app.RalriRio;

/**
 * Base class for table accessors. Subclasses supply the table name, the columns and the mapping
 * between objects and rows. All instances share the handle in RalriRio.sqLiteDatabase.
 */
public abstract class AbstractDb {
    
    private SQLiteDatabase ralriRioDb;

    public AbstractDb(Context context) { 
    	// The context is not used. Instances keep the handle they copied, so one built before
    	// DatabaseHelper.restoreDatabase publishes a new handle keeps the older one.
    	ralriRioDb = RalriRio.sqLiteDatabase;   
    }

    protected abstract String getTablename();
    
    /**
     * The affected-row count from SQLiteDatabase.delete is dropped.
     */
    public void delete(String whereCondition, String[] whereArgs) {
        delete(getTablename(), whereCondition, whereArgs);
    }
    
    private int delete(String tableName, String whereCondition, String[] whereArgs) {
        return ralriRioDb.delete(tableName, whereCondition, whereArgs);
    }
    
    protected abstract ContentValues buildColumns(Object obj);

    
    private long insert(String tableName, ContentValues cv) {
        return ralriRioDb.insert(tableName, null, cv);
    }
    
    /**
     * Returns the new row id, or -1 for a null object; SQLiteDatabase.insert also returns -1 when
     * the insert fails.
     */
    public long insert(Object obj) {
        if (obj != null) {
            return insert(getTablename(), buildColumns(obj));
        } else {
            return -1; 
        }
    }
    
    protected Cursor rawQuery(String rawSql, String[] selectionArgs) {
        return  ralriRioDb.rawQuery(rawSql, selectionArgs);
    }
    
    protected void executeQuery(String rawSql) {
         ralriRioDb.execSQL(rawSql);
    }
    
    protected abstract Object loadColumns(Cursor cursor);
    
    protected abstract String getPrimaryKey();
    
    protected abstract String[] getColumns();
    
    
    private Cursor select(String tableName, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {

    	// Covers an accessor built before the shared handle was set.
    	if (ralriRioDb == null){
    		ralriRioDb = RalriRio.sqLiteDatabase ; 
    	}
        
        return ralriRioDb.query(tableName, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }
    
    /**
     * selectionArray binds the ? placeholders in selection; the cursor is handed to loadColumns
     * and not closed here.
     */
    public Object select(String selection, String[] selectionArray, String orderBy) {
        Cursor c = select(getTablename(), getColumns(), selection, selectionArray, null, null, orderBy, null);
        return loadColumns(c);
    }
    
    /**
     * No bind arguments are passed, so selection must hold its values as literals.
     */
    public Object select(String selection, String order) {
        Cursor c = select(getTablename(), getColumns(), selection, null, null, null, order, null);
        return loadColumns(c);
    }
    
    public Object selectAll(String orderBy) {
        Cursor c = select(getTablename(), getColumns(), null, null, null, null, orderBy, null);
        return loadColumns(c);
    }

    protected int update(String tableName, ContentValues cv, String whereCondition,
            String[] whereArgs) {
        return ralriRioDb.update(tableName, cv, whereCondition, whereArgs);
    }
        
    /**
     * The whole object is turned into columns by buildColumns, and the updated-row count is
     * dropped.
     */
    public void update(Object o, String whereCondition, String[] whereArgs) {
        update(getTablename(), buildColumns(o), whereCondition, whereArgs);
    }

}
