/*
 * Opens one shared SQLite database with three tables (devices, RF devices and an image queue) and
 * offers thin wrappers for raw queries, inserts, updates, deletes and transactions. getInstance
 * builds the helper lazily from the application context, and the constructor opens a writable
 * handle at once, so the DAOs shown all share one connection. closeDatabase closes that handle and
 * clears the instance, so the next getInstance opens a fresh one. A transaction needs
 * beginTransaction, then setTransactionSuccessful, then endTransaction, which commits only if the
 * middle call was made.
 */
package com.pelralia.silvercrestsws.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelralia.silvercrestsws.MyApplication;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * The single writable handle that every wrapper method uses. It is null only after
	 * closeDatabase, and that helper is then no longer handed out.
	 */
	private SQLiteDatabase db;
	
	private static DatabaseHelper instance;
	
	private DatabaseHelper(Context cxt) {
		// The name and version decide which file is opened, and whether the framework calls
		// onCreate or onUpgrade.
		super(cxt, "HomeControl", null, 100);
		// Opening the database here makes the framework run onCreate on first use, so the tables
		// exist before any wrapper is called.
		db = getWritableDatabase();
	}
	
	public static DatabaseHelper getInstance() {
		// The instance is created on the first call and reused until closeDatabase sets it back to
		// null.
		if(instance==null){
			Context cxt = MyApplication.getInstance();
			instance = new DatabaseHelper(cxt);
		}
		return instance;
	}
	
	public Cursor query(String sql, String[] selectionArgs){
		// The caller owns the returned Cursor and must close it; the DAOs shown close it after
		// reading.
		return db.rawQuery(sql, selectionArgs);
	}
	
	public void insert(String table, ContentValues values){
		db.insert(table, null, values);
	}
	
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs){
		db.update(table, values, whereClause, whereArgs);
	}
	
	public void delete(String table, String whereClause, String[] whereArgs){
		db.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * Every begin must be paired with endTransaction; without setTransactionSuccessful in between,
	 * the end rolls the changes back.
	 */
	public void beginTransaction(){
		db.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		db.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		db.endTransaction();
	}
	
	/** Closes the database and drops the shared instance so the next call reopens it. */
	public void closeDatabase(){
		// The null check lets closeDatabase run twice without failing on a handle that is already
		// closed.
		if(db!=null){
			db.close();
			db = null;
		}
		instance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// Device rows are looked up by username and mac; the four defaulted columns at the end
		// track pending changes for synchronisation.
		sb.append("CREATE TABLE t_device (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("username TEXT NOT NULL,");
		sb.append("mac TEXT NOT NULL,");
		sb.append("name TEXT,");
		sb.append("image_name TEXT,");
		sb.append("company_code TEXT,");
		sb.append("device_type TEXT,");
		sb.append("auth_code TEXT,");
		sb.append("order_number INTEGER DEFAULT 0,");
		sb.append("last_operation BIGINT DEFAULT 0,");
		sb.append("operation_type INTEGER DEFAULT 0,");
		sb.append("is_synch INTEGER DEFAULT 0,");
		sb.append("is_deleted INTEGER DEFAULT 0");
		sb.append(");");
		db.execSQL(sb.toString());
		StringBuilder sb2 = new StringBuilder();
		sb2.append("CREATE TABLE t_rf_device (");
		sb2.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb2.append("username TEXT NOT NULL,");
		sb2.append("mac TEXT NOT NULL,");
		sb2.append("name TEXT,");
		sb2.append("image_name TEXT,");
		sb2.append("type INTEGER,");
		sb2.append("address_code TEXT,");
		sb2.append("last_operation BIGINT DEFAULT 0,");
		sb2.append("operation_type INTEGER DEFAULT 0,");
		sb2.append("is_synch INTEGER DEFAULT 0,");
		sb2.append("is_deleted INTEGER DEFAULT 0");
		sb2.append(");");
		db.execSQL(sb2.toString());
		StringBuilder sb3 = new StringBuilder();
		// Queue rows hold only an owner, an image name and the time used to order them.
		sb3.append("CREATE TABLE t_image_queue (");
		sb3.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb3.append("username TEXT NOT NULL,");
		sb3.append("image_name TEXT,");
		sb3.append("operation_time BIGINT");
		sb3.append(");");
		db.execSQL(sb3.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
