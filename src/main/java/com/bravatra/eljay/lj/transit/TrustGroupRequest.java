/*
 * Sends "gettrustgroups" with whatever the caller put into the map, and adds no keys of its own.
 */
package com.bravatra.eljay.lj.transit;

import com.bravatra.eljay.lj.Request;

import java.util.HashMap;
import java.util.Map;

public class TrustGroupRequest extends Request {
	
	private HashMap<String, String> startRequest;
	
	public TrustGroupRequest() {
		startRequest = new HashMap<String, String>();
	}
	
	/**
	 * The given map is cast rather than copied, so it must be a HashMap at runtime.
	 */
	public TrustGroupRequest(Map<String, String> startRequest) {
		this.startRequest = (HashMap<String, String>) startRequest;
	}

	@Override
	public String getRpcMethod() {
		return "gettrustgroups";
	}

	@Override
	public Map<String, String> getRequest() {
		return startRequest;
	}

}
