/*
 * Keeps the application context in a static field set in onCreate, so getContext returns null
 * until the application has been created.
 */
package com.bravatra.eljay;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for code that has none of its own, such as ElJayState.
 */
public class ElJayApplication extends Application {
	private static Context context = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
	
	public static Context getContext() {
		return context;
	}
}
