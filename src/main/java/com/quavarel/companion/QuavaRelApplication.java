package com.quavarel.companion;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.parse.Parse;

/**
 * The application: connects Parse to the backend named in res/values, applies the
 * settings screen's defaults and keeps track of the chat screens that are showing.
 */
public class QuavaRelApplication extends Application {

	private static QuavaRelApplication instance;

	// Read by the push handlers on their own threads.
	private static volatile boolean messageActivityVisible;
	private static volatile boolean fragmentMessengerVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url)).build());

		// replies from a notification, sent with the action that names the receiver
		registerReceiver(new MessageReceiver(), new IntentFilter(MessagingService.REPLY_ACTION));
	}

	/** The application, for code that has no Context of its own (the web service clients). */
	public static Context getContext() {
		return instance;
	}

	public static boolean isMessageActivityVisible() {
		return messageActivityVisible;
	}

	public static void messageActivityResumed() {
		messageActivityVisible = true;
	}

	public static void messageActivityPaused() {
		messageActivityVisible = false;
	}

	public static boolean isFragmentMessengerVisible() {
		return fragmentMessengerVisible;
	}

	public static void fragmentMessengerResumed() {
		fragmentMessengerVisible = true;
	}

	public static void fragmentMessengerPaused() {
		fragmentMessengerVisible = false;
	}
}
