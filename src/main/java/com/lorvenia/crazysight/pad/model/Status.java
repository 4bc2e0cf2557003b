/*
 * Holds a common response envelope: message, status code, page count and result count, with a
 * helper that shows the message when a call did not succeed.
 */
package com.lorvenia.crazysight.pad.model;

import android.content.Context;
import android.widget.Toast;

public class Status extends Bean{

	private String msg;
	private int status;
	private int page_total;
	private int result_count;
	public void toastWhenFailed(Context context) {
		// Any status other than 200 counts as a failure and shows the message as a short toast.
		// This needs a thread with a Looper, as Toast does.
		if (this.getStatus() != 200) {
			Toast.makeText(context, this.getMsg(),
					Toast.LENGTH_SHORT).show();
		}
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public int getStatus() {
		return status;
	}
	public int getPage_total() {
		return page_total;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setPage_total(int page_total) {
		this.page_total = page_total;
	}
	public int getResult_count() {
		return result_count;
	}
	public void setResult_count(int result_count) {
		this.result_count = result_count;
	}
}
