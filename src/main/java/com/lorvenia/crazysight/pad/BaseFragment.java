package com.lorvenia.crazysight.pad;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ReceiverManager;

import hd.com.lorvenia.crazysight.interfaces.FragmentCallBack;

/**
 * The fragment twin of BaseActivity: resources, profile, receivers, photos, and the host's title
 * and configuration through its FragmentCallBack.
 */
public class BaseFragment extends Fragment {
	protected Resources mRes;
	protected ProfileConstant mProfileConstant;
	protected ReceiverManager mReceiverManager;
	/** Set by a paged list once a page comes back empty. */
	protected boolean mNoMore = false;

	/**
	 * The fields are set on attach and stay null before it; each attach makes a new receiver
	 * manager.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mRes = activity.getResources();
		mProfileConstant = ProfileConstant.getInstance(activity);
		mReceiverManager = new ReceiverManager(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering throws when nothing was registered; as in BaseActivity, that is ignored.
		try {
			mReceiverManager.unregisterReceiver();
		} catch (Exception ex) {
		}
	}

	/**
	 * getActivity() is null once detached, so these are only for an attached fragment.
	 */
	public CrazySightApplication getApp() {
		return (CrazySightApplication) getActivity().getApplication();
	}

	public Application getApplication() {
		return getActivity().getApplication();
	}

	public long getMyCityId() {
		return mProfileConstant.getMyCityId();
	}

	public long getMyProvinceId() {
		return mProfileConstant.getMyProvinceId();
	}

	public void loadPhoto(ImageView imageView, String url) {
		getApp().imageLoader.displayImage(url, imageView);
	}

	/**
	 * Lets the host probe the API hosts, as its own network errors do; a reply that comes after
	 * the fragment left its activity (another tab chosen meanwhile) has no host to tell.
	 */
	protected void onNetworkError() {
		// The host must be a BaseActivity, or the cast throws.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).onNetworkError();
		}
	}

	/**
	 * No-op by default; subclasses override it to retry their load.
	 */
	protected void reloadData() {
	}

	/**
	 * The host must implement FragmentCallBack, or the cast throws; the same holds for
	 * updateConfig.
	 */
	public void setTitle(String title) {
		((FragmentCallBack) getActivity()).setTitle(title);
	}

	public void updateConfig() {
		((FragmentCallBack) getActivity()).updateConfig();
	}
}
