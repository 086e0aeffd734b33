/*
 * Keeps one account's unsent posts in the draft table and turns rows back into Post objects. save
 * looks up any earlier row for the same post id (through getById) or the same local id, deletes it
 * with delete, and then inserts a new row. The new row gets a new autoincrement _id. Readers open
 * the database per call through the shared helper. getCursor lists an account's drafts newest
 * first, and getLastDraft takes the first of that same ordering and reloads it through
 * getByDatabaseId. Failures are logged or printed and turned into null, 0, false or an empty
 * cursor rather than thrown.
 */
package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.lj.Post;

public class Draft extends Base {
	static private final String LOG_LABEL = "ElJay-DatabaseDraft";

	static private final String TABLE = "draft";

	public Draft (Context context) {super(context);}

	/**
	 * Static function that creates a draft table using the given Database
	 * reference
	 * 
	 * @param db
	 *            The Database in which to create the table
	 */
	public static void createTable (SQLiteDatabase db) {
		// UNIQUE (post_id) lets the table hold at most one row per post id, which is why save
		// removes the earlier row before inserting. date holds the value from getTimeNow and is
		// what listings sort on.
		String sqlStatement = "CREATE TABLE " + TABLE + " (\n"
				+ "    _id        integer primary key autoincrement,\n"
				+ "    account_id integer,\n"
				+ "    post_id    char(40) not null,\n"
				+ "    date       integer,\n"
				+ "    userpic    varchar(192),\n"
				+ "    username   varchar(128),\n"
				+ "    location   varchar(128),\n"
				+ "    journal    varchar(128),\n"
				+ "    filter     varchar(128),\n"
				+ "    mood       varchar(128),\n"
				+ "    music      varchar(128),\n"
				+ "    subject    varchar(254),\n"
				+ "    tags       varchar(512),\n"
				+ "    body       text,\n"
				+ "    UNIQUE (post_id)\n)";
		db.execSQL(sqlStatement);
	}

	/**
	 * Delete all posts from the draft table for a given account
	 * 
	 * @param accountId
	 */
	public void deleteForAccountId (int accountId) {
		doDeleteForAccountId(accountId, TABLE);
	}

	/**
	 * Find all posts that still are marked as drafts and return as a Cursor
	 * object, newest first.
	 * 
	 * @param acct
	 *            AccountContainer with which to establish the search
	 * @return A Cursor pointing at the result set.
	 */
	public Cursor getCursor (AccountContainer acct) {
		// Returns null when the database cannot be opened, and a column-only empty cursor when the
		// query itself fails, so callers must handle both.
		Cursor c = null;
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return c;
		}
		String[] params = {String.valueOf(acct.getAccountId())};
		try {
			// date DESC puts the most recently saved draft first; getLastDraft relies on the same
			// ordering.
			c = db.query(TABLE, null, "account_id = ?", params, null, null,
					"date DESC");
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getPostCursor");
			e.printStackTrace();
			c = new MatrixCursor(new String[]{"_id"});
		}
		return c;
	}

	/**
	 * Returns the account's most recently dated draft, or null when the account has none or the
	 * query fails.
	 */
	public Post getLastDraft (AccountContainer acct) {
		SQLiteDatabase db;
		Post returnValue = null;
		int id = 0;
		String[] params = {String.valueOf(acct.getAccountId())};
		Cursor c = null;
		try {
			db = getHelper().getReadableDatabase();
			c = db.query(TABLE, null, "account_id = ?", params, null, null,
					"date DESC");
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getLastDraft");
			e.printStackTrace();
		}
		if (c != null) {
			// With a null column list the cursor has the table's columns in declared order, so
			// index 0 is _id.
			if (c.moveToFirst() && (c.getInt(0) > 0)) {
				id = c.getInt(0);
				// The cursor is closed before getByDatabaseId opens its own query.
				c.close();
				returnValue = getByDatabaseId(id);
			} else
				c.close();
		}
		return returnValue;
	}

	/**
	 * Returns the local _id for a post id, or 0 when the id is null, no row matches, or anything
	 * fails; 0 is never a valid autoincrement id.
	 */
	public int getDatabaseId (String id) {
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		String sql;
		int returnValue = 0;
		String[] params = {null};
		if (id != null) {
			try {
				sql = "SELECT _id "
						+ " FROM draft WHERE post_id = ? ORDER BY _id DESC ";
				params[0] = id;

				Cursor c = db.rawQuery(sql, params);
				if (c != null) {
					if (c.moveToFirst() && (c.getInt(0) > 0))
						returnValue = c.getInt(0);
					c.close();
				}
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Exception in hasPost");
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * @param id
	 *            eljay post id
	 * @return Post the post found in the cache by that id, if it is found
	 */
	public Post getById (String id) {
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String sql;
		Post returnValue = null;
		String[] params = {null};
		if (id == null) {
			return null;
		} else {
			try {
				// Index 6 (date) is selected but not copied into the Post, and username is not
				// selected, so posts loaded here carry neither.
				sql = "SELECT _id, post_id, location, journal, userpic, filter, "
						+ "       date, mood, music, subject, tags, body "
						+ " FROM draft WHERE post_id = ? ORDER BY _id DESC ";
				params[0] = id;

				Cursor c = db.rawQuery(sql, params);
				if (c != null) {
					if (c.moveToFirst() && (c.getInt(0) > 0)) {
						returnValue = new Post(c.getString(1));
						returnValue.setDatabaseId(c.getInt(0));
						returnValue.setLocation(c.getString(2));
						returnValue.setJournal(c.getString(3));
						returnValue.setUserPicture(c.getString(4));
						returnValue.setFilter(c.getString(5));
						returnValue.setMood(c.getString(7));
						returnValue.setMusic(c.getString(8));
						returnValue.setSubject(c.getString(9));
						returnValue.setTags(c.getString(10));
						returnValue.setBody(c.getString(11));
						c.close();
						return returnValue;
					} else
						c.close();
				}
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Exception in getPostById");
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * Returns null for any localId below 1 without querying. Unlike getById, this copies username;
	 * date at index 7 is skipped.
	 */
	public Post getByDatabaseId (int localId) {
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String sql;
		Post returnValue = null;
		if (localId < 1)
			return null;
		else {
			try {
				// localId is an int, so concatenating it into the SQL needs no quoting or bind
				// argument.
				sql = "SELECT _id, post_id, location, journal, userpic, filter, "
						+ "       username, date, mood, music, subject, tags, body "
						+ " FROM " + TABLE + " WHERE _id = "
						+ String.valueOf(localId) + " ORDER BY _id DESC ";

				Cursor c = db.rawQuery(sql, null);
				if (c != null) {
					if (c.moveToFirst() && (c.getInt(0) > 0)) {
						returnValue = new Post(c.getString(1));
						returnValue.setDatabaseId(c.getInt(0));
						returnValue.setLocation(c.getString(2));
						returnValue.setJournal(c.getString(3));
						returnValue.setUserPicture(c.getString(4));
						returnValue.setFilter(c.getString(5));
						returnValue.setUsername(c.getString(6));
						returnValue.setMood(c.getString(8));
						returnValue.setMusic(c.getString(9));
						returnValue.setSubject(c.getString(10));
						returnValue.setTags(c.getString(11));
						returnValue.setBody(c.getString(12));
						c.close();
						return returnValue;
					} else
						c.close();
				}
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Exception in getPostByDatabaseId");
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * Store the given post this in the database and assign a database ID
	 * 
	 * @param p
	 *            Post to store
	 * @return True upon successful completion
	 */
	public boolean save (Post p) {
		SQLiteDatabase db = null;

		// Matching by post id first means a draft saved twice under the same post id replaces its
		// row. Otherwise, a positive local id removes the row the Post was loaded from. Either way
		// the row inserted below gets a new _id, which is not written back into p.
		Post oldPost = this.getById(p.getId());

		if (oldPost != null) {
			delete(oldPost.getDatabaseId());
		} else if (p.getDatabaseId() > 0) {
			delete(p.getDatabaseId());
		}

		try {
			// If this fails, db stays null, the insert below throws, and the catch makes save
			// return false.
			db = getHelper().getWritableDatabase();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in cachePost");
			e.printStackTrace();
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put("account_id", p.getAccountId());
			cv.put("post_id", p.getId());
			cv.put("date", p.getTimeNow());
			cv.put("username", p.getUsername());
			cv.put("location", p.getLocation());
			cv.put("journal", p.getJournal());
			cv.put("userpic", p.getUserPicture());
			cv.put("filter", p.getFilter());
			cv.put("mood", p.getMood());
			cv.put("music", p.getMusic());
			cv.put("tags", p.getTags());
			cv.put("body", p.getBody());
			// A null or empty subject is replaced by getAssumedSubject, so the stored subject
			// column is filled from the post when the user left it blank.
			if (p.getSubject() == null || p.getSubject().length() == 0) {
				cv.put("subject", p.getAssumedSubject());
			} else {
				cv.put("subject", p.getSubject());
			}
			db.insert(TABLE, null, cv);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Delete the post with the local database identifier specified from the
	 * database.
	 * 
	 * @param id
	 *            long identifying the post
	 */
	public void delete (long id) {
		// Deletes by local _id and returns silently if the database cannot be opened or the delete
		// throws.
		String[] params = {String.valueOf(id)};
		SQLiteDatabase db;
		try {
			db = getHelper().getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			db.delete(TABLE, "_id = ?", params);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

}
