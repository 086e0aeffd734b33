/*
 * Robolectric tests for attaching a photo from the entry screen. setUp logs in and opens a new
 * entry. upload walks the Attach screen as a person would and answers the gallery pick with a PNG
 * served through the shadow content resolver. The successful test checks the HTML inserted into
 * the entry body and fetches the image addresses back from the local server. The others cut the
 * network, rebuild the screen before a pick or swap in a refused login, then check that the screen
 * stays open with its state.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatra.eljay.activity.Attach;
import com.bravatra.eljay.activity.Entry;
import com.bravatra.eljay.activity.MainMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Attach a photo to an entry through the photo interface. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {
	private Entry entry;

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		MainMenu menu = (MainMenu) AppHarness.login("alice", "alicepw", "LiveJournal");
		menu.findViewById(R.id.button_entry).performClick();
		entry = AppHarness.<Entry>openNext(menu).get();
	}

	/**
	 * A blank RGB PNG of the given size, made with ImageIO on the JVM, so its bytes can be
	 * compared after the round trip.
	 */
	private static byte[] picture(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Opens the photo screen from the entry, picks the picture from the gallery and uploads it. */
	private Attach upload(final byte[] picture, String name, String title) throws Exception {
		assertEquals(View.VISIBLE, entry.findViewById(R.id.button_attach).getVisibility());
		entry.findViewById(R.id.button_attach).performClick();
		final Attach attach = AppHarness.<Attach>openNext(entry).get();
		// Upload stays disabled until a picture is chosen.
		assertFalse(attach.findViewById(R.id.button_upload).isEnabled());

		attach.findViewById(R.id.button_gallery).performClick();
		Intent pick = shadowOf(attach).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The URI ends with the given name, so each upload in a test gets its own URI and picture.
		Uri uri = Uri.parse("content://media/external/images/media/" + name);
		// The supplier makes a new stream on each call, so the picture can be read more than once.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
		// Answers the gallery request as a picker would, with RESULT_OK and the URI as data.
		shadowOf(attach).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(attach.findViewById(R.id.button_upload).isEnabled());

		((EditText) attach.findViewById(R.id.image_title)).setText(title);
		((EditText) attach.findViewById(R.id.image_description)).setText("About " + title);
		attach.findViewById(R.id.button_upload).performClick();
		// Waits up to fifteen seconds for either outcome, the screen finishing or the error label
		// showing; the caller checks which one happened.
		AppHarness.idleUntil(15, () -> attach.isFinishing()
				|| attach.findViewById(R.id.error_label).getVisibility() == View.VISIBLE);
		return attach;
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void picturesAreUploadedAndInsertedIntoTheEntry() throws Exception {
		byte[] big = picture(1200, 800);
		// Each Attach result goes back to the entry, which adds an img tag for it to the body.
		AppHarness.deliverResult(entry, upload(big, "1", "Big"));
		byte[] small = picture(300, 200);
		AppHarness.deliverResult(entry, upload(small, "2", "Small"));

		String body = ((EditText) entry.findViewById(R.id.entry_edittext_body)).getText().toString();
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\" />").matcher(body);
		assertTrue(img.find());
		String bigUrl = img.group(1);
		assertTrue(img.find());
		String smallUrl = img.group(1);
		// The 1200-wide picture is linked in its _900 form and the 300-wide one as _original.
		assertTrue(bigUrl.endsWith("_900"));
		assertTrue(smallUrl.endsWith("_original"));
		assertTrue(body.contains("<br /><b>Big</b><br /><span>About Big</span>"));
		assertTrue(body.contains("<br /><b>Small</b><br /><span>About Small</span>"));

		// The site serves them at those addresses: the small one as sent, the big one shrunk.
		assertArrayEquals(small, fetch(smallUrl));
		// The _original address gives back the bytes sent, and the _900 form is the same picture
		// scaled to 900 wide.
		assertArrayEquals(big, fetch(bigUrl.replace("_900", "_original")));
		BufferedImage shrunk = ImageIO.read(new ByteArrayInputStream(fetch(bigUrl)));
		assertEquals(900, shrunk.getWidth());
	}

	@Test
	public void turnedBeforeAPictureIsChosenTheScreenStaysUsable() throws Exception {
		entry.findViewById(R.id.button_attach).performClick();
		// recreate rebuilds the activity before any picture is picked, and Upload must still be
		// disabled afterwards.
		Attach turned = AppHarness.<Attach>openNext(entry).recreate().get();
		assertFalse(turned.findViewById(R.id.button_upload).isEnabled());
	}

	@Test
	public void anUploadThatCannotReachTheSiteEndsWithAnError() throws Exception {
		// Keeps the real port so that finally can restore it for later tests in this JVM.
		String port = AppHarness.cutOff();
		try {
			Attach attach = upload(picture(10, 10), "4", "Unsent");
			assertFalse(attach.isFinishing());
			assertEquals(View.VISIBLE, attach.findViewById(R.id.error_label).getVisibility());
			AppHarness.idleUntilQuietly();
			// After the error, no progress dialog fragment may remain.
			assertEquals(null, attach.getSupportFragmentManager().findFragmentByTag("progress dialog"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void aRefusedLoginShowsItsErrorAndUploadsNothing() throws Exception {
		// Replaces the current account with one the server refuses, keeping the same id and
		// username.
		AccountContainer alice = ElJayState.getAccountContainer();
		ElJayState.setAccountContainer(new AccountContainer(alice.getAccountId(), "alice", "LIVEJOURNAL", null,
				"0123456789abcdef0123456789abcdef"));
		Attach attach = upload(picture(10, 10), "3", "Refused");
		assertFalse(attach.isFinishing());
		assertEquals("Invalid password", ((TextView) attach.findViewById(R.id.error_label)).getText().toString());
	}
}
