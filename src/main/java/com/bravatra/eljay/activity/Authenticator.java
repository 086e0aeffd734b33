/*
 * Login screen that collects a username, password and server type and hands them to a background
 * ThreadWaiter, then reacts when the service reports back. onCreate builds the views through
 * onRenderInterface. When the screen is opened with an "account_id" extra, onCreate also fills the
 * fields from the stored account. The login button stores the username, the encrypted password,
 * the MD5 hex of the password and the upper-cased server type in public fields before starting the
 * thread. AuthenticatorHandler gets the service's replies on the main thread and, after a
 * successful LOGIN_COMPLETE, reads those same fields to update or add the Account, selects it and
 * finishes with RESULT_OK. The handler must exist before onStart binds with it, which is why
 * onCreate builds it.
 */
package com.bravatra.eljay.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.dialog.DialogProgress;
import com.bravatra.eljay.thread.ThreadWaiter;
import com.bravatra.eljay.util.Cryptor;
import com.bravatra.eljay.util.Digest;

import java.lang.ref.WeakReference;
import java.util.Locale;

/*
 * Collects login credentials and creates or updates the stored account.
 */
public class Authenticator extends FragmentActivity implements IProgressActivity {

	private static final String LOG_LABEL = "ElJay-Authenticator";

	/**
	 * Zero means a new account; a positive id, read from the "account_id" extra, makes a
	 * successful login update that account instead of adding one.
	 */
	public int accountId = 0;
	public String username = null;
	/**
	 * MD5 hex of the password typed at login, or the stored hash when the screen was pre-filled;
	 * used when an existing account is updated.
	 */
	public String hashed = null;
	/**
	 * Upper-cased server name, the same form onCreate compares against the upper-cased spinner
	 * entries.
	 */
	public String accountType = null;

	/**
	 * Cryptor output for the last submitted password; if encryption throws, it keeps its earlier
	 * value.
	 */
	public String crypted = null;

	private Messenger messenger = null;

	/**
	 * Interrupted by killLoginProgress when the login ends, times out or finds no network.
	 */
	private Thread loginThread = null;

	private Handler mHandler = null;  
	
	public void onStart(){  
	    super.onStart();  
	    // onCreate always runs before onStart, so mHandler is already set when it is handed to
	    // doBind.
	    messenger = FlowHelper.doBind(this, messenger, mHandler);
	}  	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so that the views are
		// inflated with it.
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticator);
		
		mHandler = new AuthenticatorHandler(Authenticator.this);  
		
		// Must come after setContentView, because onRenderInterface looks up views in this layout.
		onRenderInterface();

		Intent i = getIntent();
		// Without an "account_id" extra the fields start empty and accountId stays 0, so a login
		// adds a new account.
		if(i != null && i.hasExtra("account_id")) {
			accountId = i.getIntExtra("account_id", 0);
			Account account = new Account(this);
			AccountContainer ac = account.getAccountContainer(accountId);
			// If the id has no stored account, the fields stay blank but accountId keeps the value
			// from the extra.
			if(ac != null) {
				username = ac.getUsername();
				hashed = ac.getHashedPassword();
				accountType = ac.getService();

	            final EditText editUsername = (EditText) findViewById(R.id.username);
	            final EditText editPassword = (EditText) findViewById(R.id.password);	    
	            final Spinner spinner = (Spinner) findViewById(R.id.server_spinner);
	            String[] servers = getResources().getStringArray(R.array.servers_entries);
	            
	            // Linear search for the spinner entry whose upper-cased text equals the stored
	            // service; for example, with entries {"Alpha", "Beta"} and service "BETA" the loop
	            // stops at position 1.
	            int position = 0;
	            while(position < servers.length &&
	            		!servers[position].toUpperCase(Locale.US).equals(accountType))
	            	position++;
	            
	            editUsername.setText(username);
	            // The password field gets the stored plain password from getPassword, not the
	            // hash.
	            editPassword.setText(ac.getPassword());
	            spinner.setSelection(position);
	            
	            // The "error" text goes through showError, which swaps a string resource name for
	            // its text.
	            if(i.hasExtra("error")) {
	            	showError(i.getStringExtra("error"));
	            }
			}
		}
		
		ElJayState.activeContext = this;
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    FlowHelper.prepareWindow(getWindow());
	}		

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Setting the layout again replaces every view and loses the typed text, so both fields
		// are read before setContentView and written back afterwards.
		super.onConfigurationChanged(newConfig); 
		
        EditText editUsername = (EditText) findViewById(R.id.username);
        EditText editPassword = (EditText) findViewById(R.id.password);
        
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();

		setContentView(R.layout.authenticator);
		
		// The new spinner and button have no adapter or listeners until onRenderInterface wires
		// them again.
		onRenderInterface();
        
        editUsername = (EditText) findViewById(R.id.username);
        editPassword = (EditText) findViewById(R.id.password);
        
        editUsername.setText(username);
        editPassword.setText(password);
        
        // When both fields have text, the second requestFocus runs last, so the username field
        // ends up focused.
        if(username.length() > 0) {
        	editPassword.requestFocus();
        }
        
        if(password.length() > 0) {
        	editUsername.requestFocus();
        }
        
	}
    
    /**
     * Wires the spinner and login button of whichever layout is current; onCreate calls it, and so
     * does onConfigurationChanged after it sets the layout again.
     */
    public void onRenderInterface() {
        // Get the UI.
        final Button loginButton = (Button) findViewById(R.id.login);
        final Spinner spinner = (Spinner) findViewById(R.id.server_spinner);
        
        // Fill the server list.
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.servers_entries, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Built from R.array.servers_entries, the same array onCreate searches, so the spinner
        // positions and that search agree.
        spinner.setAdapter(spinnerArrayAdapter);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			// A failure here, such as a missing warning_text view, is only printed and leaves
    			// the selection in place.
    			try {
    				final TextView tv = (TextView) findViewById(R.id.warning_text);
	    	        // Only the first server (position 0) clears the warning; any later entry shows
	    	        // warn_no_extras.
	    	        if(position > 0)
	    	        	tv.setText(R.string.warn_no_extras);
	    	    	else
	    	    		tv.setText("");
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
		
			@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    			final TextView tv = (TextView) findViewById(R.id.warning_text);
    			tv.setText("");
    		}
        });
	
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	
                final EditText editUsername = (EditText) findViewById(R.id.username);
                final EditText editPassword = (EditText) findViewById(R.id.password);

                // Get values to pass back.
                final String username = editUsername.getText().toString();
                final String password = editPassword.getText().toString();
                final String accountType = (String)spinner.getSelectedItem();
                
                // If either field is empty, the click does nothing and shows no message.
                if(username.length() > 0 && password.length() > 0) {
                
	                // Keys read by the login thread; messageLoginComplete only acts on reply data
	                // that carries "authenticator" set to true.
	                Bundle loginBundle = new Bundle();				                
	                loginBundle.putString("username", username);
	                loginBundle.putString("password", password);
	                loginBundle.putString("serviceString", accountType.toUpperCase(Locale.US));
	                loginBundle.putBoolean("authenticator", true);				                
	                
	        		// Kept in fields because AuthenticatorHandler reads them later, when the reply
	        		// arrives, to build the account; a second click overwrites them.
	        		Authenticator.this.username = username;
	        		try {
	        			Authenticator.this.crypted = Cryptor.encrypt(password);
	        		} catch(Exception e) {
	                	showError(e.getMessage());
	        			e.printStackTrace();
	        		}

	        		Authenticator.this.hashed = new Digest().md5Hex(password);
	        		Authenticator.this.accountType = accountType.toUpperCase(Locale.US);
	        		
	        		// The dialog stays up until killLoginProgress removes it on completion,
	        		// timeout or no network.
	        		DialogProgress.showProgressDialog(Authenticator.this, null, getString(R.string.logging_in), true);				                	
	        		// The thread is given the bound messenger and LOGIN_START.
	        		loginThread = new ThreadWaiter(getApplicationContext(), loginBundle, messenger, Messenger.LOGIN_START);
	        		loginThread.start();
	        		mHandler = new AuthenticatorHandler(Authenticator.this);
	        	}
            }
        });
    } 

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.authenticator, menu);
	    return true;
	}

	/**
	 * About and Settings are started with request code 0. Exit returns RESULT_CANCELED, which
	 * Dispatcher, receiving it for request AUTHENTICATOR, treats as leaving the app.
	 */
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {

	    boolean rval = true;
	    Intent i;
	    switch (item.getItemId()) {
        case R.id.login_menu_about:
            i = Activities.getIntent(Activities.ABOUT);
            startActivityForResult(i, 0);
            break;
        case R.id.login_menu_setting:
            i = Activities.getIntent(Activities.SETTINGS);
            startActivityForResult(i, 0);
            break;
	    case R.id.login_menu_exit:
            setResult(RESULT_CANCELED);
            finish();
            try {
            	finish();
            } catch (Exception e) {
            	//Do nothing
            }
            break;
	    default:
	        rval = super.onMenuItemSelected(featureId, item);
	        break;
	    }

	    return rval;
	}

	/**
	 * Required by IProgressActivity; it takes no action here.
	 */
	@Override
	public void doProgressCancel() {
		// Nothing.
	}	
	
	/**
	 * Handles incoming messages.
	 */
	private static class AuthenticatorHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a finished screen alive;
		 * getAuthenticator returns null once it has been collected.
		 */
		private WeakReference<Authenticator> authenticator = null;
		public AuthenticatorHandler(Authenticator authenticator) {
			this.authenticator = new WeakReference<Authenticator>(authenticator);
		}				
		@Override  
		public void handleMessage(Message msg){ 
			// Codes strictly between LOGIN_CANCEL and NO_NETWORK are ignored, and so is every
			// message once the screen is gone.
			if((msg.what > Messenger.LOGIN_CANCEL && msg.what < Messenger.NO_NETWORK) || getAuthenticator() == null) return;
			Bundle b = msg.getData(); 
		    // Needed so that an AccountContainer Parcelable in the bundle can be read with the
		    // app's class loader.
		    b.setClassLoader(AccountContainer.class.getClassLoader());
			
			switch(msg.what) {
			case Messenger.NO_NETWORK:
				messageNoNetwork();
				break;
			case Messenger.TIME_EXPIRED:
				messageTimeExpired();
				break;
			case Messenger.LOGIN_COMPLETE:
				messageLoginComplete(b, msg);
				break;
			}
		}
		
		/**
		 * A convenience to get the Authenticator instance.
		 *
		 * @return Authenticator's instance if available.
		 */
	    private Authenticator getAuthenticator() {
	    	return authenticator.get();
	    }
	    
	    /**
	     * Removes the progress dialog and stops the login thread.
	     */
	    private void killLoginProgress() {
	    	// Any exception is swallowed, for example when loginThread is null or the dialog is
	    	// already gone, so callers carry on regardless.
	    	Authenticator a = getAuthenticator();
    		try {
		        DialogProgress.removeProgressDialog(a);
	    		a.loginThread.interrupt();
	    	} catch(Exception e) {
	    		// Do nothing.
	    	}
	    }
		
		/**
		 * Displays a no network toast and cancels the process.
		 */
	    private void messageNoNetwork() {
	    	// Tells the service to cancel first, then removes the dialog and interrupts the
	    	// thread, then shows the toast.
	    	Authenticator a = getAuthenticator();
	    	// Stop the login process.
	    	a.messenger.dispatchMessage(Messenger.LOGIN_CANCEL);
	    	
	        killLoginProgress();
	        
	        Toast.makeText(a.getApplicationContext(), R.string.err_no_network_available, Toast.LENGTH_LONG).show();
	    }
		
		/**
		 * After a successful login, updates the existing account or creates a new one,
		 * selects it and closes the window. Otherwise shows the error.
		 *
		 * @param b the message data
		 * @param msg the login complete message
	     */
	    private void messageLoginComplete(Bundle b, Message msg) {
        	// Only login completions that carry "authenticator" set to true are handled; any other
        	// LOGIN_COMPLETE is ignored.
        	if(b.getBoolean("authenticator")) {
        		Authenticator a = getAuthenticator();
        		// A login screen that has closed still hears later logins through the service.
        		if(a != null && !a.isFinishing()) {
	        		boolean success = b.getBoolean("result");
	        		String error = b.getString("error");
		    		
	        		killLoginProgress();
	        		
	        		// Success needs both "result" true and no "error" string; a true result that
	        		// also carries an error is shown as a failure.
	        		if(success && error == null) {
	            		Account account = new Account(a);
	
	                	// Existing 
	                	AccountContainer ac;
	                	if(a.accountId > 0) {
	                		// Update path: the container gets null for the plain password and the
	                		// stored hash, and updateRef receives the encrypted password
	                		// separately.
	                		ac = new AccountContainer(a.accountId, a.username, a.accountType, null, a.hashed);
	                		account.updateRef(ac, a.crypted);
	                	} else {
		                	// A null return means the account could not be added; the error label
		                	// is shown and the method returns without finishing, so the screen
		                	// stays open.
		                	ac = account.addAccount(a.username, a.accountType, a.crypted);
		                	if(ac == null) {
		        		    	TextView errorText = (TextView) a.findViewById(R.id.errorLabel);
		        		    	if(errorText != null) {
			        		    	final String errorString = "Unable to create account in ElJay. You may have to uninstall and reinstall ElJay";
			        		    	errorText.setVisibility(View.VISIBLE);
			        		    	errorText.setText(errorString);
		        		    	}
		        		    	return;
		                	}
	                	}
	                	if(ac != null) {
		                	ElJayState.setAccountContainer(ac);
		                	// The login reply's own data is forwarded with SYNC_ACCOUNT, and
		                	// TAGS_START follows.
		                	a.messenger.dispatchMessage(Messenger.SYNC_ACCOUNT, msg.getData());
		                	a.messenger.dispatchMessage(Messenger.TAGS_START);
	                	}

						// Dispatcher receives this as RESULT_OK for request AUTHENTICATOR, checks
						// that an account now exists, then launches the screen named by this
						// intent's "dispatch" extra.
						a.setResult(RESULT_OK, Activities.getIntent(Activities.MENU));
						a.finish();
	        		} else {
	        			a.showError(error);
	        		}
        		}
				}		
		}
	    
		/**
		 * Shows the network error and closes the progress dialog.
		 */
		private void messageTimeExpired() {
	    	// Same order as messageNoNetwork: cancel the login, remove the dialog, then report;
	    	// any failure while showing the network error is ignored.
	    	Authenticator a = getAuthenticator();
	    	// Stop the login process.
	    	a.messenger.dispatchMessage(Messenger.LOGIN_CANCEL);
	    	
	        killLoginProgress();			        
	        
	        try {
		        FlowHelper.showNetworkError(a, a.messenger);
	        } catch(Exception e) {
	        	
	        }
		}
	}
	
	/*
	 * Shows an error, using the string resource of that name when one exists.
	 */
	 private void showError(String errorString) { 
		 // getIdentifier returns 0 when no string resource has that name, so the raw text is
		 // shown; for example "err_no_network_available" shows that resource's text, while any
		 // other message appears as written.
		 final TextView errorText = (TextView) findViewById(R.id.errorLabel);

		try {
		    int id = getResources().getIdentifier(errorString, "string", getPackageName()); 
		    
		    String text = errorString;
		    if(id > 0)
		    	text = getString(id);
			
		    errorText.setVisibility(View.VISIBLE);	
		    errorText.setText(text);
		} catch(Exception e) {
		    
		}
	}   
}
