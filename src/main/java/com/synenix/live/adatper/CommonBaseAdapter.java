package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items. Subclasses write getView, reading their item from data and
 * inflating rows with inflater. The list is held by reference, so changes to it show after
 * notifyDataSetChanged.
 */
public abstract class CommonBaseAdapter<T> extends BaseAdapter {

    protected List<T> data;
    protected LayoutInflater inflater;

    public CommonBaseAdapter(List<T> data, Context context) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
