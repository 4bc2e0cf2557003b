/*
 * UI helpers for activities: screen width, horizontal slide transitions, an error toast and four
 * switches for a shared status view. Each status method shows exactly one of status_loading,
 * status_empty, status_network_error and status_exception and hides the other three, so any call
 * fully replaces the previous state.
 */
package com.lorvenia.crazysight.pad.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.R;

public class ViewUtils {
	public final static boolean DEBUG_VERBOSE = true;

	public static int getScreenWidth(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		Display mDisplay = act.getWindowManager().getDefaultDisplay();
		// Reports the default display's current pixel width, so the value follows the present
		// orientation.
		mDisplay.getMetrics(dm);
		return dm.widthPixels;
	}

	public static void setEnterTransition(Activity act){
		// overridePendingTransition applies only when called right after startActivity or finish.
		// Here the new screen slides in from the right; setReturnTransition mirrors this.
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public static void setReturnTransition(Activity act){
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	public static void showRequestError(Context context, String errorInfo){
		// A NullPointerException raised while building or showing the toast is swallowed, so no
		// toast appears and the caller carries on.
		try {
			Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
		} catch(NullPointerException e) {}
	}

	public static void statusLoading(View status) {
		// The status view must contain all four ids. A missing one makes findViewById return null
		// and setVisibility throw.
		status.findViewById(R.id.status_loading).setVisibility(View.VISIBLE);
		status.findViewById(R.id.status_empty).setVisibility(View.GONE);
		status.findViewById(R.id.status_network_error).setVisibility(View.GONE);
		status.findViewById(R.id.status_exception).setVisibility(View.GONE);
	}

	public static void statusEmpty(View status) {
		status.findViewById(R.id.status_loading).setVisibility(View.GONE);
		status.findViewById(R.id.status_empty).setVisibility(View.VISIBLE);
		status.findViewById(R.id.status_network_error).setVisibility(View.GONE);
		status.findViewById(R.id.status_exception).setVisibility(View.GONE);
	}

	public static void statusNetworkError(View status) {
		status.findViewById(R.id.status_loading).setVisibility(View.GONE);
		status.findViewById(R.id.status_empty).setVisibility(View.GONE);
		status.findViewById(R.id.status_network_error).setVisibility(View.VISIBLE);
		status.findViewById(R.id.status_exception).setVisibility(View.GONE);
	}

	public static void statusException(View status) {
		status.findViewById(R.id.status_loading).setVisibility(View.GONE);
		status.findViewById(R.id.status_empty).setVisibility(View.GONE);
		status.findViewById(R.id.status_network_error).setVisibility(View.GONE);
		status.findViewById(R.id.status_exception).setVisibility(View.VISIBLE);
	}
}
