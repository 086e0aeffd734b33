/*
 * Turns the "entries" array of a friends-page reply into Post objects. getEntries returns null
 * when the value is missing or is not an array, and getEntriesAsPosts then returns an empty list.
 * Each entry is converted inside its own try, so an entry that fails a cast or lacks a needed
 * field is printed and skipped. The returned list can therefore be shorter than the array.
 */
package com.bravatra.eljay.lj.transit;

import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.lj.Response;

import java.util.ArrayList;
import java.util.Map;

public class GetFriendsPageResponse extends Response {
	
	public Object[] getEntries() {
		Object[] os = null;
		try {
			os = (Object[])this.getValue("entries");
		} catch(Exception ex) { }
		return os;
	}
	
	public ArrayList<Post> getEntriesAsPosts() {
		ArrayList<Post> l = new ArrayList<Post>();
		
		Object[] entryList = this.getEntries();
		if(entryList != null) {
			for(Object o : entryList) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> oMap = (Map<String, Object>)o;
					@SuppressWarnings("unchecked")
					Map<String, Object> oProps = (Map<String, Object>)oMap.get("props");
					Post p = new Post();
					
					// Numeric subjects and bodies can arrive as Integer and are turned into
					// strings; any other type leaves the field unset.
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
					
					// A picture URL that is not a String is ignored here instead of causing the
					// whole entry to be dropped.
					try {
						p.setUserPicture((String) oMap.get("poster_userpic_url"));
					} catch(Exception ex) { }
					
					// For a community entry (type "C"), journalname is the community and
					// postername is the author; for any other type, journal and username both come
					// from journalname. If journaltype is missing, this throws and the entry is
					// skipped.
					p.setUsername((String) oMap.get("journalname"));
					if(((String)oMap.get("journaltype")).contentEquals("C")) {
						p.setJournal(p.getUsername());
						p.setUsername((String) oMap.get("postername"));
					} else {
						p.setJournal(p.getUsername());
					}

					p.setTime((Integer)oMap.get("logtime"));
					// An entry without a "props" map throws here and is skipped.
					p.setLocation((String) oProps.get("current_location"));
					
					try {
						p.setTags((String) oProps.get("taglist"));
					} catch(Exception ex) { }
					
					p.setItemId((Integer)oMap.get("ditemid"));
					
					// A missing reply_count throws on intValue and the entry is skipped.
					p.addMetaData("replies", ((Integer)oMap.get("reply_count")).intValue());
					p.addMetaData("type", (String)oMap.get("journaltype"));

					// preformat defaults to 0 when the reply leaves the flag out.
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
