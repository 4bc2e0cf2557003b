package com.lorvenia.crazysight.pad.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageHelper {
	/**
	 * A new file in the shared pictures folder for the camera to write its photo to.
	 */
	public static Uri getOutputMediaFileUri() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The name is IMG_ followed by the time as yyyyMMdd_HHmmss, so two photos in the same
		// second share one name.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		return Uri.fromFile(new File(dir, name));
	}
}
