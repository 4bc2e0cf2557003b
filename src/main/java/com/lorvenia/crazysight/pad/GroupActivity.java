package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hd.com.lorvenia.crazysight.fragments.HDGroupFragment;

/**
 * One forum group: hosts HDGroupFragment, whose own title bar shows the group's name and hides
 * its back button, so this screen lays its back button over that bar.
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_activity);
		findViewById(R.id.group_back_rl).setOnClickListener(this);

		Intent intent = getIntent();
		// The forum list puts groupId as an int, the banners as a long. Reading an int extra as a
		// long gives the default, which is then the int read, so both arrive.
		long groupId = intent.getLongExtra("groupId", intent.getIntExtra("groupId", 2));
		Bundle args = new Bundle();
		// The fragment reads groupId as an int; the cast keeps only the low 32 bits of the long.
		args.putInt("groupId", (int) groupId);
		args.putString("groupName", intent.getStringExtra("groupName"));

		HDGroupFragment fragment = new HDGroupFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_back_rl:
			exit();
			break;
		}
	}
}
