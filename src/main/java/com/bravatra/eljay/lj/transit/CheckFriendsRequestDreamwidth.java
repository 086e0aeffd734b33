/*
 * Sends the same parameters as its parent, including the lastupdate marker, but as
 * "checkforupdates".
 */
package com.bravatra.eljay.lj.transit;

public class CheckFriendsRequestDreamwidth extends CheckFriendsRequest {
	
	@Override
	public String getRpcMethod() {
		return "checkforupdates";
	}

}
