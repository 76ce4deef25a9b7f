/*
 * Checks MainActivity's home screen: the feed merged from alerts, broadcasts, private messages and
 * notes, its counters, refresh, the filter dialog, item taps, and the greeting and domain entries
 * of the options menu. Feed tests call feed() to sign in and create the rows, then openWithFeed()
 * to build the activity and wait for the expected number of list rows before asserting. The tag
 * created by feed() is kept in a field so later assertions and added rows can refer to it.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends BackendTest {

	private ParseObject tag;

	/** A domain with a shown tag, two alerts, a broadcast, a private message and a note. */
	private void feed() throws Exception {
		signInToDomain(true);
		ParseUser me = ParseUser.getCurrentUser();
		// subsc_code 2 is the value a tap must forward as EXTRAS_SUBCODE.
		tag = row("tag_register", "common", "Freezer", "control_id", "C-1", "show", true, "subsc_code", 2);
		row("AlertList", "tag", tag, "type", "temperature", "description", "Too hot");
		row("AlertList", "tag", tag, "type", "battery", "description", "Low battery");
		// Messages are stored Base64-encoded; the feed must show them decoded.
		row("Message", "isBroadcast", true, "sender", me, "message", Base64.encodeToString("Hello all".getBytes("UTF-8"), Base64.DEFAULT));
		row("Message", "recipient", me, "sender", me, "message", Base64.encodeToString("Hi you".getBytes("UTF-8"), Base64.DEFAULT));
		row("Notes", "tag", tag, "user", me, "note", "Check seal");
		// The Request row makes no feed entry but drives the user-request counter, which must read
		// 1.
		row("Request", "user", me);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Collects each row's title from the adapter, which must hold HomeName items.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((HomeName) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	/**
	 * Builds the activity and returns once the wait on the home list's row count has been met.
	 */
	private MainActivity openWithFeed(int rows) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listViewHome);
		until(() -> list.getAdapter().getCount() == rows);
		return a;
	}

	@Test
	public void homeFeedMergesTheSourcesNewestFirstWithCountersAndRefresh() throws Exception {
		feed();
		MainActivity a = openWithFeed(5);
		ListView list = (ListView) a.findViewById(R.id.listViewHome);
		// The five entries come in the reverse of the order feed() created them, the note first
		// and the alerts last.
		assertEquals("[Note for Freezer, Message from Ann, Broadcast from Ann, Alert: Freezer, Alert: Freezer]",
				titles(list).toString());
		View note = list.getAdapter().getView(0, null, list);
		// Notes and broadcasts get distinct background colors, and a note's text is followed by a
		// dash and its author's full name.
		assertEquals(0xff2196F3, ((ColorDrawable) note.findViewById(R.id.relativeLayoutHomeBg).getBackground()).getColor());
		assertEquals("Check seal\n-Ann Tester", ((TextView) note.findViewById(R.id.textViewListDesc)).getText().toString());
		View broadcast = list.getAdapter().getView(2, null, list);
		assertEquals(0xffff9800, ((ColorDrawable) broadcast.findViewById(R.id.relativeLayoutHomeBg).getBackground()).getColor());
		assertEquals("Hello all", ((TextView) broadcast.findViewById(R.id.textViewListDesc)).getText().toString());
		// The counters fill in apart from the list, so they are awaited on their own: one shown
		// tag, two alerts, one battery alert and one request.
		until(() -> "1".equals(text(a, R.id.textViewTagCount)) && "2".equals(text(a, R.id.textViewAlertCount))
				&& "1".equals(text(a, R.id.textViewLowBattery)) && "1".equals(text(a, R.id.TextViewUserReq)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.TextViewUserReq).getVisibility());
		ViewGroup counters = (ViewGroup) a.findViewById(R.id.textViewTagCount).getParent();
		StringBuilder shown = new StringBuilder();
		// The first six children of the counters' parent alternate label and value, read together
		// as three labeled counts.
		for (int i = 0; i < 6; i++)
			shown.append(((TextView) counters.getChildAt(i)).getText());
		assertEquals("Tags: 1Alerts: 2Battery: 1", shown.toString());

		// A note added after opening shows up only through pull-to-refresh, at the top, raising
		// the count to six.
		row("Notes", "tag", tag, "user", ParseUser.getCurrentUser(), "note", "Seal fixed");
		pullToRefresh((SwipeRefreshLayout) a.findViewById(R.id.swiperefresh));
		until(() -> list.getAdapter().getCount() == 6);
		assertEquals("Seal fixed\n-Ann Tester", ((HomeName) list.getAdapter().getItem(0)).getDesc());
	}

	@Test
	public void homeMenuGreetsAndStoresTheDomain() throws Exception {
		signInToDomain(false);
		// Clearing the stored domainId lets the test see the activity store the role's id and name
		// again.
		SharedPrefUtil.putPref("domainId", null, app);
		ParseRole role = com.parse.ParseRole.getQuery().whereEqualTo("users", ParseUser.getCurrentUser()).include("domain").getFirst();
		ParseFile image = savedPng("logo.png", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		ParseObject domain = role.getParseObject("domain");
		domain.put("image", image);
		domain.save();

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A PopupMenu supplies a Menu object for onCreatePanelMenu to fill.
		Menu menu = new PopupMenu(a, a.findViewById(R.id.pager)).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Welcome, Ann!", menu.findItem(R.id.greeting).getTitle().toString());
		assertTrue(menu.findItem(R.id.greeting).isVisible());
		// The logo item turns visible later than the greeting, so it is awaited rather than
		// asserted at once.
		until(() -> menu.findItem(R.id.logo).isVisible());
		assertEquals("You are on domain Test Domain", menu.findItem(R.id.logo).getTitle().toString());
		assertEquals(role.getObjectId(), SharedPrefUtil.getPref("domainId", app));
		assertEquals(role.getName(), SharedPrefUtil.getPref("domain", app));
	}

	@Test
	public void homeFilterShowsOnlyTheChosenSource() throws Exception {
		feed();
		MainActivity a = openWithFeed(5);
		ListView list = (ListView) a.findViewById(R.id.listViewHome);
		// Each button is clicked in a fresh options dialog; buttonShow, with null expected, must
		// bring back all five rows.
		int[] buttons = {R.id.buttonNotes, R.id.buttonBMsg, R.id.buttonPMsg, R.id.buttonAlerts, R.id.buttonShow};
		String[] expected = {"[Note for Freezer]", "[Broadcast from Ann]", "[Message from Ann]",
				"[Alert: Freezer, Alert: Freezer]", null};
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(R.id.options));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.findViewById(buttons[i]).performClick();
			// The expected row count is the number of titles in the string: "[Alert: Freezer,
			// Alert: Freezer]" splits into 2.
			final int rows = expected[i] == null ? 5 : expected[i].split(", ").length;
			until(() -> list.getAdapter().getCount() == rows);
			if (expected[i] != null)
				assertEquals(expected[i], titles(list).toString());
		}
	}

	@Test
	public void tappingAnAlertOrNoteOpensItsTag() throws Exception {
		feed();
		MainActivity a = openWithFeed(5);
		ListView list = (ListView) a.findViewById(R.id.listViewHome);
		// Positions 0 and 4 are the note and an alert; both must carry the tag's id, name and
		// subsc_code.
		for (int position : new int[] {0, 4}) {
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			Intent details = shadowOf(a).getNextStartedActivity();
			assertEquals(TagDetailsActivity.class.getName(), details.getComponent().getClassName());
			assertEquals(tag.getObjectId(), details.getStringExtra("EXTRAS_DEVICE_ID"));
			assertEquals("Freezer", details.getStringExtra("EXTRAS_DEVICE_NAME"));
			assertEquals(2, details.getIntExtra("EXTRAS_SUBCODE", 0));
		}
		// Position 2 is the broadcast, which has no tag and must start nothing.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
