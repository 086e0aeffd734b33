/*
 * Entry screen that binds to the service, authenticates a stored account and opens the first
 * screen, or opens the Authenticator when no account exists. Every child screen is started for
 * result with its Activities id as the request code, so onActivityResult can tell which screen
 * returned. A cancel from MENU or AUTHENTICATOR ends this screen, other cancels go back to MENU,
 * and OK results launch the screen named by the returned intent's "dispatch" extra, with an
 * optional Post. hasLogin and startActivity survive recreation through instance state.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Icon;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.service.IElJayService;

/*
 * Picks the account to use and starts the first screen, or asks for an
 * account when none exists.
 */
public class Dispatcher extends SherlockActivity implements IAccountActivity {

	private static final String LOG_LABEL = "ElJay-Dispatcher";

    private Messenger messenger = null;
    
    /** INSTANCE STATE VARIABLES **/    
    private boolean hasLogin = false;
    
    /**
     * Screen opened when DEFAULT is asked for; it is MENU unless a value is restored from saved
     * state.
     */
    private int startActivity = Activities.MENU;
		
	@Override
	public void onStart() {
		super.onStart();
		messenger = FlowHelper.doBind(this, messenger, null);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

		// A new instance always starts with messenger null, so this block binds every time
		// onCreate runs.
		if( messenger == null || messenger.mConnection == null ) {
			/* Setup communication to the service. */
			messenger = new Messenger();
			messenger.setContext( getApplicationContext() );
	
			// The intent uses the IElJayService class name as its action, and setPackage limits
			// matching to this app's own package.
			Intent serviceIntent = new Intent( IElJayService.class.getName() );
			serviceIntent.setPackage( getPackageName() );
			bindService(serviceIntent, messenger.mConnection, BIND_AUTO_CREATE);
		}
		
	    int accountCount = new Account(this).getCount();
	    if(accountCount > 0) {		
	        Icon icon = new Icon(this);
	        icon.prune();
			
			/** Restore last user settings. **/
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Defaults to 1, so the first launch with stored accounts tries account id 1.
			int lastAccountId = prefs.getInt("last_account_used", 1);

			// If the remembered id fails, account 1 is tried and saved as the new choice; the
			// default screen is launched either way.
			boolean success = FlowHelper.authAccountId(this, messenger, lastAccountId);
			if(!success) {
				// Forcefully use our first account.
				success = FlowHelper.authAccountId(this, messenger, 1);
				
				// Update settings for the errant account.
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("last_account_used", 1);
				e.commit();
			}

			// Go to the start activity.
			launchActivity(Activities.DEFAULT);
	    } else
	    	// No account exists. Collect.
	    	launchActivity(Activities.AUTHENTICATOR);
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    FlowHelper.prepareWindow(getWindow());
	}		

	/**
	 * The request code is the id of the screen that returned. For example, the Authenticator's
	 * exit menu gives RESULT_CANCELED with AUTHENTICATOR, and this screen finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);

	    // Cancelled from the first screen or the login screen: exit.
	    if(resultCode == RESULT_CANCELED &&
	    	(requestCode == Activities.MENU ||
	    	 requestCode == Activities.AUTHENTICATOR)) {
	    	finish();
	    	return;
	    }
	    
	    // Any other cancel goes back to the default activity.
	    if(resultCode == RESULT_CANCELED) {
			launchActivity(Activities.MENU);
			return;
	    }
	    
	    if(resultCode == RESULT_OK) {

		    // Back from the login screen without any stored account: ask again.
		    if(requestCode == Activities.AUTHENTICATOR) {
	    		// A successful login result with still no stored account opens the login screen
	    		// again.
	    		int accountCount = new Account(this).getCount();
	    		if(accountCount == 0) {
	    			launchActivity(Activities.AUTHENTICATOR);
	    			return;
	    		}
		    }
		    
		    try {
		    	// A missing "dispatch" extra gives DEFAULT, which launchActivity turns into
		    	// startActivity.
		    	int activity = intent.getIntExtra("dispatch", Activities.DEFAULT);
		    	if(intent.hasExtra("post")) {
		    		Post post = intent.getParcelableExtra("post");
		    		
		    		launchActivity(activity, post);
		    	} else
		    		// Open the default activity.
		    		launchActivity(activity);
		    } catch(Exception e) {
		    	// Reached, for example, when a result comes back with a null intent; it is logged
		    	// and nothing is launched.
		    	Log.d(LOG_LABEL, "Where is my intent?");
		    	e.printStackTrace();
		    }
	    }
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    
	    savedInstanceState.putBoolean("hasLogin", hasLogin);
	    savedInstanceState.putInt("startActivity", startActivity);
	    
	    super.onSaveInstanceState(savedInstanceState);
	    
	}	
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // Restore UI state.
	    hasLogin = savedInstanceState.getBoolean("hasLogin");
	    // Restores the start screen saved in onSaveInstanceState, which then replaces DEFAULT in
	    // launchActivity.
	    startActivity = savedInstanceState.getInt("startActivity");
	}		

	@Override
	public void onDestroy() {
		try {
			if (messenger != null && messenger.mConnection != null) {
				unbindService(messenger.mConnection);
			}
		} catch(Exception e) {
			Log.d(LOG_LABEL, "Unable to unbind from service.");
		}
		super.onDestroy();
	}  	
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onReturnAccount(AccountContainer account) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	public void launchActivity(int activity) {
		launchActivity(activity, null);
	}

	public void launchActivity(int activity, Post post) {
		// DEFAULT is replaced before the intent is built, and the replaced id becomes the request
		// code, so onActivityResult sees MENU rather than DEFAULT.
		if(activity == Activities.DEFAULT)
			activity = startActivity;
		Intent intent = Activities.getIntent(activity);
		if(post != null)
			intent.putExtra("post", post);
	    startActivityForResult(intent, activity);		
	}
}
