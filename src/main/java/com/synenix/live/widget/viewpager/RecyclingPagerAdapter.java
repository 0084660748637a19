package com.synenix.live.widget.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * PagerAdapter that reuses page views like a list adapter: a page that leaves the pager is kept
 * and handed back to getView as convertView for the next page that is built.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final Deque<View> scrapViews = new ArrayDeque<View>();

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, scrapViews.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        scrapViews.push(view);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Builds or refills the view of a page.
     *
     * @param convertView a page view that left the pager, to refill, or null
     */
    public abstract View getView(int position, View convertView, ViewGroup container);
}
