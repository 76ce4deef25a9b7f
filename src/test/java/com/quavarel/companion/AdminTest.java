/*
 * Drives the admin screens against the running backend, with one new domain per test from
 * signInToDomain. Each test acts through menu items, dialogs and list clicks, then polls with
 * until() for a toast or a server-side row and reads saved objects back by query or fetch(). The
 * helpers supply what a second user or a long press would: requestFrom files a Request as another
 * user and signs the admin back in, rowItem carries a row position, and list waits for an exact
 * row count.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.quavarel.companion.admin.AdminDashboard;
import com.quavarel.companion.admin.AdminSettings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AdminTest extends BackendTest {

	/** A context-menu item on a list row, as a long press gives it. */
	private static RoboMenuItem rowItem(int id, int position) {
		// The activity's context-menu handler reads the row from getMenuInfo; this item answers
		// with the given position as both position and id, with no target view.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** Another user asks to join the role, as PendingUser does; the admin is signed in again. */
	private ParseUser requestFrom(ParseRole role, String admin) throws Exception {
		// Logging out first lets newUser leave the new user signed in, so the Request is saved
		// under that user's session.
		ParseUser.logOut();
		ParseUser other = newUser("Joe");
		ParseObject request = new ParseObject("Request");
		request.put("user", other);
		request.put("domain", role);
		// Members of the domain role may read and write the request, which includes the admin who
		// made the domain; the requester may only read it.
		ParseACL acl = new ParseACL();
		acl.setRoleReadAccess(role, true);
		acl.setRoleWriteAccess(role, true);
		acl.setReadAccess(other, true);
		request.setACL(acl);
		request.save();
		// Every test user's password is "pw", so the admin signs back in by username alone.
		ParseUser.logIn(admin, "pw");
		return other;
	}

	private static boolean inRole(ParseRole role, ParseUser user) throws Exception {
		return role.getUsers().getQuery().whereEqualTo("objectId", user.getObjectId()).count() == 1;
	}

	private static ListView list(android.app.Activity a, int id, int rows) {
		ListView list = (ListView) a.findViewById(id);
		try {
			// The wait is for an exact count, not a minimum, so a list still showing a handled
			// request keeps it going.
			until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		} catch (AssertionError e) {
			// Re-thrown with what the list really showed, no adapter or its row count, since the
			// timeout message names only the last toast.
			throw new AssertionError(list.getAdapter() == null ? "no adapter" : "rows: " + list.getAdapter().getCount(), e);
		}
		return list;
	}

	private AdminDashboard dashboard(int page) {
		AdminDashboard a = Robolectric.buildActivity(AdminDashboard.class).setup().get();
		// Callers pass 0 for requests and members, 1 for stations and 2 for trackers.
		a.getActionBar().selectTab(a.getActionBar().getTabAt(page));
		// A condition that always holds makes until() idle the main looper once, so work posted by
		// the tab change runs before views are read.
		until(() -> true);
		return a;
	}

	@Test
	public void settingsPageShowsBuildAndOpensAdminSettingsAndHelp() throws Exception {
		signInToDomain(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The last pager page holds the build number, admin settings and help.
		a.mViewPager.setCurrentItem(a.mSectionsPagerAdapter.getCount() - 1);
		// The wait is for visibility, not just the view, because only an admin gets the button
		// shown.
		until(() -> a.findViewById(R.id.ButtonAdminSettings) != null
				&& a.findViewById(R.id.ButtonAdminSettings).getVisibility() == View.VISIBLE);
		assertEquals("Build number 1.0", ((TextView) a.findViewById(R.id.TextViewDesc)).getText().toString());
		a.findViewById(R.id.ButtonAdminSettings).performClick();
		assertEquals(AdminDashboard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.buttonSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.buttonHelp).performClick();
		// Help starts an intent wrapping the mail intent in EXTRA_INTENT; its text must carry the
		// signed-in username.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(ParseUser.getCurrentUser().getUsername()));

		ParseUser.logOut();
		// A non-admin in a fresh domain replaces the admin, so the same page must hide the button.
		signInToDomain(false);
		MainActivity member = Robolectric.buildActivity(MainActivity.class).setup().get();
		member.mViewPager.setCurrentItem(member.mSectionsPagerAdapter.getCount() - 1);
		until(() -> member.findViewById(R.id.ButtonAdminSettings) != null);
		assertEquals(View.GONE, member.findViewById(R.id.ButtonAdminSettings).getVisibility());
	}

	@Test
	public void accessRequestsAreAcceptedOrDenied() throws Exception {
		ParseRole role = signInToDomain(true);
		String admin = ParseUser.getCurrentUser().getUsername();
		ParseUser joe = requestFrom(role, admin);
		ParseUser jim = requestFrom(role, admin);
		AdminDashboard a = dashboard(0);
		ListView requests = list(a, R.id.listViewReqUsrs, 2);
		// The two requests may arrive in either order, so Joe's row is found by the name its
		// RequestName holds.
		int joeRow = ((RequestName) requests.getAdapter().getItem(0)).getName().equals(joe.getUsername()) ? 0 : 1;

		// Context item 2 accepts: the toast ends with "is added to domain!", Joe joins the role
		// and his row leaves the list.
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowItem(2, joeRow));
		until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("is added to domain!"));
		assertTrue(inRole(role, joe));
		list(a, R.id.listViewReqUsrs, 1);

		// With Joe's row gone, Jim's request is row 0; item 1 denies it, deleting the Request
		// without adding him to the role.
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowItem(1, 0));
		until(() -> {
			try {
				// Counted on the server so the wait ends only when the deletion is done; a failing
				// query just means keep waiting.
				return ParseQuery.getQuery("Request").whereEqualTo("user", jim).count() == 0;
			} catch (Exception e) {
				return false;
			}
		});
		assertFalse(inRole(role, jim));
		list(a, R.id.listViewReqUsrs, 0);
	}

	@Test
	public void membersGetAdminRightsAndConnectAccountsAreCreated() throws Exception {
		ParseRole role = signInToDomain(true);
		String admin = ParseUser.getCurrentUser().getUsername();
		// Joe signs up under his own session, then the admin signs back in, because the role's ACL
		// gives write access to the admin only.
		ParseUser.logOut();
		ParseUser joe = newUser("Joe");
		ParseUser.logIn(admin, "pw");
		role.getUsers().add(joe);
		role.save();
		AdminDashboard a = dashboard(0);
		// Waiting for the empty request list lets the first load finish before the menu switches
		// the same ListView to members.
		list(a, R.id.listViewReqUsrs, 0);
		shadowOf(a).clickMenuItem(R.id.action_members);
		// Members reuse the requests' ListView; its two rows are the admin and Joe.
		ListView members = list(a, R.id.listViewReqUsrs, 2);
		int joeRow = ((RequestName) members.getAdapter().getItem(0)).getName().equals(joe.getUsername()) ? 0 : 1;
		assertFalse(((RequestName) members.getAdapter().getItem(joeRow)).getAdmin());
		assertTrue(((RequestName) members.getAdapter().getItem(1 - joeRow)).getAdmin());
		// Item 4 on a member row grants admin rights, checked on a fresh server copy of Joe.
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowItem(4, joeRow));
		until(() -> {
			try {
				return ParseUser.getQuery().get(joe.getObjectId()).getBoolean("isAdmin");
			} catch (Exception e) {
				return false;
			}
		});

		shadowOf(a).clickMenuItem(R.id.action_create_connect);
		// The connect-account dialog is the latest shown; a unique username avoids clashing with
		// users the backend kept from earlier runs.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String connect = unique("kiosk");
		((EditText) dialog.findViewById(R.id.editTextUser)).setText(connect);
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText("secret");
		dialog.findViewById(R.id.buttonCncl).performClick();
		until(() -> "User Creation Successful!".equals(ShadowToast.getTextOfLatestToast()));
		ParseUser kiosk = ParseUser.getQuery().whereEqualTo("username", connect.toLowerCase()).getFirst();
		assertTrue(inRole(role, kiosk));
		assertTrue(kiosk.getBoolean("isConnect"));
	}

	@Test
	public void stationsAreAddedEditedSetUpLinkedAndMapped() throws Exception {
		ParseRole role = signInToDomain(true);
		AdminDashboard a = dashboard(1);
		shadowOf(a).clickMenuItem(R.id.loc_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.editTextCommonName)).setText("Dock");
		add.findViewById(R.id.buttonOk).performClick();
		until(() -> "Station Saved".equals(ShadowToast.getTextOfLatestToast()));
		ListView stations = list(a, R.id.listViewAdStation, 1);
		// Stations are pd_register rows pointing at the domain role, with the typed name stored as
		// common.
		ParseObject station = ParseQuery.getQuery("pd_register").whereEqualTo("domain", role).getFirst();
		assertEquals("Dock", station.getString("common"));

		// Clearing toasts keeps the next wait from matching one shown earlier.
		ShadowToast.reset();
		stations.performItemClick(null, 0, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.editTextMajor)).setText("0a0b");
		((EditText) edit.findViewById(R.id.editTextMinor)).setText("0c0d");
		// Setting the beacon stores major on the station and queues a commandRequest for device
		// equal to the first four characters of the station's objectId, whose value is major and
		// minor run together after a fixed prefix, in JSON quotes.
		edit.findViewById(R.id.buttonBeaconSet).performClick();
		until(() -> "Beacon Configured!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0a0b", station.fetch().getString("major"));
		ParseObject command = ParseQuery.getQuery("commandRequest").whereEqualTo("ident", "msgData")
				.whereEqualTo("device", station.getObjectId().substring(0, 4)).getFirst();
		assertEquals("\"ibpl 0a0b0c0d\"", command.getString("value"));

		// a cancelled link dialog stops looking for the station
		edit.findViewById(R.id.buttonLinkStation).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonCance).performClick();
		// A devConfig row named gw- plus that same prefix, value 1, is what linking looks for;
		// waiting just over 3 s gives a cancelled search time to find it.
		row("devConfig", "name", "gw-" + station.getObjectId().substring(0, 4), "value", "1");
		long later = System.currentTimeMillis() + 3000;
		until(() -> System.currentTimeMillis() > later);
		assertFalse(station.fetch().getBoolean("isLinked"));

		edit.findViewById(R.id.buttonLinkStation).performClick();
		AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
		// With that row present, a new link dialog enables Identify once it has found the station.
		until(() -> link.findViewById(R.id.buttonIdentify).isEnabled());
		link.findViewById(R.id.buttonIdentify).performClick();
		// showedToast searches every toast shown, so both messages are checked even if one
		// replaced the other.
		until(() -> ShadowToast.showedToast("Station's LED will blink GREEN") && ShadowToast.showedToast("Station Linked!"));
		assertTrue(station.fetch().getBoolean("isLinked"));
		assertEquals("1", ParseQuery.getQuery("commandRequest").whereEqualTo("ident", "led").getFirst().getString("value"));

		shadowOf(a).clickMenuItem(R.id.loc_map);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(StationMap.class.getName(), map.getComponent().getClassName());
		// The map activity is built from the very intent the menu started, extras included.
		StationMap stationMap = Robolectric.buildActivity(StationMap.class, map).setup().get();
		ListView mapped = list(stationMap, R.id.listViewMapItems, 1);
		assertEquals("Dock - Linked", mapped.getAdapter().getItem(0));
	}

	@Test
	public void trackersAreAddedEditedAndScanned() throws Exception {
		ParseRole role = signInToDomain(true);
		AdminDashboard a = dashboard(2);
		// while no beacon UUID can load, a beacon is not saved and another tag is
		String clp = new org.json.JSONObject(http("GET", "/parse/schemas/BeaconUUID", null)).getJSONObject("classLevelPermissions").toString();
		http("PUT", "/parse/schemas/BeaconUUID", "{\"classLevelPermissions\":{\"find\":{},\"get\":{},\"count\":{}}}");
		try {
			shadowOf(a).clickMenuItem(R.id.tracker_add);
			AlertDialog noUuids = ShadowAlertDialog.getLatestAlertDialog();
			// Runs the dialog's posted work once before its fields are filled.
			until(() -> true);
			((EditText) noUuids.findViewById(R.id.editTextCommonName)).setText("Crate");
			((ToggleButton) noUuids.findViewById(R.id.toggleButtonType)).setChecked(true);
			noUuids.findViewById(R.id.buttonOk).performClick();
			assertTrue(noUuids.findViewById(R.id.buttonOk).isEnabled());
			((ToggleButton) noUuids.findViewById(R.id.toggleButtonType)).setChecked(false);
			noUuids.findViewById(R.id.buttonOk).performClick();
			until(() -> "Tag Saved".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally, so a failure cannot leave BeaconUUID unreadable for later tests
			// on the same backend.
			http("PUT", "/parse/schemas/BeaconUUID", "{\"classLevelPermissions\":" + clp + "}");
		}
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.tracker_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		Spinner beaconTypes = (Spinner) add.findViewById(R.id.spinnerBType);
		// The beacon-type spinner fills from the readable BeaconUUID class again; three entries
		// are awaited.
		until(() -> beaconTypes.getAdapter() != null && beaconTypes.getAdapter().getCount() >= 3);
		add.findViewById(R.id.buttonOk).performClick(); // neither a name nor a control id yet
		assertTrue(add.findViewById(R.id.buttonOk).isEnabled());
		((EditText) add.findViewById(R.id.editTextCommonName)).setText("Cart");
		((ToggleButton) add.findViewById(R.id.toggleButtonLoc)).setChecked(true);
		((ToggleButton) add.findViewById(R.id.toggleButtonTemp)).setChecked(true);
		((ToggleButton) add.findViewById(R.id.toggleButtonShow)).setChecked(true);
		add.findViewById(R.id.buttonOk).performClick();
		until(() -> "Tag Saved".equals(ShadowToast.getTextOfLatestToast()));
		ParseObject cart = ParseQuery.getQuery("tag_register").whereEqualTo("domain", role).whereEqualTo("common", "Cart").getFirst();
		// Loc and Temp on give 3; turning Motion on as well later gives 7, so Motion adds 4.
		assertEquals(3, cart.getInt("subsc_code"));
		assertTrue(cart.getBoolean("show"));
		ListView trackers = (ListView) a.findViewById(R.id.listViewAdminTrackers);
		until(() -> trackers.getAdapter().getCount() > 0);
		// The list also holds the Crate tag saved above, so Cart's row is searched for by name.
		int row = 0;
		while (!"Cart".equals(((com.quavarel.companion.admin.AdminTrackerName) trackers.getAdapter().getItem(row)).getName()))
			row++;

		// The edit menu item makes the next row click open that tag's edit dialog.
		shadowOf(a).clickMenuItem(R.id.tracker_edit);
		ShadowToast.reset();
		trackers.performItemClick(null, row, row);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cart", ((EditText) edit.findViewById(R.id.editTextCommonName)).getText().toString());
		((ToggleButton) edit.findViewById(R.id.toggleButtonMot)).setChecked(true);
		edit.findViewById(R.id.buttonOk).performClick();
		until(() -> "Tag Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(7, cart.fetch().getInt("subsc_code"));

		// the camera writes a picture to a content Uri; the capture path was fixed in the storage of the test that loaded the class
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(com.quavarel.companion.admin.AdminTrackers.IDTAG_ROOT).getParent());
		// Reading the captured picture back needs storage permission granted to the application.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(a).clickMenuItem(R.id.tracker_add);
		android.widget.ImageButton image = (android.widget.ImageButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonTagImg);
		image.performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonCamera).performClick();
		Intent capture = shadowOf(a).getNextStartedActivity();
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		// Writes a 40 by 40 PNG where the camera would, at the capture path.
		try (java.io.OutputStream out = new java.io.FileOutputStream(com.quavarel.companion.admin.AdminTrackers.CAPTURE_PATH)) {
			android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// A null result intent matches a capture written to EXTRA_OUTPUT; the screen then loads
		// the file, shown 320 pixels wide.
		shadowOf(a).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		assertEquals(320, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// the scanner asks for the camera, and the grant starts its camera source
		shadowOf(a).clickMenuItem(R.id.tracker_add);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonScan).performClick();
		// The scan button asked for a permission; its request code goes back with a granted
		// result, as the system would deliver it.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		// mCameraSource and its holder are private, so they are read by reflection; a non-null
		// holder counts as a started source.
		Object granted = ReflectionHelpers.getField(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.preview), "mCameraSource");
		assertNotNull(ReflectionHelpers.getField(granted, "holder"));

		// With the camera already granted, scanning opens its scanner dialog and starts the source
		// without asking again.
		shadowOf(a).clickMenuItem(R.id.tracker_add);
		AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
		scan.findViewById(R.id.imageButtonScan).performClick();
		AlertDialog scanner = ShadowAlertDialog.getLatestAlertDialog();
		CameraSourcePreview preview = (CameraSourcePreview) scanner.findViewById(R.id.preview);
		Object source = ReflectionHelpers.getField(preview, "mCameraSource");
		assertNotNull(ReflectionHelpers.getField(source, "holder"));

		shadowOf(a).clickMenuItem(R.id.tracker_map);
		assertEquals(TrackerMap.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editingATrackerShowsItsMakeAndModelAndAddModelOpensItsDialog() throws Exception {
		signInToDomain(true);
		// Rows made by row() are private to the signed-in admin, which is enough for the admin's
		// own screens to read them.
		ParseObject make = row("AssetMake", "name", "Acme");
		ParseObject model = row("AssetModel", "name", "Roadrunner", "make", make);
		ParseObject cart = row("tag_register", "common", "Cart", "make", make, "model", model);
		AdminDashboard a = dashboard(2);
		ListView trackers = (ListView) a.findViewById(R.id.listViewAdminTrackers);
		until(() -> trackers.getAdapter().getCount() > 0);
		shadowOf(a).clickMenuItem(R.id.tracker_edit);
		trackers.performItemClick(null, 0, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		Spinner makes = (Spinner) edit.findViewById(R.id.spinnerDevMake);
		Spinner models = (Spinner) edit.findViewById(R.id.spinnerDevModel);
		// The edit dialog loads makes and models asynchronously and must select the stored Acme
		// and Roadrunner.
		until(() -> "Acme".equals(makes.getSelectedItem()) && "Roadrunner".equals(models.getSelectedItem()));
		((EditText) edit.findViewById(R.id.editTextCommonName)).setText("Cart 2");
		edit.findViewById(R.id.buttonOk).performClick();
		until(() -> "Tag Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Cart 2", cart.fetch().getString("common"));
		assertEquals(model.getObjectId(), cart.getParseObject("model").getObjectId());

		shadowOf(a).clickMenuItem(R.id.tracker_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		Spinner addMakes = (Spinner) add.findViewById(R.id.spinnerDevMake);
		Spinner addModels = (Spinner) add.findViewById(R.id.spinnerDevModel);
		// Make 1 is picked, then model 2, and that model choice must replace the add dialog with
		// one titled Add Model.
		until(() -> addMakes.getAdapter() != null && addMakes.getAdapter().getCount() == 3);
		// picked as a user does: one selection each (Robolectric's setSelection can report twice)
		addMakes.getOnItemSelectedListener().onItemSelected(addMakes, null, 1, 1);
		until(() -> addModels.getAdapter() != null && addModels.getAdapter().getCount() == 3);
		addModels.getOnItemSelectedListener().onItemSelected(addModels, null, 2, 2);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != add);
		assertEquals("Add Model", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewTitle)).getText().toString());
	}

	@Test
	public void newMakesAndModelsComeFromTheSpinners() throws Exception {
		signInToDomain(true);
		AdminDashboard a = dashboard(2);
		shadowOf(a).clickMenuItem(R.id.tracker_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		Spinner makes = (Spinner) add.findViewById(R.id.spinnerDevMake);
		until(() -> makes.getAdapter() != null && makes.getAdapter().getCount() >= 2);
		// Selecting the last make entry opens an input dialog for a new make instead of choosing
		// one.
		makes.setSelection(makes.getAdapter().getCount() - 1);
		until(() -> true);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		// Unique so the count of 1 cannot include a make another test or run saved under the same
		// name.
		String make = unique("Acme");
		((EditText) input.findViewById(R.id.editTextInput)).setText(make);
		input.findViewById(R.id.buttonCreate).performClick();
		until(() -> {
			try {
				return ParseQuery.getQuery("AssetMake").whereEqualTo("name", make).count() == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void adminSettingsListsRequestsAndAddsLocationsAndTags() throws Exception {
		ParseRole role = signInToDomain(true);
		ParseUser joe = requestFrom(role, ParseUser.getCurrentUser().getUsername());
		// AdminSettings lists the same requests in listViewUserReq and treats context item 2 as
		// accept, like the dashboard.
		AdminSettings a = Robolectric.buildActivity(AdminSettings.class).setup().get();
		list(a, R.id.listViewUserReq, 1);
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowItem(2, 0));
		until(() -> {
			try {
				return inRole(role, joe);
			} catch (Exception e) {
				return false;
			}
		});
		list(a, R.id.listViewUserReq, 0);

		a.findViewById(R.id.buttonManageLoc).performClick();
		Intent mngLoc = shadowOf(a).getNextStartedActivity();
		assertEquals(MngLoc.class.getName(), mngLoc.getComponent().getClassName());
		MngLoc loc = Robolectric.buildActivity(MngLoc.class, mngLoc).setup().get();
		shadowOf(loc).clickMenuItem(R.id.loc_add);
		AlertDialog addLoc = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) addLoc.findViewById(R.id.editTextCommonName)).setText("Gate");
		addLoc.findViewById(R.id.buttonOk).performClick();
		until(() -> "Location Saved".equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.buttonManageTags).performClick();
		Intent mngTag = shadowOf(a).getNextStartedActivity();
		assertEquals(MngTag.class.getName(), mngTag.getComponent().getClassName());
		MngTag tag = Robolectric.buildActivity(MngTag.class, mngTag).setup().get();
		// A bitmap left in tagBmp must not be attached to the new tag, which must save without an
		// image file.
		tag.tagBmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888); // an earlier tag's image
		shadowOf(tag).clickMenuItem(R.id.tracker_add);
		AlertDialog addTag = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) addTag.findViewById(R.id.editTextCommonName)).setText("Crate");
		addTag.findViewById(R.id.buttonOk).performClick();
		until(() -> "Tag Saved".equals(ShadowToast.getTextOfLatestToast()));
		List<ParseObject> tags = ParseQuery.getQuery("tag_register").whereEqualTo("common", "Crate").find();
		assertEquals(1, tags.size());
		assertEquals(null, tags.get(0).getParseFile("image"));
	}
}
