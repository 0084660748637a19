/*
 * Stand-in for net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
 * of the MagicIndicator library, which no registry serves: makes the titles and the indicator of
 * a CommonNavigator.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Supplies a CommonNavigator's tabs. Title views and the indicator must be Views.
 */
public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    /**
     * @return the indicator, or null for none
     */
    public abstract IPagerIndicator getIndicator(Context context);
}
