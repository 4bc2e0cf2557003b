package com.lorvenia.crazysight.pad.http;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.MB;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sorts a reply into success (status 200), failure (any other status), error (the network or
 * HTTP failed) or exception (the body is not a JSON object); onMBRequestFinish follows each of
 * them, last. The same handler may serve a second request.
 */
public class MBJsonHttpResponseHandler extends JsonHttpResponseHandler {
	/**
	 * loopj hands replies to a handler through a weak reference, so each handler is held here from
	 * the start of its request until its reply arrives; one that sends again from its callbacks is
	 * held anew.
	 */
	private static final Set<MBJsonHttpResponseHandler> sPending = Collections.synchronizedSet(new HashSet<MBJsonHttpResponseHandler>());
	protected Context mContext;
	/**
	 * Both start empty rather than null, so the log lines still build when setHttpReq or setParams
	 * is never called.
	 */
	private String mHttpReq = "";
	private String mParams = "";
	private long mReqBegin;

	public MBJsonHttpResponseHandler(Context context) {
		mContext = context;
	}

	public void setHttpReq(String httpReq) {
		mHttpReq = httpReq;
	}

	public void recordReqBegin() {
		mReqBegin = System.currentTimeMillis();
		sPending.add(this);
	}

	public void setParams(String params) {
		mParams = params;
	}

	protected void onMBRequestSuccess(JSONObject response) {
	}

	protected void onMBRequestFailure(JSONObject response) {
		// optString gives an empty string when the reply has no msg.
		MB.print(mHttpReq + "-failure", response.optString("msg"));
	}

	protected void onMBRequestError() {
		MB.print(mHttpReq + "-error", mParams);
	}

	protected void onMBRequestException() {
		MB.print(mHttpReq + "-exception", mParams);
	}

	protected void onMBRequestFinish() {
		MB.print(mHttpReq + "-time", (System.currentTimeMillis() - mReqBegin) + "ms");
	}

	/**
	 * Anything but a JSON object fails to parse, so it reaches onFailure as an exception.
	 */
	@Override
	protected Object parseResponse(String responseBody) throws JSONException {
		Object response = super.parseResponse(responseBody);
		if (!(response instanceof JSONObject)) {
			throw new JSONException("not a JSON object: " + responseBody);
		}
		return response;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// Removal comes before the callbacks. If it came after them, it would drop a handler that
		// a callback had just queued again through recordReqBegin.
		sPending.remove(this);
		// The reply's own status field decides success, not the HTTP code; a missing field reads
		// as 0 and counts as a failure.
		if (response.optInt("status") == 200) {
			onMBRequestSuccess(response);
		} else {
			onMBRequestFailure(response);
		}
		onMBRequestFinish();
	}

	/**
	 * A reply that did not parse.
	 */
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		sPending.remove(this);
		// Only a parse failure reaches here. Network and HTTP failures go to the four-argument
		// onFailure and log as an error.
		onMBRequestException();
		onMBRequestFinish();
	}

	/**
	 * The network or the HTTP exchange failed.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
		sPending.remove(this);
		onMBRequestError();
		onMBRequestFinish();
	}
}
