/*
 * onCreate wires the shared services once per process: it hands the application to MBRestClient,
 * creates the Baidu location proxy, initialises the universal image loader singleton with its
 * default configuration and builds a novoda ImageManager. Screens reach them through mBaidu, the
 * imageLoader field or getImageLoader, all of which hold null until onCreate has run.
 */
package com.lorvenia.crazysight.pad;

import android.app.Application;
import android.os.Build;

import com.baidu.location.BDLocation;
import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.location.BaiduLocationProxy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;

/**
 * Sets up what every screen shares: the API address, the location client and both image loaders.
 */
public class CrazySightApplication extends Application {
	/**
	 * Read once, when the class is loaded.
	 */
	public static int sysVersion = Build.VERSION.SDK_INT;
	public static BaiduLocationProxy mBaidu;
	private static ImageManager sImageManager;

	/** The newest fix of the location client. */
	public BDLocation mBaiduLocation;
	public ImageLoader imageLoader;
	public String mMyCity = "";
	public String mMyProvince = "";

	@Override
	public void onCreate() {
		super.onCreate();
		MBRestClient.init(this);
		mBaidu = new BaiduLocationProxy(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		sImageManager = new ImageManager(this, new LoaderSettings.SettingsBuilder().build(this));
	}

	public static ImageManager getImageLoader() {
		return sImageManager;
	}
}
