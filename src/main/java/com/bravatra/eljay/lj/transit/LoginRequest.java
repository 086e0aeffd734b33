/*
 * Builds the "login" parameter map from three opt-in settings, each of which adds one key when
 * enabled. setLastMood also enables mood retrieval, so calling it alone is enough to send
 * "getmoods". Keys are only ever added, never removed.
 */
package com.bravatra.eljay.lj.transit;

import com.bravatra.eljay.lj.Request;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends Request {

	private HashMap<String, String> startRequest;
	
	/**
	 * The value sent as "getmoods" is lastMood, which is 0 until setLastMood is called.
	 */
	private boolean retrieveMoods = false;
	private int lastMood = 0;

	private boolean getPictureUrls = false;
	private boolean getPictureKeywords = false;

	public LoginRequest() {
		startRequest = new HashMap<String, String>();
	}
	
	/**
	 * The given map is cast rather than copied, so it must be a HashMap at runtime.
	 */
	public LoginRequest(Map<String, String> startRequest) {
		this.startRequest = (HashMap<String, String>) startRequest;
	}

	@Override
	public String getRpcMethod() {
		return "login";
	}

	@Override
	public Map<String, String> getRequest() {
		
		// For example, setLastMood(42) sends getmoods "42", while setRetrieveMoods(true) alone
		// sends "0".
		if(retrieveMoods) {
			startRequest.put("getmoods", String.valueOf(lastMood));
		}
		
		if(getPictureUrls) {
			startRequest.put("getpickwurls", "1");
		}
		
		if(getPictureKeywords) {
			startRequest.put("getpickws", "1");			
		}
		
		return startRequest;
	}

	
	public boolean isRetrieveMoods() {
		return retrieveMoods;
	}

	/**
	 * Turning this off after setLastMood stops "getmoods" from being sent but keeps the stored
	 * lastMood.
	 */
	public void setRetrieveMoods(boolean retrieveMoods) {
		this.retrieveMoods = retrieveMoods;
	}

	public int getLastMood() {
		return lastMood;
	}

	public void setLastMood(int lastMood) {
		this.retrieveMoods = true;
		this.lastMood = lastMood;
	}

	public boolean isGetPictureUrls() {
		return getPictureUrls;
	}

	public void setGetPictureUrls(boolean getPictureUrls) {
		this.getPictureUrls = getPictureUrls;
	}

	public boolean isGetPictureKeywords() {
		return getPictureKeywords;
	}

	public void setGetPictureKeywords(boolean getPictureKeywords) {
		this.getPictureKeywords = getPictureKeywords;
	}

}
