/*
 * Hosts the ranking categories as child fragments in a ViewPager below a row of tab labels.
 * initViews creates a RankInfoFragment for each category type, hands them to RankPagerAdapter
 * through the child fragment manager, and links tabs and pages both ways. A tab click jumps to its
 * page without animation, and a page selection recolours the tabs. Each child fetches its own data
 * when it becomes visible.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.adatper.RankPagerAdapter;
import com.synenix.live.util.MultiPackgeUtil;

import java.util.ArrayList;
import java.util.List;

public class RankListFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvStar;
    private TextView tvFortune;
    private TextView tvPopular;

    private TextView tvChatMost;

    private ViewPager pager;
    /**
     * Child pages, created in initViews with type arguments 2, 1, 3 and 6; the last exists only
     * when isYuebei is false.
     */
    private RankInfoFragment popularFragment;

    private RankInfoFragment fortuneFragment;

    private RankInfoFragment chatMostFragment;

    private RankInfoFragment sixthRankFragment;

    private List<Fragment> fragments;
    private RankPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_list, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View v) {
        pager = (ViewPager) v.findViewById(R.id.vp_rank_list);
        tvStar = (TextView) v.findViewById(R.id.tv_star);
        tvFortune = (TextView) v.findViewById(R.id.tv_fortune);
        tvPopular = (TextView) v.findViewById(R.id.tv_popular);
        tvChatMost = (TextView) v.findViewById(R.id.tv_chat_most);

        popularFragment = RankInfoFragment.getInstance(2);
        fortuneFragment = RankInfoFragment.getInstance(1);
        chatMostFragment = RankInfoFragment.getInstance(3);

        // The order of this list sets the page index: page 0 has type 2, page 1 type 1, page 2
        // type 3, and page 3, if added, type 6.
        fragments = new ArrayList<>();
        fragments.add(popularFragment);
        fragments.add(fortuneFragment);
        fragments.add(chatMostFragment);

        // The fourth page and its visible tab are added only when isYuebei is false; otherwise
        // there are three pages and tvChatMost keeps the visibility set by its layout.
        if (!MultiPackgeUtil.isYuebei()) {
            sixthRankFragment = RankInfoFragment.getInstance(6);
            fragments.add(sixthRankFragment);
            tvChatMost.setVisibility(View.VISIBLE);
        }

        // getChildFragmentManager ties the page fragments to this fragment's lifecycle rather than
        // the activity's.
        pagerAdapter = new RankPagerAdapter(getChildFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tvStar.setOnClickListener(this);
        tvFortune.setOnClickListener(this);
        tvPopular.setOnClickListener(this);
        tvChatMost.setOnClickListener(this);
    }

    /**
     * All four tabs get text_70, then the selected index gets text_20; any other index leaves all
     * four in the base colour.
     */
    private void updateTabColors(int position) {
        int color0 = ContextCompat.getColor(getActivity(), R.color.text_70);
        int color1 = ContextCompat.getColor(getActivity(), R.color.text_20);

        tvStar.setTextColor(color0);
        tvFortune.setTextColor(color0);
        tvPopular.setTextColor(color0);
        tvChatMost.setTextColor(color0);

        switch (position) {
            case 0:
                tvStar.setTextColor(color1);
                break;
            case 1:
                tvFortune.setTextColor(color1);
                break;
            case 2:
                tvPopular.setTextColor(color1);
                break;
            case 3:
                tvChatMost.setTextColor(color1);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_star:
                // Passing false jumps straight to the page without the scroll animation.
                pager.setCurrentItem(0, false);
                break;
            case R.id.tv_fortune:
                pager.setCurrentItem(1, false);
                break;
            case R.id.tv_popular:
                pager.setCurrentItem(2, false);
                break;
            case R.id.tv_chat_most:
                // Page 3 exists only when sixthRankFragment was added; ViewPager clamps an index
                // past the last page.
                pager.setCurrentItem(3, false);
                break;
        }
    }
}
