/*
 * Stand-in for net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator of
 * the MagicIndicator library, which no registry serves: the mark under the current tab, moved by
 * CommonNavigator.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * The mark that follows the current tab. The views returned by CommonNavigatorAdapter.getIndicator
 * implement it.
 */
public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /**
     * Bounds of each title in the indicator's coordinates, after each layout.
     */
    void onPositionDataProvide(List<Rect> titlePositions);
}
