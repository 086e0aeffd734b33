/*
 * Copies the saved databases and shared preferences from target/app-data into the Robolectric
 * app's data folders, then opens either the login (three login words given and no account stored)
 * or the screen the Dispatcher leads to. It prints that screen's class and visible texts, saves a
 * PNG of its window, and copies the data back. The copy in before setUp and the copy out at the
 * end let each run continue where the last one stopped.
 */
package com.bravatra.eljay;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravatra.eljay.activity.Dispatcher;
import com.bravatra.eljay.database.Account;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Started by StartApp, not by the test run: opens the launcher as a person would and shows the
 * screen it leads to. The app's database and preferences are kept in target/app-data between
 * starts, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartScreen {
	private static final File SAVED = new File("target/app-data");

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File databases = app.getDatabasePath("eljay2.db").getParentFile();
		File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		copy(new File(SAVED, "databases"), databases);
		copy(new File(SAVED, "shared_prefs"), prefs);

		AppHarness.setUp();
		// An empty property splits into one empty element, so the length is 3 only when StartApp
		// got exactly three words.
		String[] login = System.getProperty("eljay.login", "").split(" ");
		Activity screen;
		if (login.length == 3 && new Account(app).getCount() == 0) {
			screen = AppHarness.login(login[0], login[1], login[2]);
		} else {
			screen = AppHarness.openNext(Robolectric.buildActivity(Dispatcher.class).setup().get()).get();
		}
		// Give the background login and the account sync time to answer.
		AppHarness.idleUntil(3, () -> false);

		System.out.println("Screen: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		for (String text : AppHarness.visibleTexts(root)) {
			System.out.println("  " + text);
		}
		// The window must be laid out by now: createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getPath());

		copy(databases, new File(SAVED, "databases"));
		copy(prefs, new File(SAVED, "shared_prefs"));
	}

	private static void copy(File from, File to) throws Exception {
		File[] files = from.listFiles();
		// listFiles gives null for a missing folder, as on the first start, and then nothing is
		// copied.
		if (files == null) return;
		to.mkdirs();
		for (File f : files) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
