/*
 * Lets the user pick a city from a server-supplied list of hot and regular cities, with a GPS row
 * at the top that shows the city the device is located in. Each resume requests the city list and
 * starts Baidu location listening. A location fix triggers a server location request, and its
 * result is stored in ProfileConstant and shown in the GPS row. The gpsStatus value (0 pending, 1
 * located, -1 failed) decides whether a tap on the GPS row is ignored, retries location, or
 * selects that city. Choosing a city saves it to ProfileConstant, broadcasts the change, and
 * either opens the main screen on first launch or leaves.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.location.MBLocationListener;
import com.lorvenia.crazysight.pad.model.Cities;
import com.lorvenia.crazysight.pad.model.LocationInfo;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtil;
import com.woozzu.android.indexablelistview.ContentAdapter;
import com.woozzu.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HDCitySelectorActivity extends BaseActivity implements View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {
	private ContentAdapter mAdapter;
	private IndexableListView mListView;
	/**
	 * Holds only the placeholder key, used to seed gpsCity with its first text.
	 */
	private Map<String, Long> mGpsMap = new HashMap<String, Long>();
	private List<String> mHots;
	/**
	 * Hot city display name to id, filled by PojoParser.parseCities on each successful list load.
	 */
	private final Map<String, Long> mHotMap = new HashMap<String, Long>();
	private List<String> mCities;
	private final Map<String, Long> mCityMap = new HashMap<String, Long>();
	/**
	 * Display name to city record, the source of province id and name for both hot and regular
	 * rows.
	 */
	private final Map<String, Cities.City> mAllCityMap = new HashMap<String, Cities.City>();
	private MBJsonHttpResponseHandler locationMBJsonHttpResponseHandler;
	private MBLocationListener locationListener;
	/**
	 * 0 while locating or retrying, 1 after a successful location response, -1 after any location
	 * or request failure.
	 */
	private int gpsStatus = 0;
	private List<String> gpsItems;
	/**
	 * Always one element; index 0 is overwritten with status or city text until the adapter takes
	 * it over.
	 */
	private List<String> gpsCity = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_selector);

		findViewById(R.id.back_rl).setOnClickListener(this);// 返回键
		((TextView) findViewById(R.id.title)).setText("选择城市");

		mListView = (IndexableListView) findViewById(R.id.listview);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);

		// The empty view shows a progress spinner while the list loads and holds the reload button
		// used on network error.
		ViewUtil.setEmptyView(this, mListView, R.layout.empty_progress);
		mReloadBtn = mListView.getEmptyView().findViewById(R.id.empty);
		mReloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reloadData();
			}
		});

		// Seeds the one-element gpsCity list, because the later gpsCity.set(0, ...) calls would
		// throw on an empty list.
		mGpsMap.put("正在定位中...", 0L);
		gpsCity = new ArrayList<String>(mGpsMap.keySet());

		// Shared by both location requests, so a success or failure from either updates the GPS
		// row the same way.
		locationMBJsonHttpResponseHandler = new MBJsonHttpResponseHandler(HDCitySelectorActivity.this) {
			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				 setErrorLocationInfo();
			}
			
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				 setErrorLocationInfo();
			}

			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				LocationInfo locationInfo = PojoParser.parseLocationInfo(response.toString());
				setLocationInfo(locationInfo);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		};

		mBaidu = getBaidu();
		locationListener = new MBLocationListener() {
			@Override
			public void onLocationChanged(BDLocation location) {
				super.onLocationChanged(location);
				MB.print("MBDebug" , "location success");
				// Marks GPS as ready before asking the server to resolve the fix into a city.
				ProfileConstant.getInstance(HDCitySelectorActivity.this).setGps_ready(true);
				getLocation(HDCitySelectorActivity.this);
			}
			@Override
			public void onLocationFaile() {
				super.onLocationFaile();
				 setErrorLocationInfo();
			}
			@Override
			public void onLocationError() {
				super.onLocationError();
				 setErrorLocationInfo();
			}
			
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reloads the list and restarts location, so the GPS row can change again
		// after returning to this screen.
		loadCities();
		mBaidu.startListening(locationListener);
	}

	private void getLocation(Context context) {
		Params params = new Params(context);
		params.putLoc(context);
		HTTPREQ.LOCATION.execute("", params, locationMBJsonHttpResponseHandler);
	}

	/**
	 * Uses the same handler as getLocation, so its result lands in setLocationInfo or
	 * setErrorLocationInfo.
	 */
	private void getLocationByIp(Context context) {
		HTTPREQ.LOCATION_BY_IP.execute("", new Params(context), locationMBJsonHttpResponseHandler);
	}
	private void setLocationInfo(LocationInfo locationInfo){
		// Stores the located city under cityId and cityName, which are separate from the myCity
		// values a tap saves.
		ProfileConstant.getInstance(HDCitySelectorActivity.this).setCityId(locationInfo.cityId);
        ProfileConstant.getInstance(HDCitySelectorActivity.this).setCityName(locationInfo.cityName);
        ProfileConstant.getInstance(HDCitySelectorActivity.this).setProvinceId(locationInfo.provinceId);
        ProfileConstant.getInstance(HDCitySelectorActivity.this).setProvinceName(locationInfo.provinceName);
        // Before the adapter exists, the text goes into gpsCity, which the adapter reads when it
        // is built.
        if(mAdapter != null){
        	mAdapter.setGpsCity(locationInfo.cityName);
        	mAdapter.notifyDataSetChanged();
        }else{
        	gpsCity.set(0, locationInfo.cityName);
        }
        gpsStatus = 1;
	}
	/**
	 * The failure text asks for a tap, and gpsStatus -1 makes onItemClick retry location on that
	 * row.
	 */
	private void setErrorLocationInfo(){
		if(mAdapter != null){
        	mAdapter.setGpsCity("定位失败,请点击重新获取");
        	mAdapter.notifyDataSetChanged();
        }else{
        	gpsCity.set(0, "定位失败,请点击重新获取");
        }
        gpsStatus = -1;
	}
	/**
	 * Resetting gpsStatus to 0 makes taps on the GPS row do nothing until a new result arrives.
	 */
	private void setRetryLocationInfo(){
        gpsStatus = 0;
		if(mAdapter != null){
        	mAdapter.setGpsCity("正在重新获取定位信息...");
        	mAdapter.notifyDataSetChanged();
        }else{
        	gpsCity.set(0, "正在重新获取定位信息...");
        }
	}
	private void loadCities() {
			HTTPREQ.CITY_LIST.execute("", null,
					new MBJsonHttpResponseHandler(this) {

						@Override
						protected void onMBRequestSuccess(JSONObject response) {
							super.onMBRequestSuccess(response);
							// A fresh pinyin map for each response, passed straight to the new
							// adapter for the index bar.
							final Map<String, Character> pinyinMap = new HashMap<String, Character>();

							PojoParser.parseCities(response.toString(),
									mHotMap, mCityMap, pinyinMap, mAllCityMap);

							if (mHotMap == null
									|| mCityMap == null)
								return;

							// The lists come from HashMap key sets, so their order is whatever
							// order the maps iterate in.
							mHots = new ArrayList<String>(mHotMap.keySet());
							mCities = new ArrayList<String>(mCityMap.keySet());
									

							// The adapter takes gpsCity as it is now; later GPS updates go through
							// setGpsCity. A rebuilt list keeps the GPS row the old one shows.
							if (mAdapter != null) {
								gpsCity.set(0, ((ContentAdapter.Item) mAdapter.getItem(1)).text);
							}
							mAdapter = new ContentAdapter(
									HDCitySelectorActivity.this, gpsCity, mHots,
									mCities, pinyinMap);
							mListView.setAdapter(mAdapter);
						}
						@Override
						protected void onMBRequestError() {
							super.onMBRequestError();
							onNetworkError();
							// On network failure, swaps the spinner for the reload button and a
							// no-network message and icon.
							mListView.getEmptyView().findViewById(R.id.progress).setVisibility(View.GONE);
							mReloadBtn.setVisibility(View.VISIBLE);
							((TextView) mListView.getEmptyView().findViewById(R.id.empty_info)).setText("网络似乎有点不给力啊 ˙﹏˙");
							((TextView) mListView.getEmptyView().findViewById(R.id.empty_info_desc)).setText("请重新检查网络后点击重新加载");
							((ImageView) mListView.getEmptyView().findViewById(R.id.empty_image)).setImageResource(R.drawable.icon_no_wifi);
						}
					});
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// Undoes the error state, showing the spinner and hiding the button, then reloads both the
		// list and the location.
		mListView.getEmptyView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		mReloadBtn.setVisibility(View.GONE);
		loadCities();
		reloadLocation();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_rl:
			exit();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		// Pinned rows are section headers and can't be selected.
		if (mAdapter.isPinned(pos)) {
			return;
		}
		// Positions 0 and 1 count as the GPS area; taps there are ignored while locating.
		if(pos <= 1 && gpsStatus == 0){
			return;
		}
		if(pos <= 1 && gpsStatus == -1){
			reloadLocation();
		}else{
			ContentAdapter.Item item = (ContentAdapter.Item) mAdapter.getItem(pos);

			long myCityId;
			long provinceId;
			String provinceName;
			// The GPS row takes the ids saved by setLocationInfo, so this branch is reached only
			// when gpsStatus is 1.
			if(pos <= 1){
				myCityId = ProfileConstant.getInstance(
						HDCitySelectorActivity.this).getCityId();
				provinceId = ProfileConstant.getInstance(
						HDCitySelectorActivity.this).getProvinceId();
				provinceName = ProfileConstant.getInstance(
						HDCitySelectorActivity.this).getProvinceName();
			}else if(pos > 1 && pos <= mHotMap.size() + 1 ){ 
				myCityId = mHotMap.get(item.text);
				provinceId = mAllCityMap.get(item.text).province_id;
				provinceName =  mAllCityMap.get(item.text).province_name;
			}else{
				// The lookup goes by display text alone; a name with no key in mCityMap or
				// mAllCityMap yields null, and unboxing it into a long throws.
				myCityId = mCityMap.get(item.text);
				provinceId = mAllCityMap.get(item.text).province_id;
				provinceName =  mAllCityMap.get(item.text).province_name;
			}
			// The chosen city is written to the myCity and myProvince values, and the located
			// values stay as they are.
			ProfileConstant.getInstance(HDCitySelectorActivity.this).setMyCityId(
					myCityId);
			ProfileConstant.getInstance(HDCitySelectorActivity.this).setMyCityName(
					item.text);
			ProfileConstant.getInstance(HDCitySelectorActivity.this)
					.setMyProvinceId(provinceId);
			ProfileConstant.getInstance(HDCitySelectorActivity.this)
					.setMyProvinceName(provinceName);

			// Listeners learn of the change before this screen moves on.
			sendBroadcast(new Intent("ACTION_CITY_CHANGED"));
			// On first launch the flag is cleared and the main screen replaces this one; later
			// launches instead request a home refresh and exit.
			if (ProfileConstant.getInstance(HDCitySelectorActivity.this)
					.getIsFirstLaunch()) {
				ProfileConstant.getInstance(HDCitySelectorActivity.this)
						.setIsFirstLaunch(false);
				Intent intent = new Intent(HDCitySelectorActivity.this,
						HDMainActivity.class);
				startActivity(intent);
				finish();
			} else {
				sendBroadcast(new Intent("HOME_REFRESH"));
				exit();
			}
		}
	}
	/**
	 * Listening restarts before the row shows retry text, and gpsStatus returns to 0 until the
	 * listener reports back.
	 */
	private void reloadLocation(){

		mBaidu.startListening(locationListener);
		setRetryLocationInfo();
	}

}
