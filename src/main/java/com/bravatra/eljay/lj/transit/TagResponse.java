/*
 * Wraps a tag reply. isSuccess flags a reply without "tags" as bad before deferring to Response,
 * and getTags collects the tag names as strings.
 */
package com.bravatra.eljay.lj.transit;

import android.util.Log;

import com.bravatra.eljay.lj.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class TagResponse extends Response {
	
	private static final String LOG_LABEL = "ElJay-TagResponse";
	
	@Override
	public boolean isSuccess() {
		// Each call on a reply without tags logs the problem and sets the error again before the
		// parent's check.
		if(hasValue("tags") == false) {
			Log.d(LOG_LABEL, "No tags node found");
			this.setError("err_bad_response");
		}		
		return super.isSuccess();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getTags() {
		ArrayList<String> tags = new ArrayList<String>();
		
		try {
			Object[] tagArray = (Object[]) this.getValue("tags");
			if(tagArray != null) {
				for(Object tagObject : tagArray) {
					// A non-HashMap entry throws outside the inner try, which ends the loop and
					// returns the tags gathered so far.
					HashMap<String, Object> tagMap = (HashMap<String, Object>) tagObject;
					try {
						Object o = tagMap.get("name");
						
						// Numeric names arrive as Double or Integer, so 12 becomes "12" and 1.5
						// becomes "1.5"; null or any other type is skipped.
						if (o instanceof String) {
							tags.add((String) tagMap.get("name"));
						}
						else if (o instanceof Double) {
							tags.add(String.valueOf(tagMap.get("name")));
						}
						else if (o instanceof Integer) {
							tags.add(String.valueOf(tagMap.get("name")));
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return tags;
	}
	
}
