/*
 * Collects paging, time and filter settings through setters and turns them into the
 * "getfriendspage" parameter map in getRequest. Zero or null settings are left out, while itemshow
 * and parseljtags are put on every call. A named filter other than "All" is looked up through
 * Filter and becomes a one-bit group mask. That lookup needs the context and account to be set
 * before getRequest is called.
 */
package com.bravatra.eljay.lj.transit;

import android.content.Context;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.lj.Request;

import java.util.HashMap;
import java.util.Map;

public class GetFriendsPageRequest extends Request {

	protected HashMap<String, String> startRequest;
	
	private int itemsToShow = 0;
	private int itemsToSkip = 0;
	private int sinceTimestamp = 0;
	private String filter = null;
	
	private Context context = null;
	private AccountContainer account = null;
	
	public GetFriendsPageRequest() {
		startRequest = new HashMap<String, String>();
	}
	
	/**
	 * The given map is cast rather than copied, so it must be a HashMap at runtime, and every key
	 * getRequest puts goes into the caller's map.
	 */
	public GetFriendsPageRequest(Map<String, String> startRequest) {
		this.startRequest = (HashMap<String, String>) startRequest;
	}
	
	@Override
	public String getRpcMethod() {
		return "getfriendspage";
	}

	@Override
	public Map<String, String> getRequest() {
		startRequest.put("parseljtags", "1");
		startRequest.put("itemshow", String.valueOf(itemsToShow));
		
		// Zero is the default and means no skip, so no "skip" key is added.
		if(itemsToSkip > 0) {
			startRequest.put("skip", String.valueOf(itemsToSkip));
		}
		
		// A timestamp of 0 is the default and adds no "lastsync" key.
		if(sinceTimestamp > 0) {
			startRequest.put("lastsync", String.valueOf(sinceTimestamp));
		}

		// A null filter or "All" means no group restriction, so no mask is computed.
		if(filter != null && !filter.equals("All")) {
			Integer filterMask = 0;
			
			try {
				if(context != null) {
					Filter f = new Filter(context);
					// Any exception from the lookup is caught below and only printed, which leaves
					// the mask at 0.
					int id = f.getMaskForFilter(account, filter);
					
					if(id > 0) {
						// the group id selects one bit of the group mask
						filterMask = 1 << id;
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// The mask is 0 when there is no context or when the lookup returns 0 or less, and
			// then no "groupmask" is sent; with id 3 the mask is 1 << 3 = 8 and "groupmask" is
			// "8".
			if(filterMask != null && filterMask > 0) {
				startRequest.put("groupmask", String.valueOf(filterMask));
			}
			
		}
		
		return startRequest;
	}

	
	public int getItemsToShow() {
		return itemsToShow;
	}

	public void setItemsToShow(int itemsToShow) {
		this.itemsToShow = itemsToShow;
	}


	public int getItemsToSkip() {
		return itemsToSkip;
	}

	public void setItemsToSkip(int itemsToSkip) {
		this.itemsToSkip = itemsToSkip;
	}

	public int getSinceTimestamp() {
		return sinceTimestamp;
	}

	public void setSinceTimestamp(int sinceTimestamp) {
		this.sinceTimestamp = sinceTimestamp;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Without a context, a named filter is ignored by getRequest.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public AccountContainer getAccount() {
		return account;
	}

	public void setAccount(AccountContainer account) {
		this.account = account;
	}

}
