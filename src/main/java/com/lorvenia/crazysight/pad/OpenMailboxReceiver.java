/*
 * Handles push broadcasts whose extras carry a JSON payload and routes them by its "type". Type 6
 * bumps a stored unread count and shows or updates a single mailbox notification. Type 15 posts a
 * separate notification per feedback reply, which opens its detail screen. Other types are only
 * logged, and payloads that fail to parse are logged and dropped.
 */
package com.lorvenia.crazysight.pad;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenMailboxReceiver extends BroadcastReceiver {
	/**
	 * A fixed id, so every mailbox push replaces the same notification instead of adding another.
	 */
	public final static int OPEN_MAILBOX_NOTIFY_ID = 0;
	/**
	 * Static counter for feedback notification and PendingIntent ids; it restarts at 1 with each
	 * new process, so ids are distinct only within one process run.
	 */
	public static int feedback_id = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		JSONObject json;
		try {
			json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
			MB.d("avosjson", json.toString());
			// optInt returns 0 for a missing "type", which falls through to the logging branch.
			if (json.optInt("type") == 6) {
				notifyMailbox(context, json);
			} else if (json.optInt("type") == 15) {
				feedback(context, json);
			} else {
				MB.d("avosjson", json.toString());
			}
		} catch (JSONException e) {
			MB.debug("JSONException: " + e.getMessage());
		}
	}

	private void notifyMailbox(Context context, JSONObject json) {
		ProfileConstant profileConstant = ProfileConstant.getInstance(context);
		// The count persists through ProfileConstant across pushes; for example, a stored 2
		// becomes 3, and the notification shows that number.
		int numMessages = profileConstant.getNumMessages();
		numMessages++;
		profileConstant.setNumMessages(numMessages);
		Intent mailBoxIntent = new Intent(context, MailboxActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the mailbox screen.
		PendingIntent mailPi = PendingIntent.getActivity(context, 0, mailBoxIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notify_small).setNumber(numMessages).setContentTitle("景点特价门票")
				.setAutoCancel(true).setContentIntent(mailPi);
		if (json != null) {
			// The first unread message shows the push's own alert text; from the second on, a
			// summary with the count replaces it.
			if (numMessages == 1) {
				builder.setContentText(json.optString("alert"));
			} else {
				builder.setContentText("你有" + numMessages + "条新回复");
			}
		} else {
			builder.setContentText("你有" + numMessages + "条新回复");
		}
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(OPEN_MAILBOX_NOTIFY_ID, builder.build());
	}

	private void feedback(Context context, JSONObject json) {
		// Incremented before use, so the first feedback notification gets id 2. Distinct request
		// codes with FLAG_CANCEL_CURRENT give each notification its own PendingIntent, and each
		// one keeps its own scenery and question ids (0 when a key is missing).
		feedback_id++;
		Intent resultIntent = new Intent(context, FeedbackDetailActivity.class);

		if (json != null) {
			resultIntent.putExtra("scenery_id", json.optLong("sId"));
			resultIntent.putExtra("faq_id", json.optLong("fId"));
		} else {
			MB.d("avosjson", "avos json is null");
		}
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, feedback_id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notify_small).setNumber(0).setContentTitle("景点特价门票").setAutoCancel(true)
				.setContentIntent(pi);
		if (json != null) {
			builder.setContentText(json.optString("alert"));
		} else {
			builder.setContentText("你有新回复");
		}
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(feedback_id, builder.build());
	}
}
