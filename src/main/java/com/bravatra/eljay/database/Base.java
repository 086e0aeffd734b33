/*
 * Gives the database classes one way to reach SQLite: either a database handed in, used as is and
 * marked not closable, or one obtained through DatabaseHelper from a Context. getReadableDatabase
 * and getWritableDatabase prefer the handed-in database.
 */
package com.bravatra.eljay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravatra.eljay.DatabaseHelper;

public class Base {

	private static final String LOG_LABEL = "ElJay-DatabaseBase";

	private SQLiteDatabase db = null;
	private boolean canClose = true;
	
	protected Context context = null;
	
	
	//
	// Constructors
	//
	
	public Base(Context context) {
		this.context = context;
	}
	
	public Base(SQLiteDatabase db) {
		this.db = db;
		this.canClose = false;
	}
	
	
	//
	// Getters
	//
	
	public boolean canClose() {
		return canClose;
	}
	
	public DatabaseHelper getHelper() throws Exception {
		// Instances built from a database have no Context, so this throws and only the stored
		// database is usable.
		if (context == null) throw new Exception();
		return DatabaseHelper.getHelper(context);
	}
	
	public SQLiteDatabase getReadableDatabase() throws Exception {
		return db != null ? db : getHelper().getReadableDatabase();
	}
	
	public SQLiteDatabase getWritableDatabase() throws Exception {
		return db != null ? db : getHelper().getWritableDatabase();
	}
	
	
	//
	// Basics
	//
	
	protected void doDeleteForAccountId(int accountId, String table) {
		try {
			// Goes through the helper rather than the stored database, so it needs a Context;
			// table "tag" with id 3 deletes the rows whose account_id is 3.
			SQLiteDatabase db = getHelper().getWritableDatabase();
			
			String whereClause = "account_id = ?";
			String[] whereArgs = new String[] { String.valueOf(accountId) };
			
			db.delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in " + table + " - deleteForAccount");
			e.printStackTrace();
		}
	}
	
}
