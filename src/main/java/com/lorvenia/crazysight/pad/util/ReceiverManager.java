package com.lorvenia.crazysight.pad.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * One broadcast receiver per screen: registerReceiver adds an action, the listener hears them all.
 */
public class ReceiverManager {
	public interface OnReceiveListener {
		void onReceive(Intent intent);
	}

	private Context mContext;
	private OnReceiveListener mListener;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before setOnReceiveListener is called are dropped.
			if (mListener != null) {
				mListener.onReceive(intent);
			}
		}
	};

	public ReceiverManager(Context context) {
		mContext = context;
	}

	public void registerReceiver(String action) {
		// Each call registers the same receiver with one more action; a single unregister removes
		// all of them.
		mContext.registerReceiver(mReceiver, new IntentFilter(action));
	}

	public void setOnReceiveListener(OnReceiveListener listener) {
		mListener = listener;
	}

	/**
	 * Throws IllegalArgumentException when nothing was registered.
	 */
	public void unregisterReceiver() {
		mContext.unregisterReceiver(mReceiver);
	}
}
