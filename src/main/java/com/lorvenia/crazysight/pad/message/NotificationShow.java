/*
 * Shows a short message as a full-width popup just under the status bar of an activity's window,
 * then dismisses it after 1100 ms. Nothing is shown while the shared isOnResume flag is false,
 * when the activity or anchor view is null, or when the window lacks focus. The latest popup is
 * kept in mPopupWindow so that reset can dismiss it. Each delayed dismissal acts on the popup it
 * was scheduled for.
 */
package com.lorvenia.crazysight.pad.message;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.util.DeviceUtil;

@SuppressWarnings("deprecation")
public class NotificationShow {

	/**
	 * Holds only the most recent popup. An earlier popup still on screen is reached only by its
	 * own timer.
	 */
	private static PopupWindow mPopupWindow = null;
	/**
	 * Read by every show and by the delayed dismissal. While false, no popup appears and pending
	 * dismissals return without dismissing.
	 */
	public static boolean isOnResume = false;

	public static void showStoreNotification(final Activity context,
			View atView, String message) {
		if (context == null || atView == null || !isOnResume)
			return;
		if (context.hasWindowFocus()) {
			View layout = LayoutInflater.from(context).inflate(
					R.layout.m_notification_view, null);
			((TextView) layout.findViewById(R.id.noti_message))
					.setText(message);
			mPopupWindow = new PopupWindow(layout,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setOutsideTouchable(false);
			mPopupWindow.setAnimationStyle(R.style.up_popwin_anim_style);
			if (context == null || atView == null || !isOnResume)
				return;
			if (context.hasWindowFocus()) {
				// The y offset is the status bar height, so the popup sits directly below the
				// status bar.
				mPopupWindow.showAtLocation(atView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						0, DeviceUtil.getStatusBarHeight(context));
				// The Handler binds to the calling thread's looper, so this must run on the UI
				// thread. The delayed dismissal acts on this popup, not on a newer one.
				final PopupWindow popupWindow = mPopupWindow;
				// After 1100 ms the popup is dismissed only if the flag is still set, the window
				// still has focus and the popup is still showing.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (context == null || !isOnResume)
							return;
						if (context.hasWindowFocus()) {
							if (popupWindow == null
									|| !popupWindow.isShowing())
								return;
							popupWindow.dismiss();
						}
					}
				}, 1100);

			}
		}
	}

	/**
	 * Dismisses only the latest popup, and only if it is showing. Its timer still runs later,
	 * finds it not showing and returns.
	 */
	public static void reset() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

}
