/*
 * Hands a ViewPager a fixed list of fragments, where each page position is the list index.
 */
package com.synenix.live.adatper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MemberShipAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public MemberShipAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The raw List is stored as given; getItem throws ClassCastException if an element is not a
     * Fragment.
     */
    public MemberShipAdapter(FragmentManager fm, List fragmentList) {
        super(fm);
        this.fragments = fragmentList;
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
