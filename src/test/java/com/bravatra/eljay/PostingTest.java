/*
 * Exercises the writing side of the app through real activities: the entry screen's formatting
 * buttons, posting to the local journal server, post options, drafts, location requests and
 * content shared in from other apps. Every test starts logged in as alice on LiveJournal and opens
 * screens through AppHarness. After a post, the outcome is checked twice: by the toast the screen
 * shows, and by reading alice's newest entry straight from the site with a JournalServerTest
 * client. A child screen's result reaches its parent only when AppHarness.deliverResult is called,
 * so the tests call it after each child finishes.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravatra.eljay.activity.Drafts;
import com.bravatra.eljay.activity.Entry;
import com.bravatra.eljay.activity.MainMenu;
import com.bravatra.eljay.activity.PostOptions;
import com.bravatra.eljay.database.Draft;
import com.bravatra.eljay.database.Icon;
import com.bravatra.eljay.database.Tag;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.lj.ServiceType;

import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Write and post, post options, drafts, sharing into the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
	/**
	 * Application context used for strings, preferences, database helpers and system services.
	 */
	private Context app;
	/**
	 * The main menu reached by the login in setUp; new entry and draft screens are opened from it.
	 */
	private MainMenu menu;

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		app = RuntimeEnvironment.getApplication();
		menu = (MainMenu) AppHarness.login("alice", "alicepw", "LiveJournal");
	}

	/**
	 * Clicks the menu's new-entry button and takes the activity it started, so the entry screen is
	 * built as the app itself would start it.
	 */
	private ActivityController<Entry> newEntry() {
		menu.findViewById(R.id.button_entry).performClick();
		return AppHarness.openNext(menu);
	}

	private static EditText body(Activity entry) {
		return (EditText) entry.findViewById(R.id.entry_edittext_body);
	}

	private static void type(Activity entry, String subject, String text) {
		((EditText) entry.findViewById(R.id.entry_edittext_subject)).setText(subject);
		body(entry).setText(text);
	}

	/** Posts from the action bar and waits for the site's answer (the posted toast, or another). */
	private static String post(Activity entry) throws Exception {
		// Old toasts are cleared first; otherwise the wait below could end at once on a stale
		// toast. The wait gives the site up to 15 seconds to answer.
		ShadowToast.reset();
		shadowOf(entry).clickMenuItem(R.id.entry_action_post);
		AppHarness.idleUntil(15, () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** alice's newest entry as the site keeps it. */
	private static Map<?, ?> newestOnSite() {
		return (Map<?, ?>) JournalServerTest.client(ServiceType.LIVEJOURNAL, "alice", "alicepw").getEvents(1, true)[0];
	}

	private static void answerDialog(String text, int button) {
		// Works on the newest dialog only. A null text leaves its field untouched, so a button can
		// be pressed on a dialog that has no edit field.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) shadowOf(d).getView()).setText(text);
		}
		d.getButton(button).performClick();
		// Idles after the click so that any dialog opened by the button is showing before the next
		// answerDialog call looks for it.
		AppHarness.idleUntilQuietly();
	}

	@Test
	public void formattingButtonsInsertTheirTags() {
		Entry entry = newEntry().get();
		EditText body = body(entry);
		body.setText("hello world");
		// Selection 6 to 11 covers "world", which the bold button wraps. The collapsed selection
		// at 0 that follows gets an empty italic pair inserted at the cursor.
		body.setSelection(6, 11);
		entry.findViewById(R.id.button_bold).performClick();
		assertEquals("hello <b>world</b>", body.getText().toString());
		body.setSelection(0);
		entry.findViewById(R.id.button_italic).performClick();
		assertEquals("<i></i>hello <b>world</b>", body.getText().toString());

		body.setText("");
		// A link text dialog left with the back key does not come back with its address.
		entry.findViewById(R.id.button_link).performClick();
		answerDialog("http://old.example.org/", DialogInterface.BUTTON_POSITIVE);
		// Cancelling the text dialog abandons the first link. The second round asks for the
		// address again, and only the new address ends up in the body.
		ShadowDialog.getLatestDialog().cancel();
		entry.findViewById(R.id.button_link).performClick();
		answerDialog("http://example.org/", DialogInterface.BUTTON_POSITIVE);
		answerDialog("a link", DialogInterface.BUTTON_POSITIVE);
		assertEquals("<a href=\"http://example.org/\">a link</a>", body.getText().toString());

		body.setText("more");
		// The cut button wraps the four selected letters and takes the dialog text as the cut's
		// label.
		body.setSelection(0, 4);
		entry.findViewById(R.id.button_cut).performClick();
		answerDialog("Read on", DialogInterface.BUTTON_POSITIVE);
		assertEquals("<lj-cut text=\"Read on\">more</lj-cut>", body.getText().toString());

		body.setText("");
		entry.findViewById(R.id.button_user).performClick();
		answerDialog("bob", DialogInterface.BUTTON_POSITIVE);
		assertEquals("<lj user=\"bob\">", body.getText().toString());
	}

	@Test
	public void postingSendsTheEntryAndClearsTheForm() throws Exception {
		Entry entry = newEntry().get();
		type(entry, "First post", "Hello from the test");
		// Saving puts a draft in the database; the successful post below must remove it again,
		// which the null check after the post shows.
		shadowOf(entry).clickMenuItem(R.id.entry_action_save);
		assertNotNull(new Draft(app).getLastDraft(ElJayState.getAccountContainer()));

		assertEquals(app.getString(R.string.post_success), post(entry));
		// After success the body field is emptied.
		assertEquals("", body(entry).getText().toString());
		assertNull(new Draft(app).getLastDraft(ElJayState.getAccountContainer()));
		Map<?, ?> onSite = newestOnSite();
		assertEquals("First post", onSite.get("subject"));
		assertEquals("Hello from the test", onSite.get("event"));
		// No filter was chosen, so the site stores the entry as public.
		assertEquals("public", onSite.get("security"));
	}

	@Test
	public void anEmptyBodyIsRefusedAndAFailureIsShown() throws Exception {
		Entry entry = newEntry().get();
		type(entry, "Only a subject", "");
		// An empty body is stopped by the screen itself with the missing-content toast, before
		// anything reaches the site.
		assertEquals(app.getString(R.string.missing_content), post(entry));

		AccountContainer alice = ElJayState.getAccountContainer();
		// An account container with the same id but another stored password makes the site refuse
		// the post. The failure toast carries the site's error key, and the typed text stays in
		// the form.
		ElJayState.setAccountContainer(new AccountContainer(alice.getAccountId(), "alice", "LIVEJOURNAL", null,
				"0123456789abcdef0123456789abcdef"));
		type(entry, "Bad password", "This is not posted");
		assertEquals(app.getString(R.string.post_fail) + ": err_invalid_password", post(entry));
		assertEquals("This is not posted", body(entry).getText().toString());
	}

	@Test
	public void postOptionsGoIntoThePost() throws Exception {
		// Adding a tag to the local table first is what lets the tags field offer it further down.
		new Tag(app).addTag(ElJayState.getAccountContainer(), "winter");
		Entry entry = newEntry().get();
		type(entry, "With options", "An entry with every option");
		shadowOf(entry).clickMenuItem(R.id.entry_action_post_options);
		final PostOptions options = AppHarness.<PostOptions>openNext(entry).get();

		// The userpics are downloaded from the site and cached.
		final Icon icons = new Icon(app);
		final String catUrl = new com.bravatra.eljay.database.Userpic(app)
				.getUrlForKeyword(ElJayState.getAccountContainer(), "cat");
		// Waits up to 10 seconds until the cat picture's URL is in the icon cache.
		assertTrue(AppHarness.idleUntil(10, () -> icons.hasIcon(catUrl)));
		// PostOptions gives the gallery its start index as id: it is found by its place.
		Gallery gallery = (Gallery) ((android.view.ViewGroup) options.findViewById(R.id.userpicture_layout_expand)).getChildAt(0);
		assertEquals(2, gallery.getCount());
		// The gallery's order is not fixed here, so the position of "cat" is looked up from the
		// options screen before it is selected and clicked.
		int cat = options.getWordsForPosition(0).equals("cat") ? 0 : 1;
		gallery.setSelection(cat);
		gallery.performItemClick(null, cat, cat);
		assertEquals("cat", ((EditText) options.findViewById(R.id.userpicture_edit)).getText().toString());

		Spinner filters = (Spinner) options.findViewById(R.id.filter_spinner);
		// Five filter choices with "Close" last. Login reported Close as group 1, and choosing it
		// here makes the site keep allowmask 2.
		assertEquals(5, filters.getCount());
		assertEquals("Close", filters.getItemAtPosition(4));
		filters.setSelection(4);

		AutoCompleteTextView mood = (AutoCompleteTextView) options.findViewById(R.id.mood_edit);
		// Four moods are offered. "tired" is the one login listed under id 3, the id later
		// asserted as current_moodid.
		assertEquals(4, mood.getAdapter().getCount());
		mood.setText("tired");
		((EditText) options.findViewById(R.id.music_edit)).setText("Snow song");
		AutoCompleteTextView tags = (AutoCompleteTextView) options.findViewById(R.id.tags_edit);
		java.util.List<String> offered = new java.util.ArrayList<String>();
		// The tag adapter hands out cursor rows, so each offered name is read from its name
		// column.
		for (int i = 0; i < tags.getAdapter().getCount(); i++) {
			android.database.Cursor c = (android.database.Cursor) tags.getAdapter().getItem(i);
			offered.add(c.getString(c.getColumnIndex("name")));
		}
		assertTrue(offered.contains("winter"));
		tags.setText("winter, test");

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The location is requested before the fix is simulated, so a listener is registered when
		// the GPS provider reports. The field then shows the latitude cut to five decimals and the
		// longitude as given.
		options.findViewById(R.id.location_get_button).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.370216);
		here.setLongitude(4.8951);
		shadowOf(lm).simulateLocation(here);
		AppHarness.idleUntilQuietly();
		assertEquals("52.37022, 4.8951", ((EditText) options.findViewById(R.id.location_edit)).getText().toString());

		options.findViewById(R.id.done_button).performClick();
		// Hands the options screen's result back to the entry screen; the options travel into the
		// post only through this.
		AppHarness.deliverResult(entry, options);
		assertEquals(app.getString(R.string.post_success), post(entry));

		Map<?, ?> onSite = newestOnSite();
		assertEquals("With options", onSite.get("subject"));
		assertEquals("usemask", onSite.get("security"));
		assertEquals(2, onSite.get("allowmask"));
		Map<?, ?> props = (Map<?, ?>) onSite.get("props");
		assertEquals(3, props.get("current_moodid"));
		assertEquals("Snow song", props.get("current_music"));
		assertEquals("winter, test", props.get("taglist"));
		assertEquals("cat", props.get("picture_keyword"));
		assertEquals("52.37022, 4.8951", props.get("current_location"));
		// The post's tags are recorded for the account.
		assertTrue(new Tag(app).hasTag(ElJayState.getAccountContainer(), "test"));
	}

	@Test
	public void theUserpicGalleryStartsAtThePostsPicture() throws Exception {
		// Each options screen below is opened from a copy of this intent carrying a different post
		// extra.
		Intent intent = Activities.getIntent(Activities.POST_OPTIONS).putExtra("post", new Post());
		PostOptions first = AppHarness.<PostOptions>open(intent).get();
		String firstWords = first.getWordsForPosition(0);
		// The other picture is the default one; the post's own picture stays chosen.
		DatabaseHelper.getHelper(app).getWritableDatabase().execSQL("UPDATE userpic SET is_default = (url = ?)",
				new Object[] { first.getLinkForPosition(1) });
		// The SQL above marks only the row whose url is at position 1 as default, so the post's
		// own picture and the default now differ.
		Post post = new Post();
		post.setUserPicture(firstWords);
		PostOptions options = AppHarness.<PostOptions>open(new Intent(intent).putExtra("post", post)).get();
		// The field shows the post's own picture words, not the default's.
		assertEquals(firstWords, ((EditText) options.findViewById(R.id.userpicture_edit)).getText().toString());

		// An account without pictures: no gallery, and the screen can still be saved.
		ElJayState.setAccountContainer(new AccountContainer(99, "alice", "LIVEJOURNAL", null, "x"));
		// Account id 99 has no cached userpics, so the gallery container is hidden; saving
		// instance state with no gallery must not throw.
		ActivityController<PostOptions> none = AppHarness.open(new Intent(intent).putExtra("post", post));
		assertEquals(View.GONE, none.get().findViewById(R.id.userpicture_container).getVisibility());
		none.saveInstanceState(new Bundle());
	}

	@Test
	public void locationRequestsEndWithTheirScreensAndLeaveAnEditedEntrysPlace() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_location", true)
				.putBoolean("location_gps", true).commit();
		// Automatic location and GPS are switched on in the preferences and the provider is
		// enabled, so entry screens ask for a fix.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Post published = new Post();
		// A nonzero item id marks the post as already published; the fix simulated below must not
		// overwrite its stored place.
		published.setItemId(5 * 256 + 17);
		published.setBody("Published");
		published.setLocation("Paris");
		ActivityController<Entry> editing = AppHarness.open(Activities.getIntent(Activities.ENTRY).putExtra("post", published));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.1);
		here.setLongitude(11.6);
		shadowOf(lm).simulateLocation(here);
		AppHarness.idleUntilQuietly();
		assertEquals("Paris", editing.get().post.getLocation());

		// A new entry asks for the place, and so does the post options' button; closed, they stop.
		ActivityController<Entry> entry = newEntry();
		shadowOf(entry.get()).clickMenuItem(R.id.entry_action_post_options);
		ActivityController<PostOptions> options = AppHarness.openNext(entry.get());
		options.get().findViewById(R.id.location_get_button).performClick();
		// Two listeners are registered with all three screens open, one of them asked for by the
		// options button.
		assertEquals(2, shadowOf(lm).getRequestLocationUpdateListeners().size());
		options.pause().stop().destroy();
		entry.pause().stop().destroy();
		editing.pause().stop().destroy();
		// Destroying each screen must unregister its listener, which leaves the location manager
		// with none.
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void draftsAreSavedListedOpenedAndDeleted() throws Exception {
		ActivityController<Entry> controller = newEntry();
		type(controller.get(), "Unfinished", "Left when leaving");
		// Pausing the entry screen with typed text saves it as a draft, which the drafts list then
		// shows.
		controller.pause();

		Drafts drafts = AppHarness.<Drafts>open(Activities.getIntent(Activities.DRAFTS)).get();
		ListView list = drafts.getListView();
		AppHarness.idleUntilQuietly();
		assertEquals(1, list.getCount());
		assertEquals("Unfinished", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		String today = android.text.format.DateFormat.getDateFormat(app).format(new Date());
		// The second line starts with today's date in the device's date format, followed by a
		// space.
		assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString().startsWith(today + " "));

		// Tapping a draft hands it to the main menu, which opens it in the entry screen.
		menu.findViewById(R.id.button_drafts).performClick();
		Drafts picker = AppHarness.<Drafts>openNext(menu).get();
		AppHarness.idleUntilQuietly();
		ListView pickerList = picker.getListView();
		// A tap only sets the picker's result. deliverResult passes it to the menu, which then
		// starts the entry screen with the draft.
		pickerList.performItemClick(pickerList.getChildAt(0), 0, pickerList.getItemIdAtPosition(0));
		AppHarness.deliverResult(menu, picker);
		Entry opened = AppHarness.<Entry>openNext(menu).get();
		assertEquals("Left when leaving", body(opened).getText().toString());

		// Long press, delete.
		drafts = AppHarness.<Drafts>open(Activities.getIntent(Activities.DRAFTS)).get();
		list = drafts.getListView();
		AppHarness.idleUntilQuietly();
		// The context menu is driven by calling onContextItemSelected directly, with a
		// harness-built menu item and the first row's menu info.
		drafts.onContextItemSelected(AppHarness.contextItem(R.id.drafts_delete,
				new android.widget.AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, list.getItemIdAtPosition(0))));
		AppHarness.idleUntilQuietly();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void anEmptyEntryScreenOffersTheLastDraft() throws Exception {
		AccountContainer alice = ElJayState.getAccountContainer();
		// A saved draft for alice makes an empty entry screen offer it in a dialog.
		new Draft(app).save(AccountsTest.draftFor(alice));

		Entry entry = newEntry().get();
		AppHarness.idleUntil(5, () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("Draft"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idleUntilQuietly();
		assertEquals("Draft body", body(entry).getText().toString());

		ShadowDialog.reset();
		Entry second = newEntry().get();
		AppHarness.idleUntil(5, () -> ShadowDialog.getLatestDialog() != null);
		offer = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) shadowOf(offer).getView()).setChecked(true);
		// Checking the dialog's box before declining turns off the ask_last_draft preference, and
		// the body stays empty.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idleUntilQuietly();
		assertEquals("", body(second).getText().toString());
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ask_last_draft", true));

		ShadowDialog.reset();
		newEntry();
		// The condition is never true, so this just idles two seconds; with asking turned off, no
		// offer may appear.
		AppHarness.idleUntil(2, () -> false);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sharedTextAndPicturesGoIntoANewEntry() throws Exception {
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words");
		text.setClassName(app, Entry.class.getName());
		// Plain shared text becomes the body unchanged.
		assertEquals("Shared words", body(AppHarness.open(text).get()).getText().toString());

		Intent web = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("http://example.org/a.png"));
		web.setClassName(app, Entry.class.getName());
		// A shared image with a web address is inserted as an img tag.
		assertEquals("<img src=\"http://example.org/a.png\" />", body(AppHarness.open(web).get()).getText().toString());

		Intent local = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
		local.setClassName(app, Entry.class.getName());
		Entry entry = AppHarness.<Entry>open(local).get();
		// A local content image is not inserted; the entry screen starts the Attach screen for a
		// result instead.
		Intent attach = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(Activities.PACKAGE + "Attach", attach.getComponent().getClassName());

		// A site without photos: the cannot-attach toast.
		ElJayState.setAccountContainer(new AccountContainer(9, "dana", "DREAMWIDTH", null, "x"));
		// On a DREAMWIDTH account the same share ends in the cannot-attach toast.
		AppHarness.open(local);
		assertEquals(app.getString(R.string.account_cannot_attach), ShadowToast.getTextOfLatestToast());
	}
}
