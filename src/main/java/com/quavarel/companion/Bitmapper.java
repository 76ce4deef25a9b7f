package com.quavarel.companion;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picture helpers for profile pictures and badges: a grayscale copy of a face that the brightness
 * and contrast sliders turn black and white, and the badge file (IDTAG 264x176, one bit a pixel).
 */
public class Bitmapper {

	private static final int IDTAG_WIDTH = 264;
	private static final int IDTAG_HEIGHT = 176;

	/** The face in grays (0..255, row by row) and its width and height; null when none is set. */
	private short[] plain;
	private int[] dims;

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

	/** Keeps a grayscale copy of the face; null clears it. Returns whether a face is kept. */
	public boolean setPlainArray(Bitmap face) {
		if (face == null) {
			plain = null;
			dims = null;
			return false;
		}
		int w = face.getWidth(), h = face.getHeight();
		int[] pixels = new int[w * h];
		face.getPixels(pixels, 0, w, 0, 0, w, h);
		plain = new short[w * h];
		for (int i = 0; i < pixels.length; i++)
			plain[i] = (short) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000);
		dims = new int[] {w, h};
		return true;
	}

	/** Restores a face kept by getPlainArray and getPlainDimensions. */
	public void setPlainArray(short[] plain, int[] dims) {
		this.plain = plain;
		this.dims = dims;
	}

	public short[] getPlainArray() {
		return plain;
	}

	public int[] getPlainDimensions() {
		return dims;
	}

	/**
	 * The face in black and white: each gray, moved by the brightness and stretched by the contrast
	 * (both 0..100, 50 leaves it as it is), is white from the middle gray up. Null without a face.
	 */
	public Bitmap getBWBitmap(int bright, int contrast) {
		if (plain == null || dims == null)
			return null;
		float stretch = contrast / 50f;
		float shift = (bright - 50) * 2.55f;
		int[] pixels = new int[plain.length];
		for (int i = 0; i < plain.length; i++)
			pixels[i] = (plain[i] - 128) * stretch + 128 + shift >= 128 ? Color.WHITE : Color.BLACK;
		return Bitmap.createBitmap(pixels, dims[0], dims[1], Bitmap.Config.ARGB_8888);
	}

	/** The face turned a quarter clockwise. */
	public Bitmap rotateFace(Bitmap face) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		return Bitmap.createBitmap(face, 0, 0, face.getWidth(), face.getHeight(), matrix, true);
	}

	/** A w x h face showing the placeholder on white. */
	public static Bitmap makeEmptyFace(Drawable placeholder, int w, int h) {
		Bitmap face = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(face);
		canvas.drawColor(Color.WHITE);
		placeholder.setBounds(0, 0, w, h);
		placeholder.draw(canvas);
		return face;
	}

	/**
	 * Composes the badge, the face on the left and the text lines beside it, and writes it one bit a
	 * pixel (1 is black, rows from the top, most significant bit first) to
	 * <external storage>/QuavaRel/badge.MCI, the file the badge editor uploads.
	 */
	public static boolean exportMCI(Bitmap face, String name, String lastName, String company, String location,
			String stamp, String dir, ContentResolver cr, String userId) {
		Bitmap badge = Bitmap.createBitmap(IDTAG_WIDTH, IDTAG_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(badge);
		canvas.drawColor(Color.WHITE);
		if (face != null)
			canvas.drawBitmap(Bitmap.createScaledBitmap(face, IDTAG_HEIGHT * face.getWidth() / face.getHeight(),
					IDTAG_HEIGHT, false), 0, 0, null);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(18);
		String[] lines = {name, lastName, company, location};
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i] == null ? "" : lines[i], 144, 36 + 36 * i, paint);

		byte[] bits = new byte[IDTAG_WIDTH * IDTAG_HEIGHT / 8];
		for (int y = 0; y < IDTAG_HEIGHT; y++)
			for (int x = 0; x < IDTAG_WIDTH; x++) {
				int pixel = badge.getPixel(x, y);
				if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
					int bit = y * IDTAG_WIDTH + x;
					bits[bit / 8] |= 0x80 >> (bit % 8);
				}
			}
		File file = new File(new File(Environment.getExternalStorageDirectory(), "QuavaRel"), "badge.MCI");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bits);
			return true;
		} catch (Exception e) {
			Log.w("bmpGet", "exportMCI() - " + e.getMessage());
			return false;
		}
	}
}
