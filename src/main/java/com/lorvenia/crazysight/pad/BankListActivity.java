/*
 * Shows a list of bank names fetched by the BANK_LIST request and returns the tapped name to the
 * caller. onCreate wires the back button, sets a progress view as the list's empty view and starts
 * the load. A successful response is parsed into strings and appended to the adapter. On a request
 * error, the base class's network probe runs and the list is swapped for a refresh view, whose tap
 * calls reloadData to restore the list and load again. Tapping an item sets RESULT_OK with the
 * name under the "bank" extra before exiting.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.PojoParser;

import java.util.List;

import org.json.JSONObject;

public class BankListActivity extends BaseActivity implements View.OnClickListener {
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;

	@Override
    protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.bank_list_activity);

		findViewById(R.id.back_rl).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText("发卡银行");

        mListView = (ListView)findViewById(R.id.bank_list);

		View view = findViewById(R.id.empty_progress);
		// The progress view shows while the adapter is empty, so it works as the loading indicator
		// until names arrive.
		mListView.setEmptyView(view);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent();
				// The extra holds the display string at the tapped position, so the caller gets
				// the bank name itself.
				intent.putExtra("bank", mAdapter.getItem(i));
				setResult(RESULT_OK, intent);
				exit();
			}
		});
		loadBankList();
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// Brings the list and its progress view back before the new request, so loading shows
		// again instead of the refresh view.
		hideRefreshView(mListView);
		loadBankList();
	}

	@Override
    public void onClick(View v) {
		if(v.getId() == R.id.back_rl){
			exit();
		}
	}

	private void loadBankList() {
		HTTPREQ.BANK_LIST.execute("", null, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);

				List<String> list = PojoParser.parseStringList(response.toString());
				// Names are appended without clearing the adapter first, each in parse order.
				for(String s : list){
					mAdapter.add(s);
				}
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				showRefreshView(mListView);
			}

			@Override
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();

			}
		});
	}
}
