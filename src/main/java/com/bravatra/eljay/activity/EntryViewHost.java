/*
 * Shows one journal post and its comments in two action-bar tabs, swapping an entry fragment and a
 * comments fragment into one container. The post comes from the saved state or the launching
 * intent. onStart binds a messenger and starts a comment fetch when no list is held.
 * refreshComments hands the journal, item id and account to a ThreadWaiter along with that
 * messenger. Results arrive on a handler that merges them into the shared comments list, updates
 * the tab label and asks the comments fragment to redraw.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.fragment.EntryViewComments;
import com.bravatra.eljay.fragment.EntryViewEntry;
import com.bravatra.eljay.lj.AbstractClient;
import com.bravatra.eljay.lj.ClientFactory;
import com.bravatra.eljay.lj.Comment;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.thread.ThreadWaiter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EntryViewHost extends SherlockFragmentActivity 
	implements IAccountActivity, ActionBar.TabListener 
{
	private static final String LOG_LABEL = "ElJay-EntryViewHost";
	
	public Post entry = null;
	public Messenger messenger = null;
	/**
	 * Stays null until a fetch completes or a list is restored; onStart treats null as "fetch
	 * needed", while an empty list means a fetch already finished.
	 */
	public ArrayList<Comment> comments = null;
	public Thread commentThread = null;
	/**
	 * Built in onCreate before onStart passes it to the bind, so replies from the service have a
	 * handler to land on.
	 */
	private Handler mHandler;
	
	/**
	 * Created once per activity instance and reused across tab switches, so the handler and
	 * refresh calls reach the same comments fragment the tab displays.
	 */
	private EntryViewEntry fragmentEntry = null;
	private EntryViewComments fragmentComments = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.entryview);
    	mHandler = new EntryViewHostHandler(this);
		ElJayState.activeContext = this;
		
		fragmentEntry = new EntryViewEntry();
    	fragmentComments = new EntryViewComments();

		// finish() does not return from onCreate, so the tab and entry setup below still run.
		if (!FlowHelper.canAccess(Activities.FRIENDS, this)) 
		{
			this.finish();
		}
		
		// Set up actionbar.
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The comments tab must be added second, because updateCommentTab addresses it by index 1;
		// the tags are matched by onTabSelected and onTabUnselected.
		setupTab("Entry", getString(R.string.entry));
		setupTab("Comments", getString(R.string.comments));
    	
    	// Read the entry from the saved state or the intent.
    	if (savedInstanceState != null) 
    	{
    		entry = savedInstanceState.getParcelable("entry");
    		comments = savedInstanceState.getParcelableArrayList("comments");
    		// Safe to call here only because both tabs were added above.
    		updateCommentTab();
    	} 
    	else 
    	{
    		entry = getIntent().getParcelableExtra("entry");
    	}
    	
    	// If entry is still empty, close.
    	if (entry == null)
    	{
    		// As above, finish() does not stop the rest of onCreate, so the ad setup still runs.
    		this.finish();
    	}
    	
    	// Init the ad library.
    	FlowHelper.initAds(this);
			    	
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Unbind failures are logged and swallowed so destruction completes.
		try
		{
			// Unbind from the service.
			if (messenger != null && messenger.mConnection != null)
			{
				this.unbindService(messenger.mConnection);
			}
		}
		catch (Exception ex)
		{
			Log.d(LOG_LABEL, "Unable to unbind from service.");
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The returned messenger replaces the field, and refreshComments later passes it to the
		// worker thread.
		messenger = FlowHelper.doBind(this, messenger, mHandler);
	
		// If we have no comments, refresh.
		if (comments == null)
		{
			// A list restored after rotation skips this fetch.
			refreshComments();
		}
		
		// Update the actionbar.
		try
		{
			// Any failure while relabelling the tab is ignored.
			updateCommentTab();
		}
		catch (Exception ex)
		{}
	}
	
    private void setupTab(final String tag, String text) 
    {
	    ActionBar.Tab tab;
	    
    	tab = getSupportActionBar().newTab();
	    tab.setText(text);
	    tab.setTabListener(this);
	    tab.setTag(tag);
	    getSupportActionBar().addTab(tab);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction ft) 
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction ft) 
	{
		// Any tag other than "Comments" falls back to the entry fragment.
		Fragment fragment = fragmentEntry;
		if (tab.getTag().equals("Comments"))
		{
			fragment = fragmentComments;
		}
		ft.replace(R.id.fragment_container, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction ft) 
	{
		Fragment fragment = fragmentEntry;
		if (tab.getTag().equals("Comments"))
		{
			fragment = fragmentComments;
		}
		// Removes the fragment of the tab being left, so only the newly selected one remains in
		// the container.
		ft.remove(fragment);
	}
	    
    @Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.entryview, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handled items report true; unknown ones are passed to the superclass.
		boolean returnValue = true;
		
		switch (item.getItemId()) 
		{
			case (android.R.id.home):
				finish();
				break;
			case (R.id.entryview_menu_see_web):
				AbstractClient client = ClientFactory.createClientFromContainer(ElJayState.getAccountContainer());
				
				// Fills the client's URL template; replaceAll keeps the username only up to its
				// first space, so "name extra" becomes "name".
				String urlToLoad = client.getWebUrl()
					.replace("%username%", entry.getUsername().replaceAll(" .*", ""))
					.replace("%entryId%", String.valueOf(entry.getItemId()));
				
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
		    	startActivity(browserIntent);
				break;
			case (R.id.entryview_menu_refresh):
				// The fragment is cleared before a new fetch is started.
				fragmentComments.clearComments();
				refreshComments();
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
		}
		
		return returnValue;
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	// Save the entry and comments so they survive rotate.
    	savedInstanceState.putParcelable("entry", entry);
    	// A null list is saved as null, so the restored activity fetches again in onStart.
    	savedInstanceState.putParcelableArrayList("comments", comments);
    	super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	public void onReturnAccount(AccountContainer a) {
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		super.onActivityResult(reqCode, resultCode, data);
		
		// Results other than RESULT_OK are ignored.
		switch (resultCode) {
			case RESULT_OK:
				switch (reqCode) {
					// Only a successful result for request COMMENT_REPLY reloads the comments.
					case (Activities.COMMENT_REPLY):
						// Reload the comment list.
						fragmentComments.clearComments();
						refreshComments();
						break;
					}
		}
	}
	
	/**
	 * Updates the comment tab to say the number of comments.
	 */
	private void updateCommentTab()
	{
		int numberOfComments = 0;
		try
		{
			// A null list is caught here, leaving the count at 0.
			numberOfComments = comments.size();
		}
		catch (Exception ex) {}
		

		getSupportActionBar().getTabAt(1).setText(
				String.valueOf(numberOfComments) + " " + getCommentString(numberOfComments));
	}
	
	/**
	 * Gets a comment string, "comment(s)", for the specified number of comments.
	 * @param numberOfComments The number of comments.
	 * @return A string for the specified number of comments.
	 */
	private String getCommentString(int numberOfComments)
	{
		// Only exactly 1 keeps the singular; 0, 11 and 21 all fall to the plain plural.
		int stringId = R.string.comment;
		String stringValue = String.valueOf(numberOfComments);
		
		if (numberOfComments != 1)
		{
			// Numbers ending in 2, 3 or 4 take the comments_24 form unless their last two digits
			// fall in 10 to 20, so 22 and 104 use comments_24, while 12, 112, 20 and 25 use comments.
			if ((numberOfComments % 100 < 10 || numberOfComments % 100 > 20) &&
				(stringValue.endsWith("2") 
					|| stringValue.endsWith("3") 
					|| stringValue.endsWith("4")))
			{
				stringId = R.string.comments_24;
			}
			else
			{
				stringId = R.string.comments;
			}
		}
		
		// getText returns a CharSequence, cast here to String.
		return (String)(getResources().getText(stringId));
	}
	
	/**
	 * Needs a non-null entry and the messenger bound in onStart; a call before onStart would pass
	 * a null messenger.
	 */
	public void refreshComments()
	{
		Bundle b = new Bundle();
		b.putString("username", entry.getJournal());
		b.putLong("item_id", entry.getItemId());
		b.putParcelable("account", ElJayState.getAccountContainer());
		
		// The progress row stays visible until the handler receives COMMENTS_COMPLETE.
		fragmentComments.showProgressRow();
		
		commentThread = new ThreadWaiter(
				getApplicationContext(), b, messenger, 
				Messenger.COMMENTS_START);
		commentThread.start();
	}
	
    private static class EntryViewHostHandler extends Handler
    {
    	/**
    	 * A weak reference keeps a queued message from holding a destroyed activity; if it has
    	 * been collected, the message is dropped.
    	 */
    	private WeakReference<EntryViewHost> relatedEntryView;

    	public EntryViewHostHandler(EntryViewHost entryView) 
    	{
    		relatedEntryView = new WeakReference<EntryViewHost>(entryView);
    	}

    	@Override
       public void handleMessage(Message msg) 
    	{
    		EntryViewHost ev = relatedEntryView.get();

    		if (ev != null)
    		{
	    		Parcelable[] events = null;

	    		// Load data from the mailbox.
	    		Bundle data = null;

	    		try
	    		{
	    			data = msg.getData();
	    		}
	    		catch (Exception ex)
	    		{
	    			// If the message data cannot be read, the message is dropped without hiding
	    			// the progress row.
	    			return;
	    		}
	    		
	    		switch (msg.what) 
	    		{
	    			// Comments returned from the service.
	    			case Messenger.COMMENTS_COMPLETE:
	    				// Sets the bundle's class loader so the parcelled comments can be
	    				// unmarshalled.
	    				data.setClassLoader(AccountContainer.class.getClassLoader());
	    				
	    				if (data.containsKey("comments"))
	    				{
	    					events = data.getParcelableArray("comments");
	    				}
	    				
	    				// Make sure we have an arraylist of comments.
	    				if (ev.comments == null)
	    				{
	    					ev.comments = new ArrayList<Comment>();
	    				}
	    				
	    				// Load in new comments.
	    				if (events != null)
	    				{
		    				// Each incoming comment is compared by talk id against the whole held
		    				// list. With held ids 5 and 6 and incoming 6 and 7, only 7 is
		    				// appended, after the existing comments.
		    				for (Parcelable thisParcelable : events)
		    				{
		    					// Are we a duplicate?
		    					boolean itemExists = false;
		    					for (Comment thisComment : ev.comments)
		    					{
		    						if (thisComment.getTalkId() == ((Comment)thisParcelable).getTalkId())
		    						{
		    							itemExists = true;
		    							break;
		    						}
		    					}
		    					
		    					if (!itemExists)
		    					{
		    						ev.comments.add((Comment)thisParcelable);
		    					}
		    				}
		    				
		    				// Update the tab.
		    				ev.updateCommentTab();
	    				}
	    				
	    				// Runs even when the bundle had no comments key, so the progress row
	    				// always goes away once the fetch completes.
	    				ev.fragmentComments.hideProgressRow();
	    				ev.fragmentComments.parseComments();
	    				
	    				break;
	    		}
    		}
    	}
    }

}
