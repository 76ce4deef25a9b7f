package com.quavarel.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseRole;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
		// FileProvider keeps the storage roots it first saw; each test has its own storage
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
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
				throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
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

	/** A new user in a new domain, signed in, with the domain prefs the home page keeps. */
	protected ParseRole signInToDomain(boolean admin) throws Exception {
		ParseUser user = newUser("Ann");
		if (admin) {
			user.put("isAdmin", true);
			user.save();
		}
		ParseRole role = newDomain();
		SharedPrefUtil.putPref("domainId", role.getObjectId(), app);
		SharedPrefUtil.putPref("domain", role.getName(), app);
		return role;
	}

	/** Saves a row of the class with the given keys and values, private to the signed-in user. */
	protected static ParseObject row(String className, Object... keyValues) throws Exception {
		ParseObject row = unsaved(className, keyValues);
		row.save();
		return row;
	}

	protected static ParseObject unsaved(String className, Object... keyValues) {
		ParseObject row = new ParseObject(className);
		for (int i = 0; i < keyValues.length; i += 2)
			row.put((String) keyValues[i], keyValues[i + 1]);
		if (ParseUser.getCurrentUser() != null)
			row.setACL(new ParseACL(ParseUser.getCurrentUser()));
		return row;
	}

	/** A request to the backend's REST or location service with the master key; the answer's body. */
	protected static String http(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "quavarelAppId");
		c.setRequestProperty("X-Parse-Master-Key", "quavarelMasterKey");
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	/** The bitmap as a PNG file, saved to the backend. */
	protected static ParseFile savedPng(String name, Bitmap bitmap) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		ParseFile file = new ParseFile(name, png.toByteArray());
		file.save();
		return file;
	}

	/** Pulls the list down to refresh it, as a user does. */
	protected static void pullToRefresh(SwipeRefreshLayout swipe) {
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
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
