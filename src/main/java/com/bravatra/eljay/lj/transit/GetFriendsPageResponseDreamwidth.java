/*
 * Converts read-page entries with the same subject, body, journal, time, type and preformat rules
 * as the parent. It reads no props, picture, tags, location, item id or reply count. Because of
 * that, entries lacking those fields are still kept here, where the parent would skip them. As in
 * the parent, any entry that throws is printed and skipped, so the list can be shorter than the
 * array.
 */
package com.bravatra.eljay.lj.transit;

import com.bravatra.eljay.lj.Post;

import java.util.ArrayList;
import java.util.Map;

public class GetFriendsPageResponseDreamwidth extends
		GetFriendsPageResponse {
	
	@Override
	public ArrayList<Post> getEntriesAsPosts() {
		ArrayList<Post> l = new ArrayList<Post>();
		
		Object[] entryList = this.getEntries();
		if(entryList != null) {
			for(Object o : entryList) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> oMap = (Map<String, Object>)o;
					Post p = new Post();
					
					Object oSubject = oMap.get("subject_raw");
					if(oSubject instanceof String) {
						p.setSubject((String) oSubject);
					} else if(oSubject instanceof Integer) {
						p.setSubject(String.valueOf(oSubject));
					}

					Object oBody = oMap.get("event_raw");
					if(oBody instanceof String) {
						p.setBody((String) oBody);
					} else if(oBody instanceof Integer) {
						p.setBody(String.valueOf(oBody));
					}
					
					p.setUsername((String) oMap.get("journalname"));
					// A missing journaltype throws here and drops the entry; type "C" swaps in
					// postername as the username.
					if(((String)oMap.get("journaltype")).contentEquals("C")) {
						p.setJournal(p.getUsername());
						p.setUsername((String) oMap.get("postername"));
					} else {
						p.setJournal(p.getUsername());
					}

					p.setTime((Integer)oMap.get("logtime"));
					
					p.addMetaData("type", (String)oMap.get("journaltype"));

					// preformat is 0 when absent.
					if(oMap.containsKey("opt_preformatted")) {
						p.addMetaData("preformat", ((Integer)oMap.get("opt_preformatted")).intValue());
					} else {
						p.addMetaData("preformat", 0);
					}
					
					l.add(p);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return l;
	}

}
