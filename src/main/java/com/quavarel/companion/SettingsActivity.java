package com.quavarel.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen (temperature unit, notifications, chat sounds) and the helpers that read
 * and write the same default preferences from code.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}

	/**
	 * Reads a preference of type "string" (null when unset) or "boolean" (false when unset).
	 */
	public static Object getPref(String key, String type, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (type.equals("boolean"))
			return prefs.getBoolean(key, false);
		return prefs.getString(key, null);
	}

	public static void putPref(String key, String type, Object value, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (type.equals("boolean"))
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.apply();
	}
}
