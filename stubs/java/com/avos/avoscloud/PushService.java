/*
 * Stand-in for AVOS Cloud's push service (not rebuilt). It keeps the subscribed channels; a push
 * message reaches the app as a broadcast of ACTION with the JSON payload in the extra
 * "com.avos.avoscloud.Data", which the start can send.
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class PushService {
	public static final String ACTION = "com.avos.UPDATE_STATUS";
	static final Set<String> sChannels = new LinkedHashSet<String>();

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		sChannels.add(channel);
	}

	public static void unsubscribe(Context context, String channel) {
		sChannels.remove(channel);
	}
}
