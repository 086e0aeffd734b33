/*
 * Shows the app's main menu, in which each of five buttons and two menu items starts another
 * screen for a result, using an intent and request code taken from Activities. Results come back
 * to onActivityResult. A post returned from the draft list is sent straight on to the entry
 * screen, and a post returned from the entry screen is kept in cachedPost for the next entry
 * launch. The friends button's enabled state is worked out again at creation, on each account
 * return and on each result. The state comes from ElJayState and FlowHelper.canAccess, and after
 * settings also from the show_ads preference.
 */
package com.bravatra.eljay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.R;
import com.bravatra.eljay.lj.Post;

public class MainMenu extends SherlockFragmentActivity implements  IAccountActivity {
    private static final String LOG_LABEL = "ElJay-MainMenu";
    
    /**
     * Post handed to the entry screen on the next click of the entry button; filled from the
     * launching intent or from an ENTRY result, and null until then.
     */
    private Post cachedPost = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the content view is
        // inflated.
        setTheme(R.style.MainMenu);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mainmenu);
        // Publishes this activity as the shared active context in ElJayState.
        ElJayState.activeContext = this;

        // The "post" extra is read only on a fresh start, not when the activity is recreated from
        // a saved bundle.
        if(savedInstanceState == null && getIntent().hasExtra("post")) {
			cachedPost = getIntent().getParcelableExtra("post");
		}
        
        final Button buttonEntry = (Button) findViewById(R.id.button_entry);
        final Button buttonDrafts = (Button) findViewById(R.id.button_drafts);
        final Button buttonEntries = (Button) findViewById(R.id.button_entries);
        final Button buttonFriends = (Button) findViewById(R.id.button_friends);
        final Button buttonSettings = (Button) findViewById(R.id.button_settings);

        // Friends is enabled only when ElJayState allows friends and FlowHelper grants access to
        // FRIENDS; the same test is repeated in onReturnAccount and onActivityResult.
        if (!ElJayState.isCanDisplayFriends() || !FlowHelper.canAccess(Activities.FRIENDS, this))
            buttonFriends.setEnabled(false);
        else
            buttonFriends.setEnabled(true);

        FlowHelper.prepareAccountActionBar(this, false);
        FlowHelper.initAds(this);
        
        buttonEntry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = Activities.getIntent(Activities.ENTRY);
                // If no post has been kept, the entry screen is started with no "post" extra.
                if(cachedPost != null)
                    i.putExtra("post", cachedPost);
                startActivityForResult(i, Activities.ENTRY);
            }
        });

        buttonDrafts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = Activities.getIntent(Activities.DRAFTS);
                startActivityForResult(i, Activities.DRAFTS);
            }
        });

        buttonEntries.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = Activities.getIntent(Activities.ENTRIES);
                startActivityForResult(i, Activities.ENTRIES);                
            }
        });

        buttonFriends.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = Activities.getIntent(Activities.FRIENDS);
                startActivityForResult(i, Activities.FRIENDS);
            }
        });
        
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = Activities.getIntent(Activities.SETTINGS);
                startActivityForResult(i, Activities.SETTINGS);
            }
        });
    }

    
    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		FlowHelper.prepareWindow(getWindow());
	}

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        // This is the top-level screen, so the up arrow is hidden on each resume.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    	
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case R.id.mainmenu_menu_about:
			Intent i = Activities.getIntent(Activities.ABOUT);
			startActivityForResult(i, Activities.ABOUT);
			return true;
		case R.id.mainmenu_menu_setting:
			Intent j = Activities.getIntent(Activities.SETTINGS);
			startActivityForResult(j, Activities.SETTINGS);
			return true;
		case R.id.mainmenu_menu_exit:
			// Setting RESULT_CANCELED before finishing tells whatever started this menu that the
			// user chose to exit.
			setResult(RESULT_CANCELED);
			finish();
	        try {
	        	finish();
	        } catch (Exception e) {
	        }
			return true;
		// The home item is consumed here and nothing else happens.
		case android.R.id.home:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }
    
    /**
     * Lets IAccountActivity callers reach the Activity behind this interface.
     */
    @Override
    public Activity getActivity() {
    	return this;
    }
    
	@Override
	public void onReturnAccount(AccountContainer account) {
		final Button buttonFriends = (Button) findViewById(R.id.button_friends);
		
        if (!ElJayState.isCanDisplayFriends() || !FlowHelper.canAccess(Activities.FRIENDS, this))
            buttonFriends.setEnabled(false);
        else
            buttonFriends.setEnabled(true);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Runs for every returned request, before the friends button and result handling below.
		FlowHelper.onActionBarReturn(this);
		
		
		final Button buttonFriends = (Button) findViewById(R.id.button_friends);
		
        if (!ElJayState.isCanDisplayFriends() || !FlowHelper.canAccess(Activities.FRIENDS, this))
            buttonFriends.setEnabled(false);
        else
            buttonFriends.setEnabled(true);
        
        if(resultCode == RESULT_OK) {
			// A post returned from request DRAFTS is passed straight into a new request ENTRY. A
			// post returned from request ENTRY is kept so the entry button can hand it back on the next
			// launch.
			if(requestCode == Activities.DRAFTS && intent.hasExtra("post")) {
				Intent i = Activities.getIntent(Activities.ENTRY);
				// The cast makes the call use the Parcelable overload of putExtra for the generic
				// value returned by getParcelableExtra.
				i.putExtra("post", (Parcelable) intent.getParcelableExtra("post"));
				startActivityForResult(i, Activities.ENTRY);
			} else if (requestCode == Activities.ENTRY && intent.hasExtra("post")) {
				// Replaces any earlier kept post, so the next entry launch gets the latest one.
				cachedPost = intent.getParcelableExtra("post");
			}
		}
        // Runs for every return from request SETTINGS, whatever the result code. It may override the
        // friends state set above from the show_ads preference (default true): an enabled button
        // is disabled when show_ads is false, and a disabled one is enabled when it is true and
        // the site has a friends page.
        if(requestCode == Activities.SETTINGS) {
    		// Read from the application context's default preferences, which are the ones the
    		// settings screen is expected to write.
    		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());   		
        	
        	if(buttonFriends.isEnabled() && !prefs.getBoolean("show_ads", true))
        		buttonFriends.setEnabled(false);
        	else if(!buttonFriends.isEnabled() && ElJayState.isCanDisplayFriends() && prefs.getBoolean("show_ads", true))
        		buttonFriends.setEnabled(true);
        	// Ads are set up again after settings, since the show_ads preference may have changed
        	// there.
        	FlowHelper.initAds(this);
        }
	}
}
