package com.lorvenia.crazysight.pad.listener;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page's load progress in the bar, hiding it when the page is complete.
 */
public class MyWebChromeClient extends WebChromeClient {
	private ProgressBar mProgressBar;

	public MyWebChromeClient(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		mProgressBar.setProgress(newProgress);
		// The bar shows again below 100, so a new page load brings it back after an earlier load
		// has finished.
		mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
	}
}
