/*
 * Drives a local journal server end to end through the app's own lj client classes, with no screen
 * involved. Each test builds fresh clients with client(), which PostingTest and ReadingTest also
 * call to post or read on the site directly. AppHarness.setUp runs before each test so every test
 * meets the same harness state. The tests cover login answers and faults, posting and reading
 * back, who sees an entry on a friends page, deletion, and a site that cannot be reached.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravatra.eljay.lj.AbstractClient;
import com.bravatra.eljay.lj.ClientFactory;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.lj.ServiceType;
import com.bravatra.eljay.lj.transit.LoginResponse;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The journal server replacement, through the app's own lj clients. */
@RunWith(RobolectricTestRunner.class)
public class JournalServerTest {
	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/**
	 * Builds a client from the given credentials and also hands it the plain password; the other
	 * test classes go through this to act on the site behind the screens' backs.
	 */
	static AbstractClient client(ServiceType site, String username, String password) {
		AbstractClient lj = ClientFactory.createClientFromAuth(site, username, password);
		lj.setPlainPassword(password);
		return lj;
	}

	@Test
	public void loginAnswersMoodsPicturesAndGroupsOrAFault() {
		LoginResponse r = client(ServiceType.LIVEJOURNAL, "alice", "alicepw").login(2, true);
		assertTrue(r.isSuccess());
		// The mood bundle is copied into a TreeMap so the keys print in sorted order, which keeps
		// the string comparison independent of bundle order.
		assertEquals("{3=tired, 4=excited}", new java.util.TreeMap<String, Object>(toMap(r.getMoodBundle())).toString());
		assertEquals("[happy, cat]", java.util.Arrays.toString(r.getPictureKeywords()));
		assertTrue(r.getPictureUrls()[1].startsWith("http://127.0.0.1:"));
		assertEquals(1, r.getFriendGroupBundle().getInt("Close"));

		// A wrong password fails with fault code 101 and an error key; an unknown user gets a
		// different key.
		LoginResponse wrong = client(ServiceType.LIVEJOURNAL, "alice", "bad").login(0, true);
		assertFalse(wrong.isSuccess());
		assertEquals(101, wrong.getXmlFaultCode());
		assertEquals("err_invalid_password", wrong.getError());
		assertEquals("err_invalid_username",
				client(ServiceType.LIVEJOURNAL, "nobody", "x").login(0, true).getError());
	}

	private static Map<String, Object> toMap(android.os.Bundle b) {
		Map<String, Object> m = new java.util.HashMap<String, Object>();
		for (String k : b.keySet()) m.put(k, b.get(k));
		return m;
	}

	@Test
	public void postedEntriesReachGetEventsAndFriendsPagesAndDeletedOnesGo() {
		AbstractClient bob = client(ServiceType.LIVEJOURNAL, "bob", "bobpw");
		Post p = new Post();
		p.setSubject("Server test");
		p.setBody("Posted by the server test");
		// With the filter "Friends" the site keeps the entry as usemask with allowmask 1, as
		// asserted below.
		p.setFilter("Friends");
		assertTrue(bob.postEvent(p));
		int itemId = (Integer) bob.getLastResponse().getValue("itemid");
		int anum = (Integer) bob.getLastResponse().getValue("anum");

		Map<?, ?> newest = (Map<?, ?>) bob.getEvents(1, true)[0];
		assertEquals("Server test", newest.get("subject"));
		assertEquals("usemask", newest.get("security"));
		assertEquals(1, newest.get("allowmask"));

		// alice is bob's friend and sees it; carol is not and does not.
		assertEquals("Server test", friendsPageSubjects("alice", "alicepw").get(0));
		assertFalse(friendsPageSubjects("carol", "carolpw").contains("Server test"));

		Post delete = new Post();
		// Deletion takes one number built from the item id and anum returned by the post: item 3
		// with anum 10 gives 3 * 256 + 10 = 778.
		delete.setItemId(itemId * 256 + anum);
		assertTrue(bob.deleteEvent(delete));
		assertFalse(friendsPageSubjects("alice", "alicepw").contains("Server test"));
		assertFalse("Server test".equals(((Map<?, ?>) bob.getEvents(1, true)[0]).get("subject")));
	}

	@Test
	public void aSiteThatCannotBeReachedGivesNoLogin() throws Exception {
		// cutOff returns the proxy port in use; the finally block puts it back whether or not the
		// asserts pass.
		String port = AppHarness.cutOff();
		try {
			LoginResponse r = client(ServiceType.LIVEJOURNAL, "alice", "alicepw").login(0, true);
			assertFalse(r.isSuccess());
			assertEquals("err_bad_rpc", r.getError());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Reads the user's friends page with a fresh client and returns the subjects in page order;
	 * the check above relies on a new entry coming first.
	 */
	private static java.util.List<String> friendsPageSubjects(String user, String password) {
		java.util.List<String> subjects = new java.util.ArrayList<String>();
		for (Post p : client(ServiceType.LIVEJOURNAL, user, password).getFriendsPage(50, 0, 0, null).getEntriesAsPosts()) {
			subjects.add(p.getSubject());
		}
		return subjects;
	}
}
