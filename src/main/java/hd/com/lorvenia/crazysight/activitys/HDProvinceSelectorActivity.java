/*
 * Lets the user pick a province. On creation it requests the province list and fills a plain text
 * list once the response arrives. A tapped row saves the province's name and id in
 * ProfileConstant, sends two broadcasts and leaves the screen. HDMainActivity's receiver listens
 * for one of them, HOME_REFRESH_PROVINCE, and on its next resume rebuilds its current fragment and
 * relabels the location.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Province;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtil;

import java.util.List;

import org.json.JSONObject;

public class HDProvinceSelectorActivity extends BaseActivity implements View.OnClickListener {

    private ProvinceAdapter mAdapter;

    private ListView mListView;

    @Override protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.select_province);

        findViewById(R.id.back_rl).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("选择省份");

        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new ProvinceAdapter();
        mListView.setAdapter(mAdapter);
        // The adapter is also the list's click listener, so it reads its own province list when a
        // row is picked.
        mListView.setOnItemClickListener(mAdapter);
        ViewUtil.setEmptyView(this, mListView, R.layout.empty_progress);

        loadProvinces();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_rl:
                exit();
                break;
        }
    }

    private void loadProvinces() {
        // The request carries no parameters. Until it succeeds the adapter reports no rows.
        HTTPREQ.PROVINCE_LIST.execute("", null, new MBJsonHttpResponseHandler(this) {
            @Override protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                List<Province> ps = PojoParser.parseProvinces(response.toString());
                mAdapter.setProvinces(ps);
            }
        });
    }

    public class ProvinceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List<Province> mProvinces;

        @Override public int getCount() {
            // The list is null until the response is parsed, so this returns zero rather than
            // throwing.
            return mProvinces == null ? 0 : mProvinces.size();
        }

        public void setProvinces(List<Province> ps) {
            mProvinces = ps;
            notifyDataSetChanged();
        }

        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are already styled; only new rows get the background, text size,
            // padding and color.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(getApplicationContext());
                view.setBackgroundResource(R.drawable.selector_normal_bg);
                view.setTextSize(22F);
                view.setPadding(30, 30, 30, 30);
                view.setTextColor(Color.BLACK);
            }

            // The position is always below getCount, so it indexes a loaded list.
            view.setText(mProvinces.get(position).name);

            return view;
        }

        /** Stores the chosen province, notifies listeners and closes the screen. */
        @Override public void onItemClick(AdapterView parent, View view, int pos, long id) {
            Province p = mProvinces.get(pos);
            ProfileConstant.getInstance(HDProvinceSelectorActivity.this).setMyProvinceName(p.name);
            ProfileConstant.getInstance(HDProvinceSelectorActivity.this).setMyProvinceId(p.id);
            // This action string equals HDMainActivity's HOME_REFRESH_PROVINCE_ACTION, which makes
            // the main screen mark its fragment for rebuilding.
            sendBroadcast(new Intent("HOME_REFRESH_PROVINCE"));
            sendBroadcast(new Intent("ACTION_PROVINCE_CHANGED"));
            // Exits only after the profile is updated, so the main screen's onResume reads the new
            // province name.
            exit();
        }
    }

}
