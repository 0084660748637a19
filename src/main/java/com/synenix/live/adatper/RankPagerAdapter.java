/*
 * Feeds a pager from a list of fragments, returning each by its position and counting pages by the
 * list size.
 */
package com.synenix.live.adatper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class RankPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    /**
     * Starts with an empty list, so getCount is 0 until that list holds fragments.
     */
    public RankPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new ArrayList<>();
    }

    public RankPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
        super(fm);
        // Keeps the caller's list by reference rather than copying it.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
