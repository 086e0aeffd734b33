/*
 * Reads a login reply: the default picture URL, the picture keyword and URL arrays, the moods and
 * the friend groups. Moods and groups are converted into Android Bundles. If a moods or groups
 * array is missing or malformed, the exception is printed and the bundle holds whatever was added
 * before the failure.
 */
package com.bravatra.eljay.lj.transit;

import android.os.Bundle;

import com.bravatra.eljay.lj.Response;

import java.util.ArrayList;
import java.util.Map;

public class LoginResponse extends Response {
	
	public String getUserPic() {
		String userPic = null;
		// Returns null when the login failed or the reply has no default picture.
		if(isSuccess() && this.hasValue("defaultpicurl")) {
			userPic = this.getString("defaultpicurl");
		}
		return userPic;
	}

	
	public boolean hasPictures() {
		return this.hasValue("pickws") && this.hasValue("pickwurls");
	}
	
	public String[] getPictureKeywords() {
		return this.getStringArray("pickws");
	}
	
	public String[] getPictureUrls() {
		return this.getStringArray("pickwurls");
	}
	
	
	public boolean hasMoods() {
		return this.hasValue("moods");
	}
	
	public ArrayList<String> getMoodList() {
		ArrayList<String> moodList = new ArrayList<String>();
		Bundle moodBundle = getMoodBundle();
		
		// Each item is "id|name", for example id 5 and name "happy" give "5|happy"; the order
		// follows the Bundle's key set, not the reply.
		for(String id : moodBundle.keySet()) {
			moodList.add(id + "|" + moodBundle.getString(id));
		}
		
		return moodList;
	}
	
	public Bundle getMoodBundle() {
		Bundle b = new Bundle();
		try {
			Object[] moods = (Object[]) this.getValue("moods");
			for(Object mood : moods) {
				@SuppressWarnings("unchecked")
				Map<String, Object> moodMap = (Map<String, Object>) mood;
				// Moods are keyed by id as a string, so a repeated id keeps the later name; a
				// missing "moods" value throws on the null array and gives an empty bundle.
				b.putString( String.valueOf(moodMap.get("id")), (String)moodMap.get("name") );
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	
	public boolean hasFriendGroups() {
		return this.hasValue("friendgroups");
	}
	
	public Bundle getFriendGroupBundle() {
		Bundle filterBundle = new Bundle();
		try {
			Object[] filters = (Object[]) this.getValue("friendgroups");
			for(Object filterObj : filters) {
				@SuppressWarnings("unchecked")
				Map<String, Object> filter = (Map<String, Object>) filterObj;
				// Groups are keyed by name, so two groups with the same name keep only the later
				// id.
				filterBundle.putInt( (String)filter.get("name"), (Integer)filter.get("id") );
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return filterBundle;
	}
	
}
