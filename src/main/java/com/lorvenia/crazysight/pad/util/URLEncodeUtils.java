/*
 * Wraps URLEncoder and URLDecoder with UTF-8, returning the input unchanged if the charset is
 * refused.
 */
package com.lorvenia.crazysight.pad.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 encoding of addresses passed between screens as extras.
 */
public class URLEncodeUtils {
	public static String encodeURL(String url) {
		try {
			// This is form encoding, so spaces become plus signs, and decodeURL turns them back
			// into spaces.
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	public static String decodeURL(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}
}
