/*
 * Implements the word store on one table of a dictionary database, reached through its own
 * DictionaryDatabaseHelper. Every method fetches the helper's shared handle and closes it in a
 * finally block, so the next call makes the helper reopen the file. Word content is stored as
 * UTF-8 bytes in a BLOB and read back as a String.
 */
package ndt.mobile.dictionary.enth.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ndt.mobile.dictionary.enth.common.Logger;
import ndt.mobile.dictionary.enth.model.Word;

public class SqliteDictionaryStore extends BaseDictionaryStore {
	
	public SqliteDictionaryStore(Context context, String databaseName, String tableName) {
		this.tableName = tableName;
		this.helper = new DictionaryDatabaseHelper(context, databaseName);
	}
	
	/**
	 * Reads rows newest first by _id. If an exception occurs mid-read, it is logged and the rows
	 * read so far are still returned.
	 */
	@Override
	public List<Word> getAllWords() {
		List<Word> entries = new ArrayList<Word>();
		Cursor cursor = null;
		
		String rawQuery = "select id, word, content from " + this.tableName + " order by _id desc";
		Logger.debug("Dictionary.DataBase", rawQuery);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			cursor = db.rawQuery(rawQuery, null);
			while(cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				// new String(byte[]) uses the platform default charset, which on Android is UTF-8,
				// matching how addWord encodes the content.
				String content = new String(cursor.getBlob(2));
				
				Word entry = new Word(id, name, content);
				entries.add(entry);
			}
		}
		catch (Exception e) {
			Logger.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
		}
		finally {
			if(cursor != null) cursor.close();
			if(db != null) db.close();
		}
		return entries;
	}

	/**
	 * Uses the readable getter, which hands back a writable handle whenever one can be opened.
	 * "insert ok" is logged before the result check, and a failed insert (-1) is only logged, so
	 * callers get no signal.
	 */
	@Override
	public void addWord(Word entry) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			cv.put("id", entry.getId());
			cv.put("word", entry.getWord());
			cv.put("content", entry.getContent().getBytes("UTF-8"));
			
			long re = db.insert(tableName, null, cv);
			Logger.info("Dictionary.DataBase", "insert ok");
			if(re ==-1) {
				Logger.error("Dictionary.DataBase", "insert failed");
			}
		}
		catch (UnsupportedEncodingException e) {
			Logger.error("Dictionary.DataBase", "insert failed");
			Logger.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
		}
		catch (SQLException e) {
			Logger.error("Dictionary.DataBase", "insert failed");
			Logger.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
		}
		finally {
			if(db != null) db.close();
		}
	}
	
	/**
	 * Builds the WHERE clause from the int id, so no quoting is needed, and returns true when at
	 * least one row matched. An SQLException is not caught here and reaches the caller.
	 */
	@Override
	public boolean removeWord(int id) {
		boolean re = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			re = (db.delete(tableName, "id=" + id, null)) > 0;
			Logger.info("Dictionary.DataBase", "delete ok");
		}
		finally {
			if(db != null) db.close();
		}
		return re;
	}

	/**
	 * A null WHERE clause deletes every row; the method returns false when the table was already
	 * empty.
	 */
	@Override
	public boolean removeAllWords() {
		boolean re = false;
		Logger.info("Dictionary.DataBase", "deleteAllWord");
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			re = db.delete(tableName, null, null) > 0;
		}
		finally {
			if(db != null) db.close();
			Logger.info("Dictionary.DataBase", "deletedAllWord");
		}
		return re;
	}

	/**
	 * Matches on id only and ignores word and content. Returns true when the query yields at least
	 * one row, and false when it yields none or the query fails.
	 */
	@Override
	public boolean containsWord(Word entry) {
		boolean re = false;
		Cursor cursor = null;
		String rawQuery = "select id, word, content from " + tableName
				+ " where id = " + entry.getId();
		Logger.debug("Dictionary.DataBase", rawQuery);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			cursor = db.rawQuery(rawQuery, null);
			re = cursor.moveToNext();
		}
		catch (Exception e) {
			Logger.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
		}
		finally {
			if(cursor != null) cursor.close();
			if(db != null) db.close();
		}
		return re;
	}

}
