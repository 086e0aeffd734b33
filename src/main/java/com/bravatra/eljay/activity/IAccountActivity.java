/*
 * Contract for an activity hosting the account action bar: it exposes itself, its action bar and
 * menu callbacks, and receives an AccountContainer through onReturnAccount.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;

public interface IAccountActivity {
	public Activity getActivity();
	public void onReturnAccount(AccountContainer ac);
	public boolean onOptionsItemSelected(MenuItem status);
	public boolean onCreateOptionsMenu(Menu status);
	public ActionBar getSupportActionBar();
}
