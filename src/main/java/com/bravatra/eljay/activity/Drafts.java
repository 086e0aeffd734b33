/*
 * Lists the saved drafts for the current account from a database cursor and hands a chosen draft
 * back to the calling activity as a result. fillDraftList builds the cursor and adapter when the
 * activity is created and again whenever onReturnAccount reports a new account pick. A tap, or the
 * context menu's edit item, goes through finishWithPost, which loads the draft by its row id, sets
 * it as the RESULT_OK extra and finishes. The delete item removes the row and requeries the shared
 * cursor. The cursor field is the one piece of state shared across methods, and onDestroy closes
 * it.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.DatabaseHelper;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Draft;
import com.bravatra.eljay.lj.Post;

import java.util.Date;

public class Drafts extends SherlockListActivity implements IAccountActivity
{
    /**
     * Replaced on each fillDraftList call. Delete requeries it, and onDestroy closes it if it is
     * still open.
     */
    private Cursor cursor = null;
    
    private static final String LOG_LABEL = "ElJay-Drafts";
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drafts);
        setTitle(R.string.drafts);
        
        fillDraftList();
        
        FlowHelper.prepareAccountActionBar(this);
        
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Long-clickable rows, together with registering the list for a context menu, let a long
        // press open the edit/delete menu.
        lv.setLongClickable(true);
        
        registerForContextMenu(lv);
        
        ElJayState.activeContext = this;
    }
    
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        FlowHelper.prepareWindow(getWindow());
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
    public void onListItemClick(ListView l, final View v, int position, final long id)
    {
        // The row id from the cursor adapter is passed straight on as the draft's database id.
        finishWithPost(id);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.drafts_context, menu);
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The menu info carries the long-pressed row's id, which both items use as the draft's
        // database id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch (item.getItemId())
        {
            case R.id.drafts_edit:
                finishWithPost(info.id);
                return true;
            case R.id.drafts_delete:
                new Draft(this).delete(info.id);
                // Requery refreshes the cursor in place, so the deleted draft drops out of the
                // list without rebuilding the adapter.
                cursor.requery();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ((cursor != null) && (!cursor.isClosed()))
        {
            cursor.close();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        FlowHelper.onActionBarReturn(this);
    }
    
    private void fillDraftList()
    {
        cursor = new Draft(this).getCursor(ElJayState.getAccountContainer());
        // The activity manages the cursor with its lifecycle, and a new cursor from a later
        // account change is managed the same way.
        startManagingCursor(cursor);
        
        // The subject column fills the first text line of each row and the date column fills the
        // second.
        SimpleCursorAdapter notes = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { "subject", "date" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        
        notes.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                // Columns below index 4 are treated as timestamps in seconds and shown as the
                // locale's date followed by its time. Returning false for the other columns leaves
                // the adapter's default text binding in place.
                if (columnIndex < 4)
                {
                    Long unixTimestamp = cursor.getLong(columnIndex);
                    // Seconds are scaled to milliseconds for Date, e.g. 60 becomes 60000.
                    Date date = new Date(unixTimestamp * 1000);
                    java.text.DateFormat systemDateformat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                    java.text.DateFormat systemTimeformat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                    
                    ((TextView) view).setText(systemDateformat.format(date) + " " + systemTimeformat.format(date));
                    return true;
                }
                else
                    return false;
            }
        });
        
        setListAdapter(notes);
    }
    
    public void finishWithPost(long id)
    {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this);
        Intent dataIntent = new Intent();
        // The id is narrowed to int for the lookup.
        Post post = new Draft(this).getByDatabaseId((int) id);
        dataIntent.putExtra("post", post);
        setResult(RESULT_OK, dataIntent);
        // Closing the helper is best effort; any failure is ignored so that finish still runs.
        try
        {
            dbHelper.close();
        }
        catch (Exception e)
        {
        }
        finish();
    }
    
    @Override
    public Activity getActivity()
    {
        return this;
    }
    
    @Override
    public void onReturnAccount(AccountContainer account)
    {
        fillDraftList();// If we get a new account pick, refresh the drafts list.
    }
}
