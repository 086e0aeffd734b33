/*
 * Maps the integer activity constants to explicit Intents for the app's screens. getIntent picks
 * the simple class name for a constant, adds the activity subpackage prefix and sets the result on
 * an empty Intent. The same constants also serve as request codes, as when the account navigation
 * starts ACCOUNTS for a result.
 */
package com.bravatra.eljay;

import android.content.Intent;
import android.util.Log;

public class Activities {
	public static final String PACKAGE = "com.bravatra.eljay.activity.";
	
	// Keep sorted pls //
	public static final int DEFAULT = 0;
	public static final int AUTHENTICATOR = 1;
	public static final int MENU = 2;
	public static final int ENTRY = 3;
	public static final int FRIENDS = 4;
	public static final int DRAFTS = 5;
	public static final int ENTRIES = 6;
	public static final int POST_OPTIONS = 7;
	public static final int SETTINGS = 9;
	public static final int ABOUT = 10;
	public static final int ENTRY_VIEW = 11;
	public static final int MESSAGES = 13;
	public static final int COMMENT_REPLY = 14;
	public static final int ACCOUNTS = 15;
	public static final int ATTACH = 16;
	
	private static String getClassName(String name) {
		return PACKAGE + name;
	}
	
	/**
	 * Logs and returns null for DEFAULT, for the unused values 8 and 12 and for any value not
	 * listed below, so callers must check for null before starting the Intent. Adding a screen
	 * needs both a new constant and a new case here.
	 */
	public static Intent getIntent(int activity) {
		Intent i = new Intent();
		
		// This must be the application package the activities are registered under, because
		// setClassName resolves the component from this package plus the full class name.
		String packageName = "com.bravatra.eljay";
		String className = null;
		
		switch (activity) {
			case Activities.AUTHENTICATOR:
				className = getClassName("Authenticator");
				break;
			case Activities.MENU:
				className = getClassName("MainMenu");
				break;
			case Activities.ENTRY:
				className = getClassName("Entry");
				break;
			case Activities.FRIENDS:
				className = getClassName("Friends");
				break;
			case Activities.DRAFTS:
				className = getClassName("Drafts");
				break;
			case Activities.ENTRIES:
				className = getClassName("Entries");
				break;
			case Activities.POST_OPTIONS:
				className = getClassName("PostOptions");
				break;
			case Activities.SETTINGS:
				className = getClassName("Settings");
				break;
			case Activities.ABOUT:
				className = getClassName("About");
				break;
			case Activities.ENTRY_VIEW:
				className = getClassName("EntryViewHost");
				break;
			case Activities.MESSAGES:
				className = getClassName("Messages");
				break;
			case Activities.COMMENT_REPLY:
				className = getClassName("CommentReply");
				break;
			case Activities.ACCOUNTS:
				className = getClassName("Accounts");
				break;
			case Activities.ATTACH:
				className = getClassName("Attach");
				break;
			default:
				Log.d("Activities", "Invalid activity provided.");
				return null;
		}
		
		// The package stays the app's own package while the class name adds the "activity."
		// subpackage. For example, ENTRY yields "com.bravatra.eljay.activity.Entry".
		i.setClassName(packageName, className);
		
		return i;
	}
}
