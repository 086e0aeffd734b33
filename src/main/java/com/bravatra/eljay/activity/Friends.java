/*
 * Shows the current account's friends page as a scrolling list of post rows, narrowed by a filter
 * spinner, and pages in more posts when the list is scrolled to its very bottom. Each fetch is a
 * ThreadWaiter handed FRIENDS_START with the bound service messenger; the reply reaches
 * FriendsHandler, which appends unseen posts through addViewFromPost and then runs UserPicTask to
 * fill in user pictures. Every path shares the entries list, whose size is the skip count for the
 * next page, and the gettingFriends flag, which blocks a second fetch and halts paging; a filter
 * change, refresh or account return clears the list before fetching again.
 */
package com.bravatra.eljay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.database.Icon;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.thread.ThreadWaiter;
import com.bravatra.eljay.widget.ScrollViewBottom;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Friends extends SherlockFragmentActivity implements IAccountActivity {
	private static final String LOG_LABEL = "ElJay-Friends";
	/**
	 * Set in onStart by binding to the service; it is passed to each ThreadWaiter and carries
	 * FRIENDS_CANCEL when a fetch is dropped.
	 */
	public Messenger messenger = null;
	public Handler mHandler;
	public Thread friendThread = null;
	/**
	 * Removed from the list before each reload whenever it is set; showProgressRow only shows the
	 * action bar spinner and does not add a row.
	 */
	public View progressRow = null;
	/**
	 * True while a fetch is in flight. It is also left true after a page adds no new posts, so
	 * scrolling stops paging; a refresh, filter change or account return resets it.
	 */
	public boolean gettingFriends = false;
	/**
	 * Set before a restored spinner is rebuilt, so the next selection event is absorbed instead of
	 * clearing the restored rows and fetching again.
	 */
	public boolean manualSetSpinner = false;
	/**
	 * Long-form date of the last row added. A divider is inserted only when a row's date differs,
	 * so dates group correctly only when rows are added in date order.
	 */
	public String lastDate = null;
	/**
	 * Name of the filter the star marks as the account's default; null when there is none, which
	 * leaves the star unchecked on every selection.
	 */
	private String defaultFilterName = null;
	/**
	 * Maps a post's item id to its row's userpic view until UserPicTask has set a picture on it.
	 */
	private Map<Long, ImageView> iconMap;
	/**
	 * Queue of itemId]]url strings built by addToPicQueue and handed to the next UserPicTask.
	 */
	private ArrayList<String> pictures;
	/**
	 * Kept in a field so it can be detached and reattached around programmatic setChecked calls
	 * without saving a default filter.
	 */
	private CompoundButton.OnCheckedChangeListener starListener;
	
	@Override
	public void onStart() {
		// onCreate runs before this, so the handler passed to the binding already exists.
		super.onStart();
		// bind to the service
		messenger = FlowHelper.doBind(this, messenger, mHandler);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Has to be requested before setContentView, which is why it comes ahead of the layout.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends);
		setSupportProgressBarIndeterminateVisibility(false);
        this.setTitle(R.string.main_view_friends);
        
        // hack to keep users from being here who aren't supposed to be here
        if (FlowHelper.canAccess(Activities.FRIENDS, this) == false || ElJayState.isCanDisplayFriends() == false) {
        	this.finish();
        }
        
        // create the handler...
		mHandler = new FriendsHandler(this);
        ElJayState.activeContext = this;
        
        // UserPicTask removes entries from its own thread while rows are added on this one.
        iconMap = new ConcurrentHashMap<Long, ImageView>();
        pictures = new ArrayList<String>();
        filterList = new ArrayList<String>();
        
        final ScrollViewBottom scroller = (ScrollViewBottom) findViewById(R.id.master_scroller_friends);
        // see if we can restore using the bundle
        if (savedInstanceState != null) {
        	// get the friends list
        	entries = savedInstanceState.getParcelableArrayList("entries");
         	// A saved null list means nothing had loaded yet; then the spinner is built normally
         	// and its selection event starts the first fetch.
         	if (entries != null) {
         		// if we have entries, restore them...
         		manualSetSpinner = true;
	        	generateFilterSpinner(savedInstanceState.getInt("filter_spinner_pos"));
	        	for (Post p : entries) {
	        		addViewFromPost(p);
	        	}
	        	// Started after every row is rebuilt, because addViewFromPost is what fills the
	        	// picture queue.
	        	startUserPicTask();
	        	// restore the scroll position
	        	final int fPos = savedInstanceState.getInt("scroller_pos");
	        	// Posted so the scroll happens after the restored rows are laid out; scrolling
	        	// right away would be clamped to the still-empty height.
	        	scroller.post(new Runnable() {
					@Override
					public void run() {
						scroller.scrollTo(0, fPos);
					}
	        	});
         	} else {
         		// there is no list to restore so we have to set up the spinner
        		generateFilterSpinner();       		
         	}
        }
        
        // listener for when we get close to the bottom
        final CheckBox starBox = (CheckBox) findViewById(R.id.star);
        // Runs on every create, including after a restore. On a fresh start, the spinner's initial
        // selection event reaches the listener below with manualSetSpinner false, and that is what
        // starts the first fetch.
        final Spinner filterSpinner = generateFilterSpinner();
        scroller.setOnScrollViewListener(new ScrollViewBottom.OnScrollViewListener() {
			public void onScrollChanged(ScrollViewBottom updatedScrollView, int updatedPositionX, int updatedPositionY, int scrollOldPositionX, int scrollOldPositionY) {
				// Null or empty entries means no page has arrived yet, so bottom-reached events
				// are ignored until the first fetch completes.
				if (entries != null && entries.size() != 0) {
	        		View mostBottomChild = updatedScrollView.getChildAt(updatedScrollView.getChildCount() - 1);
					// Zero only when the last child's bottom meets the visible bottom exactly,
					// e.g. child bottom 2400 with view height 800 and scrollY 1600.
					int diff = (mostBottomChild.getBottom() - (updatedScrollView.getHeight() + updatedScrollView.getScrollY()));
					if (diff == 0 && gettingFriends == false) {
						getNextEntries();
					}
				}
			}
        });
        
		// listener for when they change the spinner option
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// clear out the check so we can set it appropriately
				starBox.setOnCheckedChangeListener(null);
				starBox.setChecked(false);
				if (defaultFilterName != null) {
					String selectedFilterName = (String) filterSpinner.getSelectedItem();
					if (selectedFilterName.contentEquals(defaultFilterName)) {
						// they're supposed to be equal so set the star
						starBox.setChecked(true);
					}
				}
				starBox.setOnCheckedChangeListener(starListener);
				
				if (manualSetSpinner) {
					manualSetSpinner = false;
				} else {
					LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_friends);
					if (progressRow != null) {
						masterLayout.removeView(progressRow);
					}
					// The running fetch is cancelled and the flag reset; otherwise getNextEntries
					// would return without fetching for the new filter.
					if (friendThread != null && friendThread.isAlive()) {
						killFriendThread();
					}
					gettingFriends = false;
					clearEntries();
					getNextEntries();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
		
		// listener for when they click the star
		starListener = new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Account account = new Account(Friends.this);
				if (isChecked) {
					// Checking saves the selected label by name; unchecking stores filter 0 and
					// forgets the name.
					defaultFilterName = (String) filterSpinner.getSelectedItem();
					account.updateFilterName(ElJayState.getAccountContainer(), defaultFilterName);
				} else {
					account.updateFilter(ElJayState.getAccountContainer(), 0);
					defaultFilterName = null;
				}
			}
		};
  	  	starBox.setOnCheckedChangeListener(starListener);
        
		// see if we have an image button that they can click back on
		FlowHelper.prepareAccountActionBar(this);
        
        // see if they want ads
        FlowHelper.initAds(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Before Eclair the framework does not route the back key to onBackPressed, so it is
    	// called here.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		onBackPressed();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @SuppressLint("NewApi")
	public void startUserPicTask() {
    	UserPicTask userPicTask = new UserPicTask();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		// From Honeycomb on, plain execute runs tasks one at a time, so the pool executor is
    		// named here. The array is a snapshot of the queue at this moment.
    		userPicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pictures.toArray());
    	} else {
    		userPicTask.execute(pictures.toArray());
    	}
    }

    @Override
	public void onBackPressed() {
    	try {
			// If friendThread is null, the exception skips FRIENDS_CANCEL as well.
			friendThread.interrupt();
			messenger.dispatchMessage(Messenger.FRIENDS_CANCEL);
    	} catch (Exception e) {
    		// thread or messenger may not be set yet
    	}
    	finish();
	}
    
    /**
     * Posts shown, in display order. It is null until the first page arrives and again after
     * clearEntries, and it is saved and restored across recreation.
     */
    private ArrayList<Post> entries = null;
    public void clearEntries() {
    	// A null list makes the next fetch start at skip 0 and idles the scroll listener; the first
    	// row added after it gets its date divider again.
    	entries = null;
    	lastDate = null;
		try {
			friendThread.interrupt();
			messenger.dispatchMessage(Messenger.FRIENDS_CANCEL);
    	} catch (Exception e) {
    		// thread or messenger may not be set yet
    	}
    	LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_friends);
    	View v = null;
    	// Walks from the end so that removals don't shift the children still to visit; rows, date
    	// dividers and the no-more row all go.
    	for (int x = masterLayout.getChildCount(); x >= 0; x--) {
        	v = masterLayout.getChildAt(x);
        	masterLayout.removeView(v);
        }
    }
    
    public void getNextEntries() {
    	// Does nothing while a fetch is running or after paging has stopped, so callers that want
    	// a fresh fetch reset gettingFriends first.
    	if (gettingFriends == false) {
    		Spinner filterSpinner = (Spinner) findViewById(R.id.friend_filter_spinner);
    		Bundle bundle = new Bundle();
    		int skipItems = 0;
    		showProgressRow();
    		gettingFriends = true;
    		if (entries != null) {
    			// For example, with 40 posts shown, the next request asks the server to skip 40.
    			skipItems = entries.size();
    		}
    		bundle.putInt("skip_items", skipItems);
    		// see if they've selected a filter
    		try {
                String filter = (String) filterSpinner.getSelectedItem();
                // The localized All label is sent as a null filter, meaning no filter at all.
                if (filter != null && filter.contentEquals(getString(R.string.filter_all))) {
                    filter = null;
                }
    			bundle.putString("filter", filter);
    		} catch (Exception e) {
                e.printStackTrace();
    		}
    		bundle.putParcelable("account", ElJayState.getAccountContainer());
    		// The thread is handed FRIENDS_START. Its replies arrive at FriendsHandler.
    		friendThread = new ThreadWaiter(getApplicationContext(), bundle, messenger, Messenger.FRIENDS_START);
    		friendThread.start();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// get the scroll view
    	final ScrollViewBottom sv = (ScrollViewBottom) findViewById(R.id.master_scroller_friends);
    	Spinner filterSpinner = (Spinner) findViewById(R.id.friend_filter_spinner);
        // store the spinner position
    	savedInstanceState.putInt("filter_spinner_pos", filterSpinner.getSelectedItemPosition());
        // store the friends list
    	savedInstanceState.putParcelableArrayList("entries", entries);
    	// store the scroll position
    	savedInstanceState.putInt("scroller_pos", sv.getScrollY());
       	// then call the parent
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
		try {
			// The fetch is cancelled before the service connection is released below, because
			// cancelling goes through the messenger.
			friendThread.interrupt();
			messenger.dispatchMessage(Messenger.FRIENDS_CANCEL);
    	} catch (Exception e) {
    		// thread or messenger may not be set yet
    	}
    	super.onDestroy();
        try {
        	if (messenger != null && messenger.mConnection != null) {
            	unbindService(messenger.mConnection);
            }
        } catch (Exception e) {
        	Log.d(LOG_LABEL, "Unable to unbind from service.");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        FlowHelper.onActionBarReturn(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.friends, menu);
    	return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch (item.getItemId()) {
        	case R.id.friends_menu_refresh:
        		// Same reset as a filter change: cancel the fetch, clear the flag, drop the
        		// progress row, clear the list and fetch from the start.
        		killFriendThread();
        		gettingFriends = false;
            	LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_friends);
    	        if (progressRow != null) {
    	        	masterLayout.removeView(progressRow);
    	        }
            	clearEntries();
            	getNextEntries();
        		break;
        	case android.R.id.home:
				finish();
				break;
        	default:
        		handled = super.onOptionsItemSelected(item);
        		break;
        }
		return handled;
    }
    
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onReturnAccount(AccountContainer ac) {
		killFriendThread();
		gettingFriends = false;
		CheckBox starBox = (CheckBox) findViewById(R.id.star);
		// The star is cleared with its listener detached, so the new account's saved default is
		// not overwritten.
		starBox.setOnCheckedChangeListener(null);
		starBox.setChecked(false);
		starBox.setOnCheckedChangeListener(starListener);
		if (ElJayState.isCanDisplayFriends() == false) {
			finish();
		}
		// Rebuilt because both the filter list and the default filter are read per account.
		generateFilterSpinner();
		clearEntries();
		getNextEntries();
	}

	// builds the filter spinner and selects the preferred filter
	public Spinner generateFilterSpinner() {
    	// the default ordered lists of filters
    	List<String> defaultFilters = new ArrayList<String>();
	
		Account account = new Account(this);
		defaultFilterName = account.getFilterName(ElJayState.getAccountContainer());

        // prefer the account's saved filter
		if (defaultFilterName != null) {
			// map "All" to the localized all-filters label
			if (defaultFilterName.contentEquals("All")) {
				defaultFilterName = getString(R.string.filter_all);
			}
			defaultFilters.add(defaultFilterName);
		}
		// add the default filters...
		defaultFilters.add("Mobile View");
		defaultFilters.add("Default View");
		
		// add the full list...
    	generateFilterList();
		int position = 0;
		Iterator<String> i = defaultFilters.iterator();
		while (i.hasNext()) {
			String filter = i.next();
			int checkPosition = filterList.indexOf(filter);
			if (checkPosition >= 0) {
				position = checkPosition;
				break;
			}
		}
		
		return generateFilterSpinner(position);
	}
	
	public Spinner generateFilterSpinner(int position) {
		Spinner filterSpinner = (Spinner) findViewById(R.id.friend_filter_spinner);
		
	    // create the spinner
		try {
			// see if the filterList has been populated
			if (filterList == null || filterList.size() == 0) {
    			generateFilterList();
    		}
			// set up the list from the filters
	        filtersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, filterList);
	        filterSpinner.setAdapter(filtersAdapter);

			// Position 0 is left to the adapter's default selection, and an out-of-range position
			// is ignored the same way.
			if (position > 0 && filterList.size() > position) {
				try {
					filterSpinner.setSelection(position);
				} catch (Exception e) {
					// nothing to do...
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return filterSpinner;
	}
	
	private void generateFilterList() {
		try {
			Filter filterDb = new Filter(this);
        	// Replaced with a new list, so an adapter built earlier keeps the old one until
        	// generateFilterSpinner sets a new adapter.
        	filterList = new ArrayList<String>();
        	
        	// add 'All' filter first
    		filterList.add(getString(R.string.filter_all));
    		// skip Public, Private and Friends
	        for (String f : filterDb.getFilterList(ElJayState.getAccountContainer())) {
	        	if (f.equals("Public") == false && f.equals("Private") == false && f.equals("Friends") == false) {
	        		filterList.add(f);
	        	}
	        }
	    } catch (Exception e) {
	        // nothing to do...
	    }
	}
	
	private ArrayList<String> filterList;
	private ArrayAdapter<String> filtersAdapter;
	
	public void addToPicQueue(long itemId, String url) {
		// Packs id and url into one string for the task's plain object parameters, e.g. id 42
		// becomes 42]] followed by the url; UserPicTask splits on the same marker.
		pictures.add(String.valueOf(itemId) + "]]" + url);
	}
	
    /**
     * Runs off the UI thread over a snapshot of the picture queue. Each item is tried on its own,
     * so a bad url or a missing view skips only that item.
     */
    public class UserPicTask extends AsyncTask<Object, Void, Void> {
        protected Void doInBackground(Object... params) {
        	Icon icon = new Icon(Friends.this);
        	for (Object objUrl : params) {
        		try {
        			// separate the url into the url and the itemId
        			String[] urls= ((String) objUrl).split("]]");
                	String itemId = urls[0];
                	String url = urls[1];
            		// get the cached image view
            		final ImageView img = iconMap.get(Long.valueOf(itemId));
            		// skip views that already show an image
            		Drawable i = img.getDrawable();
            		if (i == null) {
            			// use the cached icon if there is one, otherwise download it
            			Bitmap bm;
            			if (icon.hasIcon(url)) {
    			        	bm = icon.getIcon(url);
    			        } else {
    			        	HttpGet httpRequest = new HttpGet(URI.create(url));
    			        	HttpClient httpclient = new DefaultHttpClient();
    					    HttpResponse response = httpclient.execute(httpRequest);
    					    HttpEntity entity = response.getEntity();
    					    BufferedHttpEntity b = new BufferedHttpEntity(entity);
    					    InputStream input = b.getContent();
    					    bm = BitmapFactory.decodeStream(input);
    			        }
            			
            			if (bm != null) {
    				        // cache the userpic
    				        icon.cacheIcon("", url, bm);
    				        
    				        // final copy for the UI thread runnable
    				        final Bitmap fbm = bm;
    				        // have to load the image from the UI thread
    						runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Views may only be changed on the UI thread, hence the posted
									// runnable.
									img.setImageBitmap(fbm);
								}
    				        });
    						
    						// remove the image view from the map
    						iconMap.remove(Long.valueOf(itemId));
    		            }
                	}
        		} catch (Exception e) {
        			e.printStackTrace();
                }
        	}
			return null;
        }
         
        protected void onPostExecute(Void result) {
        	// Runs on the UI thread once the whole batch is done, emptying the queue.
        	pictures.clear();
        }
    }
	
	public void addViewFromPost(Post post) {
		// get the entries container so we can add another entry to it...
		LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_friends);
    	LayoutInflater inflater = LayoutInflater.from(Friends.this);
    	// Inflated with the parent for layout params but not attached; the row is added at the
    	// very end, after any date divider.
    	View row = inflater.inflate(R.layout.subview_full_entry, masterLayout, false);
		
		ImageView userpic = (ImageView) row.findViewById(R.id.image_userpic);
		ImageView usertype = (ImageView) row.findViewById(R.id.image_usertype);
		TextView subject = (TextView) row.findViewById(R.id.text_subject);
		TextView username = (TextView) row.findViewById(R.id.text_username);
		TextView summary = (TextView) row.findViewById(R.id.text_summary);
		TextView replies = (TextView) row.findViewById(R.id.text_replies);
		TextView timestamp = (TextView) row.findViewById(R.id.text_time);
		TextView itemid = (TextView) row.findViewById(R.id.hidden_itemid);
		
		// get the divider...
		View divider = inflater.inflate(R.layout.subview_divider, masterLayout, false);
		TextView datestamp = (TextView) divider.findViewById(R.id.text_datestamp);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preference is stored as a string. A value of 14 is left alone; any other value
		// overrides the summary, subject and username sizes.
		int textSize = Integer.valueOf(prefs.getString("text_size", "14"));
		
        if (textSize != 14) {
        	summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	username.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        
		try {
		if (post.hasUserPicture()) {
			// Registered before queueing so that the task can find this view by item id.
			iconMap.put(post.getItemId(), userpic);
			addToPicQueue(post.getItemId(), post.getUserPicture());
	        Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.imagefade);
	        userpic.setAnimation(fadeAnimation);
		}
		
		if (post.hasSubject()) {
			subject.setText(post.getSubject());
		}
		if (post.hasUsername()) {
			String userText = post.getUsername();
			// A post whose journal differs from the poster shows as journal (poster).
			if (post.getJournal() != null && post.getJournal().contentEquals(userText) == false) {
				userText = post.getJournal() + " (" + userText + ")";
			}
			username.setText(userText);
		}
		
		if (post.hasBody()) {
			// strip out the html
			String summaryText = post.getBody().replaceAll("(?i)<img.*?>", "");
			summaryText = summaryText.replaceAll("(?is)<s(tyle|cript).*?s(tyle|cript)>", "");
			summaryText = summaryText.replaceAll("(?is)<embed.*?embed>", "");
			summaryText = Html.fromHtml(summaryText).toString();
	        
	        if (summaryText.length() > 160) {
	        	summaryText = summaryText.substring(0, 160);
	        }
	        summary.setText(summaryText);
		}
		
		if (post.getMetaData().getString("type") != null) {
			// Type C selects the community icon; any other or missing type shows the user icon.
			if (post.getMetaData().getString("type").contentEquals("C")) {
				usertype.setImageResource(R.drawable.community);
			} else {
				usertype.setImageResource(R.drawable.user);
			}
		} else {
			usertype.setImageResource(R.drawable.user);
		}
		
		if (post.getMetaData().getInt("replies") > 0) {
			replies.setText(String.valueOf(post.getMetaData().getInt("replies")) + " ");
		}
		
		if (post.getItemId() > 0) {
			// Hidden copy of the id that the click listener uses to find the post; ids of 0 or
			// below leave it empty.
			itemid.setText(String.valueOf(post.getItemId()));
		}
		
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        String timeString = timeFormat.format(post.getTimeCalendar().getTime()).toLowerCase(Locale.getDefault());
        timestamp.setText(timeString);
        	
		DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
        String datetext = dateFormat.format(post.getTimeCalendar().getTime());
        
        // see if this is the first time we're getting this date
        if (lastDate == null || datetext.contentEquals(lastDate) == false) {
        	// nope
			datestamp.setText(datetext);
			lastDate = datetext;
        	// add it to the list
        	masterLayout.addView(divider);
        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        RelativeLayout container = (RelativeLayout) row.findViewById(R.id.layout_relative_container);
        container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Returns false so the click listener still runs; the gray only marks the press.
				if (action == MotionEvent.ACTION_DOWN) { 
					v.setBackgroundColor(Color.GRAY);
				} else if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
        });
        container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView itemId = (TextView) v.findViewById(R.id.hidden_itemid);
        		// Looks the post up in entries by the hidden id and opens the entry view with it.
        		for(final Post entry : entries) {
        			if (entry.getItemId() == Integer.valueOf(itemId.getText().toString())) {
        		  		 Intent intent = Activities.getIntent(Activities.ENTRY_VIEW);
        		  		 intent.putExtra("entry", entry);
        		  		 startActivity(intent);
        		  		 break;
        			}
        		}
			}
        });
        masterLayout.addView(row);
	}
	
	public void showNoMoreRow() {
		final LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_friends);
    	LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
    	View row = inflater.inflate(R.layout.subview_noentries, masterLayout, false);
        masterLayout.addView(row);
        
        // auto-scroll to the bottom
        final ScrollViewBottom scrollView = (ScrollViewBottom) findViewById(R.id.master_scroller_friends);
        // Scrolled once now and again after the next layout pass, once the new row's height is
        // counted.
        scrollView.scrollTo(0, masterLayout.getHeight() - 1);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, masterLayout.getHeight() - 1);
            }
        });
	}
	
	public void showProgressRow() {
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	/**
	 * Static and holding the activity weakly, so queued messages don't keep a destroyed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	private static class FriendsHandler extends Handler {
		private WeakReference<Friends> relatedFriends;
		
		public FriendsHandler(Friends friends) {
			relatedFriends = new WeakReference<Friends>(friends);
		}
		
	    @Override
	  	public void handleMessage(Message msg) {
	    	Friends friends = relatedFriends.get();
	    	if (friends != null) {
		        switch (msg.what) {
				case Messenger.FRIENDS_COMPLETE:
					try {
						if (friends.friendThread != null && friends.friendThread.isAlive()) {
							friends.friendThread.interrupt();
						}
					} catch (NullPointerException e) {
						// stop handling this message
						break;
					}
					friends.gettingFriends = false;
					int numAdded = 0;
					Bundle bundle = msg.getData();
					// Needed so the Post parcelables in the bundle can be unmarshalled with the
					// app's classes.
					bundle.setClassLoader(friends.getClassLoader());
					Parcelable[] entries = null;
	                if (bundle.containsKey("entries")) {
    					entries = bundle.getParcelableArray("entries");
    				}
	                
	                if (friends.entries == null) {
	                	friends.entries = new ArrayList<Post>();
	                }
    				
    				if (entries != null) {
    	                for (Parcelable entry : entries) {
    	        			boolean itemExists = false;
    	        			try {
    	        				Post post = (Post) entry;
    	        				// Checks against every shown post, so a page that overlaps the
    	        				// previous one adds only unseen ids.
    	        				for (Post p : friends.entries) {
    	        					if (p.getItemId() == post.getItemId()) {
    	        						itemExists = true;
    	        						break;
    	        					}
    	        				}

        	               	 	if (! itemExists) {
        	               	 		friends.entries.add(post);
        	               	 		friends.addViewFromPost(post);
        	               	 		numAdded++;
        	               	 	}
    	        			} catch (Exception e) {
								e.printStackTrace();
							}
    	        		}
    				}
    				
    				// hide the progress spinner
    				friends.setSupportProgressBarIndeterminateVisibility(false);
    				
    				// Started after the rows are added, so the queue holds this page's pictures.
    				friends.startUserPicTask();

    				// stop paging when nothing new came back
    				if (numAdded == 0) {
    					// E.g. a page of 20 posts that were all shown already gives numAdded 0,
    					// and paging stays off until a refresh, filter change or account return
    					// resets the flag.
    					friends.gettingFriends = true;
    				}
	            	break;
	            case Messenger.TIME_EXPIRED:
		        	// hide the progressbar
		        	friends.setSupportProgressBarIndeterminateVisibility(false);
		        	// try to fetch the stuff again
		        	friends.gettingFriends = false;
		        	// Retries from the same skip count, since entries did not change.
		        	friends.getNextEntries();
		        	break;
		        default:
		        	break;
				}
    			
			}
	    }

	}

	/**
	 * Does nothing without a thread. Otherwise it interrupts the thread and sends FRIENDS_CANCEL.
	 */
	private void killFriendThread() {
		try {
			if (friendThread != null) {
				friendThread.interrupt();
				messenger.dispatchMessage(Messenger.FRIENDS_CANCEL);
			}
    	} catch (Exception e) {
    		// messenger may not be set yet
    	}
	}
}
