/*
 * Serves a list of fragments to a pager by index; the constructor taking only a FragmentManager
 * leaves the list empty, so the count is zero.
 */
package com.synenix.live.adatper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentAdapter extends FragmentPagerAdapter{

	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	public HomeFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public HomeFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}
	
	@Override
	public Fragment getItem(int params) {
		// The index must be below getCount, or the list's get throws.
		return fragments.get(params);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
