/*
 * Exercises the badge editor, the scanner services, the timesheet export and the trilateration and
 * Ethermesh helpers against the backend set up by BackendTest. The badge test walks a single path
 * through IDtagActivity: picking users in the spinner, checking the black-and-white face as the
 * brightness and contrast bars move, rotating, exporting to a file and to the user's "image"
 * field, clearing, and finally loading a camera capture. The remaining tests each stand alone and
 * check what one component starts, writes or returns.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BadgeAndToolsTest extends BackendTest {

	/**
	 * Reads the bitmap now shown in imgView; the cast throws ClassCastException if the view holds
	 * anything but a BitmapDrawable, which is why callers first wait for that drawable type.
	 */
	private static Bitmap shown(IDtagActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgView)).getDrawable()).getBitmap();
	}

	/**
	 * Counts black pixels and, in the same pass, asserts that every pixel is pure black or pure
	 * white, so one gray pixel fails the test instead of being miscounted.
	 */
	private static int blackPixels(Bitmap bmp) {
		int black = 0;
		for (int x = 0; x < bmp.getWidth(); x++)
			for (int y = 0; y < bmp.getHeight(); y++) {
				int p = bmp.getPixel(x, y);
				assertTrue(p == Color.BLACK || p == Color.WHITE);
				if (p == Color.BLACK)
					black++;
			}
		return black;
	}

	@Test
	public void smartTagPageOpensTheBadgeEditor() throws Exception {
		signInToDomain(false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.mViewPager.setCurrentItem(3);
		until(() -> a.findViewById(R.id.buttonCreateBadge) != null);
		a.findViewById(R.id.buttonCreateBadge).performClick();
		assertEquals(IDtagActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badgeEditorShowsTheFaceInBlackAndWhiteAndExportsTheBadge() throws Exception {
		ParseUser bare = newUser("Abel"); // no profile picture
		// A unique last name lets the search loops below match this user's spinner label exactly.
		bare.put("lastname", unique("T"));
		bare.save();
		ParseUser user = newUser("Aaron");
		// smaller than the 142x128 crop
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Fills a horizontal gray ramp: column x gets level 2x, from 0 at x = 0 to 198 at x = 99,
		// so the neutral black-and-white face is expected to hold both colors.
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				picture.setPixel(x, y, Color.rgb(2 * x, 2 * x, 2 * x));
		ParseFile profile = savedPng("profile.png", picture);
		user.put("profile", profile);
		String name = "Aaron " + unique("T");
		user.put("lastname", name.substring(6));
		user.save();

		IDtagActivity a = Robolectric.buildActivity(IDtagActivity.class).setup().get();
		Spinner users = (Spinner) a.findViewById(R.id.spinnerUsers);
		until(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
		int position = 0;
		// The picture-less user is selected first, straight through the listener, before the real
		// selection; both loops run past the adapter's end and fail if a label is missing.
		while (!("Abel " + bare.getString("lastname")).equals(users.getAdapter().getItem(position).toString()))
			position++;
		users.getOnItemSelectedListener().onItemSelected(users, null, position, position);
		position = 0;
		while (!name.equals(users.getAdapter().getItem(position).toString()))
			position++;
		users.setSelection(position);
		// The face is read only once the spinner shows Aaron and the view holds a BitmapDrawable,
		// because the picture is not yet in place right after the selection.
		until(() -> name.equals(users.getSelectedItem().toString())
				&& ((ImageView) a.findViewById(R.id.imgView)).getDrawable() instanceof BitmapDrawable);
		Bitmap face = shown(a);
		int neutral = blackPixels(face);
		// The neutral settings must give a mixed image: some black pixels, but not all of them.
		assertTrue(neutral > 0 && neutral < face.getWidth() * face.getHeight());

		((SeekBar) a.findViewById(R.id.seekBright)).setProgress(80);
		// Raising brightness from the neutral 50 to 80 must turn some black pixels white.
		assertTrue(blackPixels(shown(a)) < neutral);
		((SeekBar) a.findViewById(R.id.seekBright)).setProgress(50);
		((SeekBar) a.findViewById(R.id.seekContrast)).setProgress(0);
		// Contrast 0 must leave no black pixel at all; each bar is put back to 50 afterwards so
		// later checks start from the neutral face.
		assertEquals(0, blackPixels(shown(a)));
		((SeekBar) a.findViewById(R.id.seekContrast)).setProgress(50);

		a.findViewById(R.id.imageViewRotate).performClick();
		// One rotation swaps the width and height of the shown bitmap.
		assertEquals(face.getWidth(), shown(a).getHeight());
		assertEquals(face.getHeight(), shown(a).getWidth());

		((EditText) a.findViewById(R.id.editName)).setText("Aaron");
		((EditText) a.findViewById(R.id.editCompany)).setText("QuavaRel");
		// Saving opens a dialog whose OK button performs the export; the toast, the file and the
		// upload are each checked.
		shadowOf(a).clickMenuItem(R.id.menu_save);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.butOK).performClick();
		assertEquals("Badge exported", ShadowToast.getTextOfLatestToast());
		File badge = new File(Environment.getExternalStorageDirectory(), "QuavaRel/badge.MCI");
		// 264 * 176 / 8 is 5808 bytes; the file on external storage and the uploaded "image" file
		// must both have that length.
		assertEquals(264 * 176 / 8, badge.length());
		// The upload is checked by refetching the user, with any query error counted as not done
		// yet.
		until(() -> {
			try {
				ParseFile saved = ParseUser.getQuery().get(user.getObjectId()).getParseFile("image");
				return saved != null && saved.getData().length == 264 * 176 / 8;
			} catch (Exception e) {
				return false;
			}
		});

		a.findViewById(R.id.butClear).performClick();
		assertEquals("", ((EditText) a.findViewById(R.id.editName)).getText().toString());
		// After Clear the name field is empty and the shown face is 128 pixels wide instead of the
		// user's rotated face.
		assertEquals(128, shown(a).getWidth()); // the placeholder face
		// Counting dialogs before and after shows that saving with nothing loaded opens no new
		// dialog.
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		shadowOf(a).clickMenuItem(R.id.menu_save); // nothing left to export
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

		// a camera picture is written to the capture file, and the result carries no data
		shadowOf(a).clickMenuItem(R.id.menu_image);
		// The camera button starts a capture intent whose output extra must be a content Uri.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonCamera).performClick();
		Intent capture = shadowOf(a).getNextStartedActivity();
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		// The test writes the picture to CAPTURE_PATH itself and then returns RESULT_OK with null
		// data, so the activity has to load the image from that file; the extra save dialog shows
		// it did.
		try (java.io.OutputStream out = new java.io.FileOutputStream(IDtagActivity.CAPTURE_PATH)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		shadowOf(a).clickMenuItem(R.id.menu_save);
		assertEquals(dialogs + 1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void scannerServicesStartAndStop() {
		BackgroundScanner a = Robolectric.buildActivity(BackgroundScanner.class).setup().get();
		// Menu items start and stop BluetoothLeService, while BackgroundScannerHelper starts and
		// stops BLEScanService with a null second argument.
		shadowOf(a).clickMenuItem(R.id.action_start_scanner);
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_stop_scanner);
		assertEquals(BluetoothLeService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

		new BackgroundScannerHelper().startService(a, null);
		assertEquals(BLEScanService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		new BackgroundScannerHelper().stopService(a, null);
		assertEquals(BLEScanService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

		// the service scans while it runs
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		// Creating the service registers exactly one callback on the shadow LE scanner, and
		// onDestroy removes it.
		android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
		assertEquals(1, shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
		service.onDestroy();
		assertEquals(0, shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
	}

	@Test
	public void timesheetHasASummaryAndASheetPerEmployee() throws Exception {
		ParseUser zedd = newUser("Zedd"); // whose name starts with the other's
		ParseUser me = newUser("Zed");
		// Zedd gets one entry on March 4; the loop below gives Zed six, March 5 to 10, each from
		// 8:00 to 17:00 with lunch from 12:00 to 13:00.
		row("TimeClock", "employee", zedd, "clock_in", new GregorianCalendar(2001, Calendar.MARCH, 4, 8, 0).getTime(),
				"clock_out", new GregorianCalendar(2001, Calendar.MARCH, 4, 9, 0).getTime());
		for (int d = 5; d < 11; d++) { // six days
			Calendar day = new GregorianCalendar(2001, Calendar.MARCH, d, 8, 0);
			Date in = day.getTime();
			day.set(Calendar.HOUR_OF_DAY, 12);
			Date lunchIn = day.getTime();
			day.set(Calendar.HOUR_OF_DAY, 13);
			Date lunchOut = day.getTime();
			day.set(Calendar.HOUR_OF_DAY, 17);
			Date out = day.getTime();
			row("TimeClock", "employee", me, "clock_in", in, "clock_out", out, "lunch_in", lunchIn, "lunch_out", lunchOut);
		}
		// The activity is built but not set up; it only serves as the context passed to
		// TimesheetCreator.main.
		IDtagActivity host = Robolectric.buildActivity(IDtagActivity.class).get();
		String path = TimesheetCreator.main(host, new GregorianCalendar(2001, Calendar.MARCH, 1).getTime(),
				new GregorianCalendar(2001, Calendar.MARCH, 31).getTime());
		File file = new File(path);
		// The file at the returned path is reopened until it has three sheets, the summary plus
		// one per employee, so the two similar names must not be merged.
		until(() -> {
			try {
				return Workbook.getWorkbook(file).getNumberOfSheets() == 3;
			} catch (Exception e) {
				return false;
			}
		});
		Workbook book = Workbook.getWorkbook(file);
		assertEquals("Summary", book.getSheet(0).getName());
		Sheet sheet = book.getSheet(1); // Zedd's entry is the earliest
		// jxl cells are (column, row) from zero: row 4 of Zedd's sheet holds "Tester" in column 0
		// and "Zedd" in column 1.
		assertEquals("Tester", sheet.getCell(0, 4).getContents());
		assertEquals("Zedd", sheet.getCell(1, 4).getContents());
		// Cell (13, 11) is N12 of Zed's sheet; its formula adds L7 through L12, six rows for the
		// six days.
		assertEquals("SUM(L7:L12)", ((jxl.FormulaCell) book.getSheet(2).getCell(13, 11)).getFormula()); // the pay period
		// Row index 7, sheet row 8, stays empty because Zedd's single entry fills only row 7.
		assertEquals("", sheet.getCell(0, 7).getContents()); // Zedd's one entry only
	}

	@Test
	public void trilaterationAndEthermeshCommands() {
		ArrayList<Integer> p = new ArrayList<>(Arrays.asList(0, 1, 2));
		// With one observer the result is that observer's own position, (10, 20).
		assertEquals(Arrays.asList(10, 20), Trilateration.getCoordinates(new ArrayList<>(Arrays.asList(0)),
				list(10), list(20), list(-50), new ArrayList<>(Arrays.asList("a")), null, null));
		// Observers at (0, 0) and (30, 40) with signals -50 and -70 give (3, 4), a point on the
		// segment between them near the stronger one.
		assertEquals(Arrays.asList(3, 4), Trilateration.getCoordinates(new ArrayList<>(Arrays.asList(0, 1)),
				list(0, 30), list(0, 40), list(-50, -70), new ArrayList<>(Arrays.asList("a", "b")), null, null));
		// Three observers at (0, 0), (100, 0) and (0, 100) with equal signals give (45, 45).
		assertEquals(Arrays.asList(45, 45), Trilateration.getCoordinates(p, list(0, 100, 0), list(0, 0, 100),
				list(-60, -60, -60), new ArrayList<>(Arrays.asList("a", "b", "c")), null, null));

		// The JSON commands quote string arguments, while ids passed as "5" come out as bare
		// numbers.
		assertEquals("{\"cmd\":\"dbGetFrom\",\"args\":[\"g\",\"i\"]}", Ethermesh.dbGetFrom("g", "i"));
		assertEquals("{\"cmd\":\"emResolveName\",\"args\":[5]}", Ethermesh.emResolveName("5"));
		assertEquals("{\"cmd\":\"dbRename\",\"args\":[5,\"a\"]}", Ethermesh.dbRename("5", "a"));
	}

	@Test
	public void trilaterationPlacesTwoAlignedObserversBetweenThem() {
		// Two observers on the line y = 50 with equal signals put the point midway, at (50, 50).
		assertEquals(Arrays.asList(50, 50), Trilateration.getCoordinates(new ArrayList<>(Arrays.asList(0, 1)),
				list(0, 100), list(50, 50), list(-70, -70), new ArrayList<>(Arrays.asList("a", "b")), null, null));
	}

	@Test
	public void trilaterationOfCirclesThatNeverCrossFindsNoPlace() {
		// three observers at one spot, so no two circles cross at a point
		assertEquals(null, Trilateration.getCoordinates(new ArrayList<>(Arrays.asList(0, 1, 2)), list(40, 40, 40),
				list(40, 40, 40), list(-60, -60, -60), new ArrayList<>(Arrays.asList("a", "b", "c")), null, null));
	}

	@Test
	public void trilaterationOfCirclesThatAlreadyMeetNeedsNoScaling() {
		// Equal signals of -81 from (0, 0), (80, 0) and (40, 80) must land within 10 units of (40,
		// 30); the assertion message shows the actual result.
		ArrayList<Integer> at = Trilateration.getCoordinates(new ArrayList<>(Arrays.asList(0, 1, 2)), list(0, 80, 40),
				list(0, 0, 80), list(-81, -81, -81), new ArrayList<>(Arrays.asList("a", "b", "c")), null, null);
		assertTrue(String.valueOf(at), at != null && Math.hypot(at.get(0) - 40, at.get(1) - 30) < 10);
	}

	private static ArrayList<Integer> list(Integer... values) {
		return new ArrayList<>(Arrays.asList(values));
	}
}
