/*
 * Builds the parent's map but sends it as "getreadpage", and removes "parseljtags" and any
 * "groupmask", so the filter setting has no effect here.
 */
package com.bravatra.eljay.lj.transit;

import java.util.Map;

public class GetFriendsPageRequestDreamwidth extends GetFriendsPageRequest {
	
	
	public GetFriendsPageRequestDreamwidth() {
		super();
	}

	@Override
	public String getRpcMethod() {
		return "getreadpage";
	}
	
	@Override
	public Map<String, String> getRequest() {
		// The parent fills the shared map first, so the removals below act on its result and leave
		// itemshow, skip and lastsync in place.
		super.getRequest();
		startRequest.remove("parseljtags");
		
		if(startRequest.containsKey("groupmask")) {
			startRequest.remove("groupmask");
		}
		
		return startRequest;
	}
	

}
