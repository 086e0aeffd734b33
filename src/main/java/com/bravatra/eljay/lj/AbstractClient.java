/*
 * Wraps an XML-RPC journal interface and two HTTP feed endpoints for one account. Subclasses
 * supply the host through getUrl and their capabilities through the supports methods. Every
 * authenticated operation first fetches a challenge without authentication, then signs its request
 * in getDefaultRequest with an MD5 of the challenge plus the stored password hash, so each
 * operation costs two round trips. Outcomes and error codes are left in the shared lastResponse
 * field for callers to read through getLastResponse. The typed transit requests go through the
 * protected call helper, while the older methods build their maps and catch faults inline.
 */
package com.bravatra.eljay.lj;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.AtomSaxHandler;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FoafSaxHandler;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.lj.transit.CheckFriendsRequest;
import com.bravatra.eljay.lj.transit.CheckFriendsResponse;
import com.bravatra.eljay.lj.transit.GetFriendsPageRequest;
import com.bravatra.eljay.lj.transit.GetFriendsPageResponse;
import com.bravatra.eljay.lj.transit.LoginRequest;
import com.bravatra.eljay.lj.transit.LoginResponse;
import com.bravatra.eljay.lj.transit.TagResponse;
import com.bravatra.eljay.util.Digest;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Basic functionality to abstract different LiveJournal cloning implementations.
 */
public abstract class AbstractClient {

	/**
	 * Tag used for every Log.d message from this class.
	 */
	private static final String LOG_LABEL = "ElJay-AbstractClient";
	/**
	 * Sent as the clientversion parameter of every request and used as the user agent for the RPC
	 * client and the feed fetches.
	 */
	private static final String VERSION = "SensicalElJay/2.1";

	/**
	 * Built once by the constructor from getConnectUrl, so the host is fixed for the life of the
	 * object and later setUsername calls never move it.
	 */
	private XMLRPCClient rpc = null;
	private Digest digest = null;
	private Context context = null;

	private String username = null;
	private String hashedPassword = null;
	/**
	 * Kept as passed in; setUsername and setHashedPassword change only the separate fields, not
	 * this container.
	 */
	private AccountContainer account = null;

	/**
	 * Replaced by nearly every public call, including the internal getChallenge, so it holds the
	 * outcome of whichever RPC ran last on this client, not necessarily the one the caller
	 * started.
	 */
	protected Response lastResponse = null;

	/*
	 * Initializing code for each client implementation actually belongs here.
	 * Subclasses may override, but should ALWAYS call super().
	 */
	public AbstractClient(AccountContainer account) {
		// Created first because setPlainPassword and getDefaultRequest both depend on it.
		digest = new Digest();
		this.account = account;
		username = account.getUsername();
		hashedPassword = account.getHashedPassword();
		// getUrl is virtual and runs here, inside the superclass constructor, before a subclass's
		// own field initializers. A subclass override must therefore return a value that does not
		// depend on its instance fields.
		setRpcClient();
		// Also calls overridable supports methods during construction, so the same rule about
		// subclass fields applies to them.
		setStateFlags();
		Log.d(LOG_LABEL, "Started " + getClass().getName() + " with URL "
				+ getConnectUrl());
	}

	/**
	 * Returns the stub URL used to access RPC & XML-ATOM services for this
	 * client.
	 * 
	 * NOTE: This method must be overridden in subclasses!
	 */
	public String getUrl() {
		return "abstract";
	}

	/**
	 * Returns the base URL used for console clients.
	 * 
	 */
	public String getWebUrl() {
		return "abstract";
	}

	/*
	 * Each client has specific features that can or cannot be supported, by
	 * default here is what we disable.
	 */
	public boolean supportsFriendsPage() {
		return false;
	}

	public boolean supportsMessages() {
		return false;
	}

	public boolean supportsFoaf() {
		return false;
	}

	public boolean supportsCurrentLocation() {
		return false;
	}

	public boolean supportsFotoBuilder() {
		return false;
	}

	/**
	 * Copies capabilities into the global ElJayState, so the client constructed last decides the
	 * flags for the whole app. supportsCurrentLocation is not copied; only postEvent checks it.
	 */
	public void setStateFlags() {
		ElJayState.setCanDisplayFriends(supportsFriendsPage());
		ElJayState.setCanShowUserInfo(supportsFoaf());
		ElJayState.setCanDisplayMessages(supportsMessages());
		ElJayState.setCanAttachPhotos(supportsFotoBuilder());
	}

	public AccountContainer getAccountContainer() {
		// The fallback builds a fresh container with id 0 from the current username and password
		// hash.
		return (account != null) ? account : getAccountContainer(0);
	}

	/**
	 * Returns an AccountContainer object for this client.
	 */
	public AccountContainer getAccountContainer(int accountId) {
		// The account type is the runtime class's simple name upper-cased with the US locale, so a
		// subclass named Foo yields "FOO". The argument in fourth position is always null here.
		AccountContainer ac = new AccountContainer(accountId,
				username, this.getClass().getSimpleName()
						.toUpperCase(Locale.US), null, hashedPassword);
		return ac;
	}

	public Boolean checkFriends() {
		CheckFriendsRequest request = new CheckFriendsRequest();
		CheckFriendsResponse response = new CheckFriendsResponse();
		try {
			// call adds the signed authentication fields and records the outcome in the response
			// object. An exception thrown while building the request is caught here and reported
			// as false.
			call(request.getRpcMethod(), request.getRequest(), response);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Stays false on any failed call. On success the last-update state is saved before asking
		// whether new entries exist.
		Boolean b = false;
		if (response.isSuccess()) {
			response.setStateLastUpdate();

			b = response.hasNewEntries();
		}

		return b;
	}

	public String getChallenge() {
		// Set up response container
		lastResponse = new Response();
		Response response = lastResponse;
		Map<String, String> request = getRequest();
		try {
			response
					.setResponse((Map<String, Object>) rpc.call(
							"LJ.XMLRPC.getchallenge", request));

		} catch (XMLRPCFault f) {
			// A fault only logs its code and sets no error, unlike the other two failure paths.
			Log.d(LOG_LABEL, "Unhandled fault: " + f.getFaultCode());
		} catch (XMLRPCException xre) {
			xre.printStackTrace();
			response.setError("err_bad_rpc");
		} catch (Exception e) {
			e.printStackTrace();
			response.setError("err_bad_request");
		}
		// Returns null whenever the call failed or the server omitted "challenge";
		// getDefaultRequest treats that null as "cannot authenticate".
		return (response.isSuccess() && response
				.hasValue("challenge")) ? response.getString("challenge")
				: null;
	}

	/**
	 * Retrieve the last N number of events in the User's journal.
	 * 
	 * @param numEntries
	 *            int the number of recent journal entries to retrieve
	 * @param sendProps
	 *            boolean whether or not to retrieve event props as an array.
	 * @return Object[] | null The event Object[] retrieved from the server, or
	 *         null if no results (or some other issue) occurred
	 */
	public Object[] getEvents(int numEntries, boolean sendProps) {
		Object[] events = null;
		lastResponse = new Response();
		Response response = lastResponse;
		// getDefaultRequest calls getChallenge, which replaces lastResponse with the challenge's
		// own response object.
		Map<String, String> request = getDefaultRequest();
		if (request == null) {
			// When this check runs, lastResponse is the challenge response, so an error it already
			// recorded (for example "err_bad_rpc") is kept, and only a blank error becomes
			// "err_no_challenge".
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
		} else {
			// getChallenge replaced the last response; this call's outcome is the last one now.
			lastResponse = response;
			// "lastn" with howmany asks for the newest numEntries entries; "noprops" is added only
			// when props are not wanted.
			request.put("selecttype", "lastn");
			request.put("howmany", String.valueOf(numEntries));
			if (!sendProps)
				request.put("noprops", "1");
			try {
				response
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC.getevents", request));
			} catch (XMLRPCFault f) {
				response.setError(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				response.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				response.setError("err_bad_request");
			}
			// Runs even after a successful call, so a reply without "events" is turned into an
			// error and null is returned.
			if (!response.hasValue("events"))
				response.setError("err_bad_response");
			if (response.isSuccess()) {
				// Pull the events from the response
				events = (Object[]) response.getResponse().get(
						"events");
			}
		}
		return events;
	}

	/**
	 * Retrieve a journal entry by id
	 * 
	 * @param itemId
	 *            int the id of the entry to retrieve
	 * @return Post | null the resulting journal entry, or null if the entry
	 *         wasn't found
	 */
	public Post getEvent(int itemId) {
		Post post = null;
		lastResponse = new Response();
		Response response = lastResponse;
		// Same challenge-then-call pattern as getEvents, but selects a single entry by its itemid.
		Map<String, String> request = getDefaultRequest();
		if (request == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
		} else {
			lastResponse = response;
			request.put("selecttype", "one");
			request.put("itemid", String.valueOf(itemId));
			try {
				response
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC.getevents", request));
			} catch (XMLRPCFault f) {
				response.setError(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				response.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				response.setError("err_bad_request");
			}
			// A missing "events" key is a bad response; an empty array is handled below as no
			// results.
			if (!response.hasValue("events"))
				response.setError("err_bad_response");
			else if (response.isSuccess()) {
				// Pull the event from the response
				Object[] resultArr = (Object[]) response.getResponse().get(
						"events");
				try {
					// Any failure in this block, whether an empty events array, a missing props
					// map or a value of the wrong type, is caught. It becomes "err_no_results"
					// with a null post rather than a partly filled one.
					Map<String, Object> resultObj = (Map<String, Object>) resultArr[0];
					Map<String, Object> props = (Map<String, Object>) resultObj
							.get("props");
					post = new Post(String.valueOf(resultObj.get("itemid")));
					post.setBody((String) resultObj.get("event"));
					post.setSubject((String) resultObj.get("subject"));
					post.setMusic((String) props.get("current_music"));
					post.setMood((String) props.get("current_mood"));
					post.setTags((String) props.get("taglist"));
					post.setUserPicture((String) props.get("picture_keyword"));
					String filter = (String) resultObj.get("security");
					// Stored under the names postEvent compares, "Public" and "Private".
					if (filter != null
							&& (filter.contentEquals("public") || filter
									.contentEquals("private")))
						post.setFilter(filter.contentEquals("public") ? "Public" : "Private");
					// Marks the post as loaded from the server, unlike a locally drafted one.
					post.setOnServer(true);

				} catch (Exception noEvent) {
					noEvent.printStackTrace();
					response.setError("err_no_results");
					post = null;
				}
			}
		}
		return post;
	}

	/**
	 * Retrieve a journal entry's comments
	 * 
	 * @param username
	 *            the journal the entry belongs to
	 * @param itemId
	 *            long the id of the entry whose comments to retrieve
	 * @return Bundle | null the comments and paging info, or null if an error
	 *         occurred
	 */
	public Bundle getComments(String username, long itemId) {
		Bundle bundle = null;
		lastResponse = new Response();
		// From here on, lastResponse is the object getChallenge created, so the comments call
		// writes its result into that same object.
		Map<String, String> request = getDefaultRequest();
		if (request == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
		} else {
			// ditemid is sent unchanged, whereas addComment divides its parent id before sending.
			request.put("journal", username);
			request.put("ditemid", String.valueOf(itemId));

			try {
				lastResponse
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC.getcomments", request));
			} catch (XMLRPCFault f) {
				lastResponse.setError(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				lastResponse.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				lastResponse.setError("err_bad_request");
			}
			if (!lastResponse.hasValue("comments"))
				lastResponse.setError("err_bad_response");
			else if (lastResponse.isSuccess()) {
				bundle = new Bundle();
				ArrayList<Comment> commentGroup = new ArrayList<Comment>();
				Object[] resultArr = (Object[]) lastResponse.getResponse().get(
						"comments");
				try {
					// The thread is flattened in depth-first order. A parsing exception here
					// discards the whole result and returns null, even though the bundle was
					// already created.
					parseComments(resultArr, commentGroup);
				} catch (Exception e) {
					lastResponse.setError("err_no_results");
					return null;
				}

				// Paging keys are written only for a non-empty thread. page defaults to 1 when the
				// server sends no integer page, while "pages" is cast directly.
				if (resultArr.length > 0) {
					int page = 1;
					if (lastResponse.getResponse().get("page") instanceof Integer)
						page = (Integer) lastResponse.getResponse().get("page");
					bundle.putInt("page", page);
					bundle.putInt("pages", (Integer) (lastResponse
							.getResponse().get("pages")));
				}
				// The comments array is always present when a bundle is returned, even when it is
				// empty.
				bundle.putParcelableArray("comments", commentGroup
						.toArray(new Comment[commentGroup.size()]));
			}
		}
		return bundle;
	}

	/**
	 * Retrieve friends, birthday list, and/or friendof data
	 * 
	 * @param includeGroups
	 * @param includeFriendOf
	 * @param includeBirthdays
	 * @return Response the results of the call, including any error
	 */
	public Response getFriends(boolean includeGroups, boolean includeFriendOf,
			boolean includeBirthdays) {
		// The returned object is always lastResponse, so callers must check its error even when
		// the challenge failed.
		lastResponse = new Response();
		Map<String, String> request = getDefaultRequest();
		if (request == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
		} else {

			// Each option is sent only when requested; an absent key leaves the server's default
			// in place.
			if (includeGroups)
				request.put("includegroups", "1");
			if (includeFriendOf)
				request.put("includefriendof", "1");
			if (includeBirthdays)
				request.put("includebdays", "1");

			try {
				lastResponse
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC.getfriends", request));
			} catch (XMLRPCFault f) {
				lastResponse.setError(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				lastResponse.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				lastResponse.setError("err_bad_request");
			}
		}
		return lastResponse;
	}

	public TagResponse getUserTags() {
		// A null request map means call sends only the authentication and version fields.
		TagResponse response = new TagResponse();

		try {
			// The method name is passed without the "LJ.XMLRPC." prefix because call adds it.
			call("getusertags", null, response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * XMLRPC login method &amp; info loader.
	 * 
	 * @param lastMood
	 * @param sendUserpics
	 */
	public LoginResponse login(int lastMood, boolean sendUserpics) {
		LoginRequest loginRequest = new LoginRequest();
		// A negative lastMood is treated as "not known" and is not sent.
		if (lastMood >= 0)
			loginRequest.setLastMood(lastMood);

		// Keywords and URLs are requested together; the default picture URL is only read back when
		// they were requested.
		if (sendUserpics) {
			loginRequest.setGetPictureKeywords(true);
			loginRequest.setGetPictureUrls(true);
		}

		LoginResponse response = new LoginResponse();
		try {
			call(loginRequest.getRpcMethod(), loginRequest.getRequest(),
					response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only a successful login that carries "defaultpicurl" updates the global default picture.
		if (response.isSuccess() && sendUserpics
				&& response.hasValue("defaultpicurl"))
			ElJayState.setDefaultPic(response.getString("defaultpicurl"));

		return response;
	}

	Response consoleCommand() {
		return null;
	}

	/**
	 * Edit an event previously posted by the user
	 */
	Response editEvent() {
		return null;
	}

	Response editFriendGroups() {
		return null;
	}

	Response editFriends() {
		return null;
	}

	Response friendOf() {
		return null;
	}

	Response getDayCounts() {
		return null;
	}

	Response getFriendGroups() {
		return null;
	}

	Response syncItems() {
		return null;
	}

	/**
	 * Delete an event
	 * 
	 * @param post
	 */
	public Boolean deleteEvent(Post post) {
		// An existing entry is deleted by editing it to an empty subject and body. postEvent sends
		// editevent only when getItemId() is greater than 0.
		Post delPost = new Post();
		// getTimeInMillis is in milliseconds; dividing by 1000 turns it into seconds, e.g. 1500000
		// ms becomes 1500.
		delPost.setTime(post.getTimeCalendar().getTimeInMillis() / 1000);
		delPost.setItemId(post.getItemId());
		delPost.setSubject("");
		delPost.setBody("");
		return postEvent(delPost);
	}

	/**
	 * Post an event
	 */
	public Boolean postEvent(Post post) {
		lastResponse = new Response();
		// If the challenge fails, lastResponse is the challenge's response, and its error is kept
		// in the same way as in getEvents.
		Map<String, String> defaultRequest = getDefaultRequest();
		if (defaultRequest == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
			return false;
		}
		// Copied into an Object-valued map so that the nested props map and the integer itemid can
		// sit beside the string fields.
		Map<String, Object> request = new HashMap<String, Object>(
				defaultRequest);
		Map<String, String> props = new HashMap<String, String>();
		Calendar postDate = post.getTimeCalendar();
		// Calendar months are zero-based, so an April date with MONTH 3 is sent as mon "4".
		request.put("year", String.valueOf(postDate.get(Calendar.YEAR)));
		request.put("mon", String.valueOf(postDate.get(Calendar.MONTH) + 1));
		request.put("day", String.valueOf(postDate.get(Calendar.DAY_OF_MONTH)));
		request.put("hour", String.valueOf(postDate.get(Calendar.HOUR_OF_DAY)));
		request.put("min", String.valueOf(postDate.get(Calendar.MINUTE)));
		request.put("useragent", "ElJay for Android");
		request.put("subject", post.getSubject());
		request.put("event", post.getBody());

		if (post.getJournal() != null)
			request.put("usejournal", post.getJournal());

		// Set the access mask
		if (post.getFilter() != null) {
			String filterName = post.getFilter();
			// "Public" and "Private" map straight to security levels; "Friends" uses mask bit 0;
			// any other name is looked up as a custom friend group.
			if (filterName.equals("Public")) {
				request.put("security", "public");
			} else if (filterName.equals("Private")) {
				request.put("security", "private");
			} else if (filterName.equals("Friends")) {
				request.put("security", "usemask");
				// allowmask "1" sets only bit 0.
				request.put("allowmask", "1");
			} else {
				request.put("security", "usemask");
				int mask = 0;
				try {
					AccountContainer ac = getAccountContainer(post
							.getAccountId());
					// The group's index becomes a single bit: an index of 3 gives mask 1 << 3 = 8,
					// sent as allowmask "8". This lookup needs setContext to have been called
					// first.
					mask += (1 << new Filter(getContext()).getMaskForFilter(ac,
							filterName));
					request.put("allowmask", String.valueOf(mask));
				} catch (Exception e) {
					// Without its mask the post would go out with the wrong security.
					e.printStackTrace();
					lastResponse.setError("err_bad_request");
					return false;
				}

			}
		}

		// Set other props
		if (post.getLocation() != null && supportsCurrentLocation()) {
			String location = post.getLocation();
			props.put("current_location", location);

			// Try to parse coordinates to see if this is a geolocation
			try {
				// Look for the format # , # - if present convert to GPS format
				if (location.matches("\\-?\\d+\\.\\d+, \\-?\\d+\\.\\d+")) {
					// The converted text, e.g. "12.5S 45.1E", goes into current_coords, while
					// current_location keeps the raw string.
					location = convertCoords(location);
					props.put("current_coords", location);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A positive mood id takes precedence, and the free-text mood is then not sent at all.
		if (post.getMoodId() > 0) {
			props.put("current_moodid", String.valueOf(post.getMoodId()));
		} else if (post.getMood() != null)
			props.put("current_mood", post.getMood());
		if (post.getMusic() != null)
			props.put("current_music", post.getMusic());
		if (post.getTags() != null)
			props.put("taglist", post.getTags());
		if (post.getUserPicture() != null)
			props.put("picture_keyword", post.getUserPicture());

		// The props key is omitted entirely when no property was set.
		if (props.size() > 0)
			request.put("props", props);

		String rpcCommand = "LJ.XMLRPC.postevent";

		if (post.getItemId() > 0) {
			// The local item id is divided by 256 before it is sent, so 2560 becomes itemid 10. A
			// non-positive id means a new post.
			request.put("itemid", (int) (post.getItemId() / 256));
			rpcCommand = "LJ.XMLRPC.editevent";
		}

		try {
			lastResponse.setResponse((Map<String, Object>) rpc.call(
					rpcCommand, request));
		} catch (XMLRPCFault f) {
			// Check for password error
			Log.d(LOG_LABEL, f.getFaultString());
			// Codes 101 and 100 become the app's own password and username error keys; any other
			// fault keeps the server's text.
			if (f.getFaultCode() == 101)
				lastResponse.setError("err_invalid_password");
			// Check for username error
			else if (f.getFaultCode() == 100)
				lastResponse.setError("err_invalid_username");
			else
				lastResponse.setError(f.getFaultString());
			return false;
		} catch (XMLRPCException xre) {
			xre.printStackTrace();
			lastResponse.setError("err_bad_rpc");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			lastResponse.setError("err_bad_request");
			return false;
		}
		// An edit counts as success on any successful response, while a new post also needs both
		// "url" and "itemid" in the reply.
		if (lastResponse.isSuccess()) {
			if (rpcCommand.contains("editevent"))
				return true;
			else if (lastResponse.hasValue("url") && lastResponse.hasValue("itemid"))
				return true;
		}
		return false;
	}

	public void sessionExpire() {
		lastResponse = new Response();
		Response response = lastResponse;
		// Signed like the other calls, so it also fetches a challenge first and replaces
		// lastResponse twice.
		Map<String, String> request = getDefaultRequest();
		try {
			response
					.setResponse((Map<String, Object>) rpc.call(
							"LJ.XMLRPC.sessionexpire", request));
		} catch (XMLRPCException xre) {
			xre.printStackTrace();
			response.setError("err_bad_rpc");
		} catch (Exception e) {
			e.printStackTrace();
			response.setError("err_bad_request");
		}
	}

	public String sessionGenerate() {
		lastResponse = new Response();
		// Costs a challenge round trip plus the session call, and leaves lastResponse holding the
		// session result.
		Map<String, String> request = getDefaultRequest();
		try {
			lastResponse.setResponse((Map<String, Object>) rpc.call(
					"LJ.XMLRPC.sessiongenerate", request));
		} catch (XMLRPCException xre) {
			xre.printStackTrace();
			lastResponse.setError("err_bad_rpc");
		} catch (Exception e) {
			e.printStackTrace();
			lastResponse.setError("err_bad_request");
		}
		// The session string is read from lastResponse whether or not an error was recorded.
		return lastResponse.getString("ljsession");
	}

	public HashMap<String, String> getFOAFUserInfo(String username) {
		String userUrl = getUrl();
		userUrl = "http://" + userUrl.replace("www", username.replace("_", "-"))
				+ "/data/foaf";
		HashMap<String, String> map = null;
		try {
			URL foafUrl = new URL(userUrl);
			URLConnection conn = foafUrl.openConnection();
			// The fetch identifies itself with the same VERSION string used for RPC.
			conn.setRequestProperty("User-Agent", VERSION
					+ " (http://www.vendor.example/software/app; support@vendor.example)");
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			// Get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Don't resolve external entities from the remote document
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception unsupported) {
				// Parser doesn't support these features
			}
			// Create a new DefaultHandler
			FoafSaxHandler fh = new FoafSaxHandler();
			// Create the proper object
			xr.setContentHandler(fh);
			// Parse the xml-data from our URL
			xr.parse(new InputSource(conn.getInputStream()));
			// The handler's map is returned only after a full parse. Any network or parse
			// exception leaves map null, which callers must handle.
			map = fh.getUserInfo();
		} catch (Exception e) {
			// Do nothing -- failure of this module shouldn't crash the app
		}
		return map;
	}

	/**
	 * Retrieves the Atom feed for this user, using a generated session, and
	 * returns the pair extracted from it.
	 * 
	 * @param username
	 * @return the extracted pair, or null on failure
	 */
	public String[] getAtomUserInfo(String username) {
		String userUrl = getUrl();
		// Builds the journal host the same way as getFOAFUserInfo, but with the "/data/atom" path.
		userUrl = "http://" + userUrl.replace("www", username.replace("_", "-"))
				+ "/data/atom";
		String[] ss = null;
		try {
			URL atomUrl = new URL(userUrl);
			URLConnection conn = atomUrl.openConnection();
			conn.setRequestProperty("User-Agent", VERSION
					+ " (http://www.vendor.example/software/app; support@vendor.example)");
			// Authenticates the feed with a freshly generated session cookie. That costs two extra
			// RPC round trips and replaces lastResponse before the feed is read.
			conn.setRequestProperty("Cookie", "ljsession=" + sessionGenerate());

			conn.connect();

			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			// Get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Don't resolve external entities from the remote document
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception unsupported) {
				// Parser doesn't support these features
			}
			// Create a new DefaultHandler
			AtomSaxHandler ah = new AtomSaxHandler();
			// Create the proper object
			xr.setContentHandler(ah);
			// Parse the xml-data from our URL
			xr.parse(new InputSource(conn.getInputStream()));

			// Retrieve the resulting pair
			ss = ah.getPair();
		} catch (Exception e) {
			// Do nothing -- failure of this module shouldn't crash the app
		}
		// Null whenever any step above threw, including session generation or parsing.
		return ss;
	}

	public GetFriendsPageResponse getFriendsPage(int itemsToReturn,
			int itemsToSkip, int sinceTimestamp, String filter) {
		// The request object needs the context and account as well as the paging values,
		// presumably to resolve the filter name.
		GetFriendsPageRequest friendRequest = new GetFriendsPageRequest();
		friendRequest.setItemsToShow(itemsToReturn);
		friendRequest.setItemsToSkip(itemsToSkip);
		friendRequest.setSinceTimestamp(sinceTimestamp);
		friendRequest.setFilter(filter);
		friendRequest.setContext(this.getContext());
		friendRequest.setAccount(getAccountContainer());

		GetFriendsPageResponse response = new GetFriendsPageResponse();
		try {
			// Outcome and errors are recorded in response, which is returned even after a failure.
			call(friendRequest.getRpcMethod(), friendRequest.getRequest(),
					response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Perform the XMLRPC call addcomment for the specified item
	 * 
	 * @param username
	 *            The username of the journal we are making the comment on
	 * @param itemId
	 *            the ID of the item
	 * @param parentCommentId
	 *            the ID of the comment to which this is a reply (if 0, this is
	 *            a reply directly to the post)
	 * @param subject
	 *            the subject of the comment
	 * @param body
	 *            the body of the comment
	 * @return true if operation was successful, false otherwise
	 */
	public boolean addComment(String username, long itemId,
			long parentCommentId, String subject, String body) {
		// Follows the same challenge pattern; false is returned for every failure path.
		lastResponse = new Response();
		Map<String, String> request = getDefaultRequest();
		if (request == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
			return false;
		} else {
			request.put("journal", username);
			request.put("ditemid", String.valueOf(itemId));
			request.put("body", body);
			// Like postEvent's itemid, the parent id is divided by 256, so 512 becomes
			// parenttalkid 2; 0 means a reply to the entry itself.
			if (parentCommentId > 0)
				request.put("parenttalkid", String.valueOf(parentCommentId
						/ 256L));
			if (subject != null)
				request.put("subject", subject);

			try {
				lastResponse
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC.addcomment", request));
			} catch (XMLRPCFault f) {
				lastResponse.setError(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				lastResponse.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				lastResponse.setError("err_bad_request");
				// A generic exception returns at once, while a fault falls through to the status
				// check below, which then also fails.
				return false;
			}
			if (!lastResponse.hasValue("status"))
				lastResponse.setError("err_bad_response");
			else if (lastResponse.isSuccess()) {
				// Success requires the literal status "OK", not just the absence of an error.
				if (lastResponse.getString("status").contentEquals("OK"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the user's inbox
	 * 
	 * @param itemsToReturn
	 *            The number of entries to return on each page
	 * @param itemsToSkip
	 *            The number of entries to skip in the Inbox
	 * @param since
	 *            The last sync time; only sent when greater than 0
	 * @return the response, or null if the call failed
	 */
	public Response getInbox(int itemsToReturn, int itemsToSkip, long since) {
		// Returns the full response only on success. Every failure yields null, with the details
		// left in lastResponse.
		lastResponse = new Response();
		Map<String, String> request = getDefaultRequest();
		if (request == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				lastResponse.setError("err_no_challenge");
		} else {
			request.put("itemshow", String.valueOf(itemsToReturn));
			request.put("skip", String.valueOf(itemsToSkip));
			// lastsync is omitted for 0 or negative values, which asks for the inbox without a
			// sync cutoff.
			if (since > 0)
				request.put("lastsync", String.valueOf(since));

			try {
				lastResponse
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC.getinbox", request));
			} catch (XMLRPCFault f) {
				lastResponse.setError(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				lastResponse.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				lastResponse.setError("err_bad_request");
				return null;
			}
			if (!lastResponse.hasValue("status"))
				lastResponse.setError("err_bad_response");
			else if (lastResponse.isSuccess()) {
				return lastResponse;
			}
		}
		return null;
	}

	/*
	 * ===============================================================
	 * 
	 * Getters and Setters and Helpers
	 * 
	 * ===============================================================
	 */

	public String getUsername() {
		return username;
	}

	/**
	 * Changes only what future requests sign with; neither the account container nor the RPC
	 * endpoint changes.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getHashedPassword() {
		return hashedPassword;
	}

	public void setHashedPassword(String hashedPassword) {
		this.hashedPassword = hashedPassword;
	}

	/**
	 * Stores an MD5 hex digest of the plain password, which is the form getDefaultRequest expects
	 * in hashedPassword.
	 */
	public void setPlainPassword(String plainPassword) {
		hashedPassword = digest.md5Hex(plainPassword);
	}

	public Response getLastResponse() {
		return lastResponse;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Returns a request with RPC version/auth parameters set, or null if no
	 * challenge could be obtained
	 */
	private Map<String, String> getDefaultRequest() {
		// The challenge is fetched before the map is signed, so getChallenge has already replaced
		// lastResponse when this returns.
		Map<String, String> request = getRequest();
		String challenge = getChallenge();
		if (challenge == null)
			request = null;
		else {
			request.put("auth_method", "challenge");
			request.put("auth_challenge", challenge);
			// Set the response hash
			request.put("auth_response", digest.md5Hex(challenge
					+ getHashedPassword()));
			request.put("username", getUsername());
		}
		return request;
	}

	/**
	 * Base fields shared by every request, signed or not; each call gets a new mutable map.
	 */
	private Map<String, String> getRequest() {
		Map<String, String> request = new HashMap<String, String>();
		request.put("clientversion", VERSION);
		request.put("ver", "1");
		return request;
	}

	private void parseComments(Object[] inComments, ArrayList<Comment> outComments) {
		// Appends each comment and then its "children" recursively, so replies follow their parent
		// in the flat list. A comment that fails to parse is logged and skipped along with its
		// children.
		for (Object commentPrimitive : inComments) {
			Map<String, Object> comment = (Map<String, Object>) commentPrimitive;
			try {
				outComments.add(new Comment(comment));
				if (comment.containsKey("children"))
					parseComments((Object[]) comment.get("children"),
							outComments);
			} catch (Exception badComment) {
				Log.d(LOG_LABEL, "Unable to parse comment");
				badComment.printStackTrace();
			}
		}
	}

	private String convertCoords(String coordinates) {
		// Splits on ", " and strips the minus sign, adding S or W for negatives and N or E
		// otherwise. "-12.5, 45.1" becomes "12.5S 45.1E".
		String[] convertedCoordinates = coordinates.split(", ");
		for (int i = 0; i < 2; i++) {
			if (convertedCoordinates[i].matches("\\-.*")) {
				convertedCoordinates[i] = convertedCoordinates[i].replace("-",
						"");
				convertedCoordinates[i] += (i == 0) ? "S" : "W";
			} else
				convertedCoordinates[i] += (i == 0) ? "N" : "E";
		}
		return convertedCoordinates[0] + " " + convertedCoordinates[1];

	}

	private void setRpcClient() {
		// The endpoint comes from getUrl, so it reflects the subclass's host at construction time.
		rpc = new XMLRPCClient(getConnectUrl());
		rpc.setUserAgent(VERSION);
	}

	private String getConnectUrl() {
		return "http://" + getUrl() + "/interface/xmlrpc";
	}

	// Helper methods
	/**
	 * Returns a new response object that has received the RPC
	 * response/errors.
	 * 
	 */
	protected Response call(String method, Map<String, String> request) {
		// Convenience form that supplies a plain Response as the result holder.
		Response response = new Response();
		call(method, request, response);
		return response;
	}

	/**
	 * Executes an XMLRPC call
	 * 
	 * @param method
	 * @param request
	 * @param responseType
	 */
	protected void call(String method, Map<String, String> request,
			Response responseType) {
		// Authentication fields come first; a failed challenge leaves responseType with either the
		// challenge's error or "err_no_challenge", and lastResponse is not pointed at it.
		Map<String, String> builtRequest = getDefaultRequest();
		if (builtRequest == null) {
			if (lastResponse.getError() == null
					|| lastResponse.getError().length() == 0)
				responseType.setError("err_no_challenge");
			else
				responseType.setError(lastResponse.getError());
		} else {
			// putAll lets caller keys override defaults with the same name, including "ver" or
			// "username".
			if (request != null)
				builtRequest.putAll(request);

			// lastResponse is pointed at the caller's typed response before the RPC, so
			// getLastResponse returns that object afterwards.
			lastResponse = responseType;
			Response response = lastResponse;

			// Fetch the response or error
			try {
				response
						.setResponse((Map<String, Object>) rpc.call(
								"LJ.XMLRPC." + method, builtRequest));
			} catch (XMLRPCFault f) {
				// Check for password error
				if (f.getFaultCode() == 101)
					response.setError("err_invalid_password");
				// Check for username error
				else if (f.getFaultCode() == 100)
					response.setError("err_invalid_username");
				else
					response.setError(f.getFaultString());

				// Keeps the raw fault details so callers can tell apart faults that share an error
				// key.
				response.setXmlFaultCode(f.getFaultCode());
				response.setXmlFaultString(f.getFaultString());
			} catch (XMLRPCException xre) {
				xre.printStackTrace();
				response.setError("err_bad_rpc");
			} catch (Exception e) {
				e.printStackTrace();
				response.setError("err_bad_request");
			}
		}
	}

}
