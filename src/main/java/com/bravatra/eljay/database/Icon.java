/*
 * Caches user picture bitmaps in the icon_cache table, one row per URL. Each row holds the image
 * as Base64 text of its JPEG bytes and an access time in whole seconds. cacheIcon checks hasIcon
 * first: a known URL only gets its access time refreshed through tap, while a new one is
 * compressed, encoded and inserted. getIcon reverses the encoding, and prune deletes rows whose
 * access time is too old, so tap is what keeps an icon alive. Failures are logged and end in null,
 * false or no change.
 */
package com.bravatra.eljay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Log;

import com.bravatra.eljay.util.Base64Coder;

import java.io.ByteArrayOutputStream;

public class Icon extends Base {
	static private final String LOG_LABEL = "ElJay-DatabaseIcon";
	static private final String TABLE = "icon_cache";

	public Icon (Context context) {super(context);}

	/**
	 * Static function that creates an icon cache table using the given
	 * Database reference
	 * 
	 * @param db
	 *            The Database in which to create the table
	 */
	public static void createTable (SQLiteDatabase db) {
		// UNIQUE (url) keeps a single row per URL; access is seconds since the epoch and is the
		// only column prune looks at.
		String sqlStatement = "CREATE TABLE " + TABLE + " (\n"
				+ "    _id        integer primary key autoincrement,\n"
				+ "    access     integer,\n"
				+ "    username   varchar(128),\n"
				+ "    url        varchar(192) not null,\n"
				+ "    image      text,\n"
				+ "    UNIQUE (url)\n)";

		db.execSQL(sqlStatement);
	}

	/**
	 * Sets the row's access time to now. A URL with no row matches nothing, so the update changes
	 * nothing.
	 */
	public void tap (String url) {
		SQLiteDatabase db;
		try {
			db = getHelper().getWritableDatabase();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception attempting to get writable database in tap");
			e.printStackTrace();
			return;
		}

		Time t = new Time();
		t.setToNow();

		String[] args = {url};
		ContentValues cv = new ContentValues();
		// Milliseconds are divided by 1000 and truncated to whole seconds, e.g. 5,750 ms becomes
		// 5; prune compares against this same unit.
		cv.put("access", (int) (t.toMillis(false) / 1000));
		try {
			db.update(TABLE, cv, "url = ?", args);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception attempting to update in tap");
			e.printStackTrace();
		}
	}

	/**
	 * An icon already cached for the URL is not replaced even if src differs; only its access time
	 * moves. A null bitmap for an unknown URL is logged and skipped.
	 */
	public void cacheIcon (String username, String url, Bitmap src) {
		if (hasIcon(url)) {
			tap(url);
		} else if (src == null) {
			Log.d("ElJayDB", "Passed empty icon, not caching.");
		} else {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			SQLiteDatabase db;
			try {
				db = getHelper().getWritableDatabase();
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Exception attempting to get writable database in cacheIcon");
				e.printStackTrace();
				return;
			}
			try {
				src.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Unknown error compressing bitmap");
				e.printStackTrace();
				return;
			}

			Time t = new Time();
			t.setToNow();

			ContentValues cv = new ContentValues();
			cv.put("url", url);
			cv.put("username", username);
			// os.size() is the number of compressed bytes written, so the whole JPEG buffer is
			// encoded.
			cv.put("image", String.valueOf(Base64Coder.encode(os.toByteArray(), os
					.size())));
			cv.put("access", (int) (t.toMillis(false) / 1000));
			try {
				db.insert(TABLE, null, cv);
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Exception attempting to insert in cacheIcon");
				e.printStackTrace();
			}
			try {
				os.close();
			} catch (Exception e) {
				Log.d(LOG_LABEL,
						"Exception attempting to close streams in cacheIcon");
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * True only when a row for the URL exists with a positive _id; a query failure yields false.
	 */
	public boolean hasIcon (String url) {
		boolean returnValue = false;
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		String[] columns = {"_id"};
		String[] params = {url};
		Cursor c = null;
		try {
			c = db.query(TABLE, columns, "url = ?", params, null, null, null);
			if (c != null && (c.moveToFirst() && c.getInt(0) > 0)) {
				returnValue = true;
				c.close();
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in hasIcon");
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
	 * Returns null when there is no row for the URL or decoding fails, since the exception is
	 * caught.
	 */
	public Bitmap getIcon (String url) {
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Bitmap returnValue = null;
		String[] columns = {"image"};
		String[] params = {url};
		Cursor c = null;
		try {
			c = db.query(TABLE, columns, "url = ?", params, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					byte[] decodedString = Base64Coder.decode(c.getString(0));
					returnValue = BitmapFactory.decodeByteArray(decodedString, 0,
							decodedString.length);
				}
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getIcon");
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
	 * Returns every column for the user's icons, null if the database cannot be opened, or an
	 * empty _id-only cursor if the query fails.
	 */
	public Cursor getIconCursor (String username) {
		Cursor c = null;
		SQLiteDatabase db;
		try {
			db = getHelper().getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return c;
		}
		String[] params = {username};
		try {
			c = db.query(TABLE, null, "username = ?", params, null, null,
					null);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception in getIconCursor");
			e.printStackTrace();
			c = new MatrixCursor(new String[]{"_id"});
		}
		return c;
	}

	public void prune () {
		SQLiteDatabase db;
		try {
			db = getHelper().getWritableDatabase();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception attempting to get writable database in prune");
			e.printStackTrace();
			return;
		}

		// The cutoff is now in seconds minus 432000: at now = 500,000 s the cutoff is 68,000, so
		// only rows with access below 68,000 are deleted.
		Time t = new Time();
		t.setToNow();

		// Drop icons not accessed in the last five days
		String[] args = {String.valueOf(((int) (t.toMillis(false) / 1000)) - 432000)};
		try {
			db.delete(TABLE, "access < ?", args);
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Exception attempting to update in prune");
			e.printStackTrace();
		}
	}

}
