package com.lorvenia.crazysight.pad.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * An ImageLoadingListener that ignores every event, so a caller overrides only the one it needs.
 */
public class ImageLoadingAdapter implements ImageLoadingListener {
	/**
	 * None of the four needs a call to super; each does nothing, so a subclass may leave any of
	 * them out.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
}
