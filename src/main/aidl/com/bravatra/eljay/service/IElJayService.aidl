package com.bravatra.eljay.service;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.service.IElJayServiceCallback;

/**
 * The requests screens send to ElJayService. Each answer comes back through the callbacks.
 */
interface IElJayService {
	void checkFriends(in AccountContainer account);
	void login(String serviceString, String username, String password, int lastMood,
			boolean inAuthenticator, int accountId);
	void addComment(in AccountContainer account, String username, long itemId, long parentItemId,
			String subject, String body);
	void getComments(in AccountContainer account, String username, long itemId);
	void getEvent(in AccountContainer account, int itemId);
	void getEvents(in AccountContainer account, int numEntries, boolean sendProps);
	void getFriendsPage(in AccountContainer account, int itemsToReturn, int itemsToSkip,
			int sinceTimestamp, String filter);
	void getUserTags(in AccountContainer account);
	void cancelLogin();
	void postEvent(in AccountContainer account, in Post post);
	void deleteEvent(in AccountContainer account, in Post post);
	void cancelPostevent();
	void registerCallback(IElJayServiceCallback cb);
	void unregisterCallback(IElJayServiceCallback cb);
	void syncFriends(in AccountContainer account);
}
