/*
 * Search screen whose text field switches between two fragments in one container. A default
 * fragment lays out the server's themes in three columns, and a hint fragment requests suggestions
 * for the typed keyword. Each edit that leaves text shows the hint fragment and sends a suggestion
 * request; empty text shows the default fragment again. The search button or the keyboard's search
 * or Enter key opens SearchResultActivity with mode "search" and the keyword. Tapping a theme
 * opens the theme screen for it.
 */
package com.lorvenia.crazysight.pad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.HintListView;

import hd.com.lorvenia.crazysight.activitys.HDThemeActivity;

import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set either to new instances or to the fragments the manager restored, found by tag.
	 */
	private DefaultFragment mDefaultFragment;
	private HintFragment mHintFragment;
	
	private EditText mSearchField;
	private ImageView mClear;
	private TextView mDoSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		
		findViewById(R.id.back_rl).setOnClickListener(this);
		
		mSearchField = (EditText) findViewById(R.id.search_field);
		setSearchField();
		
		mClear = (ImageView) findViewById(R.id.clear);
		mClear.setOnClickListener(this);
		mDoSearch = (TextView) findViewById(R.id.do_search);
		mDoSearch.setOnClickListener(this);
		
		// Both fragments are added once; a screen made again from its saved state finds the ones it
		// restored by their tags. The hint fragment starts hidden so the default fragment shows
		// first.
		if (savedInstanceState != null) {
			mDefaultFragment = (DefaultFragment) getSupportFragmentManager().findFragmentByTag("default");
			mHintFragment = (HintFragment) getSupportFragmentManager().findFragmentByTag("hint");
			return;
		}
		mDefaultFragment = new DefaultFragment();
		mHintFragment = new HintFragment();
		
		// Both fragments share one container and are switched with hide and show rather than
		// replaced, so each keeps its views between switches.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content, mHintFragment, "hint")
				.hide(mHintFragment)
				.add(R.id.content, mDefaultFragment, "default")
				.commit();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.clear:
			// Clearing the text triggers afterTextChanged with empty text, which hides this button
			// and brings back the default fragment.
			mSearchField.getText().clear();
			break;
		case R.id.do_search:
			search();
			break;
		case R.id.back_rl:
			exit();
			break;
		default:
			break;
		}
	}
	
	private void setSearchField() {
		mSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so each keystroke that leaves text sends a new suggestion
				// request.
				String  keyword = s.toString();
				if (!TextUtils.isEmpty(keyword)) {
					mClear.setVisibility(View.VISIBLE);
					showHint(keyword);
				} else {
					mClear.setVisibility(View.GONE);
					showDefault();
				}
			}
		});
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// With a key event, only ACTION_DOWN goes on, so one Enter press searches once; an
				// IME action arrives with a null event and passes.
				if ((event != null && event.getAction() != KeyEvent.ACTION_DOWN)) {
					return false;
				}
				// Either the keyboard's search action or a hardware Enter starts the search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search();
					return true;
				}
				return false;
			}
		});
	}
	
	private void showDefault() {
		getSupportFragmentManager().beginTransaction()
			.hide(mHintFragment)
			.show(mDefaultFragment)
			.commit();
	}
	
	private void showHint(String keyword) {
		getSupportFragmentManager().beginTransaction()
			.hide(mDefaultFragment)
			.show(mHintFragment)
			.commit();
		// The hint fragment is looked up by its tag; if none is found, the keyword update is
		// skipped.
		HintFragment hint = (HintFragment) getSupportFragmentManager().findFragmentByTag("hint");
		if (hint != null) {
			hint.updateKeyword(keyword);
		}
	}
	
	private void search() {
		String keyword = mSearchField.getText().toString();
		// An empty field starts nothing.
		if (!TextUtils.isEmpty(keyword)) {
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("mode", "search");
			intent.putExtra("keyword", keyword);
			startActivity(intent);
		}
	}
	
	public static class HintFragment extends BaseFragment {

		/**
		 * Set in onCreateView; updateKeyword uses it, so the fragment's view must already be
		 * created when a keyword arrives.
		 */
		private HintListView mHintListView;
		private HintAdapter mAdapter;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.e("loge", "in onCreateView");
			View view = inflater.inflate(R.layout.hint_fragment, container, false);
			mHintListView = (HintListView) view.findViewById(R.id.search_hint);
			if (mHintListView == null) {
				Log.d("loge", "in onCreateView(). mHintListView is null");
			} else {
				Log.d("loge", "in onCreateView(). mHintListView is not null");
			}
			
			return view;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			Log.e("loge", "in onActivityCreated");
			super.onActivityCreated(savedInstanceState);
			mAdapter = new HintAdapter(getActivity());
			mHintListView.setAdapter(mAdapter);
			mHintListView.setOnItemClickListener(mAdapter);
		}
		
		/**
		 * Shows the keyword as the list header, then asks the server for suggestions; each
		 * successful reply replaces the adapter's data with its own list.
		 */
		public void updateKeyword(String keyword) {
			Log.e("loge", "in updateKeyword().");
			mHintListView.showHeader(keyword);
			
			Params params = new Params(getActivity());
			params.put("keyword", keyword);
			HTTPREQ.SIGHT_SUGGEST.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
				
				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					
					// The list's loading state ends before the reply is parsed.
					mHintListView.completeLoad();
					
					List<Sight> data = PojoParser.parseSights(response.toString());
					mAdapter.setData(data);
				}
				
				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
				}
			});
		}
	}
	
	public static class DefaultFragment extends BaseFragment {
		
		/**
		 * Hidden as soon as setThemes runs, even when no themes came back.
		 */
		private FrameLayout progress;
		
		private LinearLayout firstColumn;
		private LinearLayout secondColumn;
		private LinearLayout thirdColumn;
		
		/**
		 * Themes are dealt round-robin over this many columns.
		 */
		private static final int columnCount = 3;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			loadThemes();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.default_fragment, container, false);
			firstColumn = (LinearLayout) view.findViewById(R.id.first_column);
			secondColumn = (LinearLayout) view.findViewById(R.id.second_column);
			thirdColumn = (LinearLayout) view.findViewById(R.id.third_column);
			progress = (FrameLayout) view.findViewById(R.id.default_progress);
			return view;
		}
		
		private void setThemes(List<Sight> themes) {
			progress.setVisibility(View.GONE);
			
			
			if (themes == null || themes.isEmpty()) {
				return;
			}
			
			// For example, with 7 themes, indexes 0, 3 and 6 go to the first column, 1 and 4 to
			// the second, and 2 and 5 to the third.
			for (int i = 0; i < themes.size(); ++i) {
				if (i % columnCount == 0) {
					addView(firstColumn, themes.get(i));
				} else if (i % columnCount == 1) {
					addView(secondColumn, themes.get(i));
				} else {
					addView(thirdColumn, themes.get(i));
				}
			}
		}
		
		private void addView(LinearLayout linearLayout, final Sight sight) {
			// Inflated without a parent, then appended to the chosen column.
			LinearLayout item = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_default_fragment, null);
			
			TextView themeName = (TextView) item.findViewById(R.id.themeName);
			themeName.setText(sight.getThemeName());
			themeName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), HDThemeActivity.class);
					// The theme screen gets the theme's id and name, the current city id, and mode
					// "theme".
					intent.putExtra("theme_id", sight.getThemeId());
					intent.putExtra("theme", sight.getThemeName());
					intent.putExtra("city_id", getMyCityId());
					intent.putExtra("mode", "theme");
					startActivity(intent);
					ViewUtils.setEnterTransition(getActivity());
				}
			});
			
			linearLayout.addView(item);
		}
		
		private void loadThemes() {
	        Params params = new Params(getActivity());
	        // When getMyCityId returns -1, the request carries the device location instead of a
	        // city id.
	        if (getMyCityId() == -1) {
	        	params.putLoc(getActivity());
	        } else {
	        	params.put("city_id", String.valueOf(getMyCityId()));
	        }
	        HTTPREQ.SIGHT_THEME.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
	            @Override
	            protected void onMBRequestSuccess(JSONObject response) {
	                super.onMBRequestSuccess(response);
	                // A screen left before the reply has no activity to show the themes in.
	                if (getActivity() == null) {
	                	return;
	                }
	                List<Sight> themes = PojoParser.parseSights(response.toString());
	                setThemes(themes);
	            }

	            @Override
	            protected void onMBRequestFinish() {
	                super.onMBRequestFinish();
	            }

	            @Override
	            protected void onMBRequestError() {
	                super.onMBRequestError();
	                onNetworkError();
	            }

	        });
	    }
	}
}
