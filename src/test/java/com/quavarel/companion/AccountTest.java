/*
 * Checks the account screen against the running backend: the main menu reaches it, it shows the
 * signed-in user and the domain's address, and a picture picked from the gallery is uploaded as
 * the user's profile file.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends BackendTest {

	@Test
	public void mainMenuOpensAccountScreen() throws Exception {
		newUser("Ida");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_account));
		assertEquals(AccountSettings.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsUserAndDomainAndUploadsPickedPicture() throws Exception {
		ParseUser user = newUser("Jo");
		ParseRole role = newDomain();
		ParseObject domain = role.getParseObject("domain");
		domain.put("city", "Springfield");
		domain.put("stateInitial", "IL");
		domain.put("zipCode", "62701");
		// City, state and zip are saved before the screen is built, because the screen loads the
		// domain itself.
		domain.save();

		AccountSettings a = Robolectric.buildActivity(AccountSettings.class).setup().get();
		TextView suffix = (TextView) a.findViewById(R.id.textViewProDomAddrSuffix);
		// The address suffix appears only after that load, formatted as city, state initial and
		// zip.
		until(() -> "Springfield, IL 62701".equals(suffix.getText().toString()));
		// The name joins newUser's firstname with its fixed lastname Tester.
		assertEquals("Jo Tester", ((TextView) a.findViewById(R.id.textViewProName)).getText().toString());
		assertEquals("Test Domain", ((TextView) a.findViewById(R.id.textViewProDomName)).getText().toString());

		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The Uri is only a key: the shadow content resolver answers it with the PNG bytes.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_image));
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the Uri as the gallery would, and the image click then saves it.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		a.findViewById(R.id.imageViewProImage).performClick();
		until(() -> "Profile Image Saved".equals(ShadowToast.getTextOfLatestToast()));
		// Read back from a fresh server copy, so the file must really have been uploaded.
		assertNotNull(ParseUser.getQuery().get(user.getObjectId()).getParseFile("profile").getData());
	}
}
