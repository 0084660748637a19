package com.synenix.live.widget.swipelayout.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for lists of SwipeLayout rows: a row view is built once by generateView and filled by
 * fillValues every time it is shown, including the open or closed state of its SwipeLayout.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    /**
     * @return the id of the SwipeLayout within the row at position
     */
    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Builds a new row view; it is filled by fillValues afterwards.
     */
    public abstract View generateView(int position, ViewGroup parent);

    /**
     * Fills a row view, new or reused, for position.
     */
    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        fillValues(position, view);
        return view;
    }
}
