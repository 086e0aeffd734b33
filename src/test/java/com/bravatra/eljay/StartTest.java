/*
 * Checks that, after AppHarness.setUp, the Dispatcher launcher's next activity is the
 * Authenticator screen, the case the test names as having no account.
 */
package com.bravatra.eljay;

import static org.junit.Assert.assertEquals;

import com.bravatra.eljay.activity.Authenticator;
import com.bravatra.eljay.activity.Dispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void withoutAccountTheLoginScreenOpens() {
		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		assertEquals(Authenticator.class, AppHarness.openNext(dispatcher).get().getClass());
	}
}
