/*
 * Stand-in for the Tencent Weibo SDK's web sign-in screen (a sign-in service, not rebuilt): it
 * closes at once with no token.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

public class Authorize extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
