package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class URIAdapter {
	private static String host = "crazysight://";

	public static String[] resolveFromUrl(String url) {
		if (url.contains(host)) {
			url = url.substring(host.length(), url.length());
			String[] path = url.split("/");
			return path;
		} else {
			return new String[] {};
		}
	}

	public static Map<String, String> getPramasFromUrl(String url) {
		Map<String, String> pramas = new HashMap<String, String>();
		int position = url.indexOf("?");
		// A missing '?' or one at index 0 gives an empty map. Pairs without a value are skipped, a
		// repeated key keeps its last value, nothing is URL-decoded, and text after a second '='
		// is dropped. For example, "x?id=3&a&b=2" gives {id=3, b=2}.
		if (position > 0) {
			url = url.substring(position + 1, url.length());
			String[] pramaarr = url.split("&");
			for (String p : pramaarr) {
				String[] t = p.split("=");
				if (t.length > 1)
					pramas.put(t[0], t[1]);
			}
		}
		return pramas;
	}

	public static Intent putPrama(Map<String, String> pramas, Intent intent) {
		Set<String> set = pramas.keySet();
		Iterator<String> i = set.iterator();
		while (i.hasNext()) {
			String key = i.next();
			// Each value is added as a String extra, and the same intent object is returned.
			intent.putExtra(key, pramas.get(key));

		}
		return intent;
	}

	/**
	 * A null imageUrl gives null. Otherwise it uses the 300_225 folder, the same as ImageSizeS.
	 */
	public String getRealImage(Context c, String imageUrl) {
		if (imageUrl != null) {
			ProfileConstant profile = ProfileConstant.getInstance(c);
			String base_uri = profile.getTcimage_url_base();
			return base_uri + "300_225" + "/" + imageUrl;
		}
		return null;
	}

	public String getRealImage(Context c, SizeCode sizeCode, String imageUrl) {
		if (imageUrl != null) {
			ProfileConstant profile = ProfileConstant.getInstance(c);
			String base_uri = profile.getTcimage_url_base();
			switch (sizeCode) {
			case ImageSizeXS:
				return base_uri + "134_100" + "/" + imageUrl;
			case ImageSizeS:
				return base_uri + "300_225" + "/" + imageUrl;
			case ImageSizeM:
				return base_uri + "350_263" + "/" + imageUrl;
			case ImageSizeL:
				return base_uri + "448_228" + "/" + imageUrl;
			case ImageSizeXL:
				return base_uri + "740_350" + "/" + imageUrl;
			default:
				return base_uri + "300_225" + "/" + imageUrl;
			}
		}
		return null;
	}

	public enum SizeCode {
		ImageSizeXS(0), ImageSizeS(1), ImageSizeM(2), ImageSizeL(3), ImageSizeXL(4);
		private int nCode;

		private SizeCode(int _nCode) {
			this.nCode = _nCode;
		}
	}
}
