/*
 * Feeds SimpleAccount rows to an Android adapter view, rendering each through the
 * subview_accountlist_spin layout. The constructor appends one default SimpleAccount to the list
 * it is given, so the last position shows the edit-accounts label instead of an account.
 */
package com.bravatra.eljay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravatra.eljay.R;

import java.util.ArrayList;

public class SimpleAccountAdapter extends BaseAdapter {
		
	private LayoutInflater inflater;
	private ArrayList<SimpleAccount> accounts = null;
	
	public SimpleAccountAdapter(Activity context, ArrayList<SimpleAccount> accounts) {
		this.accounts = accounts;
		// This adds to the caller's own list, so getCount is one more than the number of accounts;
		// with three accounts, position 3 is the sentinel.
		this.accounts.add(new SimpleAccount());
		
		inflater = context.getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return accounts.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = inflater.inflate(R.layout.subview_accountlist_spin, parent, false);
		}
		
		TextView id;
		TextView text;
		TextView service;
		
		id = (TextView) view.findViewById(R.id.item_id);
		text = (TextView) view.findViewById(R.id.item_label);
		service = (TextView) view.findViewById(R.id.item_service);
		
		SimpleAccount account = (SimpleAccount) getItem(position);
		
		// The sentinel has id 0, so getItemId also returns 0 for it.
		if (account.isNull()) {
			id.setText("");
			text.setText(R.string.action_bar_edit_accounts);
			service.setText("");
		} else {
			id.setText(String.valueOf(account.id));
			text.setText(account.username);
			service.setVisibility(View.VISIBLE);
			service.setText(account.service);
		}
		
		return view;		
	}

}
