/*
 * Reads the EXIF orientation of the file at path and returns a rotated copy of the bitmap for 90,
 * 180 or 270 degrees. Any other value, including mirrored ones, a missing tag or an unreadable
 * file returns the bitmap unchanged, and a null bitmap returns null.
 */
package com.evvenix.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Turns a photo upright by the orientation its file's EXIF data records.
 */
public class ExifUtil {

	private static final String TAG = "ExifUtil";

	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degrees;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For 90 and 270 degrees width and height swap, so 4000x3000 becomes 3000x4000.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
