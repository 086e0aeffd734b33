/*
 * Builds the parameter map for the "checkfriends" call, and stamps it with the last friend-update
 * marker from ElJayState each time the map is read.
 */
package com.bravatra.eljay.lj.transit;

import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.lj.Request;

import java.util.HashMap;
import java.util.Map;

public class CheckFriendsRequest extends Request {
	
	protected HashMap<String, String> startRequest;
	
	public CheckFriendsRequest() {
		startRequest = new HashMap<String, String>();
	}
	
	/**
	 * The given map is cast rather than copied, so it must be a HashMap at runtime, and the
	 * "lastupdate" key later lands in the caller's map.
	 */
	public CheckFriendsRequest(Map<String, String> startRequest) {
		this.startRequest = (HashMap<String, String>) startRequest;
	}
	
	@Override
	public String getRpcMethod() {
		return "checkfriends";
	}

	@Override
	public Map<String, String> getRequest() {
		String update = ElJayState.getLastFriendUpdate();
		// A null marker becomes an empty string, so "lastupdate" is present on every request.
		if(update == null) update = "";
		startRequest.put("lastupdate", update);
		return startRequest;
	}

}
