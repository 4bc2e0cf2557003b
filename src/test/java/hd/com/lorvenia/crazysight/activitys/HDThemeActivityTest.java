package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * A theme card of the home tab lists that theme's sights in the chosen city, not the located one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDThemeActivityTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		TestServer.setLocation(30.2741, 120.1551);
	}

	@Test
	public void aThemeCardListsTheThemesSightsInTheChosenCity() {
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		profile.setCityId(101);
		profile.setMyCityId(201);
		profile.setMyCityName("南京");
		HDMainActivity main = Robolectric.buildActivity(HDMainActivity.class).setup().get();
		final AdapterView<?> themes = (AdapterView<?>) main.findViewById(R.id.hd_theme_list);
		TestServer.waitFor(() -> themes.getAdapter().getCount() > 0);
		assertEquals(2, themes.getAdapter().getCount());
		themes.performItemClick(null, 0, 0);
		Intent intent = TestServer.nextStarted();
		assertEquals(HDThemeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(201, intent.getLongExtra("city_id", 0));

		HDThemeActivity theme = Robolectric.buildActivity(HDThemeActivity.class, intent).setup().get();
		assertEquals(intent.getStringExtra("theme"), ((TextView) theme.findViewById(R.id.title)).getText().toString());
		final ListView list = (ListView) theme.findViewById(R.id.near_by_list);
		TestServer.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("夫子庙", ((TextView) list.findViewById(R.id.sight_name)).getText().toString());
	}
}
