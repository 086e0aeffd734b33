/*
 * Reads the "trustgroups" array into a Bundle mapping each group name to its integer id. A
 * repeated name keeps the later id. A missing or malformed array is printed and yields an empty or
 * partly filled bundle.
 */
package com.bravatra.eljay.lj.transit;

import android.os.Bundle;

import com.bravatra.eljay.lj.Response;

import java.util.Map;

public class TrustGroupResponse extends Response {
	
	
	public boolean hasTrustGroups() {
		return this.hasValue("trustgroups");
	}
	
	public Bundle getTrustGroupBundle() {
		Bundle filterBundle = new Bundle();
		try {
			Object[] filters = (Object[]) this.getValue("trustgroups");
			for(Object filterObj : filters) {
				@SuppressWarnings("unchecked")
				Map<String, Object> filter = (Map<String, Object>) filterObj;
				filterBundle.putInt( (String)filter.get("name"), (Integer)filter.get("id") );
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return filterBundle;
	}
	
	

}
