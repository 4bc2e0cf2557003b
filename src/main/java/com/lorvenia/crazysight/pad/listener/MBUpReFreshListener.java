package com.lorvenia.crazysight.pad.listener;

import com.lorvenia.crazysight.pad.widget.MBAbsListView;

/**
 * A pull-down listener that only acts on onRefresh; the pull progress events are ignored, so a
 * caller fills in onRefresh alone.
 */
public abstract class MBUpReFreshListener implements MBAbsListView.OnUpRefreshListener {

    @Override
    public void onMoveBefore(float value) {
    }

    @Override
    public void onMoveAfter(float value) {
    }

    /**
     * This is redeclared abstract so every subclass must supply it, unlike the empty progress
     * hooks.
     */
    @Override
    public abstract void onRefresh();

    @Override
    public void onUnRefresh() {
    }
}
