/*
 * Stores accounts in the account table, one row per lower-cased username and service pair, with
 * key_ref kept in the form Cryptor.decrypt reads and a default filter id. Lookups return
 * AccountContainer objects built from a full row, SimpleAccount lists for display, or cursors for
 * adapters, and the list and cursor queries sort by service. Deleting an account also clears its
 * drafts, filters, tags and userpics through the sibling table classes, and adding one seeds
 * default filters through Filter. Most failures are logged and turned into null, 0, false or empty
 * results instead of exceptions.
 */
package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.adapter.SimpleAccount;
import com.bravatra.eljay.util.Cryptor;
import com.bravatra.eljay.util.Digest;

import java.util.ArrayList;
import java.util.Locale;

public class Account extends Base {

	//
	// Constants
	//
	
	private static final String LOG_LABEL = "ElJay-DatabaseAccount";

	private static final String TABLE = "account";
	
	
	//
	// Constructors
	//
	
	public Account(Context context) {
		super(context);
	}
	
	public Account(SQLiteDatabase db) {
		super(db);
	}
	
	
	//
	// SQL Statements
	//
	
	public static void createTable(SQLiteDatabase db) {
		// The UNIQUE pair means a second insert of the same username and service fails, which is
		// why addAccount removes any existing row first; d_filter_id defaults to 0, which
		// getFilterName treats as no filter.
		String sqlStatement =
				"CREATE TABLE account (\n" +
				"    _id         integer primary key autoincrement,\n" +
				"    username    varchar(32) not null,\n" +
				"    service     varchar(32) not null,\n" +
				"    key_ref     varchar(64) not null,\n" +
				"    d_filter_id integer default 0,\n" +
				"    UNIQUE (username, service)\n" +
				")";
		// Errors such as an already existing table are printed and ignored, so an upgrade run
		// continues.
		try {
			db.execSQL(sqlStatement);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//
	// Accounts
	//
	
	public AccountContainer addAccount(String username, String service, String crypted) {
		
		AccountContainer ac = null;
		
		// Usernames are stored lower-cased, so look them up that way
		AccountContainer existing = getAccountContainer(username.toLowerCase(Locale.US), service);
		// Replacing rather than updating also removes the old row's drafts, filters, tags and
		// userpics through delete(int), and the new row gets a fresh _id.
		if (existing != null) delete(username.toLowerCase(Locale.US), service);
		
		//
		// Insert Account
		SQLiteDatabase db;
		
		try {
			// If no database can be opened, null is returned before anything is written.
			db = getWritableDatabase();
		} catch (Exception e) {
			return ac;
		}
		
		try {
			ContentValues cv = new ContentValues();
			// Locale.US, as in updateRef and getAccountCursor.
			cv.put("username", username.toLowerCase(Locale.US));
			cv.put("service", service);
			cv.put("key_ref", crypted);
			
			db.insert(TABLE, null, cv);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in addAccount");
			e.printStackTrace();
			return ac;
		}
		
		//
		// Get Account & Add Filters
		
		ac = getAccountContainer(username.toLowerCase(Locale.US), service);
		
		// The container is re-read so it carries the _id assigned by the insert before
		// addDefaultFilters receives it; a filter failure is only printed and the account is still
		// returned.
		try {
			// Filter is built on this instance's database handle, so it works on the same
			// connection.
			Filter f = new Filter(db);
			f.addDefaultFilters(ac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ac;
		
	}
	
	/**
	 * Walks the rows in service order, the same order getSimpleAccountList uses, counting rows
	 * until the _id matches; with ids 4, 2, 7 in that order, id 7 gives 2. If no row matches the
	 * result equals the row count, and an error returns the count reached so far.
	 */
	public int getPosition(int accountId) {
		int position = 0;
		
		try {
			Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "service ASC");
			
			if (c.moveToFirst()) {
				while (!c.isAfterLast() && c.getInt(c.getColumnIndex(BaseColumns._ID)) != accountId) {
					c.moveToNext();
					position++;
				}
			}
			
			c.close();
		} catch (Exception e) {}
		
		return position;
	}
	
	/**
	 * Returns the stored key_ref for an exact username and service match, without decrypting it,
	 * or null when there is no row or the query fails. addAccount and updateRef store usernames
	 * lower-cased, so the username must be passed that way to match.
	 */
	public String getAuth(String username, String service) {
		String auth = null;
		
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return auth;
		}
		
		String selection = "username = ? AND service = ?";
		String[] projection = new String[] { "key_ref" };
		String[] selectionArgs = new String[] { username, service };
		
		try {
			Cursor c = db.query(TABLE, projection, selection, selectionArgs, null, null, null);
		
			if (c != null && c.moveToFirst()) {
				auth = c.getString(0);
				c.close();
			} else if (c != null) c.close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getAccount");
			e.printStackTrace();
		}
			
		return auth;
	}
	
	/**
	 * Same lookup as getAuth but returns the row's _id, or null when nothing matches.
	 */
	public Integer getId(String username, String service) {
		Integer id = null;
		
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return id;
		}
		
		String selection = "username = ? AND service = ?";
		String[] projection = new String[] { "_id" };
		String[] selectionArgs = new String[] { username, service };
		
		try {
			Cursor c = db.query(TABLE, projection, selection, selectionArgs, null, null, null);
		
			if (c != null && c.moveToFirst()) {
				id = c.getInt(0);
				c.close();
			} else if (c != null) c.close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getAccount");
			e.printStackTrace();
		}
			
		return id;
	}
	
	/**
	 * Returns the service of the row with the given _id, or null when there is none.
	 */
	public String getService(int accountId) {
		String service = null;
		
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return service;
		}
		
		String selection = "_id = ?";
		String[] projection = new String[] { "service" };
		String[] selectionArgs = new String[] { String.valueOf(accountId) };
		
		try {
			Cursor c = db.query(TABLE, projection, selection, selectionArgs, null, null, null);
		
			if (c != null && c.moveToFirst()) {
				service = c.getString(0);
				c.close();
			} else if (c != null) c.close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getService");
			e.printStackTrace();
		}
			
		return service;
	}
	
	/**
	 * Loads a whole row by _id; getAccountContainerFromCursor closes the cursor on a hit, so only
	 * the miss branch closes it here.
	 */
	public AccountContainer getAccountContainer(int accountId) {
		AccountContainer ac = null;
		
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return ac;
		}
		
		String selection = "_id = ?";
		String[] selectionArgs = new String[] {String.valueOf(accountId)};
		
		try {
			Cursor c = db.query(TABLE, null, selection, selectionArgs, null, null, null);
		
			if (c != null && c.moveToFirst()) ac = getAccountContainerFromCursor(c);
			else if (c != null) c.close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getAccountContainer");
			e.printStackTrace();
		}
			
		return ac;
	}
	
	/**
	 * Same as the id lookup but keyed on the username and service pair, which the table keeps
	 * unique, so at most one row matches.
	 */
	public AccountContainer getAccountContainer(String username, String service) {
		AccountContainer ac = null;
		
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return ac;
		}
		
		String selection = "username = ? AND service = ?";
		String[] selectionArgs = new String[] { username, service };
		
		try {
			Cursor c = db.query(TABLE, null, selection, selectionArgs, null, null, null);
		
			if (c != null && c.moveToFirst()) ac = getAccountContainerFromCursor(c);
			else if (c != null) c.close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getAccountContainer");
			e.printStackTrace();
		}
			
		return ac;
	}
	
	/**
	 * True when a full row can be read; a decrypt or read error inside the lookup is caught there
	 * and also makes this false.
	 */
	public boolean hasAccount(String username, String service) {		
		AccountContainer ac = getAccountContainer(username, service);
		return (ac != null);
	}
	
	/**
	 * Reads the current row into an AccountContainer, passing the decrypted key_ref and the md5Hex
	 * of that decrypted value, then closes the cursor, so callers must not use it afterwards.
	 */
	private AccountContainer getAccountContainerFromCursor(Cursor c) {
		AccountContainer ac = new AccountContainer(
				c.getInt(c.getColumnIndex(BaseColumns._ID)),
				c.getString(c.getColumnIndex("username")),
				c.getString(c.getColumnIndex("service")),
				Cryptor.decrypt(c.getString(c.getColumnIndex("key_ref"))),
				new Digest().md5Hex(Cryptor.decrypt(c.getString(c.getColumnIndex("key_ref"))))
		);
		
		c.close();
		return ac;
	}
	
	
	//
	// Array Retrieval
	//
	
	public int getCount() {
		// Counts every row; 0 when the database cannot be opened or the query fails.
		int count = 0;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(TABLE, null, null, null, null, null, "service ASC");
			
			count = c.getCount();
			
			c.close();
		} 	catch (Exception e) {}
		
		return count;
	}
	
	/**
	 * Builds the display list in service order; on a failure it returns whatever rows were read so
	 * far, possibly none. SimpleAccountAdapter appends its own sentinel to this list.
	 */
	public ArrayList<SimpleAccount> getSimpleAccountList() {
		ArrayList<SimpleAccount> accounts = new ArrayList<SimpleAccount>();
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(TABLE, null, null, null, null, null, "service ASC");
			
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					accounts.add(new SimpleAccount(
						c.getInt(c.getColumnIndex(BaseColumns._ID)),
						c.getString(c.getColumnIndex("service")),
						c.getString(c.getColumnIndex("username"))
					));
					c.moveToNext();
				}
			}
			
			c.close();
		} 	catch (Exception e) {
			e.printStackTrace();
		}
		
		return accounts;
	}
	
	/**
	 * Like getSimpleAccountList but builds full containers, so every key_ref is decrypted and
	 * digested as in getAccountContainerFromCursor.
	 */
	public ArrayList<AccountContainer> getAccountContainerList() {
		ArrayList<AccountContainer> accounts = new ArrayList<AccountContainer>();
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(TABLE, null, null, null, null, null, "service ASC");
			
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					accounts.add(new AccountContainer(
						c.getInt(c.getColumnIndex(BaseColumns._ID)),
						c.getString(c.getColumnIndex("username")),
						c.getString(c.getColumnIndex("service")),
						Cryptor.decrypt(c.getString(c.getColumnIndex("key_ref"))),
						new Digest().md5Hex(Cryptor.decrypt(c.getString(c.getColumnIndex("key_ref"))))
					));
					c.moveToNext();
				}
			}
			
			c.close();
		} 	catch (Exception e) {
			e.printStackTrace();
		}
		
		return accounts;
	}
	
	
	//
	// Array Adaptor
	//
	
	public Cursor getAccountCursor() {
		// A null constraint means no filtering, so every account is returned.
		return getAccountCursor(null);
	}
	
	public Cursor getAccountCursor(CharSequence constraint) {
		Cursor c = null;
		
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return c;
		}

		String selection = null;
		String[] selectionArgs = null;
		
		// The constraint is lower-cased and wrapped in wildcards, so "Bob" becomes %bob% and
		// matches any stored username containing bob.
		if (constraint != null) {
			selection = "username LIKE ?";
			selectionArgs = new String[] { "%" + constraint.toString().toLowerCase(Locale.US) + "%" };
		}
		
		try {
			c = db.query(TABLE, null, selection, selectionArgs, null, null, "service ASC");
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getAccountCursor");
			e.printStackTrace();
			
			// On a query failure an empty cursor with only an _id column is returned so adapters
			// still get a cursor; null comes back only when no database can be opened.
			c = new MatrixCursor(new String[] { BaseColumns._ID } );
		}
		
		return c;
	}
	
	
	//
	// Delete
	//
	
	public boolean delete(int accountId) {
		boolean success = true;
		
		try {
			SQLiteDatabase db = getWritableDatabase();
			
			String whereClause = "_id = ?";
			String[] whereArgs = new String[] { String.valueOf(accountId) };
			
			// The account row goes first; dependent rows are then removed by account_id in Draft,
			// Filter, Tag and Userpic, each built from the Context. An exception from any of them
			// gives false, and deletions already done stay in place.
			db.delete(TABLE, whereClause, whereArgs);
			
			new Draft(context).deleteForAccountId(accountId);
			new Filter(context).deleteForAccountId(accountId);
			new Tag(context).deleteForAccountId(accountId);
			new Userpic(context).deleteForAccountId(accountId);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in delete");
			e.printStackTrace();
			
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Resolves the pair to an _id and deletes by id; when no row matches the container is null,
	 * the call throws and is caught, and false is returned.
	 */
	public boolean delete(String username, String service) {
		boolean success = false;
		
		try {
			AccountContainer ac = getAccountContainer(username, service);
			success = delete(ac.getAccountId());
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in delete");
			e.printStackTrace();
		}
		
		return success;
	}
	
	
	//
	// Update
	//
	
	public boolean updateRef(AccountContainer account, String crypted) {
		// Rewrites username, service and key_ref of the row with the container's _id, lower-casing
		// the username as addAccount does. The result only reports whether an exception occurred;
		// a missing row updates nothing and still gives true.
		boolean success = true;
		
		try {
			SQLiteDatabase db = getWritableDatabase();
			
			String whereClause = "_id = ?";
			String[] whereArgs = new String[] { String.valueOf(account.getAccountId()) };
			
			ContentValues cv = new ContentValues();
			
			cv.put("username", account.getUsername().toLowerCase(Locale.US));
			cv.put("service", account.getService());
			cv.put("key_ref", crypted);
			
			db.update(TABLE, cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in updateRef");
			e.printStackTrace();
			
			success = false;
		}
		
		return success;
	}
	
	
	//
	// Filter
	//
	
	public int getFilterId(AccountContainer account) {
		// Returns d_filter_id for the container's _id, or 0 when there is no row, the column keeps
		// its default, or the read fails.
		int defaultFilterId = 0;
		
		SQLiteDatabase db = null;
		
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return defaultFilterId;
		}
		
		String selection = "_id = ?";
		String[] projection = new String[] { "d_filter_id" };
		String[] selectionArgs = new String[] { String.valueOf(account.getAccountId()) };
		
		try {
			Cursor c = db.query(TABLE, projection, selection, selectionArgs, null, null, null);
		
			if (c != null && c.moveToFirst()) {
				defaultFilterId = c.getInt(0);
				c.close();
			} else if (c != null) c.close();
			
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getFilterId");
			e.printStackTrace();
		}
			
		return defaultFilterId;
	}

	public String getFilterName(AccountContainer account) {
		String filterName = null;
		
		int filterId = getFilterId(account);
		
		// Only ids above 0 are looked up, so an account with no default filter yields null.
		if (filterId > 0) {
			try {
				filterName = new Filter(context).getNameForFilterId(account, filterId);
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Exception in getFilterName");
				e.printStackTrace();
			}
		}
		
		return filterName;
	}
	
	public boolean updateFilterName(AccountContainer account, String filterName) {
		boolean success = false;
		
		try {
			Filter f = new Filter(context);
			// The filter name is mapped to its id for this account; only an id above 0 is stored,
			// otherwise false is returned and the row is left unchanged.
			int filterId = f.getIdForFilter(account, filterName);
			
			if (filterId > 0) {
				success = updateFilter(account, filterId);
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in updateFilterName");
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Stores the id in d_filter_id without checking it against Filter; true means the update ran
	 * without an exception.
	 */
	public boolean updateFilter(AccountContainer account, int filterId) {
		boolean success = true;

		try {
			SQLiteDatabase db = getWritableDatabase();
			
			String whereClause = "_id = ?";
			String[] whereArgs = new String[] { String.valueOf(account.getAccountId()) };
			
			ContentValues cv = new ContentValues();
			cv.put("d_filter_id", Integer.valueOf(filterId));
			
			db.update(TABLE, cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in updateFilter");
			e.printStackTrace();
			
			success = false;
		}
		
		return success;
	}
	
	
	//
	// Other Stuff
	//
	
	public AccountContainer refresh(AccountContainer account) {
		// Re-reads the row by username and service so changes made since the container was built,
		// such as a new key_ref, are picked up; null if the account no longer exists.
		return getAccountContainer(account.getUsername(), account.getService());
	}
	
}
