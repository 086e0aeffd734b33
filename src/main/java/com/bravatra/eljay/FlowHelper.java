/*
 * Shared UI flow helpers for activities: binding to the background service through a Messenger,
 * network checks and error dialogs, ads, window setup, access rules and the account switcher in
 * the action bar. Account switching runs from the action bar list through authAccountId, which
 * makes the chosen account active in ElJayState, refreshes the bar and asks the service to log in.
 * The three-argument authAccountId stores a static Messenger that the two-argument form reuses, so
 * the two-argument form does nothing until the three-argument one has run once.
 */
package com.bravatra.eljay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.bravatra.eljay.activity.IAccountActivity;
import com.bravatra.eljay.adapter.SimpleAccountAdapter;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Mood;
import com.bravatra.eljay.service.IElJayService;

public class FlowHelper {
	/* 
	 * This class to help with the UI flow in several areas.
	 */
	
	public final static boolean IS_PRO = false;
	public final static String LOG_LABEL = "FlowHelper";
	
	/**
	 * Returns a Messenger ready to talk to the service. A new one is made and bound with
	 * BIND_AUTO_CREATE when none exists or it has no connection; otherwise the existing one is
	 * reused with its context and callback refreshed. A null cb leaves any earlier callback in
	 * place, and the application context is stored rather than ctxt itself.
	 */
	public static Messenger doBind(final Context ctxt, Messenger messenger, Handler cb) {
		if (messenger == null || messenger.mConnection == null) {
			messenger = new Messenger();
			messenger.setContext(ctxt.getApplicationContext());
			
			if (cb != null) {
				messenger.setCallback(cb);
			}
			
			// create service bind intent
			Intent i = new Intent(IElJayService.class.getName());
			// setPackage restricts the service intent to this app's own package.
			i.setPackage(ctxt.getPackageName());
			ctxt.bindService(i, messenger.mConnection, Context.BIND_AUTO_CREATE);
		} else {
			messenger.setContext(ctxt.getApplicationContext());
			
			if (cb != null) {
				messenger.setCallback(cb);
			}
		}
		
		return messenger;
	}
	
	public static boolean hasVacuumed = false;
	
	// checks for an active network; notifies the callback when there is none
	public static boolean checkConnection(Context ctxt, Messenger messenger) {
		ConnectivityManager c = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nw = c.getActiveNetworkInfo();
		// A network counts only if it exists, is connected and is available. Otherwise NO_NETWORK
		// goes to the callback and false is returned.
		boolean ok = (nw != null && nw.isConnected() && nw.isAvailable());
		
		if (!ok) {
			// dispatch to callback and return
			messenger.dispatchMessageToCallback(Messenger.NO_NETWORK);
			return false;
		} else {
			return true;
		}
	}
	
	private static Messenger messenger = null;
	/**
	 * Retry dispatches RETRY to the given messenger's callback. Cancel only closes the dialog.
	 */
	public static void showNetworkError(final Activity caller, final Messenger fMessenger) {
		AlertDialog.Builder alert = new AlertDialog.Builder(caller);
		alert.setTitle(caller.getString(R.string.error_title));
		alert.setMessage(caller.getString(R.string.err_network_timeout));
		
		alert.setPositiveButton(caller.getString(R.string.retry),
	         new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	                // Try again
	                fMessenger.dispatchMessageToCallback(Messenger.RETRY);
	             }
	        });
	
		alert.setNegativeButton(caller.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // Cancel
				dialog.dismiss();
		    }
		});
	
		alert.show();
	}
	
	public static void initAds(Activity a) {
		initAds(a, null);
	}
	
	public static void initAds(Activity a, Location location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		
		// show_ads defaults to true, so ads load unless the preference is false, in which case the
		// ad container is hidden instead.
		if (prefs.getBoolean("show_ads", true)) {
			AdView adView = (AdView) a.findViewById(R.id.ad_view);
			AdRequest request = new AdRequest();
			if (location != null) {
				request.setLocation(location);
			}
			
			try {
				// Exceptions from loadAd are logged and swallowed so the activity carries on
				// without an ad.
				adView.loadAd(request);
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Device seems to be blocking ads");
			}
		} else {
			LinearLayout container = (LinearLayout) a.findViewById(R.id.ad_container);
			try { container.setVisibility(LinearLayout.GONE); } catch (Exception e1) { }
		}
	}
	
	public static void prepareWindow(Window w) {
		// Uses the 16-bit RGB_565 format with dithering turned on for both the window and its
		// decor background.
		w.setFormat(PixelFormat.RGB_565);
		w.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		w.getDecorView().getBackground().setDither(true);
	}
	
	public static boolean canAccess(int activity, Activity target) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(target.getApplicationContext());
		
		// True when show_ads is true (its default) or enable_ping is true, so only turning ads off
		// without enabling ping gives false.
		boolean paidMode = prefs.getBoolean("show_ads", true) || prefs.getBoolean("enable_ping", false);
		
		switch (activity) {
			case Activities.FRIENDS:
			case Activities.MESSAGES:
			case Activities.ENTRY_VIEW:
				// Only these three screens consult the preferences; every other activity constant
				// returns false.
				return paidMode;
			default:
				return false;
		}
	}
	
	public static void prepareAccountActionBar(final IAccountActivity caller) {
		prepareAccountActionBar(caller, true);
	}
	
	public static void prepareAccountActionBar(final IAccountActivity caller, boolean homeUp) {
		prepareAccountActionBar(caller.getSupportActionBar(), caller, homeUp);
	}

	public static void prepareAccountActionBar(final ActionBar ab, final IAccountActivity caller) {
		prepareAccountActionBar(ab, caller, true);
	}
	
	/**
	 * Builds the account switcher. The list adapter is filled from the stored accounts, and at the
	 * end the row of the active account is selected.
	 */
	public static void prepareAccountActionBar(final ActionBar ab, final IAccountActivity caller, boolean homeUp) {
		Account a = new Account(caller.getActivity());
		
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(homeUp);
	
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// Display accounts in a navigation list
		SimpleAccountAdapter adapter = new SimpleAccountAdapter(caller.getActivity(), a.getSimpleAccountList());
	
		ab.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// An item id of 0 opens the Accounts screen for a result with ACCOUNTS as the
				// request code, so the result can be told apart from those of other screens.
				if (itemId == 0) {
					/*
					 * Super Special Case!
					 * 
					 * When the ID is 0, we are adding a new account!
					 */
					
					Intent intent = Activities.getIntent(Activities.ACCOUNTS);
					caller.getActivity().startActivityForResult(intent, Activities.ACCOUNTS);
					
					return true;
				} else if (itemId == ElJayState.getAccountId()) {
					// Picking the account that is already active changes nothing and reports the
					// event as unhandled.
					return false;
				} else {
					try {
						// Switches the active account, then stores its id under last_account_used.
						// An exception in either step is printed, and onReturnAccount still
						// receives whatever account ElJayState now holds.
						FlowHelper.authAccountId(caller, (int) itemId);
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller.getActivity());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("last_account_used", (int) itemId);
						editor.commit();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					caller.onReturnAccount(ElJayState.getAccountContainer());
					
					return false;
				}
			}
		});
		
		// getPosition maps the active account id to its row in the adapter's list.
		ab.setSelectedNavigationItem(a.getPosition(ElJayState.getAccountId()));
	}
	
	public static void onActionBarReturn(IAccountActivity caller) {
		// just refresh the account bar and send back the same thing
		FlowHelper.prepareAccountActionBar(caller);
		caller.onReturnAccount(ElJayState.getAccountContainer());
	}
	
	public static boolean authAccountId(IAccountActivity caller, int accountId) {
		// Uses the Messenger saved by the three-argument form. Before that form has run, this
		// returns true without switching anything.
		if (messenger != null) {
			return FlowHelper.authAccountId(caller, messenger, accountId);
		} else {
			return true;
		}
	}
	
	/**
	 * Returns false when accountId has no stored account. Otherwise the account becomes active and
	 * is persisted before the service hears of it. LOGIN_START carries the plain password and is
	 * sent only if a network is present. Without one, the callback gets NO_NETWORK.
	 */
	public static boolean authAccountId(final IAccountActivity caller, final Messenger messenger, final int accountId) {
		Account a = new Account(caller.getActivity());
		AccountContainer ac = a.getAccountContainer(accountId);
		
		if (ac == null) {
			return false;
		} else {
			ElJayState.setAccountContainer(ac);
			
			// Only activities with the Sherlock action bar get their account list rebuilt and
			// onReturnAccount called here.
			if (caller instanceof SherlockFragmentActivity) {
				FlowHelper.onActionBarReturn(caller);
			}
			
			Bundle b = new Bundle();
			b.putString("username", ac.getUsername());
			b.putString("password", ac.getPassword());
			b.putString("serviceString", ac.getService());
			// The bundle also carries the last mood and the container itself. When the container
			// is parceled, writeToParcel drops its plain password, and the "password" key carries
			// that separately.
			b.putInt("lastMood", (new Mood(caller.getActivity())).getLastMood());
			b.putParcelable("account", ac);
			
			// remember the messenger for later account switches
			FlowHelper.messenger = messenger;
			
			if (FlowHelper.checkConnection(caller.getActivity(), messenger)) {		
				try {
					messenger.dispatchMessage(Messenger.LOGIN_START, b);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// Returns true once the account is active, even when no network was found or
			// dispatching failed.
			return true;
		}
	}
}
