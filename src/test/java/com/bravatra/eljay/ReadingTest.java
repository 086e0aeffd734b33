/*
 * Exercises the reading side against the local journal server: the own-entries list, the friends
 * page with its filters, paging and refresh, the entry view with its comments, and replies. Tests
 * log in through AppHarness and often post fresh entries straight to the site with
 * JournalServerTest clients. They then open screens and use idleUntil to wait for the rows they
 * expect, because loading runs in the background. Rows are checked by their visible texts through
 * rows and rowWith. A child screen's result reaches its parent only through
 * AppHarness.deliverResult.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravatra.eljay.activity.CommentReply;
import com.bravatra.eljay.activity.Entries;
import com.bravatra.eljay.activity.Entry;
import com.bravatra.eljay.activity.EntryViewHost;
import com.bravatra.eljay.activity.Friends;
import com.bravatra.eljay.activity.MainMenu;
import com.bravatra.eljay.database.Icon;
import com.bravatra.eljay.lj.AbstractClient;
import com.bravatra.eljay.lj.Comment;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.lj.ServiceType;
import com.bravatra.eljay.widget.ScrollViewBottom;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My entries, the friends page, the entry view with comments, replies. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private Context app;
	private MainMenu menu;
	/**
	 * A per-instance number appended to subjects, so entries posted here can be told apart from
	 * entries with the same words already on the site.
	 */
	private final String run = String.valueOf(System.nanoTime() % 100000);

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private void login(String user) throws Exception {
		// Every account's password is its user name followed by "pw".
		menu = (MainMenu) AppHarness.login(user, user + "pw", "LiveJournal");
	}

	private static void postAs(String user, String subject, String body) {
		AbstractClient lj = JournalServerTest.client(ServiceType.LIVEJOURNAL, user, user + "pw");
		Post p = new Post();
		p.setSubject(subject);
		p.setBody(body);
		assertTrue(lj.postEvent(p));
	}

	/** The texts of the rows a list layout shows, one string a row. */
	private static List<String> rows(ViewGroup master) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < master.getChildCount(); i++) {
			// Joins a row's visible texts with " | ", so a subject and summary read as "Newer 123
			// | Short body".
			rows.add(String.join(" | ", AppHarness.visibleTexts(master.getChildAt(i))));
		}
		return rows;
	}

	private static View rowWith(ViewGroup master, String text) {
		for (int i = 0; i < master.getChildCount(); i++) {
			// Matches a whole visible text, not part of one. Returns the first matching row, or
			// null when no row shows the text.
			if (AppHarness.visibleTexts(master.getChildAt(i)).contains(text)) return master.getChildAt(i);
		}
		return null;
	}

	@Test
	public void myEntriesListsViewsEditsAndDeletes() throws Exception {
		login("alice");
		// With text size 18, the summary's size is expected to be 18 sp converted for the display.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("text_size", "18").commit();
		StringBuilder longBody = new StringBuilder("<p>Long</p>");
		for (int i = 0; i < 40; i++) longBody.append(" word").append(i);
		// Three bodies: one with a style block, one long enough to be cut, and one with inline
		// markup.
		postAs("alice", "Styled " + run, "<style type=\"text/css\">\np { color: red; }\n</style>Plain words");
		postAs("alice", "Older " + run, longBody.toString());
		postAs("alice", "Newer " + run, "Short <i>body</i>");

		menu.findViewById(R.id.button_entries).performClick();
		ActivityController<Entries> controller = AppHarness.openNext(menu);
		final Entries entries = controller.get();
		final LinearLayout master = (LinearLayout) entries.findViewById(R.id.master_layout_entries);
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Older " + run) != null));
		// The newest post comes first, and its summary has the italic tags stripped.
		assertEquals("Newer " + run + " | Short body", rows(master).get(0));
		TextView summary = (TextView) rowWith(master, "Older " + run).findViewById(R.id.text_summary);
		assertTrue(summary.getText().toString().matches("(?s)Long\\s+word0 word1 .*"));
		// The long body's summary starts with the paragraph's text without its tags and is cut to
		// 160 characters.
		assertEquals(160, summary.getText().length());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()),
				summary.getTextSize(), 0.01);
		// The style block's content does not reach the summary.
		assertEquals("Plain words", ((TextView) rowWith(master, "Styled " + run).findViewById(R.id.text_summary)).getText().toString());

		// Tap: the entry view.
		rowWith(master, "Newer " + run).findViewById(R.id.layout_container).performClick();
		Intent view = shadowOf(entries).getNextStartedActivity();
		assertEquals(EntryViewHost.class.getName(), view.getComponent().getClassName());
		// The started entry view carries the tapped post as its entry extra.
		assertEquals("Newer " + run, ((Post) view.getParcelableExtra("entry")).getSubject());

		// Long press, edit: the entry screen posts an edit of that entry and the list reloads.
		rowWith(master, "Newer " + run).findViewById(R.id.layout_container).performLongClick();
		// The long press opens the context menu; the edit item is then selected directly, with a
		// null menu info.
		entries.onContextItemSelected(AppHarness.contextItem(R.id.entries_edit, null));
		final Entry edit = AppHarness.<Entry>openNext(entries).get();
		((EditText) edit.findViewById(R.id.entry_edittext_body)).setText("Edited body");
		shadowOf(edit).clickMenuItem(R.id.entry_action_post);
		// The edit screen finishes after a successful post. Its result is then passed back, so the
		// list reloads and shows the edited summary.
		assertTrue(AppHarness.idleUntil(10, () -> edit.isFinishing()));
		AppHarness.deliverResult(entries, edit);
		assertTrue(AppHarness.idleUntil(10, () -> rows(master).contains("Newer " + run + " | Edited body")));

		// Long press, delete: No keeps it, Yes deletes it on the site.
		answerDelete(entries, master, "Older " + run, DialogInterface.BUTTON_NEGATIVE);
		// Declining keeps the row.
		assertNotNull(rowWith(master, "Older " + run));
		answerDelete(entries, master, "Older " + run, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Older " + run) == null
				&& rowWith(master, "Newer " + run) != null));

		// Turned while deleting, the screen shows the same progress dialog again.
		answerDelete(entries, master, "Newer " + run, DialogInterface.BUTTON_POSITIVE);
		// Recreating the activity while a delete runs must show the deleting progress dialog
		// again.
		controller.recreate();
		assertEquals(app.getString(R.string.deleting),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	private static void answerDelete(Entries entries, ViewGroup master, String subject, int button) {
		// Opens the row's menu from its more button, picks delete, then answers the confirmation
		// dialog with the given button.
		rowWith(master, subject).findViewById(R.id.image_more).performClick();
		entries.onContextItemSelected(AppHarness.contextItem(R.id.entries_delete, null));
		AppHarness.idleUntilQuietly();
		AccountsTest.clickDialogButton(button);
	}

	@Test
	public void myEntriesFollowTheAccountChosenInTheActionBar() throws Exception {
		login("alice");
		// frank is added on DeadJournal, then the app starts again through Dispatcher, so the main
		// menu and action bar know both accounts.
		AppHarness.addAccount("frank", "frankpw", "DeadJournal");
		AppHarness.reset();
		AppHarness.<MainMenu>openNext(Robolectric.buildActivity(com.bravatra.eljay.activity.Dispatcher.class).setup().get());
		Entries entries = AppHarness.<Entries>open(Activities.getIntent(Activities.ENTRIES)).get();
		final LinearLayout master = (LinearLayout) entries.findViewById(R.id.master_layout_entries);
		// alice's entries; frank (DEADJOURNAL, listed first) has none; alice's again.
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Tea") != null));
		// Navigation item 0 is frank's and item 1 is alice's. The three-second idle gives frank's
		// empty list time to settle before the count is checked.
		entries.getSupportActionBar().setSelectedNavigationItem(0);
		AppHarness.idleUntil(3, () -> false);
		assertEquals(0, master.getChildCount());
		entries.getSupportActionBar().setSelectedNavigationItem(1);
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Tea") != null));
	}

	private Friends openFriends() throws Exception {
		menu.findViewById(R.id.button_friends).performClick();
		final Friends friends = AppHarness.<Friends>openNext(menu).get();
		final LinearLayout master = (LinearLayout) friends.findViewById(R.id.master_layout_friends);
		// Waits until the fetch has ended and at least one row shows. If that never happens within
		// 10 seconds, the screen is returned anyway.
		AppHarness.idleUntil(10, () -> !friends.gettingFriends && master.getChildCount() > 0);
		return friends;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void friendsPageShowsFiltersAndPages() throws Exception {
		login("alice");
		// The script block in bob's body must not show in the summary.
		postAs("bob", "Styled " + run, "<script>\nvar a = 1;\n</script>Warm words");
		Friends friends = openFriends();
		final LinearLayout master = (LinearLayout) friends.findViewById(R.id.master_layout_friends);
		assertEquals("Warm words", ((TextView) rowWith(master, "Styled " + run).findViewById(R.id.text_summary)).getText().toString());
		View snow = rowWith(master, "Snow day");
		assertNotNull(snow);
		// The replies count text ends with a space.
		assertEquals("2 ", ((TextView) snow.findViewById(R.id.text_replies)).getText().toString());
		// A community entry shows the community with the poster in brackets.
		assertNotNull(rowWith(master, "cooks (bob)"));
		// A date heading row appears among the entry rows.
		assertTrue(rows(master).contains("December 4, 2026"));
		assertFalse(rows(master).toString().contains("Diary"));
		final ImageView pic = (ImageView) snow.findViewById(R.id.image_userpic);
		assertTrue(AppHarness.idleUntil(10, () -> pic.getDrawable() != null));
		// The downloaded userpic is cached under the URL the entry carries.
		assertTrue(new Icon(app).hasIcon(((Post) friendsEntry(friends, "Snow day")).getUserPicture()));

		// Filter by a friend group: only the community in Cooking.
		Spinner filter = (Spinner) friends.findViewById(R.id.friend_filter_spinner);
		// The spinner's adapter is cast to an ArrayAdapter to find where Cooking sits.
		int cooking = ((android.widget.ArrayAdapter<String>) filter.getAdapter()).getPosition("Cooking");
		filter.setSelection(cooking);
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Soup") != null && rowWith(master, "Snow day") == null));

		// The star makes it the default filter, preselected next time.
		((CheckBox) friends.findViewById(R.id.star)).setChecked(true);
		// Checking the star saves Cooking as the default, so a newly opened friends page
		// preselects it.
		Friends again = openFriends();
		assertEquals("Cooking", ((Spinner) again.findViewById(R.id.friend_filter_spinner)).getSelectedItem());
	}

	@SuppressWarnings("unchecked")
	private static Object friendsEntry(Friends friends, String subject) throws Exception {
		// Reads the screen's private entries list by reflection to find the post behind a row;
		// returns null when no subject matches.
		java.lang.reflect.Field f = Friends.class.getDeclaredField("entries");
		f.setAccessible(true);
		for (Post p : (List<Post>) f.get(friends)) {
			if (subject.equals(p.getSubject())) return p;
		}
		return null;
	}

	@Test
	public void friendsPageLoadsMoreAtTheBottomAndRefreshes() throws Exception {
		// carol's only friend is alice.
		login("carol");
		// Twenty-one entries from alice. The oldest, number 0, is not on the first page and
		// arrives only once the scroll reaches the bottom.
		for (int i = 0; i < 21; i++) postAs("alice", "Page " + run + " " + i, "Entry number " + i);
		final Friends friends = openFriends();
		final LinearLayout master = (LinearLayout) friends.findViewById(R.id.master_layout_friends);
		assertTrue(rowWith(master, "Page " + run + " 1") != null);
		assertTrue(rowWith(master, "Page " + run + " 0") == null);
		final ScrollViewBottom scroller = (ScrollViewBottom) friends.findViewById(R.id.master_scroller_friends);
		// Idles one second with a condition that is never true, so pending work settles before the
		// scroll.
		AppHarness.idleUntil(1, () -> false);
		// Scrolling by the layout's full height reaches the bottom, which makes the scroller load
		// the next page.
		scroller.scrollTo(0, master.getHeight());
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Page " + run + " 0") != null));

		postAs("alice", "Fresh " + run, "Just now");
		shadowOf(friends).clickMenuItem(R.id.friends_menu_refresh);
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Fresh " + run) != null));

		// A fetch that could not be handed to the service is asked for again.
		friends.clearEntries();
		// With the list cleared and a fetch marked as running, the TIME_EXPIRED callback must
		// fetch again and refill the page.
		friends.gettingFriends = true;
		friends.messenger.dispatchMessageToCallback(Messenger.TIME_EXPIRED);
		assertTrue(AppHarness.idleUntil(10, () -> rowWith(master, "Fresh " + run) != null));
	}

	@Test
	public void friendsPageClosesWhereAccessIsNotAllowed() throws Exception {
		login("alice");
		// With show_ads off, the friends screen opened for alice finishes at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_ads", false).commit();
		Activity friends = AppHarness.open(Activities.getIntent(Activities.FRIENDS)).get();
		assertTrue(friends.isFinishing());
	}

	private EntryViewHost viewEntry(String subject) throws Exception {
		Friends friends = openFriends();
		LinearLayout master = (LinearLayout) friends.findViewById(R.id.master_layout_friends);
		rowWith(master, subject).performClick();
		final EntryViewHost host = AppHarness.<EntryViewHost>open(shadowOf(friends).getNextStartedActivity()).get();
		// Waits for the comments to load; the host is returned even if they never do.
		AppHarness.idleUntil(10, () -> host.comments != null);
		return host;
	}

	@Test
	public void entryViewShowsTheEntryAndItsComments() throws Exception {
		login("alice");
		EntryViewHost host = viewEntry("Snow day");
		WebView web = (WebView) host.findViewById(R.id.web_body);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The entry body is checked through the HTML last loaded into the WebView.
		assertTrue(html.contains("<span class=\"eljusername\">bob</span>"));
		assertTrue(html.contains("<b>Tags: </b>weather, winter"));
		assertTrue(html.contains("It snowed <b>all</b> night."));

		// Tab 1 is labelled with the comment count and shows the comments when selected.
		assertEquals("2 comments", host.getSupportActionBar().getTabAt(1).getText().toString());
		host.getSupportActionBar().setSelectedNavigationItem(1);
		AppHarness.idleUntilQuietly();
		LinearLayout comments = (LinearLayout) host.findViewById(R.id.master_layout_comments);
		assertEquals("alice | Cold | Stay warm!", rows(comments).get(0));
		assertEquals("bob | I will.", rows(comments).get(1));
		// A reply is indented further than the comment it answers.
		assertTrue(comments.getChildAt(1).getPaddingLeft() > comments.getChildAt(0).getPaddingLeft());
		// Kept in the screen's saved state, a comment keeps its date.
		Parcel parcel = Parcel.obtain();
		// A comment written to a parcel and read back keeps its date to the second. Dividing by
		// 1000 keeps any millisecond loss from failing the check.
		host.comments.get(0).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(host.comments.get(0).getDate().getTimeInMillis() / 1000,
				Comment.CREATOR.createFromParcel(parcel).getDate().getTimeInMillis() / 1000);

		shadowOf(host).clickMenuItem(R.id.entryview_menu_see_web);
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The web menu item starts a VIEW intent for the mobile page of the entry, whose address
		// ends in the item id.
		assertEquals("http://m.livejournal.com/read/user/bob/" + host.entry.getItemId(), browser.getDataString());
	}

	@Test
	public void repliesGoUnderTheEntryOrTheComment() throws Exception {
		login("alice");
		postAs("bob", "Talk " + run, "Say something");
		final EntryViewHost host = viewEntry("Talk " + run);
		host.getSupportActionBar().setSelectedNavigationItem(1);
		AppHarness.idleUntilQuietly();
		final LinearLayout comments = (LinearLayout) host.findViewById(R.id.master_layout_comments);

		// An empty reply is refused.
		host.findViewById(R.id.button_new_reply).performClick();
		// New reply starts the reply screen for a result; reply() builds that screen from the
		// started intent.
		CommentReply reply = reply(host);
		reply.findViewById(R.id.button_post_reply).performClick();
		assertEquals(app.getString(R.string.missing_content), ShadowToast.getTextOfLatestToast());

		// A reply to the entry, then one to that comment, each in its place after the reload.
		sendReply(host, reply, "Reply " + run);
		assertTrue(AppHarness.idleUntil(10, () -> rows(comments).contains("alice | Reply " + run)));
		assertEquals("alice | Reply " + run, rows(comments).get(0));
		// The row's reply button answers that comment, and the nested reply lands right after it
		// with more indent.
		comments.getChildAt(0).findViewById(R.id.button_reply).performClick();
		sendReply(host, reply(host), "Nested " + run);
		assertTrue(AppHarness.idleUntil(10, () -> rows(comments).contains("alice | Nested " + run)));
		assertEquals("alice | Nested " + run, rows(comments).get(1));
		assertTrue(comments.getChildAt(1).getPaddingLeft() > comments.getChildAt(0).getPaddingLeft());

		// A reply to a post that is gone: the failed-reply dialog.
		Intent gone = Activities.getIntent(Activities.COMMENT_REPLY);
		// Item id 999 * 256 names a post that is not on the site, so posting the reply fails.
		gone.putExtra("item_id", 999L * 256).putExtra("username", "bob");
		final CommentReply failing = AppHarness.<CommentReply>open(gone).get();
		((EditText) failing.findViewById(R.id.edit_reply)).setText("Nobody reads this");
		failing.findViewById(R.id.button_post_reply).performClick();
		final String failed = app.getString(R.string.err_failed_reply);
		assertTrue(AppHarness.idleUntil(10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& failed.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))));
		assertEquals(app.getString(R.string.err_failed_reply),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The reply screen stays open after the failure.
		assertFalse(failing.isFinishing());
	}

	private static void sendReply(EntryViewHost host, final CommentReply reply, String text) throws Exception {
		((EditText) reply.findViewById(R.id.edit_reply)).setText(text);
		reply.findViewById(R.id.button_post_reply).performClick();
		// Waits until the reply screen finishes after posting, then hands its result to the host
		// so the comments reload.
		assertTrue(AppHarness.idleUntil(10, () -> reply.isFinishing()));
		AppHarness.deliverResult(host, reply);
	}

	private static CommentReply reply(EntryViewHost host) {
		// Takes the intent the host started for a result and opens it as a real reply screen.
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
		CommentReply reply = (CommentReply) AppHarness.open(next.intent).get();
		return reply;
	}
}
