/*
 * Lists the stored accounts from an Account cursor, with each row showing the account id in a
 * hidden field, the username, a logo for its service and a delete button. Tapping a row opens the
 * authenticator with that account id, and the add menu item opens it without an id. Any return
 * from the authenticator rebuilds the list. A delete tap first stores the row's id in selectedItem
 * and then shows DialogConfirm. The confirmation calls back doPositiveClick to delete that account
 * or doNegativeClick to drop it, so the id must be set before the dialog appears.
 */
package com.bravatra.eljay.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.dialog.DialogConfirm;

/**
 * Implementing IConfirmActivity is what lets DialogConfirm call doPositiveClick and
 * doNegativeClick on this activity.
 */
public class Accounts extends SherlockFragmentActivity implements IConfirmActivity {
	private static final String LOG_LABEL = "ElJay-Accounts";
	
	private AccountListAdapter listAdapter = null;
	/**
	 * Id of the account awaiting delete confirmation, where 0 means none; it is set by a row's
	 * delete button and reset to 0 by both confirmation callbacks.
	 */
	private int selectedItem = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.accounts);
		setTitle(R.string.accounts_title_accounts);
		
		ListView lv = (ListView) findViewById(R.id.account_list);
		
		resetListView();
		
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The id comes from the row's item_id text rather than from position or the id
				// argument; a row showing "3" sends account_id as the Integer 3.
				TextView itemId = (TextView) v.findViewById(R.id.item_id);
				Intent i = Activities.getIntent(Activities.AUTHENTICATOR);
				i.putExtra("account_id", Integer.valueOf(itemId.getText().toString()));
				// onActivityResult ignores the request and result codes, so the list reloads after
				// every return, including a cancelled one.
				Accounts.this.startActivityForResult(i, Activities.ACCOUNTS);
			}
		});
		
		ElJayState.activeContext = this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accounts, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button closes the screen in the same way as the done item.
			case android.R.id.home: {
				finish();
			} break;
			case R.id.accounts_menu_add: {
				Intent i = Activities.getIntent(Activities.AUTHENTICATOR);
				startActivityForResult(i, Activities.ACCOUNTS);
			} break;
			case R.id.accounts_menu_done: {
				finish();
			} break;
			default: {
				// Unhandled items go to the superclass and its answer is returned; handled items
				// reach the return true below.
				return super.onMenuItemSelected(featureId, item);
			}
		}
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		resetListView();
	}
	
	public void doPositiveClick() {
		// The delete runs first and the list is rebuilt right after, so the removed row disappears
		// before selectedItem is cleared.
		new Account(this).delete(selectedItem);
		resetListView();
		selectedItem = 0;
	}
	
	public void doNegativeClick() {
		selectedItem = 0;
	}
	
	/**
	 * Each call builds a fresh cursor and adapter rather than swapping the cursor; the old cursor
	 * is closed.
	 */
	private void resetListView() {
		ListView lv = (ListView) findViewById(R.id.account_list);
		// The previous cursor is closed before a new one is queried, and the new cursor and
		// adapter replace the old ones together.
		if (listAdapter != null && listAdapter.getCursor() != null) listAdapter.getCursor().close();
		Cursor c = new Account(this).getAccountCursor();
		listAdapter = new AccountListAdapter(this, c);
		lv.setAdapter(listAdapter);
	}
	
	public class AccountListAdapter extends CursorAdapter {
		private LayoutInflater inflater = Accounts.this.getLayoutInflater();
		
		public AccountListAdapter(Context context, Cursor c) {
			// The third argument true turns on CursorAdapter's automatic requery when the cursor's
			// content changes.
			super(context, c, true);
		}
		
		@Override
		public void bindView(View convertView, Context c, final Cursor cursor) {
			// If any of the three columns is missing, getColumnIndexOrThrow throws
			// IllegalArgumentException; that is caught and the row is left unbound.
			try {
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
				String service = cursor.getString(cursor.getColumnIndexOrThrow("service"));
				
				TextView rowId = (TextView) convertView.findViewById(R.id.item_id);
				TextView rowText = (TextView) convertView.findViewById(R.id.item_label);
				ImageView rowImage = (ImageView) convertView.findViewById(R.id.item_icon);
				Button rowDelete = (Button) convertView.findViewById(R.id.item_delete);
				
				// A service matching none of the four names leaves drawable at 0, so no logo
				// resource is chosen.
				int drawable = 0;
				
				if (service.equals("LIVEJOURNAL")) {
					drawable = R.drawable.logo_livejournal;
				} else if (service.equals("DEADJOURNAL")) {
					drawable = R.drawable.logo_deadjournal;
				} else if (service.equals("INSANEJOURNAL")) {
					drawable = R.drawable.logo_insanejournal;
				} else if (service.equals("DREAMWIDTH")) {
					drawable = R.drawable.logo_dreamwidth;
				}
				
				rowId.setText(String.valueOf(id));
				rowText.setText(username);
				
				rowImage.setScaleType(ImageView.ScaleType.FIT_XY);
				rowImage.setImageResource(drawable);
				
				rowDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The id is read from the button's parent LinearLayout, so the layout must
						// keep the button and item_id as children of that same LinearLayout.
						TextView itemId = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.item_id);
						selectedItem = Integer.valueOf(itemId.getText().toString());
						DialogConfirm.showDialog(Accounts.this, getString(R.string.accounts_title_accounts), getString(R.string.accounts_confirm_delete_message));
					}
				});
				// A focusable button inside a list row would take focus from the row and stop the
				// list's item clicks, so it is made non-focusable.
				rowDelete.setFocusable(false);
			} catch (IllegalArgumentException iae) {
				
			}
		}
		
		@Override
		public View newView(Context c, Cursor cursor, ViewGroup parent) {
			// newView only inflates the row layout; all data is filled in by bindView, which also
			// runs for recycled rows.
			return inflater.inflate(R.layout.subview_accountlist, parent, false);
		}
	}
}
