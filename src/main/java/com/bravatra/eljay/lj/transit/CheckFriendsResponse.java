/*
 * Reads the "lastupdate" marker and the "new" flag from a friend-check reply. setStateLastUpdate
 * stores the marker so the next CheckFriendsRequest sends it back.
 */
package com.bravatra.eljay.lj.transit;

import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.lj.Response;

public class CheckFriendsResponse extends Response {
	
	public String getLastUpdate() {
		return this.getString("lastupdate");
	}
	
	public void setStateLastUpdate() {
		ElJayState.setLastFriendUpdate(getLastUpdate());
	}

	public boolean hasNewEntries() {
		return (this.hasValue("new") && this.getInteger("new") == 1);
	}

}
