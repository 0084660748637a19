/*
 * Stand-in for net.lucode.hackware.magicindicator.ViewPagerHelper of the MagicIndicator library,
 * which no registry serves: binds a MagicIndicator to a support ViewPager.
 */
package net.lucode.hackware.magicindicator;

import android.support.v4.view.ViewPager;

/**
 * Binds an indicator to a pager.
 */
public final class ViewPagerHelper {

    private ViewPagerHelper() {
    }

    /**
     * From now on every move of the pager reaches the indicator.
     */
    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
    }
}
