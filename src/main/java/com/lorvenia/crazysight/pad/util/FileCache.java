package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves viewed pictures: to the shared pictures folder when storage is mounted, else to the app's
 * cache folder. saveToFile gives 0 saved, 1 already saved, 2 failed (the image_save_state texts).
 */
public class FileCache {
	private File mFileDir;
	private File mCacheDir;

	public FileCache(Context context) {
		mFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "crazysight");
		mCacheDir = context.getCacheDir();
	}

	public boolean existInFile(String url) {
		return new File(mFileDir, nameOf(url)).exists();
	}

	public boolean existInCache(String url) {
		return new File(mCacheDir, nameOf(url)).exists();
	}

	public int saveToFile(String url, Bitmap bitmap) {
		if (existInFile(url) || existInCache(url)) {
			return 1;
		}
		// The cache folder is used when storage is not mounted or the pictures subfolder cannot be
		// made.
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (mFileDir.isDirectory() || mFileDir.mkdirs()) ? mFileDir : mCacheDir;
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, nameOf(url)));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return 0;
		} catch (IOException e) {
			return 2;
		}
	}

	private String nameOf(String url) {
		// Names come from the URL's hash, so two URLs with equal hashes map to one file, and the
		// second reports as already saved.
		return Integer.toHexString(url.hashCode()) + ".jpg";
	}
}
