package com.quavarel.companion;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

/**
 * Picture helpers for profile and badge images.
 */
public class Bitmapper {

	/**
	 * Reads the picture at uri and returns it scaled to w x h, or null when it can't be read.
	 */
	public static Bitmap loadFace(Context context, ContentResolver cr, Uri uri, int w, int h) {
		try {
			InputStream in = cr.openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp == null)
				return null;
			return Bitmap.createScaledBitmap(bmp, w, h, true);
		} catch (Exception e) {
			Log.w("bmpGet", "loadFace() - " + e.getMessage());
			return null;
		}
	}
}
