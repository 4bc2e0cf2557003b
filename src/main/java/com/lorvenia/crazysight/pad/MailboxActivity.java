/*
 * Shows the user's mailbox as a paged list loaded from MESSAGE_LIST, with a status view as the
 * list's empty view for the loading, empty, network-error and exception states. MBListView drives
 * paging through MBLoadAction: loadAll resets to page 1, and loadMore increments mPage. Each
 * request's MyResponseHandler keeps the page it asked for, so a response for an outdated page is
 * dropped. The adapter reads and replaces the activity's mMessages, replacing it for page 1 and
 * appending to it for later pages. Touching a status view retries a full load, and tapping a
 * message opens a topic or a feedback detail screen, depending on the message type.
 */
package com.lorvenia.crazysight.pad;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Message;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MailboxActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	private MBListView mListView;
	private MailboxAdapter mAdapter;
	/**
	 * Shared by the activity and the adapter; setMessages replaces this reference, and addMessages
	 * appends to it.
	 */
	private List<Message> mMessages = new ArrayList<Message>();
	/**
	 * Empty view of the list, switched between loading, empty, network-error and exception by
	 * ViewUtils.
	 */
	private View mStatus;
	/**
	 * Page 1 replaces the list and higher pages append; loadMore increments this before each
	 * request, and a later page that fails takes it back.
	 */
	private int mPage = 1;
	public MBSmoothProgressView progressView;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.mailbox_activity);

		findViewById(R.id.back_rl).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText("我的信箱");

		mStatus = findViewById(R.id.status_mailbox);
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error)
				.setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) findViewById(R.id.mailbox_list);
		mListView.setEmptyView(mStatus);
		progressView = (MBSmoothProgressView) findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);
		mAdapter = new MailboxAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				mPage++;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				loadDatas(true);
			}
		});
		// Opening the mailbox counts as reading it, so the badge count and the mailbox notification
		// are cleared before the list loads.
		mProfileConstant.setNumMessages(0);
		NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		notificationManager.cancel(OpenMailboxReceiver.OPEN_MAILBOX_NOTIFY_ID);

		// Starts the first page load through the list.
		mListView.tryLoadAll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			exit();
			break;
		}
	}

	/**
	 * 加载数据
	 * 
	 * @param isNew
	 */
	private void loadDatas(boolean isNew) {
		// A full reload always restarts at page 1, so its response replaces the list.
		if (isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(this);
		params.put("product_id", 2);
		params.put("page", mPage);
		params.put("message_type", "1");
		// The handler captures mPage as it is at send time, and later comparisons with mPage use
		// this value.
		HTTPREQ.MESSAGE_LIST.execute("", params, new MyResponseHandler(this,
				mPage));
	}

	class MyResponseHandler extends MBJsonHttpResponseHandler {
		private int page;

		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// A null application context ends the callback without touching the views.
			if (MailboxActivity.this.getApplicationContext() == null) {
				return;
			}

			// Drops a stale response: for example, a page 2 reply that arrives after a full reload
			// has reset mPage to 1 is ignored.
			if (page != mPage) {
				return;
			}

			// Switches the status view to its empty state, which becomes visible only if the list
			// has no items.
			ViewUtils.statusEmpty(mStatus);

			List<Message> messages = PojoParser.parseMessages(response
					.toString());
			// A null or empty page counts as the end of the list and shows the no-more footer.
			boolean noMore = messages == null || messages.size() == 0;
			if (noMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}

			if (page == 1) {
				mAdapter.setMessages(messages);
			} else {
				mAdapter.addMessages(messages);
			}

			// On a pad, a first page with items triggers a load of the next page at once.
			if (!noMore && page == 1 && DeviceUtil.isPad(MailboxActivity.this.getApplicationContext())) {
				mListView.tryLoadMore();
			}
		}

		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			rollBack();
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Ends the list's loading state after every outcome.
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			rollBack();
			MailboxActivity.this.onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			rollBack();
			ViewUtils.statusException(mStatus);
		}

		/**
		 * A later page that failed is asked for again by the next load more.
		 */
		private void rollBack() {
			// Example: loadMore moves mPage from 2 to 3, and if page 3 fails while mPage is still
			// 3, it goes back to 2. Page 1 never rolls back, and a failure for an older page
			// leaves mPage alone.
			if (page > 1 && page == mPage) {
				mPage--;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A retry fires only on ACTION_UP, and returning true consumes every touch on these status
		// views.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.status_loading:
			case R.id.status_empty:
			case R.id.status_exception:
			case R.id.status_network_error:
				mListView.tryLoadAll();
				break;
			}
		}

		return true;
	}

	private class MailboxAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return mMessages == null ? 0 : mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The item id is the topic id, which onItemClick passes on as topic_id.
			Message message = mMessages.get(position);
			return message.getTopic_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(MailboxActivity.this).inflate(
						R.layout.list_item_mailbox, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.userIcon = (ImageView) view
						.findViewById(R.id.mailbox_user_icon);
				holder.userName = (TextView) view
						.findViewById(R.id.mailbox_user_name);
				holder.commentTime = (TextView) view
						.findViewById(R.id.mailbox_comment_time);
				holder.comment = (TextView) view
						.findViewById(R.id.mailbox_comment);
				holder.commentPicture = (ImageView) view
						.findViewById(R.id.mailbox_comment_picture);

				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			// A recycled row is reset first, so the icon, name, text or picture of the previous
			// message cannot remain.
			initHolder(holder);
			Message message = mMessages.get(position);

			Message.UserInfo userInfo = message.getUser_info();
			if (!TextUtils.isEmpty(userInfo.getAvatar_url())) {
				// A fixed suffix is appended to the avatar URL before loading; an empty URL keeps
				// the default avatar set by initHolder.
				loadPhoto(holder.userIcon, userInfo.getAvatar_url()
						+ "!70x70.jpg");
			}

			holder.userName.setText(userInfo.getUser_name());
			holder.commentTime.setText(message.getCreate_time());
			if (!TextUtils.isEmpty(message.getContent())) {
				holder.comment.setText(message.getContent());
			} 
			if (!TextUtils.isEmpty(message.getImage())) {
				loadPhoto(holder.commentPicture, message.getImage());
				// A message with an image but no text gets a fixed placeholder line in place of
				// empty text.
				if (TextUtils.isEmpty(message.getContent())) {
					holder.comment.setText("回复了一张图片");
				}
			} 

			return view;
		}

		public void addMessages(List<Message> list) {
			// A null page appends nothing, but the adapter is still notified.
			mMessages.addAll(list == null ? new ArrayList<Message>() : list);
			notifyDataSetChanged();
		}

		public void setMessages(List<Message> list) {
			mMessages = list == null ? new ArrayList<Message>() : list;
			notifyDataSetChanged();
		}

		private void initHolder(ViewHolder holder) {
			holder.userIcon.setImageResource(R.drawable.ic_default_avatar);
			holder.userName.setText("");
			holder.comment.setText("");
			holder.commentPicture.setImageBitmap(null);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions from the list include header rows, so they are shifted, and anything
			// outside mMessages is ignored.
			position = position - mListView.getHeaderViewsCount();
			if (position < 0 || position >= mMessages.size()) {
				return;
			}

			Message message = mMessages.get(position);
			// Type 6 opens the topic detail and type 15 the feedback detail; any other type does
			// nothing on tap.
			if(message.getMessage_type()==6){
				Intent intent = new Intent(MailboxActivity.this,
						HDTopicDetailActivity.class);
				intent.putExtra("topic_id", id);
				intent.putExtra("group_id", message.getGroup_id());
				startActivity(intent);
			}else if (message.getMessage_type()==15) {
				Intent intent = new Intent(MailboxActivity.this,
						FeedbackDetailActivity.class);
				intent.putExtra("faq_id", message.getFaq_id());
				intent.putExtra("scenery_id", message.getScenery_id());
				startActivity(intent);
			}
			
		}

		/**
		 * Caches the row's child views in the view tag, so a recycled row skips findViewById.
		 */
		class ViewHolder {
			public ImageView userIcon;
			public TextView userName;
			public TextView commentTime;
			public TextView comment;
			public ImageView commentPicture;
		}
	}
}
