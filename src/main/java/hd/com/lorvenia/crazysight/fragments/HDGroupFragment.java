/*
 * Shows one group's topics as a paged list loaded through the GROUP_TOPIC_LIST request, and lets
 * the user refresh, open a topic or start a new one. onActivityCreated wires up the list, the
 * status views, a broadcast receiver and the header buttons. Every reload path ends in
 * mListView.tryLoadAll, which the load action turns into loadDatas(true). mPage is shared between
 * loadDatas and each MyResponseHandler: a handler keeps the page it was created for and drops its
 * success result if mPage has moved on since. ForumListAdapter reads the mTopics field directly,
 * so replacing that field changes what the list shows after the next notify.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.NewTopicActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Topic;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.MyTextUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ReceiverManager;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HDGroupFragment extends BaseFragment implements View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Handed to the list view in onActivityCreated so the list can drive it while loading.
     */
    private MBSmoothProgressView progressView;

    /**
     * Page of the latest request. It starts at 1, loadMore raises it, loadDatas(true) resets it,
     * and a failed later page lowers it again.
     */
    private int mPage = 1;
    /**
     * Filled in setArguments, which has to run before onActivityCreated, because the title is set
     * there from mGroupName.
     */
    private long mGroupId;
    private String mGroupName;

    /**
     * Backing list read by ForumListAdapter. setTopics and the refresh button replace the
     * instance, while addTopics appends to it.
     */
    private List<Topic> mTopics = new ArrayList<>();
    private MBListView mListView;
    private ForumListAdapter mAdapter;
    private View mStatus;
    /**
     * Round-cornered avatar options shared by every row, built in onActivityCreated.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.group_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        // In the header the back button is hidden and the refresh and new-topic buttons are shown.
        view.findViewById(R.id.back_rl).setVisibility(View.GONE);
        view.findViewById(R.id.refresh_rl).setVisibility(View.VISIBLE);
        view.findViewById(R.id.new_topic_rl).setVisibility(View.VISIBLE);

        ((TextView)view.findViewById(R.id.title)).setText(mGroupName);

        mStatus = view.findViewById(R.id.status_group);
        // Each of the loading, empty, network-error and exception views sends its touches to
        // onTouch, so tapping any of them retries a full load.
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) view.findViewById(R.id.forum_list);
        // While the adapter is empty, the list shows mStatus in its place, which is how the status
        // states become visible.
        mListView.setEmptyView(mStatus);

        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);

        mAdapter = new ForumListAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
        // loadMore raises mPage before requesting, so the next page is fetched. loadAll sets down
        // mode 2 and requests from page 1, because loadDatas(true) resets mPage.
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

        // On first creation the adapter is empty, so a full load starts. Otherwise the topics
        // already held are simply redrawn.
        if(mAdapter.isEmpty()) {
            mListView.tryLoadAll();
        } else {
            mAdapter.notifyDataSetChanged();
        }


        // An ACTION_RELOAD_TOPIC broadcast starts the same full reload as the refresh button, but
        // keeps the current rows until page 1 arrives.
        mReceiverManager.registerReceiver("ACTION_RELOAD_TOPIC");
        mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
            @Override
            public void onReceive(Intent intent) {
                mListView.tryLoadAll();
            }
        });

        // Avatars are drawn with corner radius 50 and cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        final ImageView newTopic = (ImageView)view.findViewById(R.id.new_topic);
        newTopic.setVisibility(View.VISIBLE);

        view.findViewById(R.id.new_topic_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLogin itself opens LoginActivity when the user is not logged in, so the
                // new-topic screen opens only for a logged-in user and receives this group's id.
                if (isLogin()) {
                    MobclickAgent.onEvent(getActivity(), "post_topic_entry");
                    Intent intent = new Intent(getActivity(), NewTopicActivity.class);
                    intent.putExtra("group_id", mGroupId);
                    startActivity(intent);
                    ViewUtils.setEnterTransition(getActivity());
                }
            }
        });

        view.findViewById(R.id.refresh_rl).setVisibility(View.VISIBLE);
        view.findViewById(R.id.refresh_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping in an empty list and notifying clears the rows at once, so the empty
                // view shows the loading state while tryLoadAll fetches page 1.
                mTopics = new ArrayList<>();
                mAdapter.notifyDataSetChanged();
                mListView.tryLoadAll();
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A missing groupId falls back to 2, and an empty or missing name falls back to a fixed
        // default title.
        mGroupId = args.getInt("groupId", 2);
        mGroupName = args.getString("groupName");
        if(TextUtils.isEmpty(mGroupName)) {
            mGroupName = "旅游吧";
        }
    }

    /**
     * Returns the stored login flag. When the flag is false it also starts LoginActivity, so
     * callers only need to test the result.
     */
    private boolean isLogin() {
        boolean mIsLogin = ProfileConstant.getInstance(getActivity()).getIsLogin();
        if (!mIsLogin) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
        }
        return mIsLogin;
    }

    /**
     * With isNew the request is for page 1. Otherwise it uses the current mPage, which loadMore
     * has already raised. Each request gets a handler bound to the page at this moment, for
     * example 3.
     */
    private void loadDatas(boolean isNew) {
        if(isNew) {
            mPage = 1;
        }

        ViewUtils.statusLoading(mStatus);

        Params params  = new Params(getActivity());
        params.put("group_id", mGroupId);
        params.put("page", String.valueOf(mPage));

        HTTPREQ.GROUP_TOPIC_LIST.execute("", params, new MyResponseHandler(getActivity(), mPage));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP starts a reload. Returning true consumes the down and move events too, so
        // the status view receives the whole gesture.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions count header views. Subtracting that count gives the mTopics index, and
        // taps on headers or footers fall outside the range and are ignored. With one header,
        // position 1 maps to topic 0.
        position = position - mListView.getHeaderViewsCount();
        if(position >= 0 && position < mTopics.size()) {
            Intent intent = new Intent(getActivity(), HDTopicDetailActivity.class);
            // id is the value ForumListAdapter.getItemId returned for this row, which is the topic
            // id.
            intent.putExtra("topic_id", id);
            intent.putExtra("group_id", mGroupId);
            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
            MobclickAgent.onEvent(getActivity(), "bbs_detail");
        }
    }

    private class ForumListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null mTopics counts as zero rows.
            return mTopics == null ? 0 : mTopics.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the topic id, which onItemClick forwards to the detail screen.
            Topic topic = mTopics.get(position);
            return topic.getTopic_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Child views are inflated and looked up only when no recycled row is passed in. A
            // recycled row reuses the holder stored in its tag.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_forum_topic_new, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.userIcon = (ImageView) view.findViewById(R.id.forum_topic_user_icon);
                holder.userName = (TextView) view.findViewById(R.id.forum_topic_user_name);
                holder.lastCommentTime = (TextView) view.findViewById(R.id.forum_topic_last_comment_time);
                holder.title = (TextView) view.findViewById(R.id.forum_topic_title);
                holder.content = (TextView) view.findViewById(R.id.forum_topic_content);
                holder.commentNumber = (TextView) view.findViewById(R.id.forum_topic_comment_number);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            Topic topic = mTopics.get(position);
            // A recycled row is cleared before it is filled. Without this, a topic with no user
            // info would show the previous topic's avatar and name instead of the defaults.
            initHolder(holder);

            final Topic.ForumUserInfo forumUserInfo = topic.getUser_info();
            if (forumUserInfo != null) {
                MB.d("loge", "avatar_url: " + forumUserInfo.getAvatar_url());

                if (!TextUtils.isEmpty(forumUserInfo.getAvatar_url())) {
                    // The avatar is fetched only for a non-empty URL, with the fixed suffix
                    // appended. Otherwise the default avatar set by initHolder stays.
                    getApp().imageLoader.displayImage(forumUserInfo.getAvatar_url() + "!70x70.jpg", holder.userIcon, options);
                }
                holder.userName.setText(MyTextUtil.ignoreLineFeed(forumUserInfo.getUser_name()));
            } else {
                MB.d("loge", "forumUserInfo is null");
            }

            holder.lastCommentTime.setText(topic.getComment_time());
            holder.title.setText(MyTextUtil.ignoreLineFeed(topic.getTitle()));
            // Line feeds are removed from the content, so the preview reads as one continuous
            // text.
            holder.content.setText(topic.getContent().replace("\n", ""));
            holder.commentNumber.setText(topic.getComment_number()+"个回复");

            // The status string is parsed as an int. setStatus appends its icons after the title,
            // and the image marker below comes after those.
            setStatus(Integer.parseInt(topic.getStatus()), holder);

            // The marker is a two-character placeholder fully covered by an ImageSpan over 0..2,
            // so only the icon shows after the title.
            if (topic.getImage_list().length != 0) {
                SpannableStringBuilder image = new SpannableStringBuilder("图片");
                ImageSpan imgSpan = new ImageSpan(getActivity(), R.drawable.img_icon);
                image.setSpan(imgSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.title.append(image);
            }

            return view;
        }

        /**
         * A null list is treated as empty. Later pages are appended to the current rows.
         */
        public void addTopics(List<Topic> list) {
            if(list == null) {
                list = new ArrayList<>();
            }
            mTopics.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Used for page 1: mTopics becomes the given list itself, so the rows are exactly that
         * page.
         */
        public void setTopics(List<Topic> list) {
            if(list == null) {
                list = new ArrayList<>();
            }
            mTopics = list;
            notifyDataSetChanged();
        }

        /**
         * The comment count is not reset here because getView always sets it.
         */
        private void initHolder(ViewHolder holder) {
            holder.userIcon.setImageResource(R.drawable.ic_default_avatar);
            holder.userName.setText("");
            holder.lastCommentTime.setText("");
            holder.title.setText("");
            holder.content.setText("");
        }

        /**
         * Status 3 appends both icons, 2 appends best_icon, 1 appends top_icon, and any other
         * value appends nothing. For 3, the four-character placeholder gets top_icon over 0..2 and
         * best_icon over 2..4, each icon covering two characters.
         */
        private void setStatus(int status, ViewHolder holder) {
            if(status == 3) {
                SpannableStringBuilder title = new SpannableStringBuilder("置顶精华");
                ImageSpan imgSpan1 = new ImageSpan(getActivity(), R.drawable.top_icon);
                ImageSpan imgSpan2 = new ImageSpan(getActivity(), R.drawable.best_icon);
                title.setSpan(imgSpan1, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                title.setSpan(imgSpan2, 2, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.title.append(title);

            } else if(status == 2) {
                SpannableStringBuilder title = new SpannableStringBuilder("精华");
                ImageSpan imgSpan1 = new ImageSpan(getActivity(), R.drawable.best_icon);
                title.setSpan(imgSpan1, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.title.append(title);
            } else if(status == 1) {
                SpannableStringBuilder title = new SpannableStringBuilder("置顶");
                ImageSpan imgSpan1 = new ImageSpan(getActivity(), R.drawable.top_icon);
                title.setSpan(imgSpan1, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.title.append(title);
            }
        }

        class ViewHolder {
            public ImageView userIcon;
            public TextView userName;
            public TextView lastCommentTime;
            public TextView title;
            public TextView content;
            public TextView commentNumber;
        }
    }

    class MyResponseHandler extends MBJsonHttpResponseHandler {
        /**
         * The page this request was made for, compared with mPage to recognise a stale reply.
         */
        private int page;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject data) {
            super.onMBRequestSuccess(data);
            // Once the fragment is detached there is nothing to update.
            if(getActivity() == null) return;
            // Stale reply: if loadMore sent page 2 and a refresh then reset mPage to 1, the page-2
            // reply sees 2 != 1 and is dropped.
            if(page != mPage) return;

            // If the list is still empty after this reply, the status reads as empty instead of
            // loading.
            ViewUtils.statusEmpty(mStatus);
            List<Topic> datas= PojoParser.parseTopics(data.toString());
            // A null or empty parse means there are no more pages, and the footer switches to the
            // no-more state.
            boolean isNoMore = datas == null || datas.size() == 0;
            if(isNoMore) {
                mListView.showFooterNoMore();
            } else {
                mListView.hideFooterView();
            }

            // Page 1 replaces the rows, and later pages append to them.
            if(mPage == 1) {
                mAdapter.setTopics(datas);
            } else {
                mAdapter.addTopics(datas);
            }
            if(!isNoMore) {
                // On a pad, a non-empty first page immediately asks for page 2 through the list's
                // load-more path.
                if(page == 1 && DeviceUtil.isPad(getActivity())) {
                    mListView.tryLoadMore();
                }
            }
        }

        @Override
        public void onMBRequestFailure(JSONObject errorResponse) {
            super.onMBRequestFailure(errorResponse);
            // A failed page is asked for again by the next load-more.
            if (page == mPage && mPage > 1) mPage--;
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            // Ends the list's loading state once the request finishes.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // A network error shows its status view and steps mPage back, so the next load-more
            // asks for the same page.
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
            if (page == mPage && mPage > 1) mPage--;
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            // An exception shows its status view and steps mPage back the same way, so a failed
            // page 3 becomes 2 and is requested again as 3.
            ViewUtils.statusException(mStatus);
            if (page == mPage && mPage > 1) mPage--;
        }
    }
}
