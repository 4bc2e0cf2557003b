/*
 * A base for screens with a title bar: the back button exits with the return transition, and
 * setBannerTitle writes the title text.
 */
package com.lorvenia.crazysight.pad;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class BannerActivity extends BaseActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Wired in onStart, after the subclass's onCreate has set a layout containing back_rl.
		findViewById(R.id.back_rl).setOnClickListener(this);
	}
	
	public void setBannerTitle(String title){
		TextView titleView = (TextView)findViewById(R.id.title);
		titleView.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_rl:
			exit();
			break;
		}
	}
}
