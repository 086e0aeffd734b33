/*
 * Collects profile fields from a FOAF document during a SAX parse into a map that startDocument
 * creates fresh. getUserInfo therefore returns null before any parse, and after one it holds only
 * the latest parse's data. Country, city and userpic come from attributes of elements inside
 * Person; name, journal title, subtitle and bio come from their text, appended across character
 * chunks.
 */
package com.bravatra.eljay;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FoafSaxHandler extends DefaultHandler {
	private boolean inPerson = false;
	private String currentTag = "";
	private HashMap<String, String> userInfo = null;
	
	public HashMap<String, String> getUserInfo() {
		return userInfo;
	}
	
	@Override
	public void startDocument() throws SAXException {
		userInfo = new HashMap<String, String>();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {
		
		if (localName.contentEquals("Person")) {
			inPerson = true;
		} else if (inPerson) {
			if (localName.contentEquals("country")) {
				// Attributes are fetched by qualified name, so the document must use the dc and
				// rdf prefixes. A missing attribute stores null.
				userInfo.put("country", attrs.getValue("dc:title"));
			} else if (localName.contentEquals("city")) {
				userInfo.put("city", attrs.getValue("dc:title"));
			} else if (localName.contentEquals("img")) {
				userInfo.put("userpic", attrs.getValue("rdf:resource"));
			}
			
			// currentTag is set only inside Person, so text outside it matches no field.
			currentTag = localName;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Text after the Person element no longer feeds its fields.
		if (localName.contentEquals("Person")) {
			inPerson = false;
			currentTag = "";
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		String in = new String(ch, start, length);
		
		// trim whitespace
		in = in.trim();

		if (in == null || in.contentEquals(""))
			return;
		
		if (currentTag.contentEquals("name")) {
			if (userInfo.containsKey("name"))
				in = userInfo.get("name") + in;
			
			userInfo.put("name", in);
		} else if (currentTag.contentEquals("journaltitle")) {
			// Stored under "title" rather than the element name; the subtitle likewise goes under
			// "subtitle".
			if (userInfo.containsKey("title"))
				in = userInfo.get("title") + in;
			
			userInfo.put("title", in);
		} else if (currentTag.contentEquals("journalsubtitle")) {
			if (userInfo.containsKey("subtitle"))
				in = userInfo.get("subtitle") + in;
			
			userInfo.put("subtitle", in);
		} else if (currentTag.contentEquals("bio")) {
			if (userInfo.containsKey("bio"))
				in = userInfo.get("bio") + in;
			
			userInfo.put("bio", in);
		}
	}
}
