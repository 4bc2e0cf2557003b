package com.lorvenia.crazysight.pad;

import android.widget.Toast;

import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * The reply to an action the user waits for behind the loading dialog (submit, cancel, pay): a
 * failure shows the server's msg, an error or exception says so, and the dialog closes at the end.
 */
abstract class ActionResponseHandler extends MBJsonHttpResponseHandler {
	private final BaseActivity mActivity;

	ActionResponseHandler(BaseActivity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	protected void onMBRequestFailure(JSONObject response) {
		super.onMBRequestFailure(response);
		// optString gives an empty toast when the reply has no msg.
		Toast.makeText(mActivity, response.optString("msg"), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onMBRequestError() {
		super.onMBRequestError();
		// The host is told before the toast, as for every network error.
		mActivity.onNetworkError();
		Toast.makeText(mActivity, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onMBRequestException() {
		super.onMBRequestException();
		Toast.makeText(mActivity, "服务器出错", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onMBRequestFinish() {
		super.onMBRequestFinish();
		// The loading dialog closes here, so no other callback closes it.
		mActivity.dismissLoading();
	}
}
