/*
 * Holds a registration response: message, status code and the session id inside the nested result.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

public class Register extends Bean {

	public String msg;
	public int status;
	public Result result;

	public class Result extends Bean {
		public String session_id;
	}

	/**
	 * Success is judged only by an empty or null message; the status code is not consulted.
	 */
	public boolean isSuccess() {
		return TextUtils.isEmpty(msg);
	}
}
