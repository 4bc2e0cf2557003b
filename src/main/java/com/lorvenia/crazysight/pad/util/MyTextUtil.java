package com.lorvenia.crazysight.pad.util;

public class MyTextUtil {
	/**
	 * Joins a multi-line text into one line, so a name or title keeps to its row.
	 */
	public static String ignoreLineFeed(String text) {
		// A run of line breaks becomes one space: "a\r\nb" gives "a b".
		return text.replaceAll("[\\r\\n]+", " ");
	}
}
