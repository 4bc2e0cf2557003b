/*
 * Stand-in for Umeng feedback's conversation screen: it shows that feedback goes to a stand-in,
 * with the contact information the app gave.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConversationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setId(android.R.id.text1);
		text.setPadding(32, 32, 32, 32);
		text.setText("意见反馈（替身服务）\n联系信息：" + new FeedbackAgent(this).getUserInfo().getContact());
		setContentView(text);
	}
}
