/*
 * Pulls the author's name and email out of an Atom document during a SAX parse. Text is collected
 * only between the author start and end tags, and afterward getPair returns {name, email}, with
 * null for any field never seen.
 */
package com.bravatra.eljay;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AtomSaxHandler extends DefaultHandler {
	private boolean inAuthor = false;
	private String currentTag = "";
	private String name = null, email = null;
	
	public String[] getPair() {
		return new String[]{ name, email };
	}
	
	@Override
	public void startDocument() throws SAXException {}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {
		if (localName.contentEquals("author")) {
			inAuthor = true;
		}
		
		currentTag = localName;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.contentEquals("author")) {
			inAuthor = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if (!inAuthor) return; else {
			String in = new String(ch, start, length);
			
			// trim whitespace
			in = in.trim();

			if (in == null || in.contentEquals(""))
				return;
			
			// SAX may split one text node across several calls, so each trimmed piece is appended:
			// "Jo" then "hn" give "John".
			if (currentTag.contentEquals("name")) {
				if (name != null)
					in = name + in;
				
				name = in;
			} else if (currentTag.contentEquals("email")) {
				if (email != null)
					in = email + in;
				
				email = in;
			}
		}
	}
}
