/*
 * Checks that the splash screen starts the login screen, passes its intentCode extra along and
 * finishes itself.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends BackendTest {

	@Test
	public void splashOpensLoginWithItsExtras() {
		Intent launch = new Intent(app, Splash.class).putExtra("intentCode", 4);
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The intentCode value 4 is carried over unchanged.
		assertEquals(4, next.getIntExtra("intentCode", 0));
		assertTrue(splash.isFinishing());
	}
}
