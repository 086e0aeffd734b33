/*
 * Base for RPC requests: subclasses give the method name and parameter map, and getBundle copies
 * that map into a Bundle of strings.
 */
package com.bravatra.eljay.lj;

import android.os.Bundle;

import java.util.Map;
import java.util.Set;

public abstract class Request {
	
	abstract public String getRpcMethod();
	abstract public Map<String, String> getRequest();
	
	public Bundle getBundle()
	{
		Bundle b = new Bundle();
		Map<String, String> request = getRequest();
		Set<String> keys = request.keySet();
		for (String key : keys)
			b.putString(key, request.get(key));
			
		return b;
	}
}
