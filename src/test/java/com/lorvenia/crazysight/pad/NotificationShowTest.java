/*
 * Checks that two favourite toggles in quick succession on a sight's detail screen each show a
 * note window, and that both are gone 1.5 seconds later. notes counts shown root windows that hold
 * a noti_message view. The screen is given window focus before the toggles, and the store icon is
 * clicked only once it is visible.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import static org.junit.Assert.assertEquals;

/** The note a sight's favourite toggle shows below the status bar, gone after a moment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NotificationShowTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	private static int notes() {
		int notes = 0;
		// Scans every root view the window manager holds, so each note counts separately however
		// many are shown.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown() && root.findViewById(R.id.noti_message) != null) {
				notes++;
			}
		}
		return notes;
	}

	@Test
	public void twoNotesShownCloseTogetherBothGo() {
		AccountTest.newUser();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDSightDetailActivity.class).putExtra("sight_id", 1001L);
		HDSightDetailActivity sight = Robolectric.buildActivity(HDSightDetailActivity.class, intent).setup().windowFocusChanged(true).get();
		final View store = sight.findViewById(R.id.store_icon);
		TestServer.waitFor(() -> store.getVisibility() == View.VISIBLE);
		store.performClick();
		store.performClick();
		TestServer.waitFor(() -> notes() == 2);
		// Allowing 1.5 seconds covers both notes, including the second one shown just after the
		// first.
		TestServer.settle(1500);
		assertEquals(0, notes());
	}
}
