/*
 * Robolectric tests of the main screen's tracker list, using the helpers inherited from
 * BackendTest (signInToDomain, row, unsaved, http, until). Each test signs in, saves tag_register
 * rows and, for glances, tag_log or LocationLog rows. It then opens a fresh MainActivity on its
 * second page and waits until the adapter holds the expected rows. Together the tests cover paging
 * by twenty, pull to refresh, opening a tag's details, search, filter and sort preferences, and
 * the per-row glance text built from the latest readings.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseRole;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TrackersTest extends BackendTest {

	/** 22 shown trackers (three with temperature), a badge and a hidden tag; the inventory page. */
	private ListView inventory() throws Exception {
		signInToDomain(false);
		List<ParseObject> tags = new ArrayList<>();
		// Names and control ids are zero-padded (Tag 00 to Tag 21, CID-00 to CID-21), so their
		// text order matches creation order. Only i from 0 to 2 gets subsc_temp true, which the
		// filter and sort test relies on.
		for (int i = 0; i < 22; i++)
			tags.add(unsaved("tag_register", "common", String.format("Tag %02d", i), "control_id",
					String.format("CID-%02d", i), "show", true, "subsc_temp", i < 3, "subsc_code", 2));
		// The tests expect 22 rows after paging, so neither this badge nor the hidden tag below is
		// listed.
		tags.add(unsaved("tag_register", "common", "Badge", "control_id", "B-1", "show", true, "isBadge", true));
		tags.add(unsaved("tag_register", "common", "Hidden", "control_id", "H-1", "show", false));
		// All 24 rows are saved in one call before the activity opens, so its first load already
		// sees them.
		ParseObject.saveAll(tags);
		return open();
	}

	/**
	 * setup() takes the activity through its start-up lifecycle, and index 1 of the pager holds
	 * the list. The rows load afterwards, so callers wait with rows or until.
	 */
	private ListView open() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.mViewPager.setCurrentItem(1);
		return (ListView) a.findViewById(R.id.listViewScanList);
	}

	/**
	 * Reads the adapter's items as TagName at the moment of the call, for order checks and failure
	 * messages.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TagName) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/**
	 * Waits until the adapter exists and holds exactly count rows. When until gives up, the error
	 * is rethrown with the names present, for example "rows: [Tag 00, Tag 01]", keeping the first
	 * error as its cause.
	 */
	private static void rows(ListView list, int count) {
		try {
			until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		} catch (AssertionError e) {
			throw new AssertionError("rows: " + names(list), e);
		}
	}

	@Test
	public void inventoryPagesByTwentyRefreshesAndOpensATag() throws Exception {
		ListView list = inventory();
		rows(list, 20);
		assertEquals("Tag 00", names(list).get(0));
		// ListView offers no getter for its scroll listener, so the private AbsListView field is
		// read by reflection.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Reports first visible 0, 20 visible and 20 total, so the last row is on screen and the
		// list asks for the next page. The remaining two trackers bring the count to 22.
		scroll.onScroll(list, 0, 20, 20);
		rows(list, 22);
		assertEquals("Tag 21", names(list).get(21));

		// A refresh reloads from the first page and drops the second, so the count falls back to
		// 20.
		pullToRefresh((SwipeRefreshLayout) list.getParent());
		rows(list, 20);

		// Inflates the row at position 3 and clicks it with position and id 3. The started intent
		// must carry that row's name, control id and subsc_code.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent details = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
		assertEquals(TagDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Tag 03", details.getStringExtra("EXTRAS_DEVICE_NAME"));
		assertEquals("CID-03", details.getStringExtra("EXTRAS_DEVICE_CONTROL_ID"));
		// The default 0 differs from the saved subsc_code 2, so an intent without the extra fails
		// here.
		assertEquals(2, details.getIntExtra("EXTRAS_SUBCODE", 0));
	}

	@Test
	public void refreshWhileGlancesLoadShowsTheNewListWithItsGlances() throws Exception {
		ListView list = inventory();
		rows(list, 20);
		// Row 5's view is inflated before the refresh, while its glance is still loading.
		TextView loading = (TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.textViewGroup);
		pullToRefresh((SwipeRefreshLayout) list.getParent());
		rows(list, 20);
		// After the refresh, this view from the earlier list is expected to end with empty glance
		// text.
		until(() -> loading.getText().length() == 0);
	}

	@Test
	public void buttonBoardGlanceShowsTheButtonsStatus() throws Exception {
		signInToDomain(false);
		ParseObject board = row("tag_register", "common", "Desk", "control_id", "D-1", "show", true, "isDualBoard", true,
				"bInd2", "red", "bDesc2", "Help needed");
		// The logged value 2 goes with the bInd2 and bDesc2 fields, so the glance is expected to
		// read Help needed.
		row("tag_log", "tag", board, "type", ParseObject.createWithoutData("DataType", "CviCzwt8oa"), "value", "2");
		ListView list = open();
		rows(list, 1);
		TextView glance = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewGroup);
		// The glance ends with its Updated at line, so waiting for it ensures the whole text is
		// there before the first line is checked.
		until(() -> glance.getText().toString().contains("Updated at "));
		assertTrue(glance.getText().toString(), glance.getText().toString().startsWith("Activity Status: Help needed\n"));
	}

	@Test
	public void searchFindsByNameOrControlIdFromEachEntry() throws Exception {
		ListView list = inventory();
		rows(list, 20);
		MainActivity a = (MainActivity) list.getContext();
		EditText search = (EditText) a.findViewById(R.id.editTextSearch);

		search.setText("T"); // typed quickly: each letter starts a search
		search.setText("Tag");
		search.setText("Tag 1");
		// Only the last text counts: names containing Tag 1 are Tag 10 to Tag 19, ten rows,
		// whereas T or Tag would fill the 20-row page.
		rows(list, 10);
		// Waiting 1.5 s more gives a late answer to one of the earlier searches time to arrive;
		// the count must still be 10.
		long later = System.currentTimeMillis() + 1500;
		until(() -> System.currentTimeMillis() > later);
		assertEquals(10, list.getAdapter().getCount());

		// ID-21 matches only the control id CID-21 and no name, so a single row proves control ids
		// are searched.
		search.setText("ID-21");
		a.findViewById(R.id.buttonTagSearch).performClick();
		until(() -> "Search Complete".equals(ShadowToast.getTextOfLatestToast()));
		rows(list, 1);
		assertEquals("[Tag 21]", names(list).toString());

		// Clears the earlier Search Complete toast, so the next wait needs a new one.
		ShadowToast.reset();
		// g 05 is a middle part of Tag 05, so names match by substring. This search is started
		// from the keyboard's search action instead of the button.
		search.setText("g 05");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		until(() -> "Search Complete".equals(ShadowToast.getTextOfLatestToast()));
		rows(list, 1);
		assertEquals("[Tag 05]", names(list).toString());
	}

	@Test
	public void filterAndSortApplyToTheNextLoad() throws Exception {
		ListView list = inventory();
		rows(list, 20);
		MainActivity a = (MainActivity) list.getContext();

		shadowOf(a).clickMenuItem(R.id.action_filter);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		// Turning on the feature toggle and choosing temperature stores feature_temp under
		// filter_by. The reload then keeps Tag 00 to Tag 02, the only tags with subsc_temp true.
		filter.findViewById(R.id.toggleButtonFeature).performClick();
		filter.findViewById(R.id.radioButtonTemperature).performClick();
		assertEquals("feature_temp", SharedPrefUtil.getPref("filter_by", app));
		rows(list, 3);
		assertEquals("[Tag 00, Tag 01, Tag 02]", names(list).toString());

		shadowOf(a).clickMenuItem(R.id.action_sort);
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the second choice and presses the neutral button. The stored sort becomes
		// control_id descending, so among CID-00 to CID-02 Tag 02 comes first, while the filter
		// still limits the list to three.
		sort.getListView().setItemChecked(1, true);
		sort.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		until(() -> "desc".equals(SharedPrefUtil.getPref("order_by", app)));
		assertEquals("control_id", SharedPrefUtil.getPref("sort_by", app));
		until(() -> list.getAdapter().getCount() == 3 && "Tag 02".equals(names(list).get(0)));
	}

	@Test
	public void rowGlanceShowsLatestReadingsAndBeaconLocation() throws Exception {
		// The role from sign-in gives the object id used below to look up the numeric AccountId
		// that LocationLog rows are keyed by.
		ParseRole role = signInToDomain(false);
		ParseObject tag = row("tag_register", "common", "Fridge", "control_id", "F-1", "show", true, "subsc_code", 2);
		// The expected glance shows 2345 as 74.21 °F (23.45 × 9/5 + 32), 456 as 45.6% and 1013 as
		// 1013 mBar. The value 87 below appears as Battery Level: 87 %.
		row("tag_log", "tag", tag, "type", ParseObject.createWithoutData("DataType", "TuepoxTiiN"), "value", "[2345,456,1013]");
		row("tag_log", "tag", tag, "type", ParseObject.createWithoutData("DataType", "sweHawQc13"), "value", "87");
		ParseObject beacon = row("tag_register", "common", "Pallet", "control_id", "P-1", "show", true, "isBeacon", true,
				"bUuid", ParseObject.createWithoutData("BeaconUUID", "6t4esio1i4"), "major", "1", "minor", "2");
		int account = new JSONArray(http("GET", "/rel/account?mongoId=" + role.getObjectId(), null))
				.getJSONObject(0).getInt("AccountId");
		// beaconId 00010002 is the beacon's major 1 and minor 2, each padded to four digits, which
		// links this log row to the Pallet tag.
		row("LocationLog", "accountId", account, "beaconId", "00010002", "stationCommonName", "Dock 3");
		ListView list = open();
		rows(list, 2);

		// The test expects Fridge at position 0 and Pallet at position 1.
		View fridge = list.getAdapter().getView(0, null, list);
		TextView fridgeGlance = (TextView) fridge.findViewById(R.id.textViewGroup);
		until(() -> fridgeGlance.getText().toString().startsWith("Environmental: "));
		assertTrue(fridgeGlance.getText().toString(), fridgeGlance.getText().toString().startsWith(
				"Environmental: 74.21 \u00B0 F, 45.6%, 1013 mBar\nBattery Level: 87 %\nUpdated at "));

		View pallet = list.getAdapter().getView(1, null, list);
		TextView palletGlance = (TextView) pallet.findViewById(R.id.textViewGroup);
		until(() -> palletGlance.getText().toString().startsWith("Location: "));
		assertTrue(palletGlance.getText().toString().startsWith("Location: Dock 3\nUpdated at "));
		// The tracker with subsc_code 2 is expected to be labelled Tracker (Small).
		assertEquals("Tracker (Small)", ((TextView) fridge.findViewById(R.id.textViewTagType)).getText().toString());
	}
}
