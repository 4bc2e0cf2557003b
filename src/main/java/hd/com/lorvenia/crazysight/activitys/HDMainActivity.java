/*
 * Hosts the tablet main screen: a bottom tab bar whose entries each swap one fragment into the
 * content frame, a location label, and a search field with a drop-down suggestion popup. Tab
 * clicks go through choose, which highlights an icon and creates the fragment class by name.
 * currFragmentClass and currIcon hold the current tab and are read by the location label, the city
 * button and the reload handler. Typing requests sight suggestions into the popup's adapter, while
 * the search key opens a result screen. Refresh broadcasts only set msgWhat; onResume then posts
 * it to mHandler, which rebuilds the current fragment once.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.SearchResultActivity;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import hd.com.lorvenia.crazysight.adapters.SearchListAdapter;
import hd.com.lorvenia.crazysight.fragments.HDForumFragment;
import hd.com.lorvenia.crazysight.fragments.HDHomeFragment;
import hd.com.lorvenia.crazysight.fragments.HDNearFragment;
import hd.com.lorvenia.crazysight.fragments.HDProfileFragment;
import hd.com.lorvenia.crazysight.fragments.HDWhereToGoFragment;
import hd.com.lorvenia.crazysight.listeners.TextWatcherAdapter;

import java.util.List;

import org.json.JSONObject;

public class HDMainActivity extends BaseActivity implements View.OnClickListener {

    private TextView mLocStatus;
    private TextView searchText;
    private Fragment currFragment;
    private EditText mSearchField;
    private PopupWindow mSearchListWindow;
    private SearchListAdapter searchListAdapter;
    /**
     * The enabled state marks the selected tab: choose disables all five icons and re-enables one;
     * currIcon remembers which.
     */
    private ImageView hotIcon, nearIcon, talkIcon, whereIcon, myIcon, currIcon;
    /**
     * Fully qualified class name of the fragment in the content frame, or null before the first
     * tab is chosen; compared with HDWhereToGoFragment's name to pick province or city wording.
     */
    private String currFragmentClass;
    private TextView titleText;
    private BannerReceiver bannerReceiver;
    private ImageView mClear;
    /**
     * Pending handler code: 1 after a refresh broadcast, -1 otherwise; mHandler consumes it and
     * resets it on each resume.
     */
    private int msgWhat = -1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_main);

        mLocStatus = (TextView) findViewById(R.id.loc_status_city);
        mSearchField = (EditText) findViewById(R.id.hd_search_field);
        titleText = (TextView) findViewById(R.id.fragment_title);
        mClear = (ImageView) findViewById(R.id.hd_search_clear);

        hotIcon = (ImageView) findViewById(R.id.hot_icon);
        nearIcon = (ImageView) findViewById(R.id.near_icon);
        talkIcon = (ImageView) findViewById(R.id.talk_icon);
        whereIcon = (ImageView) findViewById(R.id.where_icon);
        myIcon = (ImageView) findViewById(R.id.my_icon);

        findViewById(R.id.city_rl).setOnClickListener(this);
        mClear.setOnClickListener(this);

        findViewById(R.id.hot_rl).setOnClickListener(new MyOnClickListener(hotIcon, HDHomeFragment.class.getName()));
        findViewById(R.id.near_rl).setOnClickListener(new MyOnClickListener(nearIcon, HDNearFragment.class.getName()));
        findViewById(R.id.talk_rl).setOnClickListener(new MyOnClickListener(talkIcon, HDForumFragment.class.getName()));
        findViewById(R.id.where_rl).setOnClickListener(new MyOnClickListener(whereIcon, HDWhereToGoFragment.class.getName()));
        findViewById(R.id.profile_rl).setOnClickListener(new MyOnClickListener(myIcon, HDProfileFragment.class.getName()));

        // A long press shows the tab's label as a toast just below the tab.
        findViewById(R.id.hot_rl).setOnLongClickListener(new MyOnLongClickListener("景点推荐"));
        findViewById(R.id.near_rl).setOnLongClickListener(new MyOnLongClickListener("附近"));
        findViewById(R.id.talk_rl).setOnLongClickListener(new MyOnLongClickListener("旅游吧"));
        findViewById(R.id.where_rl).setOnLongClickListener(new MyOnLongClickListener("发现"));
        findViewById(R.id.profile_rl).setOnLongClickListener(new MyOnLongClickListener("我的信息"));

        bannerReceiver = new BannerReceiver();
        initBroadcastReceiver();

        View layout = getLayoutInflater().inflate(R.layout.hd_search_list, null);
        ListView searchListView = (ListView) layout.findViewById(R.id.search_list);

        View header = getLayoutInflater().inflate(R.layout.search_list_header, null);
        searchText = (TextView) header.findViewById(R.id.keyword);
        searchListView.addHeaderView(header);

        searchListAdapter = new SearchListAdapter(this);
        searchListView.setAdapter(searchListAdapter);

        // The popup has a fixed 560 x 540 pixel size. It gets a transparent background drawable,
        // which older PopupWindow versions need before outside touches can dismiss it.
        mSearchListWindow = new PopupWindow(layout, 560, 540);
        mSearchListWindow.setOutsideTouchable(true);
        mSearchListWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSearchListWindow.setAnimationStyle(R.style.popwin_anim_style_bg);

        // The adapter handles its own row clicks. The header row counts as position 0 in the click
        // callbacks.
        searchListView.setOnItemClickListener(searchListAdapter);
        setSearchField();

        // The home tab is chosen only on a fresh start; after recreation the fragment manager
        // restores the fragment it was showing.
        if (savedInstanceState == null) {
            choose(hotIcon, HDHomeFragment.class.getName());
        }
    }

    /** Highlights the given tab icon and shows its fragment unless it is already current. */
    private void choose(ImageView icon, String className) {
        // currIcon is null until a tab is chosen, so a configuration change before that stops
        // here.
        if (icon == null) {
            return;
        }
        hotIcon.setEnabled(false);
        nearIcon.setEnabled(false);
        talkIcon.setEnabled(false);
        whereIcon.setEnabled(false);
        myIcon.setEnabled(false);
        icon.setEnabled(true);
        // Choosing the current tab again only refreshes the icon states and does not rebuild the
        // fragment; onConfigurationChanged relies on this.
        if (className.equals(currFragmentClass)) {
            return;
        } else {
            // The state is updated before the fragment is created, so if reflection fails these
            // still point at the new tab while the old fragment stays on screen.
            currIcon = icon;
            currFragmentClass = className;
            try {
                // Reflection needs a public no-argument constructor; any failure is printed and
                // otherwise ignored.
                Class<Fragment> classType = (Class<Fragment>) Class.forName(className);
                currFragment = classType.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override public void setTitle(String title) {
        titleText.setText(title);
    }

    @Override public void updateConfig() {
        // On the where-to-go tab the label shows the province, on every other tab the city;
        // onResume applies the same rule.
        if (HDWhereToGoFragment.class.getName().equals(currFragmentClass)) {
            mLocStatus.setText(ProfileConstant.getInstance(this).getMyProvinceName());
        } else {
            mLocStatus.setText(ProfileConstant.getInstance(this).getMyCityName());
        }
    }

    private void setSearchField() {
        mSearchField.addTextChangedListener(new TextWatcherAdapter() {
            @Override public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                if (!TextUtils.isEmpty(keyword)) {
                    mClear.setVisibility(View.VISIBLE);
                    if (!mSearchListWindow.isShowing()) {
                        // The popup drops down 28 px right of the field's left edge. It is shown
                        // only when hidden, so later keystrokes keep the same window.
                        mSearchListWindow.showAsDropDown(mSearchField, 28, 0);
                    }

                    searchText.setText(keyword);
                    // Every text change sends its own suggestion request, and each response that
                    // arrives replaces the list.
                    updateKeyword(keyword);
                } else {
                    // Emptying the field, including setText("") from onResume or the clear button,
                    // lands here and hides both the clear button and the popup.
                    mClear.setVisibility(View.GONE);
                    if (mSearchListWindow.isShowing()) {
                        mSearchListWindow.dismiss();
                    }
                }
            }
        });

        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on the IME search action or on the key-down of Enter. A null event
                // covers soft-keyboard actions. Requiring ACTION_DOWN keeps a hardware Enter from
                // searching twice, once on press and once on release.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    search();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void search() {
        String keyword = mSearchField.getText().toString();
        // An empty keyword opens nothing, although the key event is still consumed.
        if (!TextUtils.isEmpty(keyword)) {
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("mode", "search");
            intent.putExtra("keyword", keyword);
            startActivity(intent);
        }
    }

    private void initBroadcastReceiver() {
        IntentFilter mFilter = new IntentFilter(BannerReceiver.HOME_REFRESH_ACTION);
        mFilter.addAction(BannerReceiver.HOME_REFRESH_PROVINCE_ACTION);
        // The receiver is registered on the application context, so the unregister in onDestroy
        // must use that same context.
        getApplicationContext().registerReceiver(bannerReceiver, mFilter);
    }

    @Override public void onDestroy() {
        getApplicationContext().unregisterReceiver(bannerReceiver);
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
        if (HDWhereToGoFragment.class.getName().equals(currFragmentClass)) {
            mLocStatus.setText(ProfileConstant.getInstance(this).getMyProvinceName());
        } else {
            mLocStatus.setText(ProfileConstant.getInstance(this).getMyCityName());
        }

        // A message is always posted, even with -1; the handler acts only on 1 and runs after
        // onResume returns.
        Message msg = Message.obtain();
        msg.what = msgWhat;
        mHandler.sendMessage(msg);

        if (mSearchListWindow != null && mSearchListWindow.isShowing()) {
            mSearchListWindow.dismiss();
        }
        // Clearing the text also fires afterTextChanged, which hides the clear button.
        mSearchField.setText("");
    }

    public void updateKeyword(String keyword) {
        Params params = new Params(this);
        params.put("keyword", keyword);
        HTTPREQ.SIGHT_SUGGEST.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                // The parsed list replaces the adapter contents, with the keyword header row kept
                // above it.
                List<Sight> sights = PojoParser.parseSights(response.toString());
                searchListAdapter.setList(sights);
            }
        });
    }

    /** Marks the current fragment for reloading on the next resume. */
    class BannerReceiver extends BroadcastReceiver {
        public static final String HOME_REFRESH_ACTION = "HOME_REFRESH";
        public static final String HOME_REFRESH_PROVINCE_ACTION = "HOME_REFRESH_PROVINCE";

        @Override public void onReceive(Context context, Intent intent) {
            // Both actions have the same effect, and nothing reloads here. For example,
            // HDProvinceSelectorActivity sends HOME_REFRESH_PROVINCE and exits, and the resume
            // that follows rebuilds the fragment.
            if (intent.getAction().equalsIgnoreCase(HOME_REFRESH_ACTION)) {
                msgWhat = 1;
            }

            if (intent.getAction().equalsIgnoreCase(HOME_REFRESH_PROVINCE_ACTION)) {
                msgWhat = 1;
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        if (currFragmentClass != null) {
                            // Creates a fresh instance of the current fragment's class so it loads
                            // its data again; while currFragmentClass is null nothing is replaced.
                            Class<Fragment> classType = (Class<Fragment>) Class.forName(currFragmentClass);
                            currFragment = classType.newInstance();
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currFragment).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Reset for every message, so a single broadcast triggers at most one rebuild.
            msgWhat = -1;
        }
    };

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.city_rl: {
                // On the where-to-go tab the location button opens the province picker; on any
                // other tab it opens the city picker.
                if (HDWhereToGoFragment.class.getName().equals(currFragmentClass)) {
                    Intent intent = new Intent(this, HDProvinceSelectorActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, HDCitySelectorActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.hd_search_clear: {
                mClear.setVisibility(View.GONE);
                // Emptying the field also dismisses the suggestion popup through afterTextChanged.
                mSearchField.setText("");
                break;
            }
        }
    }

    /**
     * Binds one tab's icon to its fragment class name so a click can pass both to choose.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private ImageView icon;
        private String className;

        public MyOnClickListener(ImageView icon, String className) {
            this.icon = icon;
            this.className = className;
        }

        @Override public void onClick(View v) {
            choose(icon, className);
        }
    }

    private class MyOnLongClickListener implements View.OnLongClickListener {

        private String message;

        public MyOnLongClickListener(String message) {
            this.message = message;
        }

        @Override public boolean onLongClick(View v) {
            Toast toast = Toast.makeText(HDMainActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT);
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Places the toast's top-left corner at the bottom edge of the pressed view, 25 px
            // left of the view's left edge.
            toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] - 25, location[1] + v.getHeight());
            toast.show();
            // Returning true consumes the long press, so the tab's click listener does not also
            // switch tabs.
            return true;
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Because the class name equals currFragmentClass, this only re-applies the icon highlight
        // and keeps the current fragment.
        choose(currIcon, currFragmentClass);

        if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
        }
    }
}
