/*
 * Stand-in for Umeng's feedback agent (a feedback service, not rebuilt). It keeps the user's
 * contact information and opens a plain stand-in feedback screen that shows it.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
	private static UserInfo sUserInfo;
	private Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	/** The service would fetch replies to earlier feedback here; the stand-in has none. */
	public void sync() {
		Log.d("FeedbackAgent", "sync");
	}

	public UserInfo getUserInfo() {
		return sUserInfo;
	}

	public void setUserInfo(UserInfo info) {
		sUserInfo = info;
	}

	public void startFeedbackActivity() {
		mContext.startActivity(new Intent(mContext, ConversationActivity.class));
	}
}
