/*
 * Exercises the tag detail screen page by page: which tabs a subscription code shows, the home
 * overview, alerts, environmental charts, motion, location, notes, reports, settings, the logger
 * and report subscriptions. Each test seeds rows through BackendTest, opens the activity with the
 * tag's extras and selects a tab by its title. It then waits with until for the page's
 * asynchronous loads. Readings are checked after conversion to display units, and the conversions
 * are worked out beside the checks.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.quavarel.companion.main.FragmentAlerts;
import com.quavarel.companion.main.FragmentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TagDetailsTest extends BackendTest {

	/**
	 * Makes a tag_register row named Freezer with control id C-1, followed by any extra key-value
	 * pairs given.
	 */
	private ParseObject tag(Object... keyValues) throws Exception {
		List<Object> kv = new ArrayList<>(Arrays.asList("name", "Freezer", "control_id", "C-1"));
		kv.addAll(Arrays.asList(keyValues));
		return row("tag_register", kv.toArray());
	}

	/**
	 * Opens the screen with the extras the activity reads: object id, name, control id and
	 * subscription code.
	 */
	private TagDetailsActivity open(ParseObject tag, int subCode) {
		Intent intent = new Intent(app, TagDetailsActivity.class)
				.putExtra("EXTRAS_DEVICE_ID", tag.getObjectId())
				.putExtra("EXTRAS_DEVICE_NAME", tag.getString("name"))
				.putExtra("EXTRAS_DEVICE_CONTROL_ID", tag.getString("control_id"))
				.putExtra("EXTRAS_SUBCODE", subCode);
		return Robolectric.buildActivity(TagDetailsActivity.class, intent).setup().get();
	}

	/**
	 * Reads the tab titles from each tab's custom view, in tab order.
	 */
	private static List<String> tabs(TagDetailsActivity a) {
		List<String> titles = new ArrayList<>();
		ActionBar bar = a.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			titles.add(((TextView) bar.getTabAt(i).getCustomView()).getText().toString());
		return titles;
	}

	/**
	 * Selects a tab by its title; a title that is not listed gives index -1, and getTabAt then
	 * fails.
	 */
	private static void show(TagDetailsActivity a, String title) {
		ActionBar bar = a.getActionBar();
		bar.selectTab(bar.getTabAt(tabs(a).indexOf(title)));
		until(() -> true);
	}

	private static String text(TagDetailsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses OK in the dialog shown last (a picker or a confirmation). */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> true);
	}

	/**
	 * Waits until the latest toast shows this text.
	 */
	private static void waitForToast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pagesFollowTheSubscriptionAndBackReturnsToTheFirst() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		// Subscription code 7 shows all ten pages, each one backed by the fragment class at the
		// same index.
		TagDetailsActivity all = open(tag, 7);
		assertEquals(Arrays.asList("HOME", "ALERTS", "ENVIRONMENTAL", "MOTION", "LOCATION", "NOTES", "REPORT",
				"SETTINGS", "LOGGER", "SUBSCRIPTION"), tabs(all));
		List<Class<?>> pages = Arrays.asList(TagFragHome.class, FragmentAlerts.class, TagFragFirebrand.class,
				TagFragWatchdog.class, FragmentLocation.class, TagFragNotes.class, TagFragLog.class,
				TagFragSettings.class, TagFragLogger.class, TagFragReports.class);
		for (int i = 0; i < pages.size(); i++)
			assertEquals(pages.get(i), all.mSectionsPagerAdapter.getItem(i).getClass());

		// Code 0 drops ENVIRONMENTAL, MOTION and LOCATION, so NOTES moves to index 2.
		TagDetailsActivity plain = open(tag, 0);
		assertEquals(Arrays.asList("HOME", "ALERTS", "NOTES", "REPORT", "SETTINGS", "LOGGER", "SUBSCRIPTION"), tabs(plain));
		show(plain, "NOTES");
		assertEquals(2, plain.mViewPager.getCurrentItem());
		// The first back press returns to the first page and tab without finishing; the second one
		// finishes.
		plain.onBackPressed();
		assertEquals(0, plain.mViewPager.getCurrentItem());
		assertEquals(0, plain.getActionBar().getSelectedNavigationIndex());
		assertFalse(plain.isFinishing());
		plain.onBackPressed();
		assertTrue(plain.isFinishing());
	}

	@Test
	public void homePageShowsTheTagsOverview() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		// The expected home text matches hundredths of °C, tenths of a percent and mBar: 23.45 ×
		// 1.8 + 32 = 74.21 °F, 456 / 10 = 45.6 %, and 1013 mBar.
		row("tag_log", "tag", tag, "type", ParseObject.createWithoutData("DataType", "TuepoxTiiN"), "value", "[2345,456,1013]");
		// The second row's value, 87, shows as the battery level.
		row("tag_log", "tag", tag, "type", ParseObject.createWithoutData("DataType", "sweHawQc13"), "value", "87");
		row("Notes", "tag", tag, "user", ParseUser.getCurrentUser(), "note", "Door left open");
		TagDetailsActivity a = open(tag, 0);
		// The page fills from several loads, so all three texts are awaited.
		until(() -> text(a, R.id.textViewTagHomeNote).startsWith("Latest note: Door left open")
				&& text(a, R.id.textViewTagHomeBatt).length() > 0 && text(a, R.id.textViewTagHomeReading).length() > 0);
		assertEquals("Freezer", text(a, R.id.textViewTagHomeName));
		assertEquals("Control ID: C-1", text(a, R.id.textViewTagHomeCid));
		assertEquals("Temperature: 74.21 \u00B0 F\nHumidity: 45.6%\nPressure: 1013 mBar", text(a, R.id.textViewTagHomeReading));
		assertEquals("Battery Level: 87 %", text(a, R.id.textViewTagHomeBatt));
	}

	@Test
	public void homePageReadsABeaconsOwnRows() throws Exception {
		signInToDomain(false);
		// Turning temp_pref off shows Celsius, and the beacon's own BeaconData row gives 2100 →
		// 21.00 °C and a battery level of 77.
		SettingsActivity.putPref("temp_pref", "boolean", false, app);
		ParseObject probe = tag("isBeacon", true, "bUuid", ParseObject.createWithoutData("BeaconUUID", "TJHJ70JL5H"));
		row("BeaconData", "tag", probe, "type", "6", "value", new JSONArray("[2100,77]"));
		TagDetailsActivity a = open(probe, 0);
		until(() -> text(a, R.id.textViewTagHomeBatt).length() > 0 && text(a, R.id.textViewTagHomeReading).length() > 0);
		assertEquals("Temperature: 21.00 \u00B0 C", text(a, R.id.textViewTagHomeReading));
		assertEquals("Battery Level: 77 %", text(a, R.id.textViewTagHomeBatt));
	}

	@Test
	public void alertResponseResolvesTheAlertAndTheMenuShowsResolvedOnes() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		// One open alert and one already dismissed; only the open alert is listed at first.
		ParseObject hot = row("AlertList", "tag", tag, "description", "Too hot");
		row("AlertList", "tag", tag, "description", "Was cold", "dismiss", true);
		TagDetailsActivity a = open(tag, 0);
		show(a, "ALERTS");
		ListView list = (ListView) a.findViewById(R.id.listViewAlertLV);
		until(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextAlertMsg)).setText("Door shut");
		((CheckBox) dialog.findViewById(R.id.checkBoxDismiss)).setChecked(true);
		// Sending the response with dismiss checked resolves the alert.
		dialog.findViewById(R.id.buttonSend).performClick();
		waitForToast("Resolved Alert");
		// Afterward the list holds only its empty-list header, which the adapter counts as one
		// item.
		until(() -> list.getAdapter().getCount() == 1 && list.getHeaderViewsCount() == 1);
		list.performItemClick(null, 0, 0); // the empty list's header opens nothing
		hot.fetch();
		assertTrue(hot.getBoolean("dismiss"));
		// The alert keeps the typed note and the user who acknowledged it.
		assertEquals("Door shut", hot.getString("note"));
		assertEquals(ParseUser.getCurrentUser().getObjectId(), hot.getParseObject("acknowledgedBy").getObjectId());

		// The menu switches to dismissed alerts, and both alerts are now dismissed.
		assertTrue(shadowOf(a).clickMenuItem(R.id.view_dismissed));
		until(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void environmentalPageChartsTheDayWithThresholdsAndReadsAPoint() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		row("tag_log", "tag", tag, "type", ParseObject.createWithoutData("DataType", "TuepoxTiiN"), "value", "[2345,456]");
		// The limits are stored in °C as 10 and 30, and the chart draws them in °F: 10 × 1.8 + 32
		// = 50 and 30 × 1.8 + 32 = 86.
		row("tags_alert", "tag", tag, "type", ParseObject.createWithoutData("DataType", "Xq2ZNhTo02"), "low", 10.0, "high", 30.0);
		TagDetailsActivity a = open(tag, 2);
		show(a, "ENVIRONMENTAL");
		until(() -> a.findViewById(R.id.linearLayoutTemp).getVisibility() == View.VISIBLE);

		// the day picker reloads the chosen day, now with the thresholds loaded
		LineChart chart = (LineChart) a.findViewById(R.id.tempChart);
		// The lines are cleared so that only those added by the reload can satisfy the wait.
		chart.getAxisLeft().limitLines.clear();
		shadowOf(a).clickMenuItem(R.id.action_start_date);
		confirm();
		until(() -> chart.getAxisLeft().limitLines.size() == 2);
		List<Float> limits = new ArrayList<>();
		for (LimitLine line : chart.getAxisLeft().limitLines)
			limits.add(line.limit);
		assertTrue(limits.toString(), limits.contains(86f) && limits.contains(50f));

		long now = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A touch at the chart's corner shows the single reading, 23.45 °C as 74.21 °F, in the
		// data point text.
		assertTrue(text(a, R.id.textViewDataPoint), text(a, R.id.textViewDataPoint).endsWith(": 74.21 \u00B0F"));
	}

	@Test
	public void chartsAndTheActiveRangeButtonKeepTheirWhiteTextReadable() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag("subsc_accel", true, "isAccelConfig", true, "accelConfig", 1);
		TagDetailsActivity a = open(tag, 2);
		show(a, "ENVIRONMENTAL");
		int chart = ((ColorDrawable) a.findViewById(R.id.tempChart).getBackground()).getColor();
		// Uses the contrast ratio below; 4.5 is the usual minimum for normal-size text.
		assertTrue(contrast(Color.WHITE, chart) >= 4.5);

		show(a, "SETTINGS");
		Button low = (Button) a.findViewById(R.id.buttonLowAccel);
		// The low-motion button becomes active for accelConfig 1, and its current background and
		// text colors are compared.
		until(() -> low.isActivated());
		int button = ((GradientDrawable) low.getBackground().getCurrent()).getColor().getDefaultColor();
		assertTrue(contrast(low.getCurrentTextColor(), button) >= 4.5);
	}

	/**
	 * Contrast ratio from relative luminance, (lighter + 0.05) / (darker + 0.05): it is 1 for two
	 * equal colors and 21 for white against black.
	 */
	private static double contrast(int a, int b) {
		double la = Color.luminance(a), lb = Color.luminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	@Test
	public void motionPageShowsThePositionOrNoData() throws Exception {
		signInToDomain(false);
		ParseObject moved = tag();
		// A tag with a motion row shows a position, and a tag without one shows the no-data text.
		row("tag_log", "tag", moved, "type", ParseObject.createWithoutData("DataType", "I5Aj1rpuDu"), "value", "[900,10,20]");
		TagDetailsActivity a = open(moved, 4);
		show(a, "MOTION");
		until(() -> "Upside Down".equals(text(a, R.id.textViewWatchdogPos)));

		TagDetailsActivity still = open(tag(), 4);
		show(still, "MOTION");
		until(() -> "No motion data".equals(text(still, R.id.textViewWatchdogPos)));
	}

	@Test
	public void locationPageShowsTheBeaconsLatestStationOnTheMap() throws Exception {
		ParseRole role = signInToDomain(false);
		// The location log is keyed by the AccountId that the /rel/account endpoint returns for
		// this role.
		int account = new JSONArray(http("GET", "/rel/account?mongoId=" + role.getObjectId(), null))
				.getJSONObject(0).getInt("AccountId");
		ParseFile image = savedPng("floor.png", android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888));
		ParseObject map = row("LocationMap", "map_image", image);
		// Major 10 and minor 255, each written as four hex digits, give the beacon id 000a00ff
		// used in the log row.
		ParseObject tag = tag("major", "10", "minor", "255");
		// The map image is 400 × 300, so x 380 sits 20 pixels from its right edge.
		row("LocationLog", "accountId", account, "beaconId", "000a00ff", "stationCommonName", "Dock 3",
				"xCoord", 380, "yCoord", 80, "mapPointer", map.getObjectId()); // near the right edge
		TagDetailsActivity a = open(tag, 1);
		show(a, "LOCATION");
		until(() -> "Dock 3".equals(text(a, R.id.textViewLocStation))
				&& a.findViewById(R.id.imageViewLocMap).getVisibility() == View.VISIBLE);
		// The tag's one log row is listed.
		assertEquals(1, ((ListView) a.findViewById(R.id.listViewLocations)).getAdapter().getCount());
	}

	@Test
	public void locationPageOfATagWithoutMajorAndMinorSaysItHasNoData() throws Exception {
		signInToDomain(false);
		// The tag from tag() has no major or minor, and the page shows the no-location text.
		TagDetailsActivity a = open(tag(), 1);
		show(a, "LOCATION");
		until(() -> "No location data".equals(text(a, R.id.textViewLocStation)));
	}

	@Test
	public void notesPageSavesNotesAlertsAndRemindersForTheShownTag() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		TagDetailsActivity a = open(tag, 0);
		show(a, "NOTES");
		ListView list = (ListView) a.findViewById(R.id.listViewNotes);
		// With no notes, the list shows one header that reads List is Empty.
		until(() -> list.getHeaderViewsCount() == 1);
		assertEquals("List is Empty", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		String[] kinds = {"Note", "Alert", "Reminder"};
		int[] radios = {R.id.radioButtonMakeNote, R.id.radioButtonMakeAlert, R.id.radioButtonMakeReminder};
		// A note, an alert and a reminder are created in turn through the same dialog, each chosen
		// by its radio button; the reminder also sets a date and a time by accepting each picker.
		for (int k = 0; k < 3; k++) {
			assertTrue(shadowOf(a).clickMenuItem(R.id.action_createnote));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.findViewById(radios[k]).performClick();
			((EditText) dialog.findViewById(R.id.editTextUser)).setText(kinds[k] + " text");
			if (k == 2) {
				dialog.findViewById(R.id.buttonSetReminderDate).performClick();
				confirm();
				dialog.findViewById(R.id.buttonSetReminderTime).performClick();
				confirm();
			}
			// Resetting toasts makes each wait see the toast from this save, not the one from the
			// save before.
			ShadowToast.reset();
			dialog.findViewById(R.id.buttonSend).performClick();
			waitForToast("Note Created");
			final int count = k + 1;
			// After the first save the empty header is gone, and the count grows by one with each
			// save.
			until(() -> list.getHeaderViewsCount() == 0 && list.getAdapter().getCount() == count);
		}
		List<ParseObject> saved = ParseQuery.getQuery("Notes").whereEqualTo("tag", tag).orderByAscending("createdAt").find();
		assertEquals(3, saved.size());
		// The note is saved without a type, the alert with type 1, and the reminder with a
		// reminder date.
		assertFalse(saved.get(0).has("type"));
		assertEquals(1, saved.get(1).getInt("type"));
		assertNotNull(saved.get(2).getDate("reminder"));
	}

	@Test
	public void reportPageLoadsTheChosenReportAndPrintsIt() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		TagDetailsActivity a = open(tag, 0);
		show(a, "REPORT");
		shadowOf(a).clickMenuItem(R.id.action_options);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkBoxN)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.checkBoxA)).setChecked(false);
		dialog.findViewById(R.id.buttonCncl).performClick();
		LinearLayout holder = (LinearLayout) a.findViewById(R.id.linearLayoutLogSet);
		// The report is a WebView placed as the first child of this layout.
		WebView web = (WebView) holder.getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL carries the tag id and the session token, and both hourEnd and hrRange are 23.
		assertTrue(url, url.contains("&tag_id=" + tag.getObjectId() + "&sess_token=" + ParseUser.getCurrentUser().getSessionToken()));
		assertTrue(url, url.contains("&hourEnd=23&hrRange=23&") && url.endsWith("&notes=true&alerts=false"));

		// Printing only has to run without throwing; nothing is asserted about its output.
		shadowOf(a).clickMenuItem(R.id.action_print);

		// the PDF share draws through PdfDocument, which has no engine under Robolectric: its
		// permission request is what can be seen here
		shadowOf(a).clickMenuItem(R.id.action_share_html);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void settingsPageLetsAnAdminSetThresholdsMotionAndButtons() throws Exception {
		// The true argument here, and false in the read-only check below, are what separate the
		// editable settings page from the locked one.
		signInToDomain(true);
		ParseObject tag = tag("subsc_temp", true, "subsc_accel", true, "isAccelConfig", true, "accelConfig", 1,
				"isDualBoard", true, "bDesc1", "Help");
		TagDetailsActivity a = open(tag, 0);
		show(a, "SETTINGS");
		until(() -> a.findViewById(R.id.layoutTemp).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.linearLayoutButtons).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.buttonButtonsSet).isEnabled());
		// With temp_pref at its default, the label shows °F.
		assertEquals("Enable Temperature (\u00B0F)", text(a, R.id.checkBoxTemp));

		((CheckBox) a.findViewById(R.id.checkBoxTemp)).setChecked(true);
		a.findViewById(R.id.buttonSetTemp).performClick(); // no limits typed yet
		assertEquals("Invalid Parameters, Please Check", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.editTextTmpLo)).setText("50");
		((EditText) a.findViewById(R.id.editTextTmpHi)).setText("86");
		// Limits typed as 50 and 86 °F are saved as 10 and 30 °C: (50 − 32) / 1.8 = 10 and (86 −
		// 32) / 1.8 = 30.
		a.findViewById(R.id.buttonSetTemp).performClick();
		waitForToast("Saved Temperature Settings");
		ParseObject alert = ParseQuery.getQuery("tags_alert").whereEqualTo("tag", tag).getFirst();
		assertEquals(10.0, alert.getDouble("low"), 0.01);
		assertEquals(30.0, alert.getDouble("high"), 0.01);
		// After saving, the field shows the limit reformatted with two decimals.
		until(() -> "50.00".equals(text(a, R.id.editTextTmpLo)) && a.findViewById(R.id.buttonButtonsSet).isEnabled());

		((EditText) a.findViewById(R.id.editTextB1)).setText("Need help");
		// The button labels are saved only after a confirmation dialog.
		a.findViewById(R.id.buttonButtonsSet).performClick();
		confirm();
		waitForToast("Saved changes");
		until(() -> {
			try {
				return "Need help".equals(tag.fetch().getString("bDesc1"));
			} catch (Exception e) {
				return false;
			}
		});

		// Switching to high motion saves accelConfig 2 and clears isAccelConfig.
		a.findViewById(R.id.buttonHighAccel).performClick();
		until(() -> {
			try {
				ParseObject saved = ParseQuery.getQuery("tag_register").get(tag.getObjectId());
				return saved.getInt("accelConfig") == 2 && !saved.getBoolean("isAccelConfig");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void settingsPageIsReadOnlyForOthers() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag("subsc_temp", true, "isDualBoard", true, "bDesc1", "Help");
		// The stored high limit of 30 °C shows as 86.00 °F.
		row("tags_alert", "tag", tag, "type", ParseObject.createWithoutData("DataType", "Xq2ZNhTo02"), "low", 10.0,
				"high", 30.0, "isEnabled", true);
		TagDetailsActivity a = open(tag, 0);
		show(a, "SETTINGS");
		until(() -> "86.00".equals(text(a, R.id.editTextTmpHi))
				&& a.findViewById(R.id.linearLayoutButtons).getVisibility() == View.VISIBLE);
		// The field, the label input and the set button are all disabled for this user.
		assertFalse(a.findViewById(R.id.editTextTmpHi).isEnabled());
		assertFalse(a.findViewById(R.id.editTextB1).isEnabled());
		assertFalse(a.findViewById(R.id.buttonButtonsSet).isEnabled());
	}

	@Test
	public void loggerPageListsSessionsWithTheirSummaries() throws Exception {
		signInToDomain(false);
		ParseObject tag = tag();
		// Data logs are matched to the tag by a device name made of the first three characters of
		// its id plus "-log".
		String device = tag.getObjectId().substring(0, 3) + "-log";
		// The status 1 session is still logging; the status 4 session is finished and has
		// environment data.
		row("DataLog", "device", device, "status", 1, "tag", tag);
		ParseObject done = row("DataLog", "device", device, "status", 4, "environEn", true, "tag", tag);
		long t = System.currentTimeMillis();
		// Two items a minute apart: temperatures 20 and 24 give a mean of 22.00, a maximum of 24.0
		// and a minimum of 20.0, and pressures 1000 and 1010 give 1005.0, 1010.0 and 1000.0.
		row("LogItems", "batch", done, "time", new java.util.Date(t - 60000), "temp", 20.0, "humi", 40.0, "pressure", 1000.0);
		row("LogItems", "batch", done, "time", new java.util.Date(t), "temp", 24.0, "humi", 50.0, "pressure", 1010.0);
		TagDetailsActivity a = open(tag, 0);
		show(a, "LOGGER");
		ListView list = (ListView) a.findViewById(R.id.listViewLogList);
		until(() -> list.getAdapter().getCount() == 2);
		LoggerArrayAdapter adapter = (LoggerArrayAdapter) list.getAdapter();
		// The two sessions can come back in either order, so the finished one is found by its
		// status and the other is at index 1 − finished.
		int finished = adapter.getItem(0).getStatus() == 4 ? 0 : 1;
		View row = adapter.getView(finished, null, list);
		assertEquals("Temperature\n22.00\n24.0\n20.0", ((TextView) row.findViewById(R.id.textViewTempLog)).getText().toString());
		assertEquals("Pressure\n1005.0\n1010.0\n1000.0", ((TextView) row.findViewById(R.id.textViewPressureLog)).getText().toString());
		assertEquals("Freezer is currently logging at the moment.", adapter.getItem(1 - finished).getDesc());
	}

	@Test
	public void subscriptionPageSubscribesChangesAndUnsubscribes() throws Exception {
		signInToDomain(false);
		// The user's email is marked as verified through the REST endpoint before subscribing.
		http("PUT", "/parse/users/" + ParseUser.getCurrentUser().getObjectId(), "{\"emailVerified\":true}");
		ParseObject tag = tag();
		TagDetailsActivity a = open(tag, 0);
		show(a, "SUBSCRIPTION");
		TextView button = (TextView) a.findViewById(R.id.buttonSubscribe);
		until(() -> "Not Subscribed (Press to Subscribe)".equals(button.getText().toString()));
		((CheckBox) a.findViewById(R.id.checkBoxTempEn)).setChecked(true);
		button.performClick();
		until(() -> "Subscribed (Press to Unsubscribe)".equals(button.getText().toString()) && button.isEnabled());
		ParseObject subscription = ParseQuery.getQuery("ReportSubscriptions").whereEqualTo("user", ParseUser.getCurrentUser()).getFirst();
		assertTrue(subscription.getBoolean("hasTemp"));

		((CheckBox) a.findViewById(R.id.checkBoxNotes)).setChecked(true);
		// Changing a choice while subscribed marks the button as pending until it is pressed
		// again.
		assertEquals("Subscription Change Pending", button.getText().toString());
		button.performClick();
		until(() -> "Subscribed (Press to Unsubscribe)".equals(button.getText().toString()) && button.isEnabled());
		assertTrue(subscription.fetch().getBoolean("hasNotes"));

		// a fresh screen loads the stored choices without taking them for changes
		TagDetailsActivity again = open(tag, 0);
		show(again, "SUBSCRIPTION");
		TextView button2 = (TextView) again.findViewById(R.id.buttonSubscribe);
		until(() -> "Subscribed (Press to Unsubscribe)".equals(button2.getText().toString()) && button2.isEnabled());
		// Pressing on the fresh screen unsubscribes and removes the user's subscription row.
		button2.performClick();
		until(() -> "Not Subscribed (Press to Subscribe)".equals(button2.getText().toString()));
		assertEquals(0, ParseQuery.getQuery("ReportSubscriptions").whereEqualTo("user", ParseUser.getCurrentUser()).count());
	}
}
