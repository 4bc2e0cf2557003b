package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;

/**
 * Suggestion list whose header row shows the keyword being looked up, with a spinner, until the
 * suggestions arrive. The header is not selectable and counts as position 0 in item clicks.
 */
public class HintListView extends ListView {

    private View mHeader;
    private View mHeaderContent;
    private TextView mHeaderText;

    public HintListView(Context context) {
        super(context);
        init(context);
    }

    public HintListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HintListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mHeader = LayoutInflater.from(context).inflate(R.layout.hint_list_header, this, false);
        mHeaderContent = mHeader.findViewById(R.id.hint_header_content);
        mHeaderText = (TextView) mHeader.findViewById(R.id.hint_header_text);
        // Added with no data and not selectable, yet clicks still count it as position 0. Adapters
        // must subtract getHeaderViewsCount().
        addHeaderView(mHeader, null, false);
    }

    public void showHeader(String keyword) {
        mHeaderText.setText("正在搜索“" + keyword + "”");
        mHeaderContent.setVisibility(View.VISIBLE);
    }

    public void completeLoad() {
        // Only the content is hidden; the header row stays, so item positions keep their offset of
        // one.
        mHeaderContent.setVisibility(View.GONE);
    }
}
