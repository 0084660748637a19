/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView of the
 * Android-PullToRefresh library, which no registry serves: a real ListView inside the
 * pull-to-refresh layout of PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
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

    /**
     * Like the library's list (its "list view extras"), the list holds a header row, where the
     * library keeps its loading header, before the rows; item positions count it.
     */
    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }
}
