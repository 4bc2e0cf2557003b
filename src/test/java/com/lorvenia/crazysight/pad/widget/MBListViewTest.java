/*
 * Exercises MBListView's paging through its MBLoadAction callbacks. setUp wires loadAll and
 * loadMore to a fake source of three pages. load fills the adapter and reports back to the list.
 * drag sends real touch events, so the list itself decides when to ask for more. mPage and
 * mRequested are the record the assertions read. Each load ends with completeLoad and an idle main
 * looper before the test goes on.
 */
package com.lorvenia.crazysight.pad.widget;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * MBListView paged the way HDHomeFragment pages it: loadAll resets to page 1 with down mode 2,
 * loadMore asks for the next page, an empty page shows the no-more footer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MBListViewTest {
	private MBListView mListView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * The page most recently asked for: loadAll sets it to 1 and each loadMore adds one.
	 */
	private int mPage;
	/**
	 * Every page number passed to load, in order, repeats included, so the test can count
	 * requests.
	 */
	private final List<Integer> mRequested = new ArrayList<Integer>();

	@Before
	public void setUp() {
		// The list goes into a real activity so it is measured and laid out, which gives drag a
		// nonzero width and height to touch.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mListView = new MBListView(activity);
		activity.setContentView(mListView);
		mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		mListView.setAdapter(mAdapter, Collections.<View>singletonList(new TextView(activity)));
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				mPage++;
				load();
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				mPage = 1;
				load();
			}
		});
	}

	/** Pages 1 and 2 hold 20 rows each; page 3 is empty. */
	private void load() {
		mRequested.add(mPage);
		if (mPage == 1) {
			// Page 1 clears the adapter first, so a reload replaces rows instead of adding to
			// them. This is why the count falls back to 20 after the second tryLoadAll.
			mAdapter.clear();
		}
		// Pages 1 and 2 add rows and hide the footer. Page 3 adds nothing and shows the no-more
		// footer instead.
		if (mPage < 3) {
			for (int i = 0; i < 20; i++) {
				mAdapter.add("page " + mPage + " row " + i);
			}
			mListView.hideFooterView();
		} else {
			mListView.showFooterNoMore();
		}
		// completeLoad follows the adapter change, and idling the looper runs posted layout work
		// before the caller reads counts.
		mListView.completeLoad();
		ShadowLooper.idleMainLooper();
	}

	/** A finger drag from the middle of the list, up by dy pixels (down when negative). */
	private void drag(int dy) {
		// Jumps to the last row for an upward drag, or the first for a downward one, so the drag
		// happens at the end where a page load can begin.
		mListView.setSelection(dy > 0 ? mListView.getCount() - 1 : 0);
		ShadowLooper.idleMainLooper();
		float x = mListView.getWidth() / 2f;
		float y = mListView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		mListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of a tenth of dy each, 16 ms apart. With dy 300 the finger rises 30 px per
		// step from the middle, and the UP event comes 300 px up, 200 ms after DOWN.
		for (int i = 1; i <= 10; i++) {
			mListView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
		}
		mListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - dy, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pagesUntilAnEmptyPageThenReloadsFromTheFirst() {
		// tryLoadAll gives page 1 (20 rows). The first drag gives page 2 (40 rows). The second
		// drag asks for page 3, which is empty, so the count stays 40 and the no-more footer
		// shows.
		mListView.tryLoadAll();
		assertEquals(20, mAdapter.getCount());

		drag(300);
		assertEquals(40, mAdapter.getCount());
		drag(300);
		assertEquals(3, mPage);
		assertEquals(View.VISIBLE, mListView.findViewById(R.id.loading_footer_no_more).getVisibility());
		// After the empty page the down mode reads 1, no longer the 2 that loadAll set.
		assertEquals(1, mListView.getDownMode());

		drag(300);
		assertEquals("no more pages are asked for after the empty one", 3, mRequested.size());

		// tryLoadAll after the end starts over: mPage returns to 1, page 1's 20 rows replace the
		// 40, and the down mode is 2 again.
		mListView.tryLoadAll();
		assertEquals(1, mPage);
		assertEquals(20, mAdapter.getCount());
		assertEquals(2, mListView.getDownMode());
	}
}
