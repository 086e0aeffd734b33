/*
 * Robolectric tests that drive the app from its launcher through login, the Accounts screen,
 * account switching and the main menu, against the local journal server that AppHarness.setUp
 * starts. Each test begins with fresh static state and a bound service. AppHarness.login runs the
 * whole login path and waits until the account's friend groups are stored. Assertions then read
 * ElJayState and the app's database helpers, such as Account, Filter, Mood, Userpic, Tag and
 * Draft, not only the screens. Two helpers at the end build a draft for an account and press a
 * button on the latest dialog.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravatra.eljay.activity.Accounts;
import com.bravatra.eljay.activity.Authenticator;
import com.bravatra.eljay.activity.Dispatcher;
import com.bravatra.eljay.activity.MainMenu;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.database.Mood;
import com.bravatra.eljay.database.Tag;
import com.bravatra.eljay.database.Userpic;
import com.bravatra.eljay.service.IElJayService;
import com.bravatra.eljay.service.IElJayServiceCallback;
import com.bravatra.eljay.util.Cryptor;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, the Accounts screen, switching accounts, the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * The Robolectric application, passed as the context to the database helpers.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void loginStoresTheAccountAndItsDataThenOpensTheMainMenu() throws Exception {
		Activity menu = AppHarness.login("alice", "alicepw", "LiveJournal");
		assertEquals(MainMenu.class, menu.getClass());

		Account accounts = new Account(app);
		AccountContainer alice = accounts.getAccountContainer("alice", "LIVEJOURNAL");
		assertNotNull(alice);
		String keyRef = accounts.getAuth("alice", "LIVEJOURNAL");
		// The stored value is Cryptor text, so it differs from the password yet decrypts back to
		// it.
		assertNotEquals("alicepw", keyRef);
		assertEquals("alicepw", Cryptor.decrypt(keyRef));
		assertEquals(alice.getAccountId(), ElJayState.getAccountId());
		// Five groups, which is more than the three the harness's sync wait requires before it
		// returns.
		assertEquals(Arrays.asList("Public", "Private", "Friends", "Cooking", "Close"),
				new Filter(app).getFilterList(alice));
		assertEquals(4, new Mood(app).getLastMood());
		// A round trip: the URL stored for the keyword maps back to the same keyword.
		assertEquals("cat", new Userpic(app).getKeywordForUrl(alice,
				new Userpic(app).getUrlForKeyword(alice, "cat")));
		final Tag tags = new Tag(app);
		// Polled for up to ten seconds rather than checked once, so tags stored after the main
		// menu opened still count.
		assertTrue(AppHarness.idleUntil(10, () -> tags.hasTag(alice, "tea") && tags.hasTag(alice, "cats")));
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
		// A refused login leaves the login screen open, and login returns it because it is not
		// finishing.
		Activity auth = AppHarness.login("alice", "nope", "LiveJournal");
		assertEquals(Authenticator.class, auth.getClass());
		assertEquals("Invalid password.", ((TextView) auth.findViewById(R.id.errorLabel)).getText().toString());
		// Nothing is written: the account table stays empty after the refusal.
		assertEquals(0, new Account(app).getCount());
	}

	@Test
	public void anEmptyPasswordSendsNothing() throws Exception {
		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		final Activity auth = AppHarness.openNext(dispatcher).get();
		AppHarness.typeLogin(auth, "alice", "", "LiveJournal");
		// idleUntil must return false: within three seconds the screen neither finishes nor shows
		// its error label, so no login answer ever came back.
		assertFalse(AppHarness.idleUntil(3, () -> auth.isFinishing()
				|| auth.findViewById(R.id.errorLabel).getVisibility() == View.VISIBLE));
		assertEquals(0, new Account(app).getCount());
	}

	@Test
	public void withoutNetworkTheLoginShowsAToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the login must stop before sending anything and show the
		// no-network toast instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		Activity auth = AppHarness.openNext(dispatcher).get();
		AppHarness.typeLogin(auth, "alice", "alicepw", "LiveJournal");
		assertTrue(AppHarness.idleUntil(5, () -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(app.getString(R.string.err_no_network_available), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new Account(app).getCount());
	}

	@Test
	public void dreamwidthTrustGroupsBecomeFilters() throws Exception {
		AppHarness.login("dana", "danapw", "Dreamwidth");
		AccountContainer dana = new Account(app).getAccountContainer("dana", "DREAMWIDTH");
		// The Dreamwidth account's trust groups appear among its filters, as the LiveJournal
		// friend groups do.
		assertTrue(new Filter(app).getFilterList(dana).contains("Close"));
	}

	@Test
	public void startWithAnAccountLogsItInAndOpensTheMainMenu() throws Exception {
		AppHarness.login("alice", "alicepw", "LiveJournal");
		// reset clears the static state, so the Dispatcher below starts as on a fresh launch with
		// one stored account.
		AppHarness.reset();
		ElJayState.setDefaultPic(null);
		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		assertEquals(MainMenu.class, AppHarness.openNext(dispatcher).get().getClass());
		assertEquals("alice", ElJayState.getUsername());
		// The background login answered, and no login screen was opened.
		assertTrue(AppHarness.idleUntil(5, () -> ElJayState.getDefaultPic() != null));
		// A one-second wait must find no login screen started.
		assertNull(AppHarness.waitForStarted(Authenticator.class, 1));
	}

	@Test
	public void aFailedBackgroundLoginOpensTheLoginScreenWithTheError() throws Exception {
		// Stores an account whose saved password the server refuses, so the Dispatcher's
		// background login fails.
		new Account(app).addAccount("alice", "LIVEJOURNAL", Cryptor.encrypt("changed"));
		Robolectric.buildActivity(Dispatcher.class).setup();
		// The app itself starts the login screen, so its intent is read from the application's
		// started activities.
		Intent intent = AppHarness.waitForStarted(Authenticator.class, 10);
		Activity auth = AppHarness.open(intent).get();
		// The login screen comes up filled with the stored username, the decrypted password and
		// the server's error.
		assertEquals("alice", ((EditText) auth.findViewById(R.id.username)).getText().toString());
		assertEquals("changed", ((EditText) auth.findViewById(R.id.password)).getText().toString());
		assertEquals("Invalid password.", ((TextView) auth.findViewById(R.id.errorLabel)).getText().toString());
	}

	@Test
	public void accountsScreenEditsAddsAndDeletesAccounts() throws Exception {
		AppHarness.login("alice", "alicepw", "LiveJournal");
		AppHarness.addAccount("dana", "danapw", "Dreamwidth");
		Account accounts = new Account(app);
		AccountContainer dana = accounts.getAccountContainer("dana", "DREAMWIDTH");
		// A draft for the Dreamwidth account, so that deleting the account can be checked to
		// remove its drafts.
		new com.bravatra.eljay.database.Draft(app).save(draftFor(dana));

		Accounts screen = AppHarness.<Accounts>open(Activities.getIntent(Activities.ACCOUNTS)).get();
		ListView list = (ListView) screen.findViewById(R.id.account_list);
		// A condition that never holds makes idleUntil just run the main looper for about a
		// second, giving the list time to lay out its rows; the same idiom is used below as a
		// plain wait.
		AppHarness.idleUntil(1, () -> false);
		assertEquals(2, list.getChildCount());
		// Row 0 is the Dreamwidth account.
		View danaRow = list.getChildAt(0);
		assertEquals("dana", ((TextView) danaRow.findViewById(R.id.item_label)).getText().toString());
		assertNotNull(((android.widget.ImageView) danaRow.findViewById(R.id.item_icon)).getDrawable());

		// Tap: the login screen for that account, filled in.
		list.performItemClick(danaRow, 0, 0);
		Activity edit = AppHarness.openNext(screen).get();
		assertEquals("dana", ((EditText) edit.findViewById(R.id.username)).getText().toString());
		assertEquals("danapw", ((EditText) edit.findViewById(R.id.password)).getText().toString());
		assertEquals("Dreamwidth", ((Spinner) edit.findViewById(R.id.server_spinner)).getSelectedItem());
		final Activity editing = edit;
		// Logging in again from the edit screen must keep the account's id and stored password
		// rather than add a row.
		edit.findViewById(R.id.login).performClick();
		assertTrue(AppHarness.idleUntil(10, () -> editing.isFinishing()));
		assertEquals(dana.getAccountId(), accounts.getAccountContainer("dana", "DREAMWIDTH").getAccountId());
		assertEquals("danapw", Cryptor.decrypt(accounts.getAuth("dana", "DREAMWIDTH")));

		// Add: an empty login screen.
		shadowOf(screen).clickMenuItem(R.id.accounts_menu_add);
		Activity add = AppHarness.openNext(screen).get();
		assertEquals("", ((EditText) add.findViewById(R.id.username)).getText().toString());

		// Delete, No: kept. Delete, Yes: gone with its drafts and filters.
		((Button) danaRow.findViewById(R.id.item_delete)).performClick();
		AppHarness.idleUntil(1, () -> false);
		// No keeps the account, so the count stays at two.
		clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, accounts.getCount());
		((Button) danaRow.findViewById(R.id.item_delete)).performClick();
		AppHarness.idleUntil(1, () -> false);
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, accounts.getCount());
		// Yes removes the account's drafts and filters along with it.
		assertNull(new com.bravatra.eljay.database.Draft(app).getLastDraft(dana));
		assertEquals(0, new Filter(app).getFilterList(dana).size());
		// The list drops the row only after the looper has run again.
		AppHarness.idleUntil(1, () -> false);
		assertEquals(1, list.getChildCount());
	}

	@Test
	public void theServiceHandsTagResultsToItsCallbacks() throws Exception {
		// Wraps the binder from onBind as the AIDL interface, as a client bound to the service
		// would.
		IElJayService service = IElJayService.Stub.asInterface(AppHarness.bindService().onBind(new Intent()));
		// A one-element array, so the callback object can hand its bundle to the condition checked
		// on the test thread.
		final Bundle[] tags = { null };
		service.registerCallback(new IElJayServiceCallback.Stub() {
			public void loginResult(Bundle b) {}
			public void postResult(Bundle b) {}
			public void deleteResult(Bundle b) {}
			public void friendResult(Bundle b) {}
			public void tagsResult(Bundle b) { tags[0] = b; }
			public void commentResult(Bundle b) {}
			public void replyResult(Bundle b) {}
			public void entryResult(Bundle b) {}
			public void syncFriendsResult(Bundle b) {}
		});
		// The account container comes from a LiveJournal client made by JournalServerTest.client.
		service.getUserTags(JournalServerTest.client(com.bravatra.eljay.lj.ServiceType.LIVEJOURNAL, "alice", "alicepw")
				.getAccountContainer());
		assertTrue(AppHarness.idleUntil(10, () -> tags[0] != null));
		assertTrue(tags[0].getBoolean("result"));
	}

	/**
	 * Builds a Post tied to the account only by its id, with a subject and body, for Draft.save.
	 */
	static com.bravatra.eljay.lj.Post draftFor(AccountContainer ac) {
		com.bravatra.eljay.lj.Post p = new com.bravatra.eljay.lj.Post();
		p.setAccountId(ac.getAccountId());
		p.setSubject("Draft");
		p.setBody("Draft body");
		return p;
	}

	/**
	 * Presses a button on the latest dialog, which must be an AlertDialog, then runs the main
	 * looper's queue so the click's effects land before the next assertion.
	 */
	static void clickDialogButton(int which) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) d).getButton(which).performClick();
		AppHarness.idleUntilQuietly();
	}

	@Test
	public void switchingAccountsFromTheActionBar() throws Exception {
		AppHarness.login("alice", "alicepw", "LiveJournal");
		AppHarness.addAccount("dana", "danapw", "Dreamwidth");
		AppHarness.idleUntil(2, () -> false);
		// After reset, a new Dispatcher starts the app again with two stored accounts and the
		// LiveJournal one last used.
		AppHarness.reset();
		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		MainMenu menu = AppHarness.<MainMenu>openNext(dispatcher).get();
		AppHarness.idleUntil(3, () -> false);
		// Friends is enabled for the LiveJournal account.
		assertTrue(menu.findViewById(R.id.button_friends).isEnabled());

		AccountContainer dana = new Account(app).getAccountContainer("dana", "DREAMWIDTH");
		// dana sorts first (DREAMWIDTH), alice second, then the Accounts row.
		assertEquals(3, menu.getSupportActionBar().getNavigationItemCount());
		// Selecting row 0 switches to the Dreamwidth account, which must also be saved as
		// last_account_used.
		menu.getSupportActionBar().setSelectedNavigationItem(0);
		AppHarness.idleUntil(3, () -> ElJayState.getAccountId() == dana.getAccountId());
		assertEquals("dana", ElJayState.getUsername());
		assertEquals(dana.getAccountId(), PreferenceManager.getDefaultSharedPreferences(app).getInt("last_account_used", 0));
		// Friends is disabled for the Dreamwidth account.
		assertFalse(menu.findViewById(R.id.button_friends).isEnabled());
		// Back from Settings with ads on: still no friends page on that site.
		menu.findViewById(R.id.button_settings).performClick();
		Activity settings = AppHarness.openNext(menu).get();
		settings.finish();
		// The Settings result goes back to the main menu, and Friends must still be disabled
		// afterwards.
		AppHarness.deliverResult(menu, settings);
		assertFalse(menu.findViewById(R.id.button_friends).isEnabled());

		// On the drafts screen the list follows the account.
		new com.bravatra.eljay.database.Draft(app).save(draftFor(dana));
		com.bravatra.eljay.activity.Drafts drafts = AppHarness.<com.bravatra.eljay.activity.Drafts>open(
				Activities.getIntent(Activities.DRAFTS)).get();
		assertEquals(1, drafts.getListView().getAdapter().getCount());
		drafts.getSupportActionBar().setSelectedNavigationItem(1);
		AppHarness.idleUntil(3, () -> ElJayState.getUsername().equals("alice"));
		assertEquals(0, drafts.getListView().getAdapter().getCount());

		// Index 2, the row after both accounts, starts the Accounts screen for a result.
		menu.getSupportActionBar().setSelectedNavigationItem(2);
		AppHarness.idleUntil(1, () -> false);
		assertEquals(Accounts.class.getName(),
				shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void mainMenuOpensItsScreensAndExitEndsTheApp() throws Exception {
		MainMenu menu = (MainMenu) AppHarness.login("alice", "alicepw", "LiveJournal");
		// Each button must start the activity whose class name is Activities.PACKAGE plus the
		// matching entry in screens.
		int[] buttons = { R.id.button_entry, R.id.button_drafts, R.id.button_entries, R.id.button_friends,
				R.id.button_settings };
		String[] screens = { "Entry", "Drafts", "Entries", "Friends", "Settings" };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(Activities.PACKAGE + screens[i],
					shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
		shadowOf(menu).clickMenuItem(R.id.mainmenu_menu_about);
		assertEquals(Activities.PACKAGE + "About",
				shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Exit finishes the main menu, and delivering its result to the launcher must finish that
		// too.
		shadowOf(menu).clickMenuItem(R.id.mainmenu_menu_exit);
		assertTrue(menu.isFinishing());
		AppHarness.deliverResult(AppHarness.dispatcher, menu);
		assertTrue(AppHarness.dispatcher.isFinishing());
	}
}
