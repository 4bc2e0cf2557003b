package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks picked pictures for display and upload.
 */
public class BitmapUtil {
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/**
	 * The picture at path, decoded at a power-of-two scale that fits 480x800.
	 */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the size is read here. A file that does not decode keeps sample at 1, and the
		// second decode returns null.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The loop halves while the next halving stays at or above 480 wide or 800 high. Example:
		// 2000x3000 stops at sample 4 and decodes as 500x750.
		while (options.outWidth / (sample * 2) >= MAX_WIDTH || options.outHeight / (sample * 2) >= MAX_HEIGHT) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The shrunken picture saved as a JPEG in the cache folder, ready to upload.
	 */
	public static File getSmallBitmapFile(Context context, String path) throws FileNotFoundException {
		Bitmap bitmap = getSmallBitmap(path);
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		// The same source name maps to the same cache file, which the stream overwrites.
		File file = new File(context.getCacheDir(), "upload_" + new File(path).getName());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		try {
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return file;
	}
}
