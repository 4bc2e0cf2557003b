/*
 * The list pages through the server by a shared page counter: the list's load action calls
 * loadAll, which resets mPage to 1, or loadMore, which raises it, and each request's handler keeps
 * the page it was sent for. A reply for the current page replaces or extends mAsks, which
 * AskListAdapter reads directly, and sets the status view, which is also the list's empty view.
 * Asking goes check, then isLogin, then postAsk, whose success reloads the list from the first
 * page.
 */
package com.lorvenia.crazysight.pad;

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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.AskList;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.BgButton;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The questions asked about one sight (extra "scenery_id"), paged, with a form to ask a new one.
 * A question opens FeedbackDetailActivity with its answers. Touch on any status view reloads.
 */
public class FeedbackAsklistActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * 0 when the intent carries no "scenery_id"; it is still sent as is with every request.
     */
    private long mSceneryId;
    /**
     * The page last asked for, counting from 1; handlers compare their own page against it to drop
     * stale replies.
     */
    private int mPage = 1;
    /**
     * True once a reply for the current page held no questions; the footer then shows that nothing
     * more follows.
     */
    private boolean mNoMore = false;
    /**
     * Replaced on page 1 and appended to on later pages; the adapter reads this field on every
     * call, so it sees the new list after a replacement.
     */
    private List<AskList> mAsks = new ArrayList<AskList>();

    private MBListView mListView;
    private AskListAdapter mAdapter;
    /**
     * Holds the loading, empty, network-error and exception children that ViewUtils switches
     * between.
     */
    private View mStatus;
    private MBSmoothProgressView progressView;
    private EditText mAskTitle;
    private EditText mAskContent;
    private BgButton mAskSubmit;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.feedback_asklist_activity);

        findViewById(R.id.back_rl).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("景点问答");

        // Defaults to 0 when the extra is missing.
        mSceneryId = getIntent().getLongExtra("scenery_id", 0L);

        // Every status child gets the same touch listener, so tapping whichever state is showing
        // reloads from the first page.
        mStatus = findViewById(R.id.status_asklist);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        // The loading state shows before the first request goes out.
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) findViewById(R.id.asklist_list);
        // As the empty view, the status shows only while the adapter has no rows, so the loading
        // state set on a later page stays hidden behind existing rows.
        mListView.setEmptyView(mStatus);
        progressView = (MBSmoothProgressView) findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        mAdapter = new AskListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                // Raised before the request so the new handler keeps the new page; a reply still
                // out for the previous page then no longer matches and is dropped, e.g. page 2 in
                // flight, loadMore sets 3, page 2's reply is ignored.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(2);
                // isNew resets mPage to 1 inside loadDatas, so the reply replaces the list.
                loadDatas(true);
            }
        });

        mAskTitle = (EditText) findViewById(R.id.asklist_ask_title);
        mAskContent = (EditText) findViewById(R.id.asklist_ask_content);
        mAskSubmit = (BgButton) findViewById(R.id.asklist_ask_submit);
        mAskSubmit.setOnClickListener(this);

        // The first load, through the same path as a reload.
        mListView.tryLoadAll();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_rl:
                exit();
                break;
            case R.id.asklist_ask_submit:
                // The fields are checked first, so an empty question only shows a toast and
                // never opens the login screen.
                if (check() && isLogin()) {
                    postAsk();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the lifting finger reloads, so one tap starts one load.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        // Consuming the down event is what makes the view receive the rest of the gesture,
        // including ACTION_UP.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the list's header rows; clicks on headers or the footer are ignored.
        position -= mListView.getHeaderViewsCount();
        // Also guards against a click arriving after a reload shrank mAsks.
        if (position >= 0 && position < mAsks.size()) {
            Intent intent = new Intent(this, FeedbackDetailActivity.class);
            intent.putExtra("scenery_id", mSceneryId);
            intent.putExtra("faq_id", mAsks.get(position).getFaq_id());
            startActivity(intent);
        }
    }

    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        // Set for every page, not only the first.
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(this);
        params.put("scenery_id", mSceneryId);
        params.put("page", mPage);
        // The handler gets mPage as it is now; the comparison in onMBRequestSuccess depends on
        // that copy.
        HTTPREQ.FEEDBACK_ASK_LIST.execute("", params, new MyResponseHandler(this, mPage));
    }

    /**
     * Remembers the page it was sent for; a reply for a page that is no longer the current one is
     * dropped.
     */
    private class MyResponseHandler extends MBJsonHttpResponseHandler {
        private int page;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response) {
            super.onMBRequestSuccess(response);
            // A reply sent for an older page is dropped, e.g. page 3 still out when loadAll resets
            // mPage to 1.
            if (page == mPage) {
                // After a good reply the status shows the empty state, visible only if the list
                // stays without rows.
                ViewUtils.statusEmpty(mStatus);
                List<AskList> asks = PojoParser.parseAskLists(response.toString());
                // A null parse result counts as an empty page.
                mNoMore = asks == null || asks.size() == 0;
                if (mNoMore) {
                    mListView.showFooterNoMore();
                } else {
                    mListView.hideFooterView();
                }
                // Page 1 replaces the list and later pages append to it.
                if (mPage <= 1) {
                    // A null result becomes an empty list so the adapter's size calls keep
                    // working.
                    mAsks = asks == null ? new ArrayList<AskList>() : asks;
                } else if (asks != null) {
                    mAsks.addAll(asks);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            // Outside the page check, so a stale reply still ends the list's loading state.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // Error and exception replies set the status whatever page they were sent for.
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            ViewUtils.statusException(mStatus);
        }
    }

    /**
     * Only the first problem is shown as a toast.
     */
    private boolean check() {
        // The title is checked before the content, so an empty title hides a missing description.
        boolean valid = false;
        if (TextUtils.isEmpty(mAskTitle.getText().toString().trim())) {
            Toast.makeText(this, "请输入您的问题", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mAskContent.getText().toString().trim())) {
            Toast.makeText(this, "请输入问题的详细描述", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Asking needs a login; when logged out the login screen opens instead.
     */
    private boolean isLogin() {
        // Read from the shared profile at each tap, so a login made meanwhile counts.
        boolean isLogin = ProfileConstant.getInstance(this).getIsLogin();
        if (!isLogin) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        return isLogin;
    }

    /**
     * The button stays disabled until the server answers, so one tap sends one question. A
     * question that was taken clears the form and reloads the list from page 1.
     */
    private void postAsk() {
        // The label and the disabled state are both undone in onMBRequestFinish.
        mAskSubmit.setText("提交中...");
        mAskSubmit.setEnabled(false);
        Params params = new Params(this);
        params.put("scenery_id", mSceneryId);
        params.put("title", mAskTitle.getText().toString().trim());
        params.put("content", mAskContent.getText().toString().trim());
        HTTPREQ.ADD_FEEDBACK_ASK_LIST.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                Toast.makeText(FeedbackAsklistActivity.this, "提问成功", Toast.LENGTH_SHORT).show();
                // Clearing the existing Editable empties the fields while keeping their current
                // text objects.
                mAskTitle.getText().clear();
                mAskContent.getText().clear();
                // Reloads from page 1 so the new question shows in the list.
                mListView.tryLoadAll();
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // The server's status in the reply decides the toast text.
                PojoParser.parseStatus(response.toString()).toastWhenFailed(FeedbackAsklistActivity.this);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
                Toast.makeText(FeedbackAsklistActivity.this, "提问失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                Toast.makeText(FeedbackAsklistActivity.this, "提问失败", Toast.LENGTH_SHORT).show();
            }

            // Runs after every outcome, so the button never stays disabled after a reply.
            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                mAskSubmit.setText("提交问题");
                mAskSubmit.setEnabled(true);
            }
        });
    }

    private class AskListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows make the list show mStatus instead.
            return mAsks.size();
        }

        @Override
        public Object getItem(int position) {
            return mAsks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions stand in for ids; onItemClick reads the faq id from mAsks instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row brings its holder in its tag, so the finds run once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(FeedbackAsklistActivity.this)
                        .inflate(R.layout.list_item_feedback_ask, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.ask_title);
                holder.content = (TextView) convertView.findViewById(R.id.ask_content);
                holder.user = (TextView) convertView.findViewById(R.id.ask_user);
                holder.time = (TextView) convertView.findViewById(R.id.ask_time);
                holder.commentNumber = (TextView) convertView.findViewById(R.id.ask_comment_number);
                holder.answer = (TextView) convertView.findViewById(R.id.ask_answer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AskList ask = mAsks.get(position);
            holder.title.setText(ask.getTitle());
            holder.content.setText(ask.getContent());
            holder.user.setText(ask.getUser_info().getUser_name());
            holder.time.setText(ask.getCreate_time());
            // The count is shown followed by the reply suffix, e.g. 3 becomes "3条回复".
            holder.commentNumber.setText(ask.getComment_number() + "条回复");
            // The answer line shows only when the question has an answer with text.
            AskList.AnswerInfo answer = ask.getAnswer_info();
            if (answer != null && !TextUtils.isEmpty(answer.getComment_content())) {
                holder.answer.setText("答：" + answer.getComment_content());
                holder.answer.setVisibility(View.VISIBLE);
            } else {
                // GONE is set explicitly because a recycled row may still show an earlier
                // question's answer.
                holder.answer.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's text views so getView does not search the row on every call.
     */
    private class ViewHolder {
        TextView title;
        TextView content;
        TextView user;
        TextView time;
        TextView commentNumber;
        TextView answer;
    }
}
