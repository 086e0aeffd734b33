package com.bravatra.eljay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravatra.eljay.activity.Dispatcher;
import com.bravatra.eljay.database.Account;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.service.ElJayService;
import com.bravatra.eljay.service.IElJayService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import journalserver.JournalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for tests and the start runner: the journal server replacement behind the JVM
 * proxy settings, ElJayService bound the way Android binds it, and the main looper driven until
 * the app's background work has answered.
 */
public class AppHarness {
	/** The launcher of the last login. */
	public static Dispatcher dispatcher = null;

	/**
	 * Starts the server on the port (0: any free one) and points http:// requests at it, once a
	 * JVM: the proxy settings are global while each Robolectric sandbox has its own classes.
	 */
	public static void server(int port) throws Exception {
		// The proxy port property doubles as the started flag: only the first call in a JVM starts
		// a server.
		if (System.getProperty("http.proxyPort") == null) {
			JournalServer server = JournalServer.start(port);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	/** Points http:// requests at a closed port, as when the sites cannot be reached; returns the port to put back. */
	public static String cutOff() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// The socket is opened only to learn a free port and is closed when the try ends, so
		// nothing listens on that port afterwards.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// Callers put this value back with System.setProperty in a finally block, as AttachTest
		// does, because the property is global to the JVM.
		return port;
	}

	/**
	 * Before each test and each start: the server, the clock at the machine's time as on a
	 * device, fresh static state and the service bound.
	 */
	public static void setUp() throws Exception {
		server(0);
		// Sets Robolectric's SystemClock to the host's wall time, so times the app reads agree
		// with System.currentTimeMillis.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		reset();
		bindService();
	}

	/** Puts back the app's static state, which outlives Robolectric's per-test application. */
	public static void reset() throws Exception {
		// Nulls the singleton so that the next getHelper call creates it again.
		setStatic(DatabaseHelper.class, "instance", null);
		// Bound to this test's application before a thread left from the last test can bind it.
		DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		// Clears the current account container and active context, so nothing from an earlier
		// test's login remains.
		setStatic(ElJayState.class, "container", null);
		setStatic(ElJayState.class, "activeContext", null);
		setStatic(FlowHelper.class, "messenger", null);
		// Drains the application's queue of started activities, so waitForStarted only sees
		// intents started after this point.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// forget the activities started before
		}
	}

	/**
	 * Writes a private static field through reflection; a null value resets it.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** What Android does for the app's bindService(Intent(IElJayService), ...). */
	public static ElJayService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		// An intent naming the AIDL interface within the app's package; the call below makes the
		// app's bindService with an equal intent receive this service's binder.
		Intent intent = new Intent(IElJayService.class.getName());
		intent.setPackage(app.getPackageName());
		ElJayService service = Robolectric.setupService(ElJayService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ElJayService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static boolean idleUntil(int seconds, Callable<Boolean> condition) throws Exception {
		// The deadline uses wall-clock time because background threads run in real time. Each pass
		// advances the main looper 50 ms, checks the condition, then sleeps 50 ms so other threads
		// can work. For 10 seconds that gives at most about 100 passes.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) return true;
			Thread.sleep(50);
		}
		// After the deadline, one last idle and check, so work queued during the final sleep still
		// counts.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.call();
	}

	/** The item a person picks from a context menu opened on a list row. */
	public static android.view.MenuItem contextItem(final int id, final android.view.ContextMenu.ContextMenuInfo info) {
		// A dynamic proxy implementing MenuItem: only getItemId and getMenuInfo answer, and every
		// other method returns null, so a method with a primitive return type would throw
		// NullPointerException on unboxing.
		return (android.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(android.view.MenuItem.class.getClassLoader(),
				new Class<?>[] { android.view.MenuItem.class }, (proxy, method, args) -> {
					if (method.getName().equals("getItemId")) return id;
					if (method.getName().equals("getMenuInfo")) return info;
					return null;
				});
	}

	/** Runs what is queued on the main looper. */
	public static void idleUntilQuietly() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app to start an activity of the class, and returns its intent or null. */
	public static Intent waitForStarted(final Class<?> c, int seconds) throws Exception {
		// An array, so the lambda can set it. Every queued intent is consumed, and the last one
		// for the class is kept.
		final Intent[] found = { null };
		idleUntil(seconds, () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the activity that the given one started last, as Android would. */
	public static <T extends Activity> ActivityController<T> openNext(Activity from) {
		// Prefers an activity started for a result and falls back to a plain start; if there is
		// neither, the intent is null and open throws NullPointerException.
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		Intent intent = next != null ? next.intent : shadowOf(from).getNextStartedActivity();
		return open(intent);
	}

	/**
	 * Starts the app at its launcher with no account stored and logs in from the login screen as
	 * a person would. Returns the screen that opens: the main menu, or the login screen on an
	 * error.
	 */
	public static Activity login(String username, String password, String site) throws Exception {
		// Expects no stored account, so the launcher starts the login screen that openNext builds.
		dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		final Activity auth = openNext(dispatcher).get();
		typeLogin(auth, username, password, site);
		// Waits up to twenty seconds for the login screen to finish on success or to show its
		// error label on failure.
		idleUntil(20, () -> auth.isFinishing()
				|| auth.findViewById(R.id.errorLabel).getVisibility() == View.VISIBLE);
		if (!auth.isFinishing()) return auth;
		// On success, the login screen's result goes to the launcher, which then starts the main
		// menu; the sync is awaited before the menu is built.
		deliverResult(dispatcher, auth);
		waitForSync(auth, username, site);
		return openNext(dispatcher).get();
	}

	/** Adds another account from the Accounts screen's Add. */
	public static void addAccount(String username, String password, String site) throws Exception {
		Activity accounts = open(Activities.getIntent(Activities.ACCOUNTS)).get();
		shadowOf(accounts).clickMenuItem(R.id.accounts_menu_add);
		final Activity auth = openNext(accounts).get();
		typeLogin(auth, username, password, site);
		idleUntil(20, () -> auth.isFinishing());
		waitForSync(auth, username, site);
	}

	/** The account sync runs on after the login screen closes: waits for its friend groups. */
	private static void waitForSync(Activity a, String username, String site) throws Exception {
		final Account accounts = new Account(a);
		final Filter filters = new Filter(a);
		// Sites are stored upper-case, as in "LIVEJOURNAL", hence toUpperCase. The sync counts as
		// finished once the account has more than three filters.
		idleUntil(10, () -> filters.getFilterList(accounts.getAccountContainer(username, site.toUpperCase())).size() > 3);
	}

	/** Fills in the login screen and presses Log in. */
	public static void typeLogin(Activity auth, String username, String password, String site) {
		((EditText) auth.findViewById(R.id.username)).setText(username);
		((EditText) auth.findViewById(R.id.password)).setText(password);
		Spinner sites = (Spinner) auth.findViewById(R.id.server_spinner);
		// Case-insensitive match against the spinner labels: a later match wins, and no match
		// leaves the current selection.
		for (int i = 0; i < sites.getCount(); i++) {
			if (sites.getItemAtPosition(i).toString().equalsIgnoreCase(site)) sites.setSelection(i);
		}
		auth.findViewById(R.id.login).performClick();
	}

	/** Hands the finished activity's result to the one that started it for a result. */
	public static void deliverResult(Activity caller, Activity finished) {
		// The result is keyed by the finished activity's own intent and carries the result code
		// and data it set.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Intent intent) {
		try {
			// The class is loaded from the intent's component name, so the intent must be
			// explicit; an unknown class name becomes IllegalArgumentException.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The texts a person sees on the screen: shown text views, and hints of empty fields. */
	public static List<String> visibleTexts(View v) {
		List<String> texts = new ArrayList<String>();
		// A hidden view contributes nothing, and neither do its children.
		if (!v.isShown()) return texts;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// An empty EditText contributes its hint in brackets; for example, a hint "Subject"
			// gives "[Subject]". Texts come in depth-first order.
			if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
				t = "[" + ((EditText) v).getHint() + "]";
			}
			if (t.length() > 0) texts.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}
}
