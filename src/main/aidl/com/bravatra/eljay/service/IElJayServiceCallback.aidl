package com.bravatra.eljay.service;

import android.os.Bundle;

/**
 * Results from ElJayService, one method for each kind of request.
 */
oneway interface IElJayServiceCallback {
	void loginResult(in Bundle b);
	void postResult(in Bundle b);
	void deleteResult(in Bundle b);
	void friendResult(in Bundle b);
	void tagsResult(in Bundle b);
	void commentResult(in Bundle b);
	void replyResult(in Bundle b);
	void entryResult(in Bundle b);
	void syncFriendsResult(in Bundle b);
}
