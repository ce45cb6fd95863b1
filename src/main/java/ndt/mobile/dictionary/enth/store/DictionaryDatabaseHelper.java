/*
 * Opens and caches one SQLiteDatabase handle for a dictionary file kept under the app's folder on
 * external storage, using databasePath instead of the location SQLiteOpenHelper would pick.
 * getReadableDatabase tries getWritableDatabase first and falls back to a read-only open. Both
 * reuse the cached handle while it is open and replace it once a new open succeeds. The opening
 * flag, set only inside synchronized methods, rejects re-entrant opens from onCreate, onUpgrade or
 * onOpen.
 */
package ndt.mobile.dictionary.enth.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import ndt.mobile.dictionary.enth.common.Logger;

public class DictionaryDatabaseHelper extends SQLiteOpenHelper{
	
	private final Context mContext; 
	private static final SQLiteDatabase.CursorFactory cursorFactory = null;
	/**
	 * This shared handle is returned to callers, and a caller that closes it makes the next get
	 * call reopen the file, because isOpen is then false.
	 */
	private SQLiteDatabase database = null;
	/**
	 * True only while an open is in progress; it is used to detect recursive calls.
	 */
	private boolean opening = false;
	private String databasePath = null;
	private String databaseName = null;
	
	/**
	 * Leaves databasePath null. Only the two-argument constructor and setDatabasePath assign it,
	 * and both get methods open that path.
	 */
	public DictionaryDatabaseHelper(Context context) {
		super(context, "dict.db", cursorFactory, 1);
		mContext = context;
		databaseName = "dict.db";
	}
	
	/**
	 * Builds the path from the external storage root; for example, package com.x and name en.db
	 * give <root>/Android/data/com.x/dicts/en.db.
	 */
	public DictionaryDatabaseHelper(Context context, String databaseName) {
		super(context, databaseName, cursorFactory, 1);
		mContext = context;
		this.databaseName = databaseName;
		String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		this.databasePath = externalStorageDirectory +
				File.separator +
				String.format("Android/data/%s/dicts", mContext.getPackageName()) +
				File.separator +
				databaseName;
	}

	public String getDatabasePath() {
		return databasePath;
	}

	/**
	 * Rebuilds databasePath from the argument the same way the constructor does, but leaves the
	 * databaseName field that onCreate checks unchanged. An already open handle is not affected
	 * until the next open.
	 */
	public void setDatabasePath(String databaseName) {
		String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		this.databasePath = externalStorageDirectory +
				File.separator +
				String.format("Android/data/%s/dicts", mContext.getPackageName()) +
				File.separator +
				databaseName;
	}
	
	/**
	 * Opens path with only the NO_LOCALIZED_COLLATORS flag and throws for any version other than
	 * 1. It then adopts the new handle and closes the one it replaces. If anything throws, the
	 * finally block closes the new handle, because it was never adopted.
	 */
	public synchronized SQLiteDatabase openReadOnlyDatabase(String path) {
		
		SQLiteDatabase db = null;
		try {
			opening = true;
			db = SQLiteDatabase.openDatabase(path, cursorFactory, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (db.getVersion() != 1) {
				throw new SQLiteException("Can't upgrade read-only database from version " +
						db.getVersion() + " to " + 1 + ": " + path);
			}
			onOpen(db);
			// the handle of the dictionary opened before is replaced, so it is closed
			if (database != null) {
				database.close();
			}
			database = db;
			return this.database;
		} finally {
			opening = false;
			if (db != null && db != database)
				db.close();
		}
	}
	
	
	
	/**
	 * Returns the cached handle whenever it is open, even if it is read-only. Otherwise it asks
	 * getWritableDatabase first, and only an SQLiteException there leads to the read-only
	 * fallback; other exceptions reach the caller.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (database != null && database.isOpen()) {
			return database;
		}
		
		if (opening) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}
		
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			Logger.errorWithCause("Dictionary.DataBase", 
					"Couldn't open " + databasePath +
					" for writing (will try read-only):", e);
		}
		
		// This fallback never creates or upgrades: a version other than 1 throws, and the finally
		// block then closes the new handle. The old handle needs no close, because the first check
		// found it null or not open.
		SQLiteDatabase db = null;
		try {
			opening = true;
			db = SQLiteDatabase.openDatabase(databasePath, cursorFactory, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (db.getVersion() != 1) {
				throw new SQLiteException("Can't upgrade read-only database from version " +
						db.getVersion() + " to " + 1 + ": " + databasePath);
			}
			onOpen(db);
			database = db;
			return database;
		} finally {
			opening = false;
			if (db != null && db != database)
				db.close();
		}
	}

	
	
	/**
	 * Reuses the cached handle only when it is open and writable, so a read-only handle from the
	 * fallback gets replaced here.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database; //the database is already open for business
		}
		
		if (opening) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}
		
		// Locking is switched on for the old handle while the new one is opened, and both finally
		// branches switch it off again.
		if (database != null) {
			database.setLockingEnabled(true);
		}
		
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			opening = true;
			
			db =  mContext.openOrCreateDatabase(databasePath, Context.MODE_PRIVATE, cursorFactory);
			int version = db.getVersion();
			// Version 0 means a new file and runs onCreate; any other value, for example 2, runs
			// onUpgrade(db, 2, 1). The schema change and setVersion(1) commit together, so a throw
			// leaves the version unchanged and the next open tries again.
			if (version != 1) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, 1);
					}
					db.setVersion(1);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
			success = true;
			return db;
		}
		finally {
			opening = false;
			
			// On success the new handle replaces the old one, and errors from closing the old one
			// are ignored. On failure the new handle is closed and the old one stays cached.
			if (success) {
				if (database != null) {
					try { database.close(); } catch (Exception e) { }
					database.setLockingEnabled(false);
				}
				database = db;
			} else {
				if (database != null)
					database.setLockingEnabled(false);
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * The check compares references, so it holds for the literal set by the one-argument
	 * constructor. tb_history and tb_saved get an autoincrement _id, which getAllWords sorts on to
	 * list the newest rows first.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// tables are only created for the default database
		if (databaseName != "dict.db") {
			return;
		}
		Logger.debug("Dictionary.DataBase", "Create db");
		final String SQL_CREATE_DICT = "CREATE TABLE tb_dictionary" +
				" (id INTEGER PRIMARY KEY,"
					+	"word TEXT,"
					+	"content BLOB"
					+	");";
		
		final String SQL_CREATE_HIS = "CREATE TABLE tb_history" +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "id INTEGER KEY,"
					+ "word TEXT,"
					+ "content BLOB"
					+ ");";
		
		final String SQL_CREATE_SAVED = "CREATE TABLE tb_saved" +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				    + "id INTEGER KEY,"
				    + "word TEXT,"
				    + "content BLOB"
				    + ");";
		
		db.execSQL(SQL_CREATE_DICT);
		db.execSQL(SQL_CREATE_HIS);
		db.execSQL(SQL_CREATE_SAVED);
		Logger.info("Dictionary.DataBase", "Tables created");
	}

	/**
	 * Drops all three tables and rebuilds them through onCreate, so stored rows are lost. An
	 * SQLException is only logged, and getWritableDatabase still sets version 1 afterwards.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP TABLE IF EXISTS tb_dictionary");
			db.execSQL("DROP TABLE IF EXISTS tb_history");
			db.execSQL("DROP TABLE IF EXISTS tb_saved");
			onCreate(db);
		} catch (SQLException e) {
			Logger.error("Dictionary.DataBase", "Some thing wrong with db");
		}
	}

}
