package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Per-account list of filter names, each with a stored mask value. The pair (account_id, name) is
 * unique.
 */
public class Filter extends Base {
	static private final String LOG_LABEL = "ElJay-DatabaseFilter";
	static private final String TABLE = "filter_cache";

	public Filter (Context context) {super(context);}

	public Filter (SQLiteDatabase db) {super(db);}

	/**
	 * A method to be used by the database initialization control structure
	 * 
	 * @param db
	 */
	public static void createTable (SQLiteDatabase db) {
		// Errors are printed and ignored, so running this against an existing table does not
		// throw.
		String sqlStatement = "CREATE TABLE " + TABLE + " (\n"
				+ "    _id        integer primary key autoincrement,\n"
				+ "    account_id integer not null,\n"
				+ "    name       varchar(255) not null,\n"
				+ "    mask       integer,\n"
				+ "    UNIQUE (account_id, name)\n)";
		try {
			db.execSQL(sqlStatement);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete all filters from the filter table for a given account
	 * 
	 * @param accountId
	 */
	public void deleteForAccountId (int accountId) {
		doDeleteForAccountId(accountId, TABLE);
	}

	/**
	 * Inserts four names with mask 0 without checking hasFilter. On a repeat call the UNIQUE
	 * (account_id, name) constraint rejects the duplicates.
	 */
	public void addDefaultFilters (AccountContainer acct) {
		SQLiteDatabase db;
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			String[] names = {"All", "Public", "Private", "Friends"};
			for (String name : names) {
				ContentValues cv = new ContentValues();
				cv.put("account_id", acct.getAccountId());
				cv.put("name", name);
				cv.put("mask", 0);
				db.insert(TABLE, null, cv);
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in addFilter");
			e.printStackTrace();
		}
	}

	/**
	 * Adds the filter described to the list of filters in our table.
	 * 
	 * @param acct
	 *            The AccountContainer this filter belongs to
	 * @param name
	 *            The name of the new filter
	 * @param mask
	 *            The mask the filter represents
	 */
	public void addFilter (AccountContainer acct, String name, int mask) {
		// Existing names are skipped. If the check itself fails, the insert is still tried and the
		// unique constraint is the remaining guard.
		try {
			if (hasFilter(acct, name)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SQLiteDatabase db;
		try {
			db = getHelper().getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put("account_id", acct.getAccountId());
			cv.put("name", name);
			cv.put("mask", mask);
			db.insert(TABLE, null, cv);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in addFilter");
			e.printStackTrace();
		}
	}

	/**
	 * Determines if the filter listed is in the database.
	 * 
	 * @param acct
	 *            The account whose filter we are checking
	 * @param name
	 *            The name of the filter
	 * @return True if it is, false if it isn't.
	 */
	public Boolean hasFilter (AccountContainer acct, String name) {
		// Never returns null. Returns false when the database cannot be opened or the query fails.
		Boolean returnValue = false;
		String[] params = {String.valueOf(acct.getAccountId()), name};
		String[] columns = {"_id"};
		SQLiteDatabase db;
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			Cursor c = db.query(TABLE, columns,
					"account_id = ? AND name = ?", params, null, null, null);
			if (c != null && c.getCount() > 0) {
				returnValue = true;
				c.close();
			} else
				c.close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in hasFilter");
			e.printStackTrace();
		} 

		return returnValue;
	}

	/**
	 * Returns a Cursor for the table of filters
	 * 
	 * @return The requested Cursor
	 */
	public Cursor getFilterCursor (AccountContainer acct) {
		return getFilterCursor(acct, null);
	}

	/**
	 * Returns a Cursor for the table of filters
	 * 
	 * @param constraint
	 *            The constraint on the table of filters. This method will add
	 *            the % to the constraint, so don't worry about that.
	 * @return The requested Cursor
	 */
	public Cursor getFilterCursor (AccountContainer acct, CharSequence constraint) {
		// "All" is always excluded. Rows come in _id order, which is insertion order. Returns null
		// only if the database cannot be opened.
		Cursor c = null;
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return c;
		}
		String where = "name != 'All' AND account_id = "
				+ String.valueOf(acct.getAccountId());
		String[] whereArgs = null;
		// The constraint becomes a bound prefix pattern, e.g. "Fr" becomes "fr%". Any % or _ the
		// caller passes still acts as a wildcard.
		if (constraint != null) {
			where += " AND name LIKE ?";
			whereArgs = new String[]{
					constraint.toString().toLowerCase(Locale.getDefault()) + "%"};
		}
		try {
			c = db.query(TABLE, null, where, whereArgs, null, null, "_id ASC");
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getFilterCursor");
			e.printStackTrace();
			c = new MatrixCursor(new String[]{"_id"});
		}
		return c;
	}

	/**
	 * Returns the position of the named filter id relative to all the other
	 * filters.
	 * 
	 * @param acct
	 *            The AccountContainer this filter belongs to
	 * @param name
	 *            The name of the filter to find
	 * @return The filter position
	 */
	public Integer getPositionFor (AccountContainer acct, String name) {
		// Returns the index in getFilterCursor order, which leaves out "All". With Public,
		// Private, Friends, "Friends" gives 2, and an unknown name gives 3, the row count. Returns
		// 0 if no cursor could be obtained.
		Cursor c = this.getFilterCursor(acct);
		Integer position = 0;
		if (c != null) {
			// start at the beginning
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(c.getColumnIndex("name")).contentEquals(name)) {
					break;
				}
				++position;
				c.moveToNext();
			}
			c.close();
		}
		return position;
	}

	/**
	 * Same order as getFilterCursor, so list index i matches getPositionFor. Returns an empty list
	 * when no cursor is available.
	 */
	public ArrayList<String> getFilterList (AccountContainer acct) {
		ArrayList<String> returnValue = new ArrayList<String>();

		Cursor c = this.getFilterCursor(acct);
		if (c != null) {
			// start at the beginning
			c.moveToFirst();

			while (!c.isAfterLast()) {
				returnValue.add(c.getString(c.getColumnIndex("name")));
				c.moveToNext();
			}
			c.close();
		}

		return returnValue;
	}

	/**
	 * Returns the filter mask for the given filter name
	 * 
	 * @param acct
	 *            The AccountContainer this filter belongs to
	 * @param name
	 *            The name of the filter
	 * @return The mask for the filter
	 */
	public Integer getMaskForFilter (AccountContainer acct, String name) {
		// Returns null when the name is absent or the database fails. The hasFilter check means a
		// second query runs before this one.
		Integer returnValue = null;
		Cursor c = null;
		if (!hasFilter(acct, name))
			return null;

		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String[] columns = new String[]{"mask"};
		String[] selectionArgs = new String[]{String.valueOf(acct.getAccountId()),
				name};
		try {
			c = db.query(TABLE, columns,
					"account_id = ? AND name = ?", selectionArgs, null, null,
					null);
			if (c != null && c.moveToFirst()) {
				if (c.moveToFirst()) {
					returnValue = c.getInt(0);
					c.close();
				}
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getMaskForFilter");
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		return returnValue;
	}

	/**
	 * Returns the filter ID for the given filter name
	 * 
	 * @param acct
	 *            The AccountContainer this filter belongs to
	 * @param name
	 *            The name of the filter
	 * @return The ID for the filter
	 */
	public Integer getIdForFilter (AccountContainer acct, String name) {
		Integer returnValue = null;
		Cursor c = null;
		if (!hasFilter(acct, name)) {
			return null;
		}
		SQLiteDatabase db;
		try {
			db = getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String[] columns = new String[]{"_id"};
		String[] selectionArgs = new String[]{String.valueOf(acct.getAccountId()),
				name};
		try {
			c = db.query(TABLE, columns,
					"account_id = ? AND name = ?", selectionArgs, null, null,
					null);
			if (c != null && c.moveToFirst()) {
				if (c.moveToFirst()) {
					returnValue = c.getInt(0);
					c.close();
				}
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getIdForFilter");
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		return returnValue;
	}

	/**
	 * Returns the name of the filter itself, based on its ID in the filter
	 * table
	 * 
	 * @param acct
	 *            The AccountContainer the filter belongs to
	 * @param filterId
	 *            The ID of the filter in the table
	 * @return The name of the associated filter
	 */
	public String getNameForFilterId (AccountContainer acct, int filterId) {
		// The id is matched together with the account, so an id that belongs to another account
		// returns null.
		String name = null;
		Cursor c = null;

		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String[] columns = new String[]{"name"};
		String[] selectionArgs = new String[]{
				String.valueOf(acct.getAccountId()), String.valueOf(filterId)};
		try {
			c = db.query(TABLE, columns,
					"account_id = ? AND _id = ?", selectionArgs, null, null,
					null);
			if (c != null && c.moveToFirst()) {
				if (c.moveToFirst()) {
					name = c.getString(0);
					c.close();
				}
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getNameForFilterId");
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		return name;
	}

	/**
	 * The stored mask is used as a bit index, and the name is returned when 1 shifted by that
	 * index equals the given mask. A stored 3 gives 8, so mask 8 matches. The default filters
	 * store 0, which gives 1. A mask with several bits set never matches. "All" is never returned.
	 */
	public String getFilterNameForMask (AccountContainer acct, int mask) {
		String returnValue = null;

		Cursor c = getFilterCursor(acct);
		if (c != null) {
			c.moveToFirst();

			while (!c.isAfterLast()) {
				int tmpMask = 0;
				tmpMask |= (1 << c.getInt(c.getColumnIndex("mask")));
				if (tmpMask == mask) {
					returnValue = c.getString(c.getColumnIndex("name"));
					break;
				}
				c.moveToNext();
			}
			c.close();
		}
		return returnValue;
	}

}
