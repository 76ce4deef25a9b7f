/*
 * Checks that a preference toggled on the settings screen is what SettingsActivity.getPref returns
 * afterward, and that other preferences keep their defaults.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends BackendTest {

	@SuppressWarnings("deprecation")
	@Test
	public void changedPreferenceIsReadBack() {
		// temp_pref is true before the screen is opened.
		assertEquals(true, SettingsActivity.getPref("temp_pref", "boolean", app));
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference fahrenheit = (CheckBoxPreference) a.findPreference("temp_pref");
		fahrenheit.setChecked(false);
		assertEquals(false, SettingsActivity.getPref("temp_pref", "boolean", app));
		assertEquals(true, SettingsActivity.getPref("notifications_push", "boolean", app));
	}
}
