/*
 * Stand-in for the Tencent Weibo SDK's single sign-on (a sign-in service, not rebuilt): no Weibo
 * client is installed here, so it always answers onWeiBoNotInstalled.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {
	private static OnAuthListener sListener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		sListener = listener;
	}

	public static void auth(Context context, String name) {
		sListener.onWeiBoNotInstalled();
	}
}
