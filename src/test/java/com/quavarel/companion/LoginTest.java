/*
 * Covers LoginActivity: signing in as a domain member or as a user without a domain, refused
 * input, sign-up, the username rule, password reset and two ParseUtils error messages. Tests that
 * create a user log out first so the activity opens signed out, then build a fresh screen with
 * open() and fill fields with type() before clicking.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends BackendTest {

	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(LoginActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void memberReachesMainAndAutoLoginLogsInNextStart() throws Exception {
		// Ann gets a domain through newDomain, so signing in must lead to MainActivity.
		String name = newUser("Ann").getUsername();
		newDomain();
		ParseUser.logOut();

		LoginActivity a = open();
		type(a, R.id.username, name);
		type(a, R.id.password, "pw");
		((CheckBox) a.findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
		a.findViewById(R.id.sign_in_button).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// Logging out and opening the screen again must sign the same user back in and go straight
		// to MainActivity, because auto-login was checked.
		ParseUser.logOut();
		LoginActivity again = open();
		assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void userWithoutDomainGoesToPendingUser() throws Exception {
		String name = newUser("Bob").getUsername();
		ParseUser.logOut();
		LoginActivity a = open();
		type(a, R.id.username, name);
		type(a, R.id.password, "pw");
		// Bob has no domain, so signing in must lead to PendingUser instead.
		a.findViewById(R.id.sign_in_button).performClick();
		assertEquals(PendingUser.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		String name = newUser("Cy").getUsername();
		ParseUser.logOut();
		LoginActivity a = open();
		// With both fields empty the click is refused on the spot with a toast.
		a.findViewById(R.id.sign_in_button).performClick();
		assertEquals("Please enter a username, and enter a password.", ShadowToast.getTextOfLatestToast());

		type(a, R.id.username, name);
		type(a, R.id.password, "wrong");
		a.findViewById(R.id.sign_in_button).performClick();
		// The wrong password is refused only once the backend answers, so the toast is awaited,
		// and no activity may have started.
		until(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void signUpMakesUserAndOpensPendingUser() {
		LoginActivity a = open();
		String name = unique("new");
		// The first click on sign_up_button only reveals the sign-up fields; the second one
		// submits them.
		a.findViewById(R.id.sign_up_button).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sign_up).getVisibility());
		type(a, R.id.username, name);
		type(a, R.id.password, "secret");
		type(a, R.id.email, name + "@example.com");
		type(a, R.id.firstname, "Dee");
		type(a, R.id.lastname, "Doe");
		a.findViewById(R.id.sign_up_button).performClick();
		assertEquals(PendingUser.class.getName(), nextStarted(a).getComponent().getClassName());
		// The stored username must be the lowercase form of what was typed.
		assertEquals(name.toLowerCase(), ParseUser.getCurrentUser().getUsername());
		assertEquals("Dee", ParseUser.getCurrentUser().getString("firstname"));
	}

	@Test
	public void usernameWithSymbolsDisablesButtons() {
		LoginActivity a = open();
		// A space and "!" disable both buttons; a plain alphanumeric name enables sign-in again.
		type(a, R.id.username, "bad name!");
		assertFalse(a.findViewById(R.id.sign_up_button).isEnabled());
		assertFalse(a.findViewById(R.id.sign_in_button).isEnabled());
		type(a, R.id.username, "good1");
		assertTrue(a.findViewById(R.id.sign_in_button).isEnabled());
	}

	@Test
	public void passwordResetIsAcceptedByTheBackend() throws Exception {
		String email = newUser("Eve").getEmail();
		ParseUser.logOut();
		LoginActivity a = open();
		a.findViewById(R.id.textViewResetPassword).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The reset dialog's input is the first child of its custom view frame.
		EditText input = (EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		input.setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> ("Password reset request sent to " + email).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void missingEmailHasItsOwnMessage() {
		// Parse error codes 204 and 125 each map to their own message.
		assertEquals("E-mail address missing", ParseUtils.errorMessage(204));
		assertEquals("Invalid E-mail Address", ParseUtils.errorMessage(125));
	}
}
