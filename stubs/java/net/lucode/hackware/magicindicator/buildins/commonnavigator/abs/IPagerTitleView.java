/*
 * Stand-in for net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView of
 * the MagicIndicator library, which no registry serves: what CommonNavigator tells a tab title as
 * the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A tab title. CommonNavigator calls these on the main thread as its ViewPager moves.
 */
public interface IPagerTitleView {

    /**
     * The title's page became the current page.
     */
    void onSelected(int index, int totalCount);

    /**
     * Another page became the current page.
     */
    void onDeselected(int index, int totalCount);

    /**
     * The pager moves away from this title's page; leavePercent goes from 0 to 1.
     *
     * @param leftToRight true when the pager moves towards the next page
     */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /**
     * The pager moves towards this title's page; enterPercent goes from 0 to 1.
     *
     * @param leftToRight true when the pager moves towards the next page
     */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
