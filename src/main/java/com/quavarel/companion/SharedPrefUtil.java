package com.quavarel.companion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values the screens keep for each other: the domain, the inventory's sort and filter, the
 * chat's text size and the tag screen's section.
 */
public class SharedPrefUtil {

	private static final String PREFS = "quavarel";
	private static final String TAG_SECTION = "tagSection";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getPref(String key, Context context) {
		return prefs(context).getString(key, null);
	}

	public static void putPref(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void putTextSize(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).apply();
	}

	/** The chat's text size: 0 small, 1 medium (unset), 2 large. */
	public static int getTextSize(String key, Context context) {
		return prefs(context).getInt(key, 1);
	}

	public static int getTagSection(Context context) {
		return prefs(context).getInt(TAG_SECTION, 0);
	}

	public static void putTagSection(int position, Context context) {
		prefs(context).edit().putInt(TAG_SECTION, position).apply();
	}
}
