/*
 * Client for a journal service whose friends-style calls use their own request and response types.
 * Login runs the inherited login and then, on success, fetches trust groups and wraps both
 * results. Friend checks and friends-page reads go through service-specific request classes but
 * the inherited call method. An exception in any of these calls is printed and yields false or the
 * response object already built, rather than propagating.
 */
package com.bravatra.eljay.lj;

import android.util.Log;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.lj.transit.CheckFriendsRequestDreamwidth;
import com.bravatra.eljay.lj.transit.CheckFriendsResponse;
import com.bravatra.eljay.lj.transit.GetFriendsPageRequestDreamwidth;
import com.bravatra.eljay.lj.transit.GetFriendsPageResponse;
import com.bravatra.eljay.lj.transit.GetFriendsPageResponseDreamwidth;
import com.bravatra.eljay.lj.transit.LoginResponse;
import com.bravatra.eljay.lj.transit.LoginResponseDreamwidth;
import com.bravatra.eljay.lj.transit.TrustGroupRequest;
import com.bravatra.eljay.lj.transit.TrustGroupResponse;

public class Dreamwidth extends AbstractClient
{
	private static final String LOG_LABEL = "ElJay-Dreamwidth";
	
	public Dreamwidth(AccountContainer account) {
		super(account);
	}

	@Override
	public String getUrl() {
		return "www.dreamwidth.org";
	}
	
	@Override
	public String getWebUrl() {
		return "http://%username%.dreamwidth.org/%entryId%.html";
	}
	
	@Override
	public boolean supportsFriendsPage() {
		return false;
	}
	
	@Override
	public boolean supportsMessages() {
		return false;
	}

	@Override
	public boolean supportsFoaf() {
		return false;
	}
	
	@Override
	public boolean supportsCurrentLocation() {
		return true;
	}
	
	@Override
	public boolean supportsFotoBuilder() {
		return false;
	}
    
    @Override
    public LoginResponse login(int lastMood, boolean sendUserpics)
    {
    	// Trust groups are only requested after a successful login. If that second call fails, the
    	// plain login response is returned and the error is only logged.
    	LoginResponse response = super.login(lastMood, sendUserpics);
    	
    	if (response.isSuccess())
    	{
	    	// Get Trust Group Listing
	    	TrustGroupResponse tgResponse = this.getTrustGroups();
	    	if (tgResponse.isSuccess())
	    	{
	    		response = new LoginResponseDreamwidth(response, tgResponse);
	    	} else {
	    		Log.d(LOG_LABEL, tgResponse.getError());
	    	}
    	}
    	return response;
    }
	
	/**
	 * Returns false when the call throws or the response reports failure. Only on success is
	 * setStateLastUpdate called before reading whether new entries exist.
	 */
	@Override
	public Boolean checkFriends()
	{
		CheckFriendsRequestDreamwidth request = new CheckFriendsRequestDreamwidth();
		CheckFriendsResponse response = new CheckFriendsResponse();
		try {
			call(request.getRpcMethod(), request.getRequest(), response);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		Boolean b = false;
		if (response.isSuccess())
		{
			response.setStateLastUpdate();
			b = response.hasNewEntries();
		}
		
		return b;
	}
	
	public TrustGroupResponse getTrustGroups()
	{
		TrustGroupRequest gtr = new TrustGroupRequest();
		TrustGroupResponse response = new TrustGroupResponse();
		try {
			call(gtr.getRpcMethod(), gtr.getRequest(), response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Copies the paging values, client context and account into the request. The response is
	 * returned even if the call threw, in which case it holds whatever was set before the failure.
	 */
	@Override
	public GetFriendsPageResponse getFriendsPage(int itemsToReturn, int itemsToSkip, int sinceTimestamp, String filter)
	{
		GetFriendsPageRequestDreamwidth friendRequest = new GetFriendsPageRequestDreamwidth();
		
		friendRequest.setItemsToShow(itemsToReturn);
		friendRequest.setItemsToSkip(itemsToSkip);
		friendRequest.setSinceTimestamp(sinceTimestamp);
		friendRequest.setContext(getContext());
		friendRequest.setAccount(getAccountContainer());
		
		GetFriendsPageResponse response = new GetFriendsPageResponseDreamwidth();
		try {
			call(friendRequest.getRpcMethod(), friendRequest.getRequest(), response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
}
