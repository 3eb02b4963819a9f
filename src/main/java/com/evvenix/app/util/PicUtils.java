package com.evvenix.app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Encodes photos for the request bodies: JPEG bytes as Base64 text.
 */
public class PicUtils {

	private static final int JPEG_QUALITY = 80;

	/**
	 * Throws when the file can't be decoded.
	 */
	public static String encryptBitmap(Resources res, String path) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw new IOException("Cannot read photo " + path);
		}
		return encryptBitmap(res, ExifUtil.rotateBitmap(path, bitmap));
	}

	public static String encryptBitmap(Resources res, Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
