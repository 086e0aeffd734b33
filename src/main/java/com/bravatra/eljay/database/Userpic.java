/*
 * Stores userpic URLs and their keywords per account, plus an is_default flag. syncUserpics brings
 * the stored rows in line with a given list. It deletes rows whose URL is no longer listed and
 * calls putPic for each new URL, and putPic inserts only when hasUrl finds no row. Keyword and URL
 * lookups run hasKeyword or hasUrl before their own query. setDefault clears the flag for the
 * whole account before setting it on one URL.
 */
package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class Userpic extends Base {
	
	public Userpic(Context pContext) {
		super(pContext);
	}
		
	private static final String LOG_LABEL = "ElJay-DatabaseUserpic";
	private static final String TABLE = "userpic";
	
	/**
	 * url is unique across the whole table, not per account. An insert of a URL that is already
	 * stored under another account is rejected by the constraint.
	 */
	public static void createTable(SQLiteDatabase pDb) {
		String sqlStatement = "CREATE TABLE "+TABLE+" (\n" +
			"    _id        integer primary key autoincrement,\n" +
			"    account_id integer not null,\n" +
			"    url        varchar(254) not null,\n" +
			"    keyword    varchar(64),\n" +
			"    is_default integer,\n" +
			"    UNIQUE (url)\n" +
			")";
										
		pDb.execSQL(sqlStatement);
	}	
	
	public void deleteForAccountId(int pAccountId) {
		super.doDeleteForAccountId(pAccountId, TABLE);
	}
	
	/**
	 * Inserts a row only when this account has no row for the URL. New rows leave is_default as
	 * NULL.
	 */
	public void putPic(AccountContainer pAccount, String pUrl, String pKeyword) {
		if (!hasUrl(pAccount, pUrl)) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			// insert
			boolean bErr = false;
			SQLiteDatabase db = null;
			try {
				db = this.getHelper().getWritableDatabase();
			} catch (Exception ex) {
				Log.d(LOG_LABEL, "Exception attempting to get writable database in putPic");
				ex.printStackTrace();
				bErr = true;
			}
			
			// bErr is set when no writable database could be obtained, which skips the insert
			// because db is still null.
			if (!bErr) {
				ContentValues cv = new ContentValues();
				cv.put("url", pUrl);
				cv.put("keyword", pKeyword);
				cv.put("account_id", pAccount.getAccountId());
				
				try {
					db.insert(TABLE, null, cv);
				} catch (Exception ex) {
					Log.d(LOG_LABEL, "Exception attempting to insert in putPic");
					ex.printStackTrace();
				}
			}
			
			try {
				os.close();
			} catch (Exception ex) {
				Log.d(LOG_LABEL, "Exception attempting to close streams in putPic");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the first matching row and checks that its autoincrement _id is positive. SQLite
	 * starts those keys at 1, so any match returns true.
	 */
	public boolean hasKeyword(AccountContainer pAccount, String pKeyword) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		};
		
		String[] columns = new String[] { "_id" };
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()), pKeyword };
				
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, columns, "account_id = ? AND keyword = ?", replacements, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					if (cursor.getInt(0) > 0) {
						// userpic is in database
						cursor.close();
						return true;
					}
				}
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in hasKeyword");
			ex.printStackTrace();
		}
		
		// Closes the cursor on the not-found and exception paths; the found path has already
		// closed it.
		if (null != cursor) {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}
		
		// userpic is not in database
		return false;
	}
	
	/**
	 * A cheap existence check runs first, then a second query fetches the url. If several rows
	 * share the keyword, the first row returned wins.
	 */
	public String getUrlForKeyword(AccountContainer pAccount, String pKeyword) {
		if (!hasKeyword(pAccount, pKeyword)) {
			// userpic is not in database
			return null;
		} else {
			SQLiteDatabase db;
			try {
				db = this.getHelper().getReadableDatabase();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			};
			
			String[] columns = new String[] { "url" };
			String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()), pKeyword };
			
			Cursor cursor = null;
			try {
				cursor = db.query(TABLE, columns, "account_id = ? AND keyword = ?", replacements, null, null, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						String url = cursor.getString(0);
						cursor.close();
						return url;
					}
				}
			} catch (Exception ex) {
				Log.d(LOG_LABEL, "Exception in getUrlForKeyword");
				ex.printStackTrace();
			}
			
			if (null != cursor) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Works like getUrlForKeyword but is keyed by URL. It also returns null when the stored
	 * keyword itself is null.
	 */
	public String getKeywordForUrl(AccountContainer pAccount, String pUrl) {
		if (!hasUrl(pAccount, pUrl)) {
			// userpic is not in database
			return null;
		} else {
			SQLiteDatabase db;
			try {
				db = this.getHelper().getReadableDatabase();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			};
			
			String[] columns = new String[] { "keyword" };
			String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()), pUrl };
			
			Cursor cursor = null;
			try {
				cursor = db.query(TABLE, columns, "account_id = ? AND url = ?", replacements, null, null, null);
				if (null != cursor && cursor.moveToFirst()) {
					String keyword = cursor.getString(0);
					cursor.close();
					return keyword;
				}
			} catch (Exception ex) {
				Log.d(LOG_LABEL, "Exception in getKeywordForUrl");
				ex.printStackTrace();
			}
			
			if (null != cursor) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		
		return null;
	}
	
	public boolean hasUrl(AccountContainer pAccount, String pUrl) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		};
		
		String[] columns = new String[] { "_id" };
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()), pUrl };
				
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, columns, "account_id = ? AND url = ?", replacements, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					cursor.close();
					return true;
				}
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in hasPic");
			ex.printStackTrace();
		}
		
		if (null != cursor) {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}
		
		// userpic is not in database
		return false;
	}
	
	/**
	 * Returns only the keyword and url columns, in no set order. It returns null only if the
	 * database cannot be opened.
	 */
	public Cursor getPicCursor(AccountContainer pAccount) {
		Cursor cursor = null;
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return cursor;
		};
		
		String[] columns = new String[] { "keyword", "url" };
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()) };
				
		try {
			cursor = db.query(TABLE, columns, "account_id = ?", replacements, null, null, null);
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in getPicCursor");
			ex.printStackTrace();
			cursor = new MatrixCursor(new String[] { "_id" });
		}
	
		return cursor;
	}
	
	/**
	 * Builds a map from URL to keyword. Because url is unique, no entry is overwritten. If the
	 * cursor is the empty fallback, the loop ends at once.
	 */
	public HashMap<String, String> getPicMap(AccountContainer pAccount) {
		Cursor cursor = getPicCursor(pAccount);
		HashMap<String, String> map = null;
		if (null != cursor) {
			map = new HashMap<String, String>();
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				map.put(cursor.getString(cursor.getColumnIndex("url")), cursor.getString(cursor.getColumnIndex("keyword")));
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return map;
	}
	
	/**
	 * pPics and pPicUrls are parallel arrays: index i pairs keyword pPics[i] with URL pPicUrls[i].
	 * Example: stored A and B, incoming A and C. A is dropped from picsToAdd, B's _id is queued
	 * for deletion, and C is passed to putPic.
	 */
	public void syncUserpics(AccountContainer pAccount, String[] pPics, String[] pPicUrls) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getWritableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		};
		
		String[] columns = new String[] { "_id", "url" };
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()) };
		
		// Starts with every incoming URL. Each stored URL found here is removed, so whatever
		// remains is new.
		ArrayList<String> picsToAdd = new ArrayList<String>(Arrays.asList(pPicUrls));
		ArrayList<Integer> picsToDelete = new ArrayList<Integer>();
		
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, columns, "account_id = ?", replacements, null, null, null);
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in syncUserpics");
			ex.printStackTrace();
			return;
		}
		
		if (null != cursor) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				if (!picsToAdd.contains(cursor.getString(1))) {
					picsToDelete.add(cursor.getInt(0));
				} else {
					picsToAdd.remove(cursor.getString(1));
				}
				
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		// Deletions by _id run after the cursor is closed, not while iterating it.
		for (Iterator<Integer> it = picsToDelete.iterator(); it.hasNext();) {
			Integer deletion = it.next();
			
			String[] deleteReplacements = new String[] { String.valueOf(deletion) };
			db.delete(TABLE, "_id = ?", deleteReplacements);
		}
		
		for (Iterator<String> it = picsToAdd.iterator(); it.hasNext();) {
			String addition = it.next();
			
			// Takes the keyword at the index whose URL matches. If no index matches, the keyword
			// is an empty string.
			String keyword = "";
			for (int i=0; i<pPicUrls.length; i++) {
				if (pPicUrls[i] == addition) {
					keyword = pPics[i];
					break;
				}
			}
			putPic(pAccount, addition, keyword);
		}
	}
	
	/**
	 * Does nothing unless the URL is stored for this account. The order matters: every row of the
	 * account is reset to 0 first, and then the one URL is set to 1.
	 */
	public void setDefault(AccountContainer pAccount, String pPictureUrl) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getWritableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		};
		
		if (this.hasUrl(pAccount, pPictureUrl)) {
			Integer[] accountId = new Integer[] { pAccount.getAccountId() };
			String[] pictureUrl = new String[] { pPictureUrl };
			
			db.execSQL("UPDATE userpic SET is_default = 0 WHERE account_id = ?", accountId);
			db.execSQL("UPDATE userpic SET is_default = 1 WHERE url = ?", pictureUrl);
		}
	}
	
	/**
	 * Returns the url of the first flagged row. It returns null when no row is flagged, which
	 * includes rows from putPic that stay NULL until setDefault runs.
	 */
	public String getDefault(AccountContainer pAccount) {
		SQLiteDatabase db;
		try {
			db = this.getHelper().getReadableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		};
		
		String[] columns = new String[] { "url" };
		String[] replacements = new String[] { String.valueOf(pAccount.getAccountId()) };
		
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, columns, "account_id = ? AND is_default = 1", replacements, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					String url = cursor.getString(0);
					cursor.close();
					return url;
				}
			}
		} catch (Exception ex) {
			Log.d(LOG_LABEL, "Exception in getDefault");
			ex.printStackTrace();
		}
		
		if (null != cursor) {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}

		return null;
	}
}
