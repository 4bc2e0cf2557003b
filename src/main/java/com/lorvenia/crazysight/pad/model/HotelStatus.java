/*
 * Holds a hotel status's append_info text and exposes only its first part.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

public class HotelStatus extends Bean {

	private String append_info;

	/**
	 * Keeps the text before the first '|'; for example, "a|b" gives "a". A null or empty value
	 * gives null.
	 */
	public String getAppend_info() {
		return TextUtils.isEmpty(append_info) ? null : append_info.split("\\|")[0];
	}


}
