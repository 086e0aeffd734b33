/*
 * Drives the Settings, Entry, About and MainMenu screens under Robolectric and checks what each
 * setting changes, plus the move of a version-6 database and old preferences into the current
 * store. Each test starts with AppHarness.setUp, and settings pass between test and screens
 * through the default shared preferences, written with commit() before the screen that should see
 * them is opened. The upgrade test builds its old data with upgradeVersionSix before any app class
 * opens eljay2.db, and runs twice with a different old default filter.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatra.eljay.activity.About;
import com.bravatra.eljay.activity.Dispatcher;
import com.bravatra.eljay.activity.Entry;
import com.bravatra.eljay.activity.MainMenu;
import com.bravatra.eljay.activity.Settings;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Draft;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.util.Cryptor;
import com.google.ads.AdView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, About, ads, the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context app;
	/**
	 * The tests write keys here to set up a state and read them back to see what a screen stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void settingsShowTheDefaultsAndPingGreysOutAds() {
		// setup() takes the activity through create, start and resume, so its preference screen
		// exists before the checks.
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertTrue(((CheckBoxPreference) settings.findPreference("show_ads")).isChecked());
		assertTrue(settings.findPreference("show_ads").isEnabled());
		// A ListPreference holds text, so the default size is compared as the string 14.
		assertEquals("14", ((ListPreference) settings.findPreference("text_size")).getValue());
		for (String key : new String[] { "show_formatting", "location_network", "ask_last_draft" }) {
			assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		for (String key : new String[] { "auto_location", "location_gps" }) {
			assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}

		// commit() writes at once, so the Settings built next already finds enable_ping on and
		// must grey out show_ads.
		prefs.edit().putBoolean("enable_ping", true).commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertFalse(settings.findPreference("show_ads").isEnabled());
	}

	@Test
	public void changedSettingsTakeEffectInTheEntryScreen() throws Exception {
		MainMenu menu = (MainMenu) AppHarness.login("alice", "alicepw", "LiveJournal");
		menu.findViewById(R.id.button_entry).performClick();
		Entry entry = AppHarness.<Entry>openNext(menu).get();
		assertEquals(View.VISIBLE, entry.findViewById(R.id.entry_formatting_bar).getVisibility());

		// Formatting off, back from Settings: the bar is hidden.
		shadowOf(entry).clickMenuItem(R.id.entry_action_settings);
		Activity settings = AppHarness.openNext(entry).get();
		((CheckBoxPreference) ((PreferenceActivity) settings).findPreference("show_formatting")).setChecked(false);
		// The entry screen learns of the change through the returned result: finish() sets it up
		// and deliverResult hands it back, and only then is the bar checked.
		settings.finish();
		AppHarness.deliverResult(entry, settings);
		assertEquals(View.GONE, entry.findViewById(R.id.entry_formatting_bar).getVisibility());

		// Location for new entries, from GPS.
		prefs.edit().putBoolean("auto_location", true).putBoolean("location_gps", true).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Turns GPS on in Robolectric's shadow, so location_gps has an enabled provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		menu.findViewById(R.id.button_entry).performClick();
		final Entry located = AppHarness.<Entry>openNext(menu).get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.8688);
		here.setLongitude(151.2093);
		// Hands this fix to the location listeners registered with the shadow manager.
		shadowOf(lm).simulateLocation(here);
		((EditText) located.findViewById(R.id.entry_edittext_body)).setText("Where am I");
		shadowOf(located).clickMenuItem(R.id.entry_action_post);
		// The post goes out in the background; a cleared body is taken as the sign it is done,
		// waited for with a limit of 10.
		AppHarness.idleUntil(10, () -> ((EditText) located.findViewById(R.id.entry_edittext_body)).length() == 0);
		// Asks the journal server for alice's newest event, the one just posted, and takes its
		// props.
		Map<?, ?> props = (Map<?, ?>) ((Map<?, ?>) JournalServerTest.client(com.bravatra.eljay.lj.ServiceType.LIVEJOURNAL,
				"alice", "alicepw").getEvents(1, true)[0]).get("props");
		assertEquals("-33.8688, 151.2093", props.get("current_location"));
		// The coordinates go out twice: as typed, and with the sign turned into a hemisphere
		// letter, so -33.8688 becomes 33.8688S and 151.2093 becomes 151.2093E.
		assertEquals("33.8688S 151.2093E", props.get("current_coords"));
	}

	@Test
	public void aboutShowsTheVersionAndAWrongCodeChangesNothing() {
		final About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("ElJay 2.1", about.getTitle().toString());
		assertEquals("2.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		about.findViewById(R.id.logo).performLongClick();
		// The long click on the logo must have opened this dialog asking for the code.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.code_question), shadowOf(ask).getMessage().toString());
		((EditText) shadowOf(ask).getView()).setText("not the code");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a wrong code both flags keep their defaults; the second arguments mean an unset
		// key also passes.
		AppHarness.idleUntilQuietly();
		assertFalse(prefs.getBoolean("enable_ping", false));
		assertTrue(prefs.getBoolean("show_ads", true));

		about.findViewById(R.id.button_ok).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void theAdViewShowsUnlessAdsAreOff() throws Exception {
		MainMenu menu = (MainMenu) AppHarness.login("alice", "alicepw", "LiveJournal");
		assertTrue(menu.findViewById(R.id.ad_view) instanceof AdView);
		assertTrue(menu.findViewById(R.id.ad_view).isShown());

		prefs.edit().putBoolean("show_ads", false).commit();
		// A fresh MainMenu is needed because the first one was built with ads on.
		MainMenu noAds = AppHarness.<MainMenu>open(Activities.getIntent(Activities.MENU)).get();
		assertEquals(View.GONE, noAds.findViewById(R.id.ad_container).getVisibility());
		// With ads off, the friends button is expected to be disabled as well.
		assertFalse(noAds.findViewById(R.id.button_friends).isEnabled());
	}

	@Test
	public void aVersionSixDatabaseIsUpgraded() throws Exception {
		String crypted = upgradeVersionSix("Friends");
		Account accounts = new Account(app);
		AccountContainer alice = accounts.getAccountContainer("alice", "LIVEJOURNAL");
		assertEquals(8, DatabaseHelper.getHelper(app).getReadableDatabase().getVersion());
		assertEquals(1, alice.getAccountId());
		// The encrypted password from the old preferences is kept as it was, and getPassword still
		// gives the plain alicepw.
		assertEquals(crypted, accounts.getAuth("alice", "LIVEJOURNAL"));
		assertEquals("alicepw", alice.getPassword());
		assertEquals("Friends", accounts.getFilterName(alice));

		SQLiteDatabase db = DatabaseHelper.getHelper(app).getReadableDatabase();
		// Each old cache table held one row; these must come out empty, with userpic checked where
		// the old file had userpic_cache.
		for (String table : new String[] { "icon_cache", "mood_cache", "tag_cache", "userpic" }) {
			Cursor c = db.query(table, null, null, null, null, null, null);
			assertEquals(table, 0, c.getCount());
			c.close();
		}
		// size() + 1 equal to 4 means three filters for alice.
		assertEquals(4, new Filter(app).getFilterList(alice).size() + 1);
		// The cached posts become drafts found by their old post_id.
		assertEquals("Old body 1", new Draft(app).getById("old-post-1").getBody());

		// A friend group as the old default filter is not stored yet: the filter stays unset and
		// the rest goes through, up to the main menu.
		db.close();
		app.deleteDatabase("eljay2.db");
		AppHarness.reset();
		upgradeVersionSix("Close");
		accounts = new Account(app);
		alice = accounts.getAccountContainer("alice", "LIVEJOURNAL");
		assertEquals(8, DatabaseHelper.getHelper(app).getReadableDatabase().getVersion());
		assertEquals(null, accounts.getFilterName(alice));
		Cursor drafts = new Draft(app).getCursor(alice);
		// Both old posts still become drafts in this round.
		assertEquals(2, drafts.getCount());
		drafts.close();
		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		// The launcher must get past the login straight to the main menu with alice as the user.
		assertEquals(MainMenu.class, AppHarness.openNext(dispatcher).get().getClass());
		assertEquals("alice", ElJayState.getUsername());
	}

	/** Leaves a version-6 database with two post_cache rows and alice's old preferences; returns her stored password. */
	private String upgradeVersionSix(String defaultFilter) throws Exception {
		// The file is written with plain SQLite, not the app's helper, so it is still at version 6
		// when the app first opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("eljay2.db"), null);
		for (String table : new String[] { "icon_cache", "userpic_cache", "mood_cache", "tag_cache", "filter_cache",
				"friend_entry_cache", "message_cache" }) {
			old.execSQL("CREATE TABLE " + table + " (_id integer primary key, name text)");
			old.execSQL("INSERT INTO " + table + " (name) VALUES ('old')");
		}
		old.execSQL("CREATE TABLE post_cache (_id integer primary key, post_id char(40), date integer, "
				+ "username text, location text, journal text, filter text, mood text, music text, subject text, "
				+ "userpic text, tags text, body text)");
		for (int i = 1; i <= 2; i++) {
			ContentValues post = new ContentValues();
			post.put("post_id", "old-post-" + i);
			post.put("date", 1300000000 + i);
			post.put("username", "alice");
			post.put("subject", "Old subject " + i);
			post.put("body", "Old body " + i);
			old.insert("post_cache", null, post);
		}
		// Sets the version the upgrade starts from; the test later expects 8.
		old.setVersion(6);
		old.close();
		// The password goes into the preferences encrypted by Cryptor, and the same text is
		// returned to compare with the migrated auth.
		String crypted = Cryptor.encrypt("alicepw");
		prefs.edit().putString("username", "alice").putString("password", crypted)
				.putString("server", "www.livejournal.com").putString("default_friend_filter", defaultFilter).commit();
		return crypted;
	}
}
