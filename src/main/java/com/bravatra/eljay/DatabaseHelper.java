/*
 * Keeps one process-wide SQLite helper for the app database, creating every table on first use and
 * handing version upgrades to Convert.
 */
package com.bravatra.eljay;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Convert;
import com.bravatra.eljay.database.Draft;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.database.Icon;
import com.bravatra.eljay.database.Mood;
import com.bravatra.eljay.database.Tag;
import com.bravatra.eljay.database.Userpic;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "eljay2.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions the
	 * next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 8;
	private static final String LOG_LABEL = "ElJay-DatabaseHelper";
	private static DatabaseHelper instance = null;
	private Context context = null;
	
	private DatabaseHelper(Context ctxt) {
		super(ctxt, DATABASE_NAME, null, DATABASE_VERSION);
		
		Log.d(LOG_LABEL, "Opened database from " + ctxt.getPackageName());
		
		context = ctxt;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. The context from the
	 * first call is the one kept, and contexts passed later are ignored.
	 */
	public static synchronized DatabaseHelper getHelper(Context ctxt) {
		if (instance == null)
			instance = new DatabaseHelper(ctxt);
			
		return instance;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs with the context kept at construction, so it has to happen before that reference is
		// cleared below.
		Convert.upgrade(context, db, oldVersion, newVersion);
		
		// gc this ref
		context = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_LABEL, "Creating databases");
		
		Account.createTable(db);
		Tag.createTable(db);
		Filter.createTable(db);
		Mood.createTable(db);
		Draft.createTable(db);
		Icon.createTable(db);
		Userpic.createTable(db);
	}

}
