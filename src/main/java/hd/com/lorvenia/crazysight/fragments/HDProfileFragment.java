/*
 * Shows the user's profile menu as a list whose rows depend on whether the user is logged in: five
 * entries when logged out, eight when logged in. ProfileAdapter picks a label array and a matching
 * activity-class array from the login flag each time it is initialised or notified. That is how
 * onResume, the login broadcast and a successful logout all refresh the rows through
 * notifyDataSetChanged. Tapping a row starts the activity at the same index when one is set, then
 * matches the row text to run logout or open feedback. The notification row is a checkbox that
 * subscribes or unsubscribes the push channel, stores the choice as notify_power 2 or 1, and posts
 * the profile back to the server.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.ConfigActivity;
import com.lorvenia.crazysight.pad.FavListActivity;
import com.lorvenia.crazysight.pad.HotelOrderListActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.MailboxActivity;
import com.lorvenia.crazysight.pad.OrderListActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ReceiverManager;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import hd.com.lorvenia.crazysight.activitys.HDMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人信息界面:包括注册登录，订单，其他
 */
public class HDProfileFragment extends BaseFragment {
	private ListView mListView;
	/**
	 * Checkbox of the notification row, taken from that row's layout when it is inflated in
	 * getView; the row's listeners and each bind read it through this field.
	 */
	private CheckBox mNotifySwitcher;
	private ProfileAdapter mAdapter;

	/**
	 * Rows shown when logged out; each index lines up with LABELS_ACTIVITY, and a null entry means
	 * the row opens no activity and is handled by its text in onItemClick.
	 */
	public static final String[] LABELS = { "注册/登录", "景点订单",
			"酒店订单", "修改资料", "意见反馈" };
	public static final Class[] LABELS_ACTIVITY = {
			LoginActivity.class, OrderListActivity.class, HotelOrderListActivity.class,
			ConfigActivity.class, null };

	/**
	 * Rows shown when logged in, index-aligned with LOGINED_LABELS_ACTIVITY; the last three
	 * classes are null because 消息提醒 is a checkbox row and 意见反馈 and 退出 are dispatched by text.
	 */
	public static final String[] LOGINED_LABELS = { "景点订单", "酒店订单", "收藏", "我的信箱",
			"修改资料", "消息提醒", "意见反馈", "退出" };
	public static final Class[] LOGINED_LABELS_ACTIVITY = {
			OrderListActivity.class, HotelOrderListActivity.class, FavListActivity.class,
			MailboxActivity.class, ConfigActivity.class,
			null, null, null};

	/**
	 * Values returned by getItemViewType; only the row labelled 消息提醒 gets TYPE_NOTIFY_SWITCHER.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NOTIFY_SWITCHER = 1;

	/**
	 * Created with the view; feedback() fills its user info before opening the feedback screen.
	 */
	private FeedbackAgent agent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container no view is built, so mListView, mAdapter and agent stay null;
		// onResume checks mAdapter for that case.
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.profile_fragment, container,
				false);
		mListView = (ListView) view.findViewById(R.id.list);
		mAdapter = new ProfileAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		agent = new FeedbackAgent(getActivity());
		agent.sync();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 注册ACTION_LOGINED广播。
		mReceiverManager.registerReceiver("ACTION_LOGINED");
		// Any received ACTION_LOGINED makes the adapter re-read the login flag and rebuild its
		// rows, switching to the logged-in set.
		mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {

			@Override
			public void onReceive(Intent intent) {
				// 重新加载数据，相当于刷新Fragment
				mAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("我的信息");
		updateConfig();
		// The adapter re-picks its rows on every resume, so a login or logout done in another
		// activity appears when the fragment is shown again.
		if (mAdapter != null) {
			mAdapter.init();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends the logout request. Only success clears the stored login flag and switches the list
	 * back to the logged-out rows. A failure shows the server's message, and a network error goes
	 * to onNetworkError.
	 */
	private void logout() {
		HTTPREQ.USER_LOGOUT.execute("", new Params(getActivity()),
				new MBJsonHttpResponseHandler(getActivity()) {
					@Override
					protected void onMBRequestFinish() {
						super.onMBRequestFinish();
					}

					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						Status status = PojoParser
								.parseStatus(response.toString());
						Toast.makeText(getActivity(), status.getMsg(),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						mProfileConstant.setIsLogin(false);
						Toast.makeText(getActivity(), "退出成功",
								Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					}

					@Override
					protected void onMBRequestError() {
						super.onMBRequestError();
							onNetworkError();
					}
				});
	}

	/**
	 * Serves whichever label set matches the login flag and also handles taps on its own rows.
	 */
	public class ProfileAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		private String[] mLabels;
		private Class[] mClasses;

		public ProfileAdapter() {
			init();
		}

		@Override
		public int getCount() {
			return mLabels.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			int type = getItemViewType(pos);
			// New views are inflated by type. The switcher layout also wires its checkbox, and a
			// tap anywhere on that row toggles the box, which in turn fires the change listener.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				if (type == TYPE_TEXT) {
					view = inflater.inflate(R.layout.list_item_profile_text,
							parent, false);
				} else {
					view = inflater.inflate(
							R.layout.list_item_profile_switcher, parent, false);
					mNotifySwitcher = (CheckBox) view.findViewById(R.id.check);
					mNotifySwitcher
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									// The choice only takes effect above Froyo; on older versions
									// the box changes but neither the push subscription nor
									// notify_power is touched.
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
										if (mNotifySwitcher.isChecked()) {
											enableNotify();
										} else {
											disableNotify();
										}
									}
								}
							});
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mNotifySwitcher.setChecked(!mNotifySwitcher
									.isChecked());

						}
					});
				}
			}
			// The checkbox is re-set from notify_power on each bind: 2 means checked, any other
			// value unchecked. When this changes the state it fires the change listener, so
			// enableNotify or disableNotify can run during binding.
			if (type != TYPE_TEXT) {
				if (ProfileConstant
						.getInstance(getActivity())
						.getNotify_power() == 2) {
					mNotifySwitcher.setChecked(true);
				} else {
					mNotifySwitcher.setChecked(false);
				}
			}
			view.setBackgroundResource(R.drawable.selector_normal_bg);
			((TextView) view.findViewById(R.id.text)).setText(mLabels[pos]);
			return view;
		}

		/**
		 * Chooses the label and class arrays from the login flag. notifyDataSetChanged calls this
		 * first, so getCount and getView work from the current login state.
		 */
		private void init() {
			if (mProfileConstant.getIsLogin()) {
				mLabels = LOGINED_LABELS;
				mClasses = LOGINED_LABELS_ACTIVITY;
			} else {
				mLabels = LABELS;
				mClasses = LABELS_ACTIVITY;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			init();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int pos) {
			// Rows are typed by their label text, so only the 消息提醒 row of the logged-in set
			// becomes a switcher.
			if (mLabels[pos].equals("消息提醒")) {
				return TYPE_NOTIFY_SWITCHER;
			} else {
				return TYPE_TEXT;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public void onItemClick(AdapterView parent, View view, int pos, long id) {
			// A row first opens its mapped activity when one exists, then its text is checked. For
			// example, 退出 sits at index 7 of the logged-in set with a null class, so only logout()
			// runs.
			if (pos < mClasses.length) {
				Class cls = mClasses[pos];
				if (cls != null) {
					Intent intent = new Intent(getActivity(), cls);
					startActivity(intent);
					ViewUtils.setEnterTransition(getActivity());
				}
			}
			String text = ((TextView) view.findViewById(R.id.text)).getText()
					.toString();
			if (text.equals("退出")) {
				logout();
			} else if (text.equals("意见反馈")) {
				feedback();
			} else if (text.equals("精品推荐")) {

			}
		}
	}

	/**
	 * Subscribes to the public channel with HDMainActivity as the target and saves the
	 * installation in the background. It then records notify_power 2 and sends the profile.
	 */
	private void enableNotify() {
		PushService.subscribe(getApplication(), "public", HDMainActivity.class);
		AVInstallation.getCurrentInstallation().saveInBackground();
		ProfileConstant
				.getInstance(getActivity())
				.setNotify_power(2);
		postConfig();
	}

	/**
	 * Mirror of enableNotify: unsubscribes from the public channel, saves the installation,
	 * records notify_power 1 and sends the profile.
	 */
	private void disableNotify() {
		PushService.unsubscribe(getApplication(), "public");
		AVInstallation.getCurrentInstallation().saveInBackground();
		ProfileConstant
				.getInstance(getActivity())
				.setNotify_power(1);
		postConfig();
	}

	/**
	 * Sends every profile field together with the current notify_power, so the stored value must
	 * be set before this runs; the server's reply is only logged.
	 */
	private void postConfig() {
		Params paras = new Params(getActivity());
		paras.put("avatar", mProfileConstant.getAvatar());
		paras.put("phone", mProfileConstant.getMobile());
		paras.put("name", mProfileConstant.getUsername());
		paras.put("notify_power", mProfileConstant.getNotify_power());
		paras.put("nick_name", mProfileConstant.getNickname());

		HTTPREQ.UPDATE_USER_INFO.execute("", paras,
				new MBJsonHttpResponseHandler(getActivity()) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						MB.debug(response.toString());
					}

					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						MB.debug(response.toString());
					}
				});
	}

	/**
	 * Reuses the agent's user info and contact map when present, or creates them. It adds the
	 * phone as tel and the session id under remark, keeps any other contact keys, and opens the
	 * feedback screen.
	 */
	private void feedback() {
		UserInfo info = agent.getUserInfo();
		if(info == null){
			info = new UserInfo();
		}
		Map<String, String> contact = info.getContact();
		if(contact == null){
			contact = new HashMap<String, String>();
		}
		contact.put("tel", ProfileConstant.getInstance(getActivity()).getMobile());
		contact.put("remark", "session:" + ProfileConstant.getInstance(getActivity()).getSessionid());
		info.setContact(contact);
		agent.setUserInfo(info);
		agent.startFeedbackActivity();
	}

}
