/*
 * Builds image addresses by joining a ProfileConstant base string, a size folder and an image
 * path.
 */
package com.lorvenia.crazysight.pad.util;

import android.content.Context;

public class TCImageUtil {

	public static String getSightURIBySize(Context c, String size, String mediaUri) {
		ProfileConstant profile = ProfileConstant.getInstance(c);
		String base_uri = profile.getTcimage_url_base();
		// The sight base is joined without a separator, so it must end with "/". For example, size
		// "300_225" with "a.jpg" gives base + "300_225/a.jpg".
		return base_uri + size + "/" + mediaUri;
	}
	
	public static String getHotelURIBySize(Context c, String size, String mediaUri) {
		ProfileConstant profile = ProfileConstant.getInstance(c);
		String base_uri = profile.getTchotelimage_url_base();
		return base_uri + "/" + size + "/" + mediaUri;
	}
}
