/*
 * Renders the host activity's current journal entry into a WebView as one HTML page: a styled
 * header followed by the entry body. The header is an HTML template with %%%name%%% markers, each
 * replaced with entry fields or with an empty string when a field is missing. As a side effect the
 * activity title becomes the entry's subject. Nothing is loaded when the entry has no body, and
 * any exception while building the page is printed and leaves the WebView empty.
 */
package com.bravatra.eljay.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bravatra.eljay.R;
import com.bravatra.eljay.activity.EntryViewHost;

public class EntryViewEntry extends SherlockFragment {

	public EntryViewEntry() {
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.entryviewentry, container, false);
		// The page is built once per view creation and reads the entry the host holds at that
		// moment.
		fillEntry(v);
		return v;
	}
	
	private EntryViewHost getEntryView() {
		return (EntryViewHost)getActivity();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void fillEntry(View v) {
		WebView body = (WebView)v.findViewById(R.id.web_body);
		WebSettings settings = body.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		// Not focusable by keys but focusable by touch, so taps can still reach the page.
		body.setFocusable(false);
		body.setFocusableInTouchMode(true);
		try {
			// An empty or null body skips the whole page, including the header and the title
			// change.
			if (getEntryView().entry.getBody() != null && getEntryView().entry.getBody().length() > 0) {
				String bodyData = 	"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
									"<style type=\"text/css\">" + 
									"#eljheader_container { width: 100%; border-bottom: 1px solid #888; padding-bottom: 4px; margin-bottom: 4px; }" +
									"#eljleft_pane { float: left; width: 100px; }" +
									"#eljright_pane { margin-left: 110px; }" +
									"#eljimage_container { width: 100px; height: 100px; text-align: center }" +
									".eljusername { font-weight: bold; }" +
									".eljsubject { font-style: italic; }" +
									".eljbutton { width: 110px; margin-left: -5px; font-size: 80% }" +
									"</style>" +
									"</head><body>" +
									//header
									"<div id=\"eljheader_container\">" +
									"<div id=\"eljleft_pane\">" +
									"<div id=\"eljimage_container\"><img class=\"eljicon\" src=\"%%%userpic%%%\" /></div>" +							
									"</div>" +
									"<div id=\"eljright_pane\">" +
									"<img src=\"http://l-stat.livejournal.com/img/%%%icontype%%%.gif?v=3\" width=\"17\" height=\"17\" " +
									"style=\"vertical-align: bottom; border: 0; padding-right: 1px\" /><span class=\"eljusername\">%%%username%%%</span><br />" +
									"<span class=\"eljsubject\">%%%subject%%%</span><br /><br />" +
									"%%%mood%%%%%%music%%%%%%tags%%%%%%location%%%" +
									"</div>" +
									"<div style=\"float: clear; clear: both;\"></div></div>";
				if (getEntryView().entry.getUserPicture() != null && getEntryView().entry.getUserPicture().length() > 0) {
					// String.replace swaps every occurrence, so a marker used twice in the
					// template is filled everywhere.
					bodyData = bodyData.replace("%%%userpic%%%", getEntryView().entry.getUserPicture());
				}
				if (getEntryView().entry.getSubject() != null && getEntryView().entry.getSubject().length() > 0) {
					bodyData = bodyData.replace("%%%subject%%%", getEntryView().entry.getSubject());
					// The subject also becomes the activity title, and "no subject" is used for
					// both when it is blank.
					getEntryView().setTitle(getEntryView().entry.getSubject());
				} else {
					bodyData = bodyData.replace("%%%subject%%%", "no subject");
					getEntryView().setTitle("no subject");
				}
				if (getEntryView().entry.getUsername() != null && getEntryView().entry.getUsername().length() > 0) {
					// Shows the journal name, adding the poster in brackets when they differ. For
					// example, journal "comm" with poster "bob" gives "comm (bob)".
					String fullUserString = getEntryView().entry.getJournal();
					if (!getEntryView().entry.getJournal().contentEquals(getEntryView().entry.getUsername())) {
						fullUserString += " (" + getEntryView().entry.getUsername() + ")";
					}
					bodyData = bodyData.replace("%%%username%%%", fullUserString);
					bodyData = bodyData.replace("%%%usernameroot%%%", getEntryView().entry.getUsername());
				}
				if (getEntryView().entry.getMetaData().getString("type") != null) {
					// Metadata type "C" selects the community icon name, and any other or missing
					// type selects userinfo.
					if (getEntryView().entry.getMetaData().getString("type").contentEquals("C")) {
						bodyData = bodyData.replace("%%%icontype%%%", "community");
					} else {
						bodyData = bodyData.replace("%%%icontype%%%", "userinfo");
					}
				} else {
					bodyData = bodyData.replace("%%%icontype%%%", "userinfo");
				}
				if (getEntryView().entry.getMetaData().getInt("replies") > 0) {
					int replies = getEntryView().entry.getMetaData().getInt("replies");
					// Picks the plural string for any count other than 1. For example, 3 replies
					// gives "3 " plus the comments string, while zero or fewer uses the singular
					// string with no number.
					bodyData = bodyData.replace("%%%comment%%%", String.valueOf(replies) + " " + getString(replies != 1 ? R.string.comments : R.string.comment));
				} else {
					bodyData = bodyData.replace("%%%comment%%%", getString(R.string.comment));
				}
				if (getEntryView().entry.getMood() != null && getEntryView().entry.getMood().length() > 0) {
					bodyData = bodyData.replace("%%%mood%%%", "<b>Mood:</b> " + getEntryView().entry.getMood() + "<br />");
				} else {
					bodyData = bodyData.replace("%%%mood%%%", "");
				}
				if (getEntryView().entry.getMusic() != null && getEntryView().entry.getMusic().length() > 0) {
					bodyData = bodyData.replace("%%%music%%%", "<b>Music: </b>" + getEntryView().entry.getMusic() + "<br />");
				} else {
					bodyData = bodyData.replace("%%%music%%%", "");
				}
				if (getEntryView().entry.getTags() != null && getEntryView().entry.getTags().length() > 0) {
					bodyData = bodyData.replace("%%%tags%%%", "<b>Tags: </b>" + getEntryView().entry.getTags() + "<br />");
				} else {
					bodyData = bodyData.replace("%%%tags%%%", "");
				}
				if (getEntryView().entry.getLocation() != null && getEntryView().entry.getLocation().length() > 0) {
					String locationText = getEntryView().entry.getLocation();
					// Only a location of two signed decimals separated by ", ", such as "12.5,
					// -3.25", is wrapped in an anchor to a maps search. Any other text is shown as
					// it is.
					if (locationText.matches("\\-?\\d+\\.\\d+, \\-?\\d+\\.\\d+")) {
						locationText = "<a href=\"http://maps.google.com/?daddr=" + locationText + "\">" + locationText + "</a>";
					}
					bodyData = bodyData.replace("%%%location%%%", "<b>Location: </b>" + locationText + "<br />");
				} else {
					bodyData = bodyData.replace("%%%location%%%", "");
				}
				if (getEntryView().entry.getItemId() > 0) {
					bodyData = bodyData.replace("%%%itemid%%%", String.valueOf(getEntryView().entry.getItemId()));
				}
				
				// With preformat set to 1 the body is appended unchanged. Otherwise each newline
				// becomes a br tag so line breaks survive HTML rendering.
				if (getEntryView().entry.getMetaData().getInt("preformat") == 1) {
					bodyData += getEntryView().entry.getBody();
				} else {
					bodyData += getEntryView().entry.getBody().replaceAll("\n", "<br />");
				}
				
				// A null base URL and an explicit utf-8 encoding match the charset declared in the
				// page's meta tag.
				body.loadDataWithBaseURL(null, bodyData, "text/html", "utf-8", null);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
