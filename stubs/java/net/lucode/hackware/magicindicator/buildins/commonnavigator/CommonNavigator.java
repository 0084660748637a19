/*
 * Stand-in for net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator of the
 * MagicIndicator library, which no registry serves: the tab row of a MagicIndicator, with titles
 * in a row and the indicator beneath them, following the pager it is bound to.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs made by a CommonNavigatorAdapter. In adjust mode the titles share the width equally;
 * otherwise they keep their own width and the row scrolls so the current title sits at the scroll
 * pivot.
 */
public class CommonNavigator extends FrameLayout {

    private CommonNavigatorAdapter adapter;
    private boolean adjustMode;
    private float scrollPivotX = 0.5f;

    private HorizontalScrollView scrollView;
    private LinearLayout titleContainer;
    private IPagerIndicator indicator;
    private final List<IPagerTitleView> titles = new ArrayList<>();
    private final List<Rect> titlePositions = new ArrayList<>();

    private int selectedIndex;
    private float lastScrollPosition = -1;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public CommonNavigator(Context context) {
        super(context);
    }

    /**
     * Where the current title's centre is kept, as a fraction of the row's width, when the row
     * scrolls (not in adjust mode).
     */
    public void setScrollPivotX(float scrollPivotX) {
        this.scrollPivotX = scrollPivotX;
    }

    /**
     * Call before setAdapter.
     */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    /**
     * Makes the titles and the indicator, with the first page current.
     */
    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        titles.clear();
        titlePositions.clear();
        selectedIndex = 0;
        if (adapter == null) {
            return;
        }

        FrameLayout layer = new FrameLayout(getContext());
        titleContainer = new LinearLayout(getContext());
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            titles.add(title);
            LinearLayout.LayoutParams params = adjustMode
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            titleContainer.addView((View) title, params);
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            layer.addView((View) indicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        layer.addView(titleContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (adjustMode) {
            scrollView = null;
            addView(layer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setFillViewport(true);
            scrollView.addView(layer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        onPageSelected(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (titleContainer == null) {
            return;
        }
        titlePositions.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View title = titleContainer.getChildAt(i);
            titlePositions.add(new Rect(title.getLeft(), title.getTop(), title.getRight(), title.getBottom()));
        }
        if (indicator != null) {
            indicator.onPositionDataProvide(new ArrayList<>(titlePositions));
        }
        scrollTo(selectedIndex, 0);
    }

    /**
     * The pager moved: the indicator follows, the two titles between which it is tell they are
     * left and entered, and the row scrolls.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (adapter == null) {
            return;
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        int count = titles.size();
        float scrollPosition = position + positionOffset;
        if (positionOffset > 0 && position + 1 < count && lastScrollPosition >= 0
                && scrollPosition != lastScrollPosition) {
            boolean leftToRight = scrollPosition > lastScrollPosition;
            if (leftToRight) {
                titles.get(position).onLeave(position, count, positionOffset, true);
                titles.get(position + 1).onEnter(position + 1, count, positionOffset, true);
            } else {
                titles.get(position + 1).onLeave(position + 1, count, 1 - positionOffset, false);
                titles.get(position).onEnter(position, count, 1 - positionOffset, false);
            }
        }
        lastScrollPosition = scrollPosition;
        scrollTo(position, positionOffset);
    }

    /**
     * The page became current: its title is selected and entered, every other one deselected and
     * left.
     */
    public void onPageSelected(int position) {
        if (adapter == null) {
            return;
        }
        boolean leftToRight = position >= selectedIndex;
        selectedIndex = position;
        int count = titles.size();
        for (int i = 0; i < count; i++) {
            if (i == position) {
                titles.get(i).onEnter(i, count, 1.0f, leftToRight);
                titles.get(i).onSelected(i, count);
            } else {
                titles.get(i).onLeave(i, count, 1.0f, leftToRight);
                titles.get(i).onDeselected(i, count);
            }
        }
        if (indicator != null) {
            indicator.onPageSelected(position);
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                indicator.onPageScrolled(position, 0, 0);
                scrollTo(position, 0);
            }
        }
    }

    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            lastScrollPosition = -1;
        }
        if (indicator != null) {
            indicator.onPageScrollStateChanged(state);
        }
    }

    private void scrollTo(int position, float positionOffset) {
        if (scrollView == null || titlePositions.isEmpty()) {
            return;
        }
        int current = Math.min(position, titlePositions.size() - 1);
        int next = Math.min(position + 1, titlePositions.size() - 1);
        float center = titlePositions.get(current).exactCenterX()
                + (titlePositions.get(next).exactCenterX() - titlePositions.get(current).exactCenterX()) * positionOffset;
        scrollView.scrollTo((int) (center - getWidth() * scrollPivotX), 0);
    }
}
