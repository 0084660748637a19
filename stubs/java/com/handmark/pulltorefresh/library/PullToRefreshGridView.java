/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshGridView of the
 * Android-PullToRefresh library, which no registry serves: a real GridView inside the
 * pull-to-refresh layout of PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh GridView; usable from layouts, where the tag's grid attributes (numColumns,
 * spacing) reach the grid.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new GridView(context, attrs);
    }
}
