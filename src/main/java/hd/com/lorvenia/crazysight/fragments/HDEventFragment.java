/*
 * Shows a web page in a WebView, with a title bar, refresh and back buttons, and an optional
 * loading dialog. setArguments supplies url, title, showBanner and showLoading, and has to run
 * before onCreateView and onActivityCreated, which read them. The WebViewClient steers navigation:
 * app detail links open HDSightDetailActivity, other site links with no resolved path open
 * WebViewActivity, and the rest load in place. A payment callback page opens OrderSuccessActivity,
 * and finished pages dismiss the dialog.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.OrderSuccessActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.WebViewActivity;
import com.lorvenia.crazysight.pad.listener.MyWebChromeClient;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.URIAdapter;
import com.lorvenia.crazysight.pad.util.URLEncodeUtils;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.ProgressFragment;
import com.umeng.analytics.MobclickAgent;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HDEventFragment extends BaseFragment implements View.OnClickListener {

	public ProgressBar progressBar;

	private TextView title;
	private View right_refresh;

	private static String kDetailHost = "PlaceDetailViewController";
	private static String host = "crazysight://";

	/**
	 * setArguments overwrites both flags using Bundle.getBoolean, so a bundle lacking these keys
	 * turns them false and hides the banner and dialog.
	 */
	public Boolean mShowBanner = true;

	public Boolean mShowLoading = true;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview_fragment, container,
				false);
		right_refresh = view.findViewById(R.id.right_refresh_rl);
		view.findViewById(R.id.back_rl).setOnClickListener(this);
		right_refresh.setOnClickListener(this);
		right_refresh.setVisibility(View.VISIBLE);

		
		if (!mShowBanner) {
			view.findViewById(R.id.top_banner).setVisibility(View.GONE);
		}
		
		title = (TextView) view.findViewById(R.id.title);
		
		// Final so the WebViewClient below can dismiss this same dialog when a page finishes.
		final ProgressFragment progressFragment = ProgressFragment
				.newInstance();

		if (mShowLoading) {
			progressFragment.show(getFragmentManager(), "progress");
		}

		webView = (WebView) view.findViewById(R.id.webView);
		progressBar = (ProgressBar) view.findViewById(R.id.webview_progress);

		// 加载图片
		webView.getSettings().setLoadsImagesAutomatically(true);
		// 设置支持js
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new MyWebChromeClient(progressBar));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MB.print("MBDebug", "request url is " + mRequestURL + " url is "
						+ url);

				String payCallBackUrl = "api.online.travel.tripco.example/sight/onlinepay/callback";

				if (url.contains(payCallBackUrl)) {
					
				}

				String[] pathParts = URIAdapter.resolveFromUrl(url);
				Map<String, String> pramaMap = new HashMap<String, String>();

				// Query parameters are parsed only for app-scheme or site URLs. Other URLs keep
				// the empty map.
				if (url.contains(host) || url.contains("tripco.example")) {
					pramaMap = URIAdapter.getPramasFromUrl(url);
				}

				if (pathParts.length > 0) {
					// A detail link needs a sightId parameter and a second path part; one
					// without a numeric sightId (a one-part path has no query) opens nothing.
					if (pathParts[0].equals(kDetailHost)) {
						Intent intent = new Intent(getActivity(),
								HDSightDetailActivity.class);

						try {
							intent.putExtra("sight_id",
									Long.parseLong(pramaMap.get("sightId")));
						} catch (NumberFormatException e) {
							return true;
						}

						try {
							intent.putExtra("sight_name",
									URLDecoder.decode(pathParts[1], "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						MobclickAgent
								.onEvent(getActivity(), "web_to_detail");
						startActivity(intent);
						return true;
					}
				} else {
					// Reached only when resolveFromUrl yields no path parts. A site link other
					// than the fragment's own page opens in a separate WebViewActivity, with the
					// URL passed through URLEncodeUtils and its title parameter forwarded when
					// present.
					if (!url.equals(mRequestURL) && url.contains("tripco.example")) {
						Intent intent = new Intent(getActivity(),
								WebViewActivity.class);
						intent.putExtra("url", URLEncodeUtils.encodeURL(url));
						if (pramaMap.get("title") != null) {
							intent.putExtra("title", pramaMap.get("title")
									.toString());
						}
						startActivity(intent);
						return true;
					}
				}
				// Non-detail paths, the fragment's own URL and non-site URLs all load in this same
				// WebView.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				String payCallBackUrl = "api.online.travel.tripco.example/sight/onlinepay/callback";
				boolean isPayCallBackUrl = url.contains(payCallBackUrl);
				
				// Checked in onPageStarted rather than on link taps, so the callback page is
				// caught however the load began. The event is logged and the success screen opened
				// only for URLs shorter than 70 characters.
				if (isPayCallBackUrl) {
					if (url.length() < 70) {
						MobclickAgent.onEvent(getActivity(),
								"ticket_order_pay_submit_success");

						Intent intent = new Intent(getActivity(),
								OrderSuccessActivity.class);
						startActivity(intent);
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The dialog was shown only when mShowLoading was set, so it is dismissed under
				// the same condition.
				if (mShowLoading && progressFragment != null) {
					progressFragment.dismiss();
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// title and webView exist only after onCreateView, so the title and first load happen here
		// rather than in setArguments.
		title.setText(mTitle);
		webView.loadUrl(mRequestURL);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		this.mRequestURL = args.getString("url");
		this.mTitle = args.getString("title");
		this.mShowBanner = args.getBoolean("showBanner");
		this.mShowLoading = args.getBoolean("showLoading");
	}

	/**
	 * mRequestURL also lets shouldOverrideUrlLoading recognise the fragment's own page.
	 */
	public WebView webView;
	public String mRequestURL;
	public String mTitle;

	@Override
	public void onClick(View v) {
		// Refresh installs a new MyWebChromeClient on the same progress bar and reloads the
		// original mRequestURL, not the page currently shown.
		if (v.getId() == R.id.right_refresh_rl) {
			webView.setWebChromeClient(new MyWebChromeClient(progressBar));
			webView.loadUrl(mRequestURL);
		} else if (v.getId() == R.id.back_rl) {
			getActivity().finish();
			ViewUtils.setReturnTransition(getActivity());
		}
	}

}
