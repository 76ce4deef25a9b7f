package com.quavarel.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseACL;
import com.parse.ParseRole;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests against the running backend: the application has connected Parse to it;
 * callbacks reach the main looper, which until() runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

	protected Application app;

	@Before
	public void connect() {
		app = RuntimeEnvironment.getApplication();
		ParseTestAccess.fastRetries();
	}

	@After
	public void disconnect() {
		ParseUser.logOut();
		ParseTestAccess.destroy();
	}

	/** Runs the main looper until done holds, for 20 s at most. */
	protected static void until(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity to start another one and returns its intent. */
	protected Intent nextStarted(Activity activity) {
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	/** Signs up and logs in a new user; the password is "pw". */
	protected static ParseUser newUser(String firstname) throws Exception {
		ParseUser user = new ParseUser();
		user.setUsername(unique("u"));
		user.setPassword("pw");
		user.setEmail(user.getUsername() + "@example.com");
		user.put("firstname", firstname);
		user.put("lastname", "Tester");
		user.signUp();
		return user;
	}

	/** A domain role holding the current user, as PendingUser makes it. */
	protected static ParseRole newDomain() throws Exception {
		com.parse.ParseObject domain = new com.parse.ParseObject("Domain");
		domain.put("name", "Test Domain");
		ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		acl.setWriteAccess(ParseUser.getCurrentUser(), true);
		domain.setACL(acl);
		domain.save();
		ParseRole role = new ParseRole(unique("D").toUpperCase());
		role.setACL(acl);
		role.getUsers().add(ParseUser.getCurrentUser());
		role.put("domain", domain);
		role.save();
		return role;
	}
}
