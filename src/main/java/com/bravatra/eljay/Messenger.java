/*
 * Connects Activities to a bound AIDL service. An Activity posts a START code with
 * dispatchMessage, and MessengerHandler starts a worker thread for it; the worker waits up to
 * about five seconds for the binding and then calls the matching service method with values from
 * the bundle. Results come back through the mCallback stub and go to the handler set by
 * setCallback. With no handler set, a login result from a sync either queues an account and tag
 * sync or opens the authenticator screen. CANCEL codes interrupt the stored thread for that
 * operation, and setContext must be called before any path that uses the context.
 */
package com.bravatra.eljay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.database.Mood;
import com.bravatra.eljay.database.Userpic;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.service.IElJayService;
import com.bravatra.eljay.service.IElJayServiceCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Messenger is a utility class designed to simplify communications between Activities and this App's
 * ElJay service.  The service dispatches messages which can be reliably interpreted by Messenger,
 * which hands off context to Activities as needed.
 */
public class Messenger {
	/**
	 * Each operation has its own START, COMPLETE and CANCEL codes. MessengerHandler acts on START
	 * and CANCEL codes, while the callback stub sends COMPLETE codes.
	 */
	public static final int LOGIN_START = 10;
	public static final int LOGIN_COMPLETE = 11;
	public static final int LOGIN_CANCEL = 12;
	
	public static final int POST_START = 31;
	public static final int POST_COMPLETE = 32;
	public static final int POST_CANCEL = 33;
	
	public static final int DELETE_START = 34;
	public static final int DELETE_COMPLETE = 35;
	public static final int DELETE_CANCEL = 36;
	
	public static final int FRIENDS_START = 41;
	public static final int FRIENDS_COMPLETE = 42;
	public static final int FRIENDS_CANCEL = 43;
	
	public static final int TAGS_START = 51;
	public static final int TAGS_COMPLETE = 52;
	public static final int TAGS_CANCEL = 53;
	
	public static final int COMMENTS_START = 61;
	public static final int COMMENTS_COMPLETE = 62;
	public static final int COMMENTS_CANCEL = 63;
	
	public static final int REPLY_START = 71;
	public static final int REPLY_COMPLETE = 72;
	public static final int REPLY_CANCEL = 73;
	
	public static final int ENTRIES_START = 81;
	public static final int ENTRIES_COMPLETE = 82;
	public static final int ENTRIES_CANCEL = 83;
	
	public static final int MESSAGES_START = 91;
	public static final int MESSAGES_COMPLETE = 92;
	public static final int MESSAGES_CANCEL = 93;
	
	public static final int SYNC_FRIENDS_START = 101;
	public static final int SYNC_FRIENDS_COMPLETE = 102;
	public static final int SYNC_FRIENDS_CANCEL = 103;
	
	public static final int SYNC_ACCOUNT = 111;
	
	/**
	 * No case in MessengerHandler's switch matches these codes or the MESSAGES_* codes, so
	 * dispatching them here does nothing.
	 */
	public static final int RETRY = 203;
	public static final int NO_NETWORK = 201;
	public static final int TIME_EXPIRED = 202;
	
	/**
	 * Set only by mConnection when the service binds and cleared when it disconnects; worker
	 * threads read it after waitForService.
	 */
	public IElJayService mService = null;
	
	private static final String LOG_LABEL = "ElJay-Messenger";
	
	/**
	 * Loaded on first use by obtainPreferences, which needs context to be set.
	 */
	private SharedPreferences prefs = null;
	
	private Context context = null;
	private Handler mHandler = null;
	/**
	 * Handler of the Activity that wants results; when null, dispatchMessageToCallback uses its
	 * own fallback handling instead.
	 */
	private Handler callback = null; 
	
	/**
	 * One slot per operation. A new START overwrites the slot, so a CANCEL interrupts only the
	 * most recent thread of that kind.
	 */
	private Thread waitForLogin = null;
	private Thread waitForPost = null;
	private Thread waitForDelete = null;
	private Thread waitForFriends = null;
	private Thread waitForTags = null;
	private Thread waitForComments = null;
	private Thread waitForReply = null;
	private Thread waitForEntries = null;
	private Thread waitForSyncFriends = null;
	private Thread waitForSyncAccount = null;
	
	/**
	 * On binding, it wraps the binder and removes any earlier registration of mCallback before
	 * registering it again, so one stub is not registered twice across rebinds. A failed removal
	 * is ignored.
	 */
	public ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	if(mService!=null) {
        		mService = null;
        	}
            mService = IElJayService.Stub.asInterface(service);
            try {
            	mService.unregisterCallback(mCallback);
            } catch (RemoteException rex) { }
            try {
            	mService.registerCallback(mCallback);
            } catch (RemoteException rex) {
	    		Log.d(LOG_LABEL,"Unable to establish callback interface");
	    		rex.printStackTrace();
	    	}
        }

        // Unregistering through a binder that has gone away can throw; that is logged, and
        // mService is cleared either way.
        public void onServiceDisconnected(ComponentName className) {
        	try {
        		mService.unregisterCallback(mCallback);
        	} catch (RemoteException rex) {
        		Log.d(LOG_LABEL,"Unable to remove callback interface");
        		rex.printStackTrace();
        	}
            mService = null;
        }
    };
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so a Messenger must be
	 * built on a thread that has one. The class loader lets AccountContainer parcelables be
	 * rebuilt.
	 */
	public Messenger() {
		mHandler = new MessengerHandler(this);  // See bottom of this class
		Thread.currentThread().setContextClassLoader(AccountContainer.class.getClassLoader());
	}
	
    private void obtainPreferences() {
		if(prefs == null) {
			try {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			} catch (Exception e) {
				Log.d(LOG_LABEL,"Unable to capture Preferences");
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Polls five times at most, one second apart, and returns as soon as mService is set or after
     * about five seconds even if it is still null. Only worker threads call it, because it sleeps.
     */
    private void waitForService() {
    	for(int tries = 0; mService == null && tries < 5; tries++) {
    		Log.d(LOG_LABEL,"Waiting for service...");
			try {
				Thread.sleep(1000);
			} catch (Exception te) {
				te.printStackTrace();
			}
		}
    }
    
    public void dispatchMessage(int messageType) {
    	dispatchMessage(messageType, null);
    }
    
    /**
     * Queues the code and optional bundle on this object's own handler, where handleMessage runs
     * it on the Looper thread.
     */
    public void dispatchMessage(int messageType, Bundle b) {
    	Message m = mHandler.obtainMessage(messageType);
    	if(b!=null) {
    		m.setData(b);
    	}
    	mHandler.sendMessage(m);
    }
    
    public void dispatchMessageToCallback(int messageType) {
    	dispatchMessageToCallback(messageType, null);
    }
    
    /**
     * This method is dispatched by the AIDL service.  It forwards the result to the callback
     * handler, or handles login results itself when no callback is set.
     */
    public void dispatchMessageToCallback(int messageType, Bundle b) {
    	if(b!=null) {
    		// This class loader is needed so that getParcelable("account") can rebuild an
    		// AccountContainer.
    		b.setClassLoader(AccountContainer.class.getClassLoader());
    		// The invalid-password toast shows only for responses without an "authenticator" key.
    		// It uses the active Activity, or the application context if none is active.
    		if(b.containsKey("error") && !b.containsKey("authenticator")) {
    			String error = b.getString("error");
    			if(error != null) {
	    			if(error.equals("err_invalid_password")) {
	    			    Toast.makeText(
	    			    		ElJayState.activeContext==null ? ElJayApplication.getContext() : ElJayState.activeContext,
	    			    		R.string.missing_invalid_password, Toast.LENGTH_LONG
	    			    	).show();
	    			} 
    			}
    		}
    	}
    	if(callback==null) {
    		// If there's no callback Activity, check for an error (probably from a sync operation)
    		if(messageType == LOGIN_COMPLETE && !b.getBoolean("authenticator")) {  // response is from sync operation
    			// On success, the same bundle is queued twice. SYNC_ACCOUNT reads account,
    			// picture_keywords, picture_urls, filters and moods from it, and TAGS_START reads
    			// account.
    			if(b.getBoolean("result") && b.getString("error")==null) {
    				dispatchMessage(SYNC_ACCOUNT, b);  // Sync userpics, filters, moods
    				dispatchMessage(TAGS_START, b);    // Fetch tags
    			} else if(!b.getString("error").contains("hallenge")) { // Sync error (Don't alert any errors in Challenge scenarios)
    				Intent intent = Activities.getIntent(Activities.AUTHENTICATOR);
    				// NEW_TASK is required because context may not be an Activity, for example the
    				// application context.
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.putExtra("account_id", ((AccountContainer)b.getParcelable("account")).getAccountId());
    				intent.putExtra("error", b.getString("error"));
    				context.startActivity(intent);
    			}
    		}
    	} else {
    		// With a callback set, the code and bundle go to the Activity's handler unchanged.
    		Message m = callback.obtainMessage(messageType);
        	if(b!=null) {
        		m.setData(b);
        	}
        	callback.sendMessage(m);
    	}
    }
    
	public void setContext(Context c) {
		context = c;
	}
	
	public void setCallback(Handler h) {
		callback = h;
	}

	/**
     * Receives results from the service and forwards them as messages
     */
    private IElJayServiceCallback mCallback = new IElJayServiceCallback.Stub()
    {   	
		// These run on binder threads; each only hands the bundle to a dispatch method with the
		// matching COMPLETE code.
		public void loginResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(LOGIN_COMPLETE, b); 
		}
		
		public void postResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(POST_COMPLETE, b);
		}
		
		public void deleteResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(DELETE_COMPLETE, b);
		}
		
		public void friendResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(FRIENDS_COMPLETE, b);
		}
		
		// Tag results go to this object's own handler rather than to the Activity callback.
		public void tagsResult(Bundle b) throws RemoteException {
			dispatchMessage(TAGS_COMPLETE, b);
		}
		
		public void commentResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(COMMENTS_COMPLETE, b);
		}
		
		public void replyResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(REPLY_COMPLETE, b);
		}
		
		public void entryResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(ENTRIES_COMPLETE, b);
		}
		
		public void syncFriendsResult(Bundle b) throws RemoteException {
			dispatchMessageToCallback(SYNC_FRIENDS_COMPLETE, b);
		}
    };
	
	/**
	 * This custom handler handles awaiting and completing actions partnered with an AIDL service 
	 */
	private static class MessengerHandler extends Handler {
		private WeakReference<Messenger> messenger = null;
		
		public MessengerHandler(Messenger messenger) {
			this.messenger = new WeakReference<Messenger>(messenger);
        }
		
		@Override
		public void handleMessage(Message msg) {
			// Preferences are fetched, if still missing, before every message is handled.
			getMessenger().obtainPreferences();
			switch(msg.what) {
			case LOGIN_START:
				messageLoginStart(msg.getData());
				break;
			case LOGIN_CANCEL:
				// The try ignores a CANCEL that arrives before any START, when the thread slot is
				// still null.
				try {
					getMessenger().waitForLogin.interrupt();
				} catch (Exception e) { }
				break;
				
			case POST_START:
				messagePostStart(msg.getData());
				break;
			case POST_CANCEL:
				try {
					getMessenger().waitForPost.interrupt();
				} catch (Exception e) { }
				break;
				
			case DELETE_START:
				messageDeleteStart(msg.getData());
				break;
			case DELETE_CANCEL:
				try {
					getMessenger().waitForDelete.interrupt();
				} catch (Exception e) { }
				break;
				
			case FRIENDS_START:
				messageFriendsStart(msg.getData());
				break;
			case FRIENDS_CANCEL:
				try {
					getMessenger().waitForFriends.interrupt();
				} catch (Exception e) { }
				break;
				
			case TAGS_START:
				messageTagStart(msg.getData());
				break;
			case TAGS_CANCEL:
				try {
					getMessenger().waitForTags.interrupt();
				} catch (Exception e) { }
				break;
				
			case COMMENTS_START:
				messageCommentsStart(msg.getData());
				break;
			case COMMENTS_CANCEL:
				try {
					getMessenger().waitForComments.interrupt();
				} catch (Exception e) { }
				break;
				
			case REPLY_START:
				messageReplyStart(msg.getData());
				break;
			case REPLY_CANCEL:
				try {
					getMessenger().waitForReply.interrupt();
				} catch (Exception e) { }
				break;
				
			case ENTRIES_START:
				messageEntriesStart(msg.getData());
				break;
			case ENTRIES_CANCEL:
				try {
					getMessenger().waitForEntries.interrupt();
				} catch (Exception e) { }
				break;
				
			case SYNC_FRIENDS_START:
				messageSyncFriendsStart();
				break;
			case SYNC_FRIENDS_CANCEL:
				try {
					getMessenger().waitForSyncFriends.interrupt();
				} catch (Exception e) { }
				break;
				
			case SYNC_ACCOUNT:
				messageSyncAccount(msg.getData());
				break;
			}
		}
		
		private Messenger getMessenger() {
			return messenger.get();
		}
		
		/**
		 * Every START method stores its thread in the Messenger's slot before starting it, so a
		 * later CANCEL can find it.
		 */
		private void messageLoginStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForLogin = new Thread() {
				public void run() {
					messenger.waitForService();
					// accountId stays 0 when the bundle has no "account" parcelable, and lastMood
					// defaults to 0 when absent.
					int accountId = 0;
					try {
						AccountContainer ac = b.getParcelable("account");
						if(ac!=null) {
							accountId = ac.getAccountId();
						}
						messenger.mService.login(
								b.getString("serviceString"),
								b.getString("username"),
								b.getString("password"), 
								b.getInt("lastMood", 0),
								b.getBoolean("authenticator"),
								accountId
							);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch login via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForLogin.start();
		}
		
		private void messagePostStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForPost = new Thread() {
				public void run() {
					messenger.waitForService();
					try {
						// The loader is switched between the two reads: first AccountContainer's
						// loader for "account", then Post's loader for "post".
						b.setClassLoader(AccountContainer.class.getClassLoader());
						AccountContainer ac = b.getParcelable("account");
						b.setClassLoader(Post.class.getClassLoader());
						Post p = b.getParcelable("post");
						messenger.mService.postEvent(ac, p);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch post via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForPost.start();
		}
		
		private void messageDeleteStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForDelete = new Thread() {
				public void run() {
					messenger.waitForService();
					try {
						b.setClassLoader(AccountContainer.class.getClassLoader());
						AccountContainer ac = b.getParcelable("account");
						b.setClassLoader(Post.class.getClassLoader());
						Post p = b.getParcelable("post");
						messenger.mService.deleteEvent(ac, p);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch deleteEvent via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForDelete.start();
		}
		
		private void messageFriendsStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForFriends = new Thread() {
				public void run() {
					messenger.waitForService();
					// Defaults apply to any missing key. For example, a bundle with only num_items
					// = 50 calls getFriendsPage(account, 50, 0, 0, null).
					int numItems = 20, skipItems = 0, sinceTimestamp = 0;
					String filter = null;
					try {
						if(b.containsKey("num_items")) {
							numItems = b.getInt("num_items");
						}
						if(b.containsKey("skip_items")) {
							skipItems = b.getInt("skip_items");
						}
						if(b.containsKey("since_timestamp")) {
							sinceTimestamp = b.getInt("since_timestamp");
						}
						if(b.containsKey("filter")) {
							filter = b.getString("filter");
						}
						b.setClassLoader(AccountContainer.class.getClassLoader());
						messenger.mService.getFriendsPage(
								b.getParcelable("account"),
								numItems,
								skipItems,
								sinceTimestamp,
								filter
						);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch getFriendsPage via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForFriends.start();
		}
		
		private void messageTagStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForTags = new Thread() {
				public void run() {
					messenger.waitForService();
					// b can be null here, because the callback fallback and Activities may
					// dispatch TAGS_START without a bundle.
					if(b!=null) {
						b.setClassLoader(AccountContainer.class.getClassLoader());
					}
					AccountContainer ac = null;
					// The account is reloaded through Account.refresh. If the bundle is null, has
					// no account, or refresh returns null, the current account from ElJayState is
					// used.
					if(b!=null&&b.containsKey("account")) {
						Account account = new Account(messenger.context);
						ac = account.refresh(b.getParcelable("account"));
					}
					if(ac==null) {
						ac = ElJayState.getAccountContainer();
					}
					try {
						 messenger.mService.getUserTags(ac);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch getUserTags via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForTags.start();
		}
		
		private void messageSyncFriendsStart() {
			final Messenger messenger = getMessenger();
			messenger.waitForSyncFriends = new Thread() {
				public void run() {
					messenger.waitForService();
					try {
						// Adds a five-second delay after the service wait. An interrupt during the
						// delay only shortens it, and syncFriends still runs with the current
						// account.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						messenger.mService.syncFriends(ElJayState.getAccountContainer());
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch syncFriends via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForSyncFriends.start();
		}
		
		private void messageCommentsStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForComments = new Thread() {
				public void run() {
					messenger.waitForService();
					try {
						b.setClassLoader(AccountContainer.class.getClassLoader());
						// item_id is cast to Long, so it must be stored as a long. A missing value
						// fails on unboxing, and that is logged by the catch.
						messenger.mService.getComments(
								b.getParcelable("account"),
								(String)b.get("username"),
								(Long)b.get("item_id")
							);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch getComments via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForComments.start();
		}
		
		private void messageReplyStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForReply = new Thread() {
				public void run() {
					messenger.waitForService();
					long parentItemId = 0;
					try {
						b.setClassLoader(AccountContainer.class.getClassLoader());
						// A reply with no parent_item_id is sent with parent 0.
						if(b.containsKey("parent_item_id")) {
							parentItemId = (Long)b.get("parent_item_id");
						}
						messenger.mService.addComment(
								b.getParcelable("account"),
								(String)b.get("username"),
								(Long)b.get("item_id"),
								parentItemId,
								(String)b.get("subject"),
								(String)b.get("body")
							);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch addComment via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForReply.start();
		}
		
		private void messageEntriesStart(final Bundle b) {
			final Messenger messenger = getMessenger();
			messenger.waitForEntries = new Thread() {
				public void run() {
					messenger.waitForService();
					// Defaults to 40 entries when num_items is absent; the third argument is
					// always true here.
					int numItems = 40;
					try {
						b.setClassLoader(AccountContainer.class.getClassLoader());
						if(b.containsKey("num_items")) {
							numItems = b.getInt("num_items");
						}
						messenger.mService.getEvents(
								b.getParcelable("account"),
								numItems, true
								);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to dispatch getEvents via mService");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForEntries.start();
		}
		
		private void messageSyncAccount(final Bundle b) {
			final Messenger messenger = getMessenger();
			// The class loader is set on the handler thread, before the worker starts reading the
			// parcelable.
			b.setClassLoader(AccountContainer.class.getClassLoader());
			messenger.waitForSyncAccount = new Thread() {
				public void run() {
					messenger.waitForService();
					Log.d(LOG_LABEL,"syncAccount()");
					Account account = new Account(messenger.context);
					// Refresh runs outside the try blocks, so it throwing ends the thread before
					// any sync step.
					AccountContainer ac = account.refresh(b.getParcelable("account"));
					try {
						// Each sync step has its own try, so a failure in userpics, filters or
						// moods does not skip the steps after it.
						String[] keywords = b.getStringArray("picture_keywords");
						String[] urls = b.getStringArray("picture_urls");
						Userpic u = new Userpic(messenger.context);
						u.syncUserpics(ac, keywords, urls);
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to sync userpics");
						e.printStackTrace();
					}
					
					try {
						Bundle filters = b.getBundle("filters");
						Filter f = new Filter(messenger.context);
						// Filter bundle keys are filter names and their int values are passed to
						// addFilter. A missing "filters" bundle throws and is logged, and the
						// moods step still runs.
						Iterator<String> i = filters.keySet().iterator();
						while(i.hasNext()) {
							String filterName = i.next();
							f.addFilter(ac,filterName,filters.getInt(filterName));
						}
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to sync filters");
						e.printStackTrace();
					}
					
					try {
						Bundle moods = b.getBundle("moods");
						Mood m = new Mood(messenger.context);
						Iterator<String> i = moods.keySet().iterator();
						while(i.hasNext()) {
							String id = i.next();
							// Mood keys are numeric ids held as strings. For example, key "15"
							// with value "happy" becomes addMood(15, "happy"). A non-numeric key
							// throws NumberFormatException and ends the loop, but moods already
							// added stay.
							m.addMood(Integer.valueOf(id),moods.getString(id));
						}
					} catch (Exception e) {
						Log.d(LOG_LABEL,"Unable to sync moods");
						e.printStackTrace();
					}
				}
			};
			messenger.waitForSyncAccount.start();
		}
	}
}
