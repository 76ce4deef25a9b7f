/*
 * Drives the screen shown to a signed-in user who has no domain: creating a domain, asking to join
 * one, and logging out. Each test creates its own users through BackendTest and reads the saved
 * role, Request and user rows back to check the result.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PendingUserTest extends BackendTest {

	private PendingUser open() {
		return Robolectric.buildActivity(PendingUser.class).setup().get();
	}

	/**
	 * Types text into a field of the given dialog.
	 */
	private static void type(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	@Test
	public void createDomainMakesRoleAndAdminAndOpensMain() throws Exception {
		// An owner creates a domain first, so its name is already taken.
		newUser("Owner");
		String taken = newDomain().getName();
		ParseUser.logOut();
		ParseUser user = newUser("Fay");
		PendingUser a = open();
		a.findViewById(R.id.buttonCreateDomain).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// a code that is only the start of another domain's name is still free
		String code = taken.substring(0, taken.length() - 1);
		type(d, R.id.editTextUser, code);
		type(d, R.id.editTextDomainFull, "Fay Works");
		type(d, R.id.editTextZip, "62701");
		// buttonCncl submits the dialog here, and the main screen opens afterward.
		d.findViewById(R.id.buttonCncl).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// The role is named with the uppercased code and points to a domain with the full name,
		// and its creator becomes an admin.
		ParseRole role = ParseRole.getQuery().whereEqualTo("users", user).include("domain").getFirst();
		assertEquals(code.toUpperCase(), role.getName());
		assertEquals("Fay Works", role.getParseObject("domain").getString("name"));
		assertTrue(user.fetch().getBoolean("isAdmin"));
	}

	@Test
	public void joinDomainSavesRequestThatShowsAsPending() throws Exception {
		newUser("Owner");
		String code = newDomain().getName();
		ParseUser.logOut();
		ParseUser user = newUser("Gus");

		PendingUser a = open();
		a.findViewById(R.id.buttonJoinDomain).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The code is typed in lowercase and still matches the stored domain name.
		type(d, R.id.editTextUser, code.toLowerCase());
		d.findViewById(R.id.buttonCncl).performClick();
		TextView status = (TextView) a.findViewById(R.id.textViewStatusNew);
		// The status line changes only after the request is saved, so it is awaited.
		until(() -> ("Your request to " + code + " is still pending.").equals(status.getText().toString()));
		ParseObject request = ParseQuery.getQuery("Request").whereEqualTo("user", user).getFirst();
		assertEquals(code, request.getParseObject("domain").fetch().getString("name"));
	}

	@Test
	public void logOutClearsCredentialsAndReturnsToLogin() throws Exception {
		newUser("Hal");
		// Logging out must reset both the saved username and autologin.
		SettingsActivity.putPref("username", "string", "hal", app);
		SettingsActivity.putPref("autologin", "boolean", true, app);
		PendingUser a = open();
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_log_out));
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals("", SettingsActivity.getPref("username", "string", app));
		assertEquals(false, SettingsActivity.getPref("autologin", "boolean", app));
	}
}
