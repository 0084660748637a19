/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView of the
 * Android-PullToRefresh library, which no registry serves: a real ListView inside the
 * pull-to-refresh layout of PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView; usable from layouts.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }
}
