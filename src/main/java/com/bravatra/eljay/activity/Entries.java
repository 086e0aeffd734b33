/*
 * Shows the current account's journal entries as a growing list of inflated rows, loads them in
 * batches on background threads, and lets the user view, edit or delete each one. getNextEntries
 * starts a ThreadWaiter with the number of entries already held as the skip count. Replies come
 * back through the messenger to EntriesHandler, which appends new posts and clears the in-flight
 * flag. The activity and the handler share the gettingEntries flag, the entries list and the
 * thread fields, so clearEntries resets them together before any reload after an account change, a
 * delete or an edit. A delete goes through a confirm dialog, then a second worker thread, with a
 * progress dialog shown until the handler receives the delete reply.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.dialog.DialogConfirm;
import com.bravatra.eljay.dialog.DialogProgress;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.thread.ThreadWaiter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class Entries extends SherlockFragmentActivity implements IAccountActivity, IConfirmActivity, IProgressActivity
{
    private static final String LOG_LABEL = "ElJay-Entries";
    
    /**
     * Receives background results on the thread that created it in onCreate. The weak reference
     * keeps a pending message from holding a destroyed activity, and messages that arrive after
     * the activity is collected are dropped.
     */
    private static class EntriesHandler extends Handler
    {
        private WeakReference<Entries> relatedEntries;
        
        public EntriesHandler(Entries entries)
        {
            relatedEntries = new WeakReference<Entries>(entries);
        }
        
        private Entries getRelatedEntries()
        {
            return relatedEntries.get();
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            if (getRelatedEntries() != null)
            {
                Bundle b = msg.getData();
                // Setting the class loader lets the bundle unparcel the app's own Parcelable
                // types, such as the account and the posts.
                b.setClassLoader(AccountContainer.class.getClassLoader());
                
                switch (msg.what)
                {
                    case Messenger.ENTRIES_COMPLETE:
                        messageEntriesComplete(b);
                        break;
                    case Messenger.TIME_EXPIRED:
                        messageTimeExpired();
                        break;
                    case Messenger.DELETE_COMPLETE:
                        messageDeleteComplete(b);
                        break;
                }
            }
        }
        
        private void messageEntriesComplete(Bundle b)
        {
            Entries relatedEntries = getRelatedEntries();
            
            // Stops the worker once its batch has arrived.
            if ((relatedEntries.entryThread != null) && (relatedEntries.entryThread.isAlive()))
            {
                relatedEntries.entryThread.interrupt();
            }
            
            // Clearing the flag allows the next getNextEntries call; it is set again below if the
            // batch added nothing.
            relatedEntries.gettingEntries = false;
            
            Parcelable[] entries = null;
            
            if (b.containsKey("entries"))
            {
                entries = b.getParcelableArray("entries");
            }
            
            // The list is null on the first batch and after clearEntries, so it is created here
            // when needed.
            if (relatedEntries.entries == null)
            {
                relatedEntries.entries = new ArrayList<Post>();
            }
            
            int numAdded = 0;
            if (entries != null)
            {
                for (Parcelable entry : entries)
                {
                    boolean itemExists = false;
                    // Posts already present are matched by item id and skipped, so an overlapping
                    // batch adds only new rows. For example, holding ids 5 and 6 and receiving 6
                    // and 7 appends just 7.
                    for (Post existingEntry : relatedEntries.entries)
                    {
                        if (existingEntry.getItemId() == ((Post) entry).getItemId())
                        {
                            itemExists = true;
                            break;
                        }
                    }
                    
                    if (!itemExists)
                    {
                        relatedEntries.entries.add((Post) entry);
                        relatedEntries.addViewFromPost((Post) entry);
                        numAdded++;
                    }
                }
            }
            
            relatedEntries.setSupportProgressBarIndeterminateVisibility(false);
            
            // Leaving gettingEntries true when nothing new arrived makes getNextEntries a no-op
            // until clearEntries. This stops further fetching once the list is exhausted.
            if (numAdded == 0)
            {
                relatedEntries.gettingEntries = true;
            }
        }
        
        private void messageDeleteComplete(Bundle b)
        {
            Entries relatedEntries = getRelatedEntries();
            
            // The thread and the dialog may already be gone, so failures here are ignored.
            try
            {
                relatedEntries.deleteThread.interrupt();
                DialogProgress.removeProgressDialog(relatedEntries);
            }
            catch (Exception e)
            {
            }
            
            boolean result = b.getBoolean("result");
            
            // A successful delete reloads the whole list from the start instead of removing one
            // row.
            if (result)
            {
                relatedEntries.clearEntries();
                relatedEntries.getNextEntries();
            }
            else
            {
                String error = b.getString("error");
                if (error == null)
                {
                    // A missing error string falls back to this label in the toast.
                    error = "Unknown";
                }
                Toast.makeText(relatedEntries.getApplicationContext(), relatedEntries.getString(R.string.delete_fail) + ": " + error, Toast.LENGTH_LONG).show();
            }
        }
        
        private void messageTimeExpired()
        {
            Entries relatedEntries = getRelatedEntries();
            
            // A batch that could not be sent is asked for again.
            if (relatedEntries.gettingEntries)
            {
                relatedEntries.gettingEntries = false;
                relatedEntries.setSupportProgressBarIndeterminateVisibility(true);
                relatedEntries.getNextEntries();
            }
        }
    }
    
    /**
     * Bound in onStart through FlowHelper.doBind and passed to every ThreadWaiter. It is also used
     * to send cancel messages and to unbind in onDestroy.
     */
    private Messenger messenger = null;
    /**
     * Worker for the current batch. It is interrupted on completion, back, destroy, account change
     * and clear.
     */
    private Thread entryThread = null;
    private Thread deleteThread = null;
    /**
     * Loaded posts in display order. Its size is the skip count for the next batch, and it is null
     * before the first batch and after clearEntries.
     */
    private ArrayList<Post> entries = null;
    /**
     * The post chosen for deletion, held between the context menu and the confirm dialog's answer.
     */
    private Post activePost = null;
    /**
     * True while a batch is in flight. It is also left true after an empty batch, which stops
     * further fetching.
     */
    private boolean gettingEntries = false;
    /**
     * Item id of the row whose menu was last opened; the context menu items read it.
     */
    private long selectedItemId = 0;
    private Handler mHandler = null;
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Binding happens on every start, using the handler that onCreate created earlier.
        messenger = FlowHelper.doBind(this, messenger, mHandler);
        
        // Fetches only when nothing was restored, so recreating the activity with a saved list
        // does not reload it.
        if (entries == null)
        {
            getNextEntries();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The window feature must be requested before super.onCreate and setContentView for the
        // action bar spinner to be available.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entries);
        setSupportProgressBarIndeterminateVisibility(false);
        setTitle(R.string.main_my_entries);
        mHandler = new EntriesHandler(this);
        
        ElJayState.activeContext = this;
        if (savedInstanceState != null)
        {
            // Restored posts get their rows rebuilt here, because the inflated layout starts
            // empty.
            entries = savedInstanceState.getParcelableArrayList("entries");
            Post entry = null;
            
            if (entries != null)
            {
                Iterator<Post> entryList = entries.iterator();
                while (entryList.hasNext())
                {
                    entry = entryList.next();
                    addViewFromPost(entry);
                }
            }
        }
        
        FlowHelper.prepareAccountActionBar(this);
        FlowHelper.initAds(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // This may store null if no batch has arrived yet; onCreate checks for that.
        savedInstanceState.putParcelableArrayList("entries", entries);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On platforms before Eclair, the first back press is routed to onBackPressed by hand.
        // super still handles the key afterwards.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            onBackPressed();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed()
    {
        try
        {
            // Both calls are wrapped because the thread or the messenger may still be null.
            // ENTRIES_CANCEL is sent to the messenger alongside the interrupt.
            entryThread.interrupt();
            messenger.dispatchMessage(Messenger.ENTRIES_CANCEL);
        }
        catch (Exception e)
        {
        }
        
        finish();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancels any in-flight fetch, then unbinds from the service. Each step ignores failures
        // because the fields may still be null.
        try
        {
            entryThread.interrupt();
            messenger.dispatchMessage(Messenger.ENTRIES_CANCEL);
        }
        catch (Exception e)
        {
        }
        
        super.onDestroy();
        
        try
        {
            if ((messenger != null) && (messenger.mConnection != null))
            {
                unbindService(messenger.mConnection);
            }
        }
        catch (Exception e)
        {
            Log.d(LOG_LABEL, "Unable to unbind from service.");
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.entries_context, menu);
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.entries_edit:
                // selectedItemId is set by the row's long click or its more image just before the
                // menu opens.
                dispatchEntryEdit(selectedItemId);
                return true;
            case R.id.entries_view:
                dispatchEntryView(selectedItemId);
                return true;
            case R.id.entries_delete:
                // The post is held until the dialog answers through doPositiveClick or
                // doNegativeClick.
                activePost = getEntryByItemId(selectedItemId);
                DialogConfirm.showDialog(this, getString(R.string.delete), getString(R.string.confirm_delete));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public Activity getActivity()
    {
        return this;
    }
    
    @Override
    public void onReturnAccount(AccountContainer account)
    {
        try
        {
            // The thread is interrupted first, then the reference is dropped and the cancel
            // message is sent. The cancel is sent only if a thread had been started.
            if (entryThread != null)
            {
                entryThread.interrupt();
            }
        }
        catch (Exception e)
        {
        }
        
        try
        {
            if (entryThread != null)
            {
                entryThread = null;
                messenger.dispatchMessage(Messenger.ENTRIES_CANCEL);
            }
        }
        catch (Exception e)
        {
        }
        
        // Rows and the list are reset before the first batch for the new account is loaded.
        clearEntries();
        
        getNextEntries();
    }
    
    private void clearEntries()
    {
        // Nulling the list makes the next fetch start again with skip 0, and clearing the flag lets
        // it run even after a batch that added nothing.
        entries = null;
        gettingEntries = false;
        try
        {
            entryThread.interrupt();
            messenger.dispatchMessage(Messenger.ENTRIES_CANCEL);
        }
        catch (Exception e)
        {
        }
        
        LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_entries);
        View subview = null;
        
        // Children are removed from the highest index down, so removing one does not shift the
        // ones still to be visited.
        for (int index = masterLayout.getChildCount(); index >= 0; index--)
        {
            subview = masterLayout.getChildAt(index);
            masterLayout.removeView(subview);
        }
    }
    
    public void getNextEntries()
    {
        Bundle b;
        int skipItems;
        
        // While a batch is in flight, further calls do nothing. The flag is cleared by
        // messageEntriesComplete and clearEntries.
        if (!gettingEntries)
        {
            b = new Bundle();
            skipItems = 0;
            
            showProgressRow();
            
            gettingEntries = true;
            
            // The skip count equals the number of posts already held, e.g. 20 loaded posts ask for
            // items after the first 20.
            if (entries != null)
            {
                skipItems = entries.size();
            }
            
            b.putInt("skip_items", skipItems);
            b.putParcelable("account", ElJayState.getAccountContainer());
            
            // The waiter gets the application context, the request bundle and the messenger, with
            // ENTRIES_START as its message code.
            entryThread = new ThreadWaiter(getApplicationContext(), b, messenger, Messenger.ENTRIES_START);
            entryThread.start();
        }
    }
    
    public void addViewFromPost(Post post)
    {
        final Post fPost = post;
        View row;
        LinearLayout masterLayout = (LinearLayout) findViewById(R.id.master_layout_entries);
        row = LayoutInflater.from(getApplicationContext()).inflate(R.layout.subview_entry, masterLayout, false);
        
        TextView subject = (TextView) row.findViewById(R.id.text_subject);
        TextView summary = (TextView) row.findViewById(R.id.text_summary);
        TextView itemid = (TextView) row.findViewById(R.id.hidden_itemid);
        
        SharedPreferences userSettings;
        userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is stored as a string. Only a size other than the default 14 is applied,
        // e.g. "18" sets both text views to 18sp.
        int textSize = Integer.valueOf(userSettings.getString("text_size", "14"));
        if (textSize != 14)
        {
            subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        
        try
        {
            if (post.hasSubject())
            {
                subject.setText(post.getSubject());
            }
            if (post.hasBody())
            {
                String summaryText = Html.fromHtml(post.getBodyCleaned()).toString();
                // The body is stripped of HTML and cut to its first 160 characters for the
                // summary, so a 200-character body shows 160.
                if (summaryText.length() > 160)
                {
                    summaryText = summaryText.substring(0, 160);
                }
                summary.setText(summaryText);
            }
            // The item id is kept in a hidden view so that the click handler can read it back.
            if (post.getItemId() > 0)
            {
                itemid.setText(String.valueOf(post.getItemId()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        LinearLayout container = (LinearLayout) row.findViewById(R.id.layout_container);
        // The row turns gray while pressed and clears on release, outside touch or cancel.
        // Returning false lets click and long-click handling still run.
        container.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.GRAY);
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                
                return false;
            }
        });
        container.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextView itemid = (TextView) v.findViewById(R.id.hidden_itemid);
                dispatchEntryView(Integer.valueOf((itemid.getText().toString())));
            }
        });
        
        container.setOnLongClickListener(new View.OnLongClickListener()
        {
            
            public boolean onLongClick(View v)
            {
                // The captured post supplies the id, so the menu acts on this row rather than on
                // whichever row was inflated last.
                selectedItemId = fPost.getItemId();
                openContextMenu(v);
                return true;
            }
        });
        
        ImageView imageMore = (ImageView) container.findViewById(R.id.image_more);
        imageMore.setOnClickListener(new View.OnClickListener()
        {
            
            public void onClick(View v)
            {
                selectedItemId = fPost.getItemId();
                openContextMenu(v);
            }
        });
        
        masterLayout.addView(row);
        // Each row registers for the context menu that openContextMenu shows from the long click
        // or the more image.
        registerForContextMenu(row);
    }
    
    public void dispatchEntryView(long itemId)
    {
        // The post is looked up in the loaded list; an unknown id starts nothing.
        Post entry = getEntryByItemId(itemId);
        
        if (entry != null)
        {
            Intent i = Activities.getIntent(Activities.ENTRY_VIEW);
            i.putExtra("entry", entry);
            startActivity(i);
        }
    }
    
    public void dispatchEntryEdit(long itemId)
    {
        Post entry = getEntryByItemId(itemId);
        
        if (entry != null)
        {
            Intent i = Activities.getIntent(Activities.ENTRY);
            i.putExtra("post", entry);
            // Started for a result with request code ENTRY, so onActivityResult can reload the
            // list after an edit.
            startActivityForResult(i, Activities.ENTRY);
        }
    }
    
    public Post getEntryByItemId(long itemId)
    {
        // Linear search by item id over the loaded list, which must be non-null. It returns the
        // first match, or null if none matches.
        Iterator<Post> entryList = entries.iterator();
        Post post = null;
        
        while (entryList.hasNext())
        {
            post = entryList.next();
            if (post.getItemId() == itemId)
            {
                return post;
            }
        }
        
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        FlowHelper.onActionBarReturn(this);
        // Request code ENTRY matches dispatchEntryEdit. After a successful edit, the list is reloaded
        // from the start.
        if ((resultCode == RESULT_OK) && (requestCode == Activities.ENTRY))
        {
            try
            {
                clearEntries();
                getNextEntries();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void showProgressRow()
    {
        setSupportProgressBarIndeterminateVisibility(true);
    }
    
    public void doPositiveClick()
    {
        if (activePost != null)
        {
            // The progress dialog stays up until the handler's delete reply removes it.
            DialogProgress.showProgressDialog(this, getString(R.string.deleting), getString(R.string.deleting), true);
            
            // The delete request carries the post and the current account.
            Bundle postBundle = new Bundle();
            postBundle.putParcelable("post", activePost);
            postBundle.putParcelable("account", ElJayState.getAccountContainer());
            
            deleteThread = new ThreadWaiter(getApplicationContext(), postBundle, messenger, Messenger.DELETE_START);
            deleteThread.start();
            
            // Cleared once the delete has started, so a repeated positive click does nothing.
            activePost = null;
        }
    }
    
    public void doNegativeClick()
    {
        // Declining simply forgets the pending post.
        activePost = null;
    }

	@Override
	public void doProgressCancel() {
		// Interrupts the delete worker, ignoring a null thread, then tells the service to cancel
		// the delete.
		try
        {
			deleteThread.interrupt();
        }
        catch (Exception e)
        {
        }
			
		messenger.dispatchMessage(Messenger.DELETE_CANCEL);	
	}
}
