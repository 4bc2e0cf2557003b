package com.lorvenia.crazysight.pad.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.lorvenia.crazysight.pad.R;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends every request through one async client. Mode 0 addresses the main API, mode 1 the forum
 * API; both addresses come from the api_url and forum_api_url settings, read by init at start.
 */
public class MBRestClient {
	private static String sBaseUrl;
	private static String sForumUrl;
	/**
	 * loopj hands every request the client's one HttpContext, where httpclient keeps the request's
	 * connection while its interceptors run; requests run side by side, so each gets a context of
	 * its own over the client's.
	 */
	private static AsyncHttpClient sClient = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// The new context falls back to the client's shared one for any attribute it does not
			// set itself.
			return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
		}
	};

	/**
	 * This must run before any request; until then both addresses are null, and URLs start with
	 * "null".
	 */
	public static void init(Context context) {
		sBaseUrl = context.getString(R.string.api_url);
		sForumUrl = context.getString(R.string.forum_api_url);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler, int mode) {
		sClient.get(getAbsoluteUrl(url, mode), params, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, int mode) {
		sClient.post(getAbsoluteUrl(url, mode), params, handler);
	}

	/**
	 * Probes the main API host with the config request.
	 */
	public static void testIp1(JsonHttpResponseHandler handler) {
		// The main API root is used directly, not through a mode, so each host can be probed on
		// its own.
		sClient.get(sBaseUrl + "/other/common/config/", handler);
	}

	/**
	 * Probes the forum API host with the config request.
	 */
	public static void testIp2(JsonHttpResponseHandler handler) {
		sClient.get(sForumUrl + "/other/common/config/", handler);
	}

	private static String getAbsoluteUrl(String url, int mode) {
		// Any mode other than 1 goes to the main API. Example: mode 1 with "/x" gives the
		// forum_api_url value followed by "/x".
		return (mode == 1 ? sForumUrl : sBaseUrl) + url;
	}
}
