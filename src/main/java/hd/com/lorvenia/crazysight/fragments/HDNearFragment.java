package hd.com.lorvenia.crazysight.fragments;

import android.os.Bundle;

import hd.com.lorvenia.crazysight.widget.FlowTabFragment;

/**
 * The 附近 tab: the sights, hotels and restaurants around the device, one tab each.
 */
public class HDNearFragment extends FlowTabFragment {

    /**
     * Tabs appear in the order they are added: sights, hotels, restaurants.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the sight list asks for the sights near the device.
        HDNearByFragment sightFragment = new HDNearByFragment();
        addFragmentPage(sightFragment, "附近景点");

        HDHotelFragment hotelFragment = new HDHotelFragment();
        Bundle hotelArgs = new Bundle();
        // The hotel and restaurant lists take an int mode, while the sight list takes a string
        // mode.
        hotelArgs.putInt("mode", HDHotelFragment.MODE_BY_COORD);
        hotelFragment.setArguments(hotelArgs);
        addFragmentPage(hotelFragment, "附近酒店");

        HDRestaurantFragment restaurantFragment = new HDRestaurantFragment();
        Bundle restaurantArgs = new Bundle();
        restaurantArgs.putInt("mode", HDRestaurantFragment.MODE_NEAR_LOCATION);
        restaurantFragment.setArguments(restaurantArgs);
        addFragmentPage(restaurantFragment, "附近餐厅");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and config are set again on every resume.
        super.setTitle("附近");
        super.updateConfig();
    }
}
