/*
 * Checks the person page of the main screen, page 2: a badge holder sees their time-clock status,
 * last location and signal strength, and a user without a badge sees only the non-badge text.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PersonTest extends BackendTest {

	/**
	 * Returns null while the view is not yet inflated, so the waits can poll before the page
	 * exists.
	 */
	private static String text(MainActivity a, int id) {
		TextView view = (TextView) a.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void personPageShowsBadgeStatusAndLastLocation() throws Exception {
		ParseUser user = newUser("Kim");
		ParseObject badge = new ParseObject("tag_register");
		badge.put("name", "Kim's badge");
		badge.save();
		user.put("badge", badge);
		user.save();
		ParseObject clock = new ParseObject("TimeClock");
		// The clock row's device name is the first four characters of the badge id plus "-badge".
		clock.put("device", badge.getObjectId().substring(0, 4) + "-badge");
		// Clocked in an hour ago and on first break now, so the status reads On Break.
		clock.put("clock_in", new Date(System.currentTimeMillis() - 3600000));
		clock.put("break_in_1", new Date());
		clock.save();
		ParseObject location = new ParseObject("getLocation");
		location.put("tag", badge);
		location.put("pdname", "Lobby");
		location.put("rssi", -61);
		location.save();

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.mViewPager.setCurrentItem(2);
		until(() -> "On Break".equals(text(a, R.id.textViewPersStat)) && "Lobby".equals(text(a, R.id.textViewPersLoc)));
		assertEquals("Signal Strength: -61", text(a, R.id.textViewPersRssi));
		// The summary lists each stamp with its label; the time after each label is empty here.
		assertEquals("Started: \nOn First Break: \n", text(a, R.id.textViewDetailAccomp));
	}

	@Test
	public void userWithoutBadgeSeesNonBadgeText() throws Exception {
		newUser("Lee");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.mViewPager.setCurrentItem(2);
		// The page's views are awaited before their visibility is read.
		until(() -> a.findViewById(R.id.textViewNonBadge) != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.textViewNonBadge).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.linearLayoutPers).getVisibility());
	}
}
