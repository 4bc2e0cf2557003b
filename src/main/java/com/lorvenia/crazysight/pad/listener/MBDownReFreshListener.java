package com.lorvenia.crazysight.pad.listener;

import android.view.View;

/**
 * Pull-up ("load more") listener of MBAbsListView; it is handed the list's footer view.
 */
public interface MBDownReFreshListener {
    /**
     * The view passed in is the footer of the list that was pulled up.
     */
    public void onRefresh(View view);
}
