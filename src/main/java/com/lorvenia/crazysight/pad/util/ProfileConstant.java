/*
 * Holds the user's profile, session and location settings in one process-wide object backed by
 * SharedPreferences. The constructor loads the persisted values once. After that, each persisting
 * setter writes its key with a synchronous commit and updates the in-memory copy, so getters never
 * read the store again. Fields without a store key (chosen city and province, coordinates, GPS
 * flag, network type and both image bases) live only in memory and return to their defaults in a
 * new process. TCImageUtil and URIAdapter read the image bases from here to build picture
 * addresses.
 */
package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvenia.crazysight.pad.CrazySightApplication;
import com.lorvenia.crazysight.pad.location.MBLocationListener;

public class ProfileConstant {
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static ProfileConstant instance = null;
	private SharedPreferences settings;
	/**
	 * Replaced with a fresh settings.edit() in each persisting setter before writing.
	 */
	private SharedPreferences.Editor editor = null;

	private String sessionid = "";
	private long userid = 0;
	private String username = "";
	private String mobile = "";
	private String card = "";
	/**
	 * Defaults to 1 both here and when the stored key is absent.
	 */
	private int notify_power = 1;
	private Boolean isLogin = false;

	/**
	 * -1 means no city or province has been chosen. These four fields are never persisted.
	 */
	private long cityId = -1;
	private String cityName = "";
	private long provinceId = -1;
	private String provinceName = "";

	private String myCityName = "";
	private String myProvinceName = "";
	private long myCityId = -1;
	private long myProvinceId = -1;

	/**
	 * Remain 0 until setLng or setLat accepts a value in range.
	 */
	private double lng = 0;
	private double lat = 0;

	private Boolean gps_ready = false;

	private String tcimage_url_base = "http://upload.17u.com/uploadfile/scenerypic_common/";
	private String tchotelimage_url_base = "http://ustatic.17u.cn/hotel";

	private String networkType;
	private Context c;

	private Boolean isFirstLaunch = true;

	private String avatar = "";
	private String nickname = "";

	private Boolean isSaveflow = false;

	private int numMessages = 0;

	private String avatarUrl = "";

	/**
	 * Synchronized so concurrent first calls create only one instance. The Context from that first
	 * call is the one kept, and later arguments are ignored.
	 */
	public static synchronized ProfileConstant getInstance(Context c) {
		if (instance == null) {
			instance = new ProfileConstant(c);
		}
		return instance;
	}

	private ProfileConstant(Context context) {
		// The preferences file is named after the package. Keys read here must match the keys the
		// setters write; isSaveflow, for example, is stored under "saveflow".
		settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		editor = settings.edit();

		sessionid = settings.getString("sessionid", "");
		userid = settings.getLong("userid", 0);
		username = settings.getString("username", "");
		mobile = settings.getString("mobile", "");
		card = settings.getString("card", "");
		myCityName = settings.getString("myCityName", "");
		myProvinceName = settings.getString("myProvinceName", "");
		myCityId = settings.getLong("myCityId", -1);
		myProvinceId = settings.getLong("myProvinceId", -1);
		isFirstLaunch = settings.getBoolean("isFirstLaunch", true);
		// Sampled once at construction. Only setNetworkType changes it afterwards.
		networkType = NetWorkUtil.getNetworkName(context);
		avatar = settings.getString("avatar", "");
		nickname = settings.getString("nickname", "");
		avatarUrl = settings.getString("avatarUrl", "");
		// Goes through the setter, so the loaded value is written straight back with a commit.
		setIsSaveflow(settings.getBoolean("saveflow", false));
		numMessages = settings.getInt("numMessages", 0);
		notify_power = settings.getInt("notify_power", 1);
		isLogin = settings.getBoolean("isLogin", false);
		c = context;
	}

	public int getNumMessages() {
		return this.numMessages;
	}

	public void setNumMessages(int num) {
		editor = settings.edit();
		editor.putInt("numMessages", num);
		// commit() writes synchronously on the calling thread before the field is updated.
		editor.commit();
		this.numMessages = num;
	}

	public Boolean getIsLogin() {
		return this.isLogin;
	}

	public void setIsLogin(Boolean isLogin) {
		editor = settings.edit();
		editor.putBoolean("isLogin", isLogin);
		editor.commit();
		this.isLogin = isLogin;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		editor = settings.edit();
		editor.putString("sessionid", sessionid);
		editor.commit();
		this.sessionid = sessionid;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
		editor = settings.edit();
		editor.putLong("userid", userid);
		editor.commit();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		editor = settings.edit();
		editor.putString("username", username);
		editor.commit();
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
		editor = settings.edit();
		editor.putString("mobile", mobile);
		editor.commit();
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
		editor = settings.edit();
		editor.putString("card", card);
		editor.commit();
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getTcimage_url_base() {
		return tcimage_url_base;
	}

	public void setTcimage_url_base(String tcimage_url_base) {
		this.tcimage_url_base = tcimage_url_base;
	}

	public int getNotify_power() {
		return notify_power;
	}

	public void setNotify_power(int notify_power) {
		editor = settings.edit();
		editor.putInt("notify_power", notify_power);
		editor.commit();
		this.notify_power = notify_power;
	}

	public long getCityId() {
		return cityId;
	}

	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public long getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(long provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getMyCityName() {
		return myCityName;
	}

	public void setMyCityName(String myCityName) {
		editor = settings.edit();
		editor.putString("myCityName", myCityName);
		editor.commit();
		this.myCityName = myCityName;
	}

	public String getMyProvinceName() {
		return myProvinceName;
	}

	public void setMyProvinceName(String myProvinceName) {
		editor = settings.edit();
		editor.putString("myProvinceName", myProvinceName);
		editor.commit();
		this.myProvinceName = myProvinceName;
	}

	public long getMyCityId() {
		return myCityId;
	}

	public void setMyCityId(long myCityId) {
		editor = settings.edit();
		editor.putLong("myCityId", myCityId);
		editor.commit();
		this.myCityId = myCityId;
	}

	public long getMyProvinceId() {
		return myProvinceId;
	}

	public void setMyProvinceId(long myProvinceId) {
		editor = settings.edit();
		editor.putLong("myProvinceId", myProvinceId);
		editor.commit();
		this.myProvinceId = myProvinceId;
	}

	public double getLng() {
		// A longitude at or below 0.1 or above 180, including the initial 0, starts a new
		// MBLocationListener on CrazySightApplication.mBaidu on every call. The current value is
		// still returned, so callers can get 0 until a position arrives.
		if (lng < 1e-1 || lng > 180) {
			CrazySightApplication.mBaidu
					.startListening(new MBLocationListener());
		}
		return lng;
	}

	public void setLng(double lng) {
		// Only values strictly between 0.1 and 180 are stored. For example, 120.15 is kept, while
		// 0 or -73.9 is ignored and the old value stays.
		if (lng > 1e-1 && lng < 180) {
			this.lng = lng;
		}
	}

	public double getLat() {
		if (lat < 1e-1 || lat > 90) {
			CrazySightApplication.mBaidu
					.startListening(new MBLocationListener());
		}
		return lat;
	}

	public void setLat(double lat) {
		// Only values strictly between 0.1 and 90 are stored; anything else leaves lat unchanged.
		if (lat > 1e-1 && lat < 90) {
			this.lat = lat;
		}
	}

	public Boolean getGps_ready() {
		return gps_ready;
	}

	public void setGps_ready(Boolean gps_ready) {
		this.gps_ready = gps_ready;
	}

	public Boolean getIsFirstLaunch() {
		return this.isFirstLaunch;
	}

	public void setIsFirstLaunch(Boolean isFirstLaunch) {
		editor = settings.edit();
		editor.putBoolean("isFirstLaunch", isFirstLaunch);
		editor.commit();
		this.isFirstLaunch = isFirstLaunch;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public void setAvatar(String avatar) {
		editor = settings.edit();
		editor.putString("avatar", avatar);
		editor.commit();
		this.avatar = avatar;
	}

	public String getNickname() {
		return this.nickname;
	}

	public void setNickname(String nickname) {
		editor = settings.edit();
		editor.putString("nickname", nickname);
		editor.commit();
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return this.avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		editor = settings.edit();
		editor.putString("avatarUrl", avatarUrl);
		editor.commit();
		this.avatarUrl = avatarUrl;
	}

	public Boolean getIsSaveflow() {
		return this.isSaveflow;
	}

	public void setIsSaveflow(Boolean isSaveflow) {
		editor = settings.edit();
		editor.putBoolean("saveflow", isSaveflow);
		editor.commit();
		this.isSaveflow = isSaveflow;
	}

	public String getTchotelimage_url_base() {
		return tchotelimage_url_base;
	}

	public void setTchotelimage_url_base(String tchotelimage_url_base) {
		this.tchotelimage_url_base = tchotelimage_url_base;
	}

}
