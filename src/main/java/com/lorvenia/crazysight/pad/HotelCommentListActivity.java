/*
 * Loads a hotel's comments page by page into a MBListView, with one shared status view that shows
 * request state and also serves as the list's empty view. loadAll resets to page 1 and replaces
 * the rows, loadMore bumps mPage and appends. Each request carries its page number, so a success
 * reply is applied only when it matches the current mPage. A tap on the status view in any of its
 * states starts a fresh load, and on a pad a successful first page pulls in the second at once.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.HotelComment;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Paged comments of the hotel in the hotelId extra: rating, date and text of each.
 */
public class HotelCommentListActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	private MBListView mListView;
	private HotelCommentAdapter mAdapter;
	private View mStatus;
	private long mHotelId;
	/**
	 * Page 1 replaces the list and higher pages append.
	 */
	private int mPage = 1;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.hotel_comment_list_activity);

		findViewById(R.id.back_rl).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("酒店评论");

		// Falls back to 0 when the extra is missing, and that value is sent in the request as it
		// is.
		mHotelId = getIntent().getLongExtra("hotelId", 0);

		mStatus = findViewById(R.id.status_hotel_comment);
		// Every state of the status view routes touches to onTouch, so a tap on any of them
		// retries.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		// The list starts empty, so the status view is visible and shows loading before the first
		// request.
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) findViewById(R.id.hotel_comment_list);
		// ListView shows the empty view only while the adapter has no rows, so status changes on
		// later pages stay hidden behind the list.
		mListView.setEmptyView(mStatus);
		mListView.setProgressView((MBSmoothProgressView) findViewById(R.id.progress_view));
		mAdapter = new HotelCommentAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				// mPage is raised before the request so the handler for this page is created with
				// the new value and matches it.
				mPage++;
				loadComments(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				// isNew resets mPage to 1, which makes the reply replace the list instead of
				// appending.
				loadComments(true);
			}
		});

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

	private void loadComments(boolean isNew) {
		if (isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(this);
		params.put("hotel_id", mHotelId);
		params.put("page", mPage);
		// The handler captures mPage as it is now; the reply is compared with mPage as it is when
		// it arrives.
		HTTPREQ.HOTEL_COMMENT.execute("", params, new CommentResponseHandler(this, mPage));
	}

	/**
	 * Remembers which page it asked for so that a stale reply is dropped.
	 */
	class CommentResponseHandler extends MBJsonHttpResponseHandler {
		private int page;

		public CommentResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// Example: page 2 is requested, then a refresh sets mPage to 1; the late page-2 reply
			// has 2 ≠ 1 and is dropped. The failure, error and exception callbacks below do not
			// make this check.
			if (page != mPage) {
				return;
			}
			ViewUtils.statusEmpty(mStatus);

			List<HotelComment> comments = PojoParser.parseHotelComments(response.toString());
			// A null or empty page both count as the end of the comments.
			boolean noMore = comments == null || comments.size() == 0;
			if (noMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}

			// A page-1 reply replaces every row, which clears old comments after a refresh.
			if (page == 1) {
				mAdapter.setComments(comments);
			} else {
				mAdapter.addComments(comments);
			}

			// On a pad the first page may not fill the screen, so the second one is asked for
			// right away.
			if (!noMore && page == 1 && DeviceUtil.isPad(getApplicationContext())) {
				mListView.tryLoadMore();
			}
		}

		@Override
		protected void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			// The server's msg field is shown, then the status falls back to empty.
			ViewUtils.showRequestError(HotelCommentListActivity.this, response.optString("msg"));
			ViewUtils.statusEmpty(mStatus);
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			HotelCommentListActivity.this.onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			ViewUtils.statusException(mStatus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger lifting retries; returning true for every event keeps the whole gesture
		// on the status view.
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

	private class HotelCommentAdapter extends BaseAdapter {
		private List<HotelComment> mComments = new ArrayList<HotelComment>();

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// The layout is inflated and its holder stored only for a new row; recycled rows
			// already carry a holder in their tag.
			if (view == null) {
				view = LayoutInflater.from(HotelCommentListActivity.this).inflate(
						R.layout.list_item_hotel_comment, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.rateIcon = (ImageView) view.findViewById(R.id.hotel_comment_rate_icon);
				holder.rate = (TextView) view.findViewById(R.id.hotel_comment_rate);
				holder.date = (TextView) view.findViewById(R.id.hotel_comment_date);
				holder.content = (TextView) view.findViewById(R.id.hotel_comment_content);
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			HotelComment comment = mComments.get(position);
			// The rating travels as text: 1好评 2中评 3差评, as for sight reviews.
			String rating = comment.getOverallRating();
			// Any value other than "1" or "3", including "2", null or unknown text, falls through
			// to the mid rating.
			if ("1".equals(rating)) {
				holder.rateIcon.setImageResource(R.drawable.review_good);
				holder.rate.setText("好评");
			} else if ("3".equals(rating)) {
				holder.rateIcon.setImageResource(R.drawable.review_bad);
				holder.rate.setText("差评");
			} else {
				holder.rateIcon.setImageResource(R.drawable.review_soso);
				holder.rate.setText("中评");
			}
			holder.date.setText(comment.getCreateDate());
			holder.content.setText(comment.getContent());
			return view;
		}

		public void setComments(List<HotelComment> comments) {
			// Null becomes an empty list; otherwise the given list is kept, and later addComments
			// calls append into that same list object.
			mComments = comments == null ? new ArrayList<HotelComment>() : comments;
			notifyDataSetChanged();
		}

		public void addComments(List<HotelComment> comments) {
			// A null page adds nothing, but the adapter is still notified.
			if (comments != null) {
				mComments.addAll(comments);
			}
			notifyDataSetChanged();
		}

		class ViewHolder {
			public ImageView rateIcon;
			public TextView rate;
			public TextView date;
			public TextView content;
		}
	}
}
