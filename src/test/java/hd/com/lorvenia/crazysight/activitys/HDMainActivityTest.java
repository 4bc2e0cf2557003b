/*
 * Builds HDMainActivity once per test, with Hangzhou and Zhejiang stored as the profile's city and
 * province and TestServer serving a matching location. tab clicks a tab, idles the looper so the
 * fragment change runs, and returns what fills the content frame. The first test checks each tab's
 * fragment, title and place label, and that a turn keeps the same activity, fragment and selected
 * tab. The second follows typed text through the suggestion popup, a clear, and the search key to
 * SearchResultActivity.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.SearchResultActivity;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import hd.com.lorvenia.crazysight.fragments.HDForumFragment;
import hd.com.lorvenia.crazysight.fragments.HDHomeFragment;
import hd.com.lorvenia.crazysight.fragments.HDNearFragment;
import hd.com.lorvenia.crazysight.fragments.HDProfileFragment;
import hd.com.lorvenia.crazysight.fragments.HDWhereToGoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its tabs, place label and turning; the search field, its suggestion popup and
 * the search key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDMainActivityTest {
	private ActivityController<HDMainActivity> mController;
	private HDMainActivity mMain;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		// A fix at the same place as the stored city.
		TestServer.setLocation(30.2741, 120.1551);
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		profile.setMyCityId(101);
		profile.setMyCityName("杭州");
		profile.setMyProvinceId(1);
		profile.setMyProvinceName("浙江");
		// The profile is written before the activity is built, so its first screen already has the
		// city.
		mController = Robolectric.buildActivity(HDMainActivity.class).setup();
		mMain = mController.get();
	}

	private Fragment tab(int id) {
		mMain.findViewById(id).performClick();
		// Idling lets the fragment transaction commit before the content frame is read.
		ShadowLooper.idleMainLooper();
		return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsSwitchFragmentTitleAndPlaceAndATurnKeepsTheTab() {
		assertTrue(tab(R.id.near_rl) instanceof HDNearFragment);
		assertEquals("附近", text(R.id.fragment_title));
		assertTrue(tab(R.id.talk_rl) instanceof HDForumFragment);
		assertEquals("旅游吧", text(R.id.fragment_title));
		assertTrue(tab(R.id.profile_rl) instanceof HDProfileFragment);
		assertEquals("我的信息", text(R.id.fragment_title));
		// The profile tab's place label shows the city. The discovery tab (发现) shows the province,
		// 浙江.
		assertEquals("杭州", text(R.id.loc_status_city));
		assertTrue(tab(R.id.hot_rl) instanceof HDHomeFragment);
		assertEquals("热门推荐", text(R.id.fragment_title));
		Fragment where = tab(R.id.where_rl);
		assertTrue(where instanceof HDWhereToGoFragment);
		assertEquals("发现", text(R.id.fragment_title));
		assertEquals("浙江", text(R.id.loc_status_city));

		// A long press on a tab shows the tab's name as a toast.
		mMain.findViewById(R.id.near_rl).performLongClick();
		assertEquals("附近", ShadowToast.getTextOfLatestToast());

		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
		// After the switch to portrait qualifiers, the same activity instance and fragment remain,
		// and the selected tab's icon is the enabled one.
		mController.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		assertSame(mMain, mController.get());
		assertSame(where, mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertTrue(mMain.findViewById(R.id.where_icon).isEnabled());
		assertFalse(mMain.findViewById(R.id.hot_icon).isEnabled());
	}

	@Test
	public void typedWordsShowSuggestionsAndTheSearchKeyOpensTheResults() {
		EditText field = (EditText) mMain.findViewById(R.id.hd_search_field);
		field.setText("西");
		// Typing shows the popup at once, while the suggestions arrive asynchronously.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final ListView suggestions = (ListView) popup.getContentView().findViewById(R.id.search_list);
		TestServer.waitFor(() -> suggestions.getCount() > 1);
		assertEquals("西", ((TextView) popup.getContentView().findViewById(R.id.keyword)).getText().toString());
		// The count of 4 includes one row before the sights, so the three sights sit at positions
		// 1 to 3.
		assertEquals(4, suggestions.getCount());
		assertEquals("西湖", ((Sight) suggestions.getItemAtPosition(1)).sceneryName);
		assertEquals("瘦西湖", ((Sight) suggestions.getItemAtPosition(3)).sceneryName);
		suggestions.performItemClick(null, 1, 0);
		Intent sight = TestServer.nextStarted();
		assertEquals(HDSightDetailActivity.class.getName(), sight.getComponent().getClassName());
		// Picking a suggestion opens HDSightDetailActivity with that sight's id.
		assertEquals(1001, sight.getLongExtra("sight_id", 0));

		// Clear empties the field, hides the popup and hides its own button.
		mMain.findViewById(R.id.hd_search_clear).performClick();
		assertEquals("", field.getText().toString());
		assertFalse(popup.isShowing());
		assertEquals(View.GONE, mMain.findViewById(R.id.hd_search_clear).getVisibility());
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
		assertNull("an empty field searches nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		field.setText("西湖");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent search = TestServer.nextStarted();
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
		assertEquals("西湖", ((TextView) result.findViewById(R.id.title)).getText().toString());
		final ListView list = (ListView) result.findViewById(R.id.near_by_list);
		// The results are counted through the wrapped adapter, which leaves out header and footer
		// rows. The full word matches exactly one sight.
		TestServer.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
		assertEquals("西湖", ((TextView) list.findViewById(R.id.sight_name)).getText().toString());
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}
}
