/*
 * Upgrades the schema for versions before 7: drops old cache tables, creates the current tables,
 * copies saved posts into draft, and turns the single account kept in default SharedPreferences
 * into an account row. Each old table is checked in sqlite_master before it is dropped, and helper
 * failures are printed rather than thrown, except for the draft copy.
 */
package com.bravatra.eljay.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;

public class Convert {
	
	private static final String LOG_LABEL = "ElJay-DatabaseConvert";
	
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int currentVersion) {
		// Any older version takes the whole path, so 3 and 6 both run it while 7 or later runs
		// nothing.
		if (oldVersion < 7) {
			updateVersionSix(db, context);
		}
	}
	
	private static void updateVersionSix(SQLiteDatabase db, Context context) {
		boolean hasIconCache = checkExists(db, "icon_cache");
		boolean hasUserpicCache = checkExists(db, "userpic_cache");
		boolean hasMoodCache = checkExists(db, "mood_cache");
		boolean hasPostCache = checkExists(db, "post_cache");
		boolean hasTagCache = checkExists(db, "tag_cache");
		boolean hasFilterCache = checkExists(db, "filter_cache");
		boolean hasFriendEntryCache = checkExists(db, "friend_entry_cache");
		boolean hasFriendEntryMetaCache = checkExists(db, "friend_entry_meta_cache");
		boolean hasMessageCache = checkExists(db, "message_cache");
		
		if (hasUserpicCache) dropTable(db, "userpic_cache");
		if (hasIconCache) dropTable(db, "icon_cache");
		
		Icon.createTable(db);
		Userpic.createTable(db);
		
		if (hasMoodCache) dropTable(db, "mood_cache");
		Mood.createTable(db);
		
		// draft must exist before the post cache copy inserts into it, and Filter must exist
		// before migrateAccount, since addAccount seeds default filters and the preferred filter
		// is looked up by name.
		Draft.createTable(db);
		if (hasPostCache) migratePostCache(db);
		
		if (hasTagCache) dropTable(db, "tag_cache");
		Tag.createTable(db);
		
		if (hasFilterCache) dropTable(db, "filter_cache");
		Filter.createTable(db);
		
		if (hasFriendEntryCache) dropTable(db, "friend_entry_cache");
		if (hasFriendEntryMetaCache) dropTable(db, "friend_entry_meta_cache");
		if (hasMessageCache) dropTable(db, "message_cache");
		
		migrateAccount(db, context);
	}
	

	private static void migrateAccount(SQLiteDatabase db, Context context) {
		Log.d(LOG_LABEL, "Migrating Account");
		
		Account.createTable(db);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String username = prefs.getString("username", null);
		
		if (username != null) {
			String password = prefs.getString("password", null);
			// The server preference picks the service by substring; an unset server keeps the
			// LIVEJOURNAL default, while a server containing dreamwidth gives DREAMWIDTH.
			String service = prefs.getString("server", "www.livejournal.com");
			String serviceName = "LIVEJOURNAL";
			String filter = prefs.getString("default_friend_filter", null);
			
			if (service.contains("deadjournal")) serviceName = "DEADJOURNAL";
			else if (service.contains("insanejournal")) serviceName = "INSANEJOURNAL";
			else if (service.contains("dreamwidth")) serviceName = "DREAMWIDTH";
			
			// An account is only created when both username and password are set; the saved filter
			// name then becomes the default filter if it resolves to an id above 0.
			if (password != null) {
				// Account and Filter are built on the upgrading database itself, so they use that
				// connection instead of a Context-backed helper.
				Account a = new Account(db);
				AccountContainer ac = a.addAccount(username, serviceName, password);
				if (ac != null && filter != null) {
					Filter f = new Filter(db);
					Integer id = f.getIdForFilter(ac, filter);
					if (id != null && id > 0) a.updateFilter(ac, id);
				}
			}
		}
	}
	
	private static void migratePostCache(SQLiteDatabase db) {
		Log.d(LOG_LABEL, "Migrating Post Cache");
		
		// Copying happens only after the rename succeeds; every copied draft gets account_id 1,
		// and the execSQL is not caught here, so a failing copy propagates out of upgrade.
		if (renameTable(db, "post_cache", "legacy_post_cache")) {
			String statement =
					"INSERT INTO draft ( _id, account_id, post_id, date, username, location,   " +
					" journal, filter, mood, music, subject, userpic, tags, body ) " +
					"SELECT   _id, 1, post_id, date, username, location,   " +
					"journal, filter, mood, music, subject, userpic, tags, body FROM legacy_post_cache";
			
			db.execSQL(statement);
			
			dropTable(db, "legacy_post_cache");
		} 
	}
	
	
	private static boolean renameTable(SQLiteDatabase db, String oldTableName, String newTableName) {
		boolean success = true;
		try {
			String statement = String.format("ALTER TABLE %s RENAME TO %s", oldTableName, newTableName);
			db.execSQL(statement);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	private static void dropTable(SQLiteDatabase db, String tableName) {
		Log.d(LOG_LABEL, "Dropping " + tableName);
		try {
			db.execSQL(String.format("DROP TABLE %s", tableName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any sqlite_master row whose tbl_name matches counts as existing; a query error is treated as
	 * absent.
	 */
	private static boolean checkExists(SQLiteDatabase db, String tableName) {
		try {
			String[] selectionArgs = new String[] { tableName };
			String[] projection = new String[] { "tbl_name" };
			
			Cursor c = db.query("sqlite_master", projection, "tbl_name = ?", selectionArgs, null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.close();
					return true;
				}
				c.close();
			}
		} catch (Exception e) {}
		
		return false;
	}

}
