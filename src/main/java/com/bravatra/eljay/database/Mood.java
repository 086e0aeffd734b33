/*
 * Caches mood ids and their names in the local mood_cache table. addMood asks hasMood first, so it
 * inserts a given mood_id only when no row has it yet, and the UNIQUE name column keeps names
 * distinct. Any database failure is logged and turned into false, 0 or an empty cursor, never
 * thrown.
 */
package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class Mood extends Base {
	
	public Mood(Context pContext) {
		super(pContext);
	}
		
	private static final String LOG_LABEL = "ElJay-DatabaseMood";
	private static final String TABLE = "mood_cache";
	
	/**
	 * Runs the statement without a catch, so any SQL error reaches the caller. mood_id is the id
	 * that callers supply and search on; _id is only the local row key.
	 */
	public static void createTable(SQLiteDatabase pDb) {
		String sqlStatement = "CREATE TABLE "+TABLE+" (\n" +
			"    _id        integer primary key autoincrement,\n" +
			"    mood_id    integer not null,\n" +
			"    name       varchar(128) not null,\n" +
			"    UNIQUE (name)\n" +
			")";
								
		pDb.execSQL(sqlStatement);
	}
		
	/**
	 * Returns true when at least one row has this mood_id. Failing to open the database or run the
	 * query also gives false.
	 */
	public Boolean hasMood(int pMoodId) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		};
		
		String[] columns = new String[] { "_id" };
		String[] replacements = new String[] { String.valueOf(pMoodId) };
		try {
			Cursor cursor = db.query(TABLE, columns, "mood_id = ?", replacements, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					// mood is in database
					cursor.close();
					return true;
				} else {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in hasMood");
			ex.printStackTrace();
		}
		
		// mood is not in database
		return false;
	}

	/**
	 * Matches the name exactly. 0 means "not found": a missing name, a stored id of 0 or below,
	 * and any exception all return 0.
	 */
	public int getMoodId(String pMood) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		};
		
		String[] replacements = new String[] { pMood };
		String[] columns = new String[] { "mood_id" };
		try {
			Cursor cursor = db.query(TABLE, columns, "name = ?", replacements, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					if (cursor.getInt(0) > 0) {
						int iMoodId = cursor.getInt(0);
					
						cursor.close();
						return iMoodId;
					} else {
						cursor.close();
					}
				} else cursor.close();
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in getMoodId");
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Sorting by mood_id descending and reading the first row gives the largest cached id. For ids
	 * 3, 17 and 9 this returns 17; an empty table returns 0.
	 */
	public int getLastMood() {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		};
		
		String[] columns = new String[] { "mood_id" };

		try {
			Cursor cursor = db.query(TABLE, columns, null, null, null, null, "mood_id DESC");
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					if (cursor.getInt(0) > 0) {
						int iMoodId = cursor.getInt(0);
						cursor.close();
						return iMoodId;
					} else {
						cursor.close();
					}
				} else cursor.close();
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in getLastMood");
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	public void addMood(int pMoodId, String pMoodName) {
		if (!hasMood(pMoodId)) {
			try {
				SQLiteDatabase db = this.getHelper().getWritableDatabase();
				
				ContentValues cv = new ContentValues();
				cv.put("mood_id", pMoodId);
				cv.put("name", pMoodName);
				
				db.insert(TABLE, null, cv);
			} catch (Exception ex) {
				Log.d(LOG_LABEL, "Exception in addMood");
				ex.printStackTrace();
			}
		}
	}
	
	public Cursor getMoodCursor() {
		return getMoodCursor(null);
	}
	
	/**
	 * A null name returns every row. Otherwise the name is lowercased and given a trailing %, so
	 * "Ha" becomes "ha%" and LIKE matches names that start with it.
	 */
	public Cursor getMoodCursor(CharSequence pName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return cursor;
		};
		
		String sWhere = null;
		String[] replacements = null;
		if (null != pName) {
			sWhere = "name LIKE ?";
			replacements = new String[] { pName.toString().toLowerCase(Locale.getDefault()) + "%" };
		}
		
		try {
			cursor = db.query(TABLE, null, sWhere, replacements, null, null, "name ASC");
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in getMoodCursor");
			ex.printStackTrace();
			// The fallback cursor is empty and has only an _id column.
			cursor = new MatrixCursor(new String[] { "_id" });
		}
		
		return cursor;
	}
}
