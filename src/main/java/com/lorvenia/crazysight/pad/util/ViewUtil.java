package com.lorvenia.crazysight.pad.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ViewUtil {
	/**
	 * Inflates the layout beside the list, in the list's parent, and makes it the list's empty
	 * view.
	 */
	public static void setEmptyView(Activity activity, ListView listView, int layoutId) {
		// Inflated with no root, so MATCH_PARENT is given when it is added. The list must already
		// sit in a ViewGroup parent.
		View emptyView = activity.getLayoutInflater().inflate(layoutId, null);
		((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setEmptyView(emptyView);
	}
}
