package com.synenix.live.widget;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Tab title that flips between its normal and selected colour halfway through a page change,
 * rather than when the change ends.
 */
public class ColorFlipPagerTitleView extends SimplePagerTitleView {
    /**
     * Share of the page change after which the colour flips.
     */
    private static final float CHANGE_PERCENT = 0.5f;

    public ColorFlipPagerTitleView(Context context) {
        super(context);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        setTextColor(leavePercent >= CHANGE_PERCENT ? getNormalColor() : getSelectedColor());
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        setTextColor(enterPercent >= CHANGE_PERCENT ? getSelectedColor() : getNormalColor());
    }

    @Override
    public void onSelected(int index, int totalCount) {
        // The colour has already flipped in onEnter.
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        // The colour has already flipped in onLeave.
    }
}
