/*
 * Checks that tapping a sight banner in HDGalleryAdapter's circular mode starts
 * HDSightDetailActivity with the sight id from the banner's link.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;

import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.model.Promo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDGalleryAdapterTest {
	@Test
	public void aSightBannerInTheCircularGalleryOpensItsSight() {
		// The adapter needs a running activity to start the next screen from.
		HDGalleryAdapter adapter = new HDGalleryAdapter(Robolectric.buildActivity(Activity.class).setup().get());
		List<Promo> promos = new ArrayList<Promo>();
		for (int i = 1; i <= 5; i++) {
			// Five banners whose links carry sight ids 1001 to 1005.
			promos.add(new Promo("banner" + i + ".jpg", "crazysight://ticketdetail/?sight_id=100" + i));
		}
		adapter.setPomoData(promos);
		adapter.setCircle(true);
		// The home gallery starts at (Integer.MAX_VALUE - 1000) / 5 / 2 * 5 + 1, showing banner 2.
		adapter.onItemClick(null, null, 1073741323, 0);
		Intent sight = TestServer.nextStarted();
		assertEquals(HDSightDetailActivity.class.getName(), sight.getComponent().getClassName());
		assertEquals(1004, sight.getLongExtra("sight_id", 0));
	}
}
