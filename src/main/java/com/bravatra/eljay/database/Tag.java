/*
 * Caches tag names per account in tag_cache. addTag lowercases a name and inserts it with the
 * current time, unless hasTag already finds it for that account. getTagCursor lists one account's
 * tags by name, optionally narrowed to a prefix. Failures are logged and returned as false, null
 * or an empty cursor.
 */
package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;

import java.util.Locale;

public class Tag extends Base {
	
	public Tag(Context pContext) {
		super(pContext);
	}
	
	private static final String LOG_LABEL = "ElJay-DatabaseTag";
	private static final String TABLE = "tag_cache";
	
	/**
	 * Any exception from execSQL is caught and dropped, so schema errors never reach the caller.
	 */
	public static void createTable(SQLiteDatabase pDb) {
		String sqlStatement = "CREATE TABLE "+TABLE+" (\n" +
			"    _id        integer primary key autoincrement,\n" +
			"    account_id integer not null,\n" +
			"    name       varchar(255) not null,\n" +
			"    added      integer,\n" +
			"    UNIQUE (account_id, name)\n" +
			")";
										
		try {
			pDb.execSQL(sqlStatement);
		} catch (Exception ex) {
		
		}
	}	
	
	public void deleteForAccountId(int pAccountId) {
		super.doDeleteForAccountId(pAccountId, TABLE);
	}
	
	/**
	 * Lowercasing comes before both the duplicate check and the insert, so "Work" and "work" end
	 * up as one row per account.
	 */
	public void addTag(AccountContainer pAccount, String pTagName) {
		String aTagName = pTagName.toLowerCase(Locale.getDefault());
		if (!hasTag(pAccount, aTagName)) {
			SQLiteDatabase db;
			try {
				db = this.getHelper().getWritableDatabase();
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			};
			
			try {
				Time timestamp = new Time();
				timestamp.setToNow();
				
				ContentValues cv = new ContentValues();
				cv.put("account_id", pAccount.getAccountId());
				cv.put("name", aTagName);
				// toMillis returns milliseconds; dividing by 1000 stores whole seconds in the
				// added column.
				cv.put("added", (int) (timestamp.toMillis(false)/1000));
				db.insert(TABLE, null, cv);
			} catch (Exception ex) {
				Log.d(LOG_LABEL, "Exception in addTag");
				ex.printStackTrace();
			}
		}
	}
	
	public Cursor getTagCursor(AccountContainer pAccount) {
		return getTagCursor(pAccount, null);
	}
	
	/**
	 * Results are always limited to the given account and sorted by name. A null database yields a
	 * null return.
	 */
	public Cursor getTagCursor(AccountContainer pAccount, CharSequence pName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return cursor;
		};
		
		String sWhere = "account_id = ?";
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()) };
		
		if (null != pName) {
			sWhere += " AND name LIKE ?";
			// The array is rebuilt so the account id stays first, in the same order as the two
			// placeholders.
			replacements = new String[] { String.valueOf(pAccount.getAccountId()), pName.toString().toLowerCase() + "%" };
		}
		
		try {
			cursor = db.query(TABLE, null, sWhere, replacements, null, null, "name ASC");
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in getTagCursor");
			ex.printStackTrace();
			cursor = new MatrixCursor(new String[] { "_id" });
		}
		
		return cursor;
	}
	
	/**
	 * Matches the name exactly, so the caller must pass it already lowercased, as addTag does.
	 */
	public Boolean hasTag(AccountContainer pAccount, String pTagName) {
		String[] columns = new String[] { "_id" };
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()), pTagName };
		SQLiteDatabase db;
		
		try {
			db = this.getHelper().getWritableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		};
		
		try {
			Cursor cursor = db.query(TABLE, columns, "account_id = ? AND name = ?", replacements, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					// tag is in database
					cursor.close();
					return true;
				} else {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in hasTag");
			ex.printStackTrace();
		}
		
		// tag is not in database
		return false;
	}
}
