/*
 * Shows one ranking category as a pager of lists, one page per key in rankTypes, fetched from the
 * ranking endpoint with the category's type sent as sub_type. The type is read from the arguments
 * set by getInstance when the view is created. A request needs both views and visibility:
 * onCreateView loads if setUserVisibleHint already reported visible, otherwise setUserVisibleHint
 * loads once viewsReady is set. onRankLoaded rebuilds every page through ViewListAdapter. Page
 * changes recolour the tabs and slide the indicator's left margin, which onResume puts back from
 * indicatorOffset.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.R;
import com.synenix.live.adatper.RankItemAdapter;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.MultiPackgeUtil;
import com.synenix.live.widget.CircleLoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Response keys read in order by onRankLoaded; key i becomes pager page i, so the order must
     * match the tab order used by onClick and updateTabColors (day, month, all).
     */
    private static final String[] rankTypes;

    private TextView tvDay;
    private TextView tvMonth;
    private TextView tvAll;
    private ViewPager pager;
    private View indicator;
    /**
     * Left margin in pixels of the indicator on page 0, also added as the gap per page step; zero
     * until ensureIndicatorMargin sets it to 15dp.
     */
    private int baseIndicatorMargin = 0;
    /**
     * Last margin computed by moveIndicator, kept so onResume can restore the indicator where
     * scrolling left it; zero means it has not moved.
     */
    private int indicatorOffset = 0;

    private int currentPage = 0;

    private CircleLoadingDialog loadingDialog;
    /**
     * Latest value passed to setUserVisibleHint, read by onCreateView to decide whether to load
     * right away.
     */
    private boolean visibleToUser;
    private boolean viewsReady;

    private int type;

    static {
        // The third key is added only when isYuebei is true, matching initViews, which shows tvAll
        // only in that case.
        if (MultiPackgeUtil.isYuebei())
            rankTypes = new String[]{"day_rank", "month_rank", "all_rank"};
        else
            rankTypes = new String[]{"day_rank", "month_rank"};
    }

    public RankInfoFragment() {
    }

    /**
     * The type is stored in the arguments so the framework can restore it when it recreates the
     * fragment; onCreateView reads it back.
     */
    public static RankInfoFragment getInstance(int type) {
        RankInfoFragment fragment = new RankInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_info, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
        }

        initViews(view);

        // Covers setUserVisibleHint(true) arriving before the view existed, when loadRank was
        // skipped because viewsReady was still false.
        if (visibleToUser) {
            loadRank();
        }
        return view;
    }

    private void initViews(View v) {
        tvDay = (TextView) v.findViewById(R.id.tv_day);
        tvMonth = (TextView) v.findViewById(R.id.tv_month);
        tvAll = (TextView) v.findViewById(R.id.tv_all);
        indicator = v.findViewById(R.id.v_indicator);
        pager = (ViewPager) v.findViewById(R.id.vp_rank_info);

        tvAll.setVisibility(MultiPackgeUtil.isYuebei() ? View.VISIBLE : View.GONE);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Callbacks at an exact page position are skipped, so the indicator moves only
                // while a drag or settle is under way.
                if (positionOffset == 0 || positionOffsetPixels == 0)
                    return;

                moveIndicator(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initIndicator();
        tvDay.setOnClickListener(this);
        tvMonth.setOnClickListener(this);
        tvAll.setOnClickListener(this);

        // Set last, so setUserVisibleHint calls loadRank only once every view and listener above
        // exists.
        viewsReady = true;
    }

    private void loadRank() {
        showLoading();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // The type is sent as text, e.g. type 2 becomes sub_type "2".
        params.put("sub_type", type + "");
        AppAsyncHttpHelper.httpsGet("/app/index/ranking.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean result, Object jret) {
                onRankLoaded(result, (JSONObject) jret);
            }
        });
    }

    /**
     * Checks the reply in three steps (transport result, code 200, data.result 1) and stops at the
     * first failure with a toast; only then are the pages rebuilt.
     */
    private void onRankLoaded(boolean result, JSONObject jret) {
        AppLog.e("aaa", "rank--->" + jret);
        // The dialog is dismissed before the isAdded check, so it closes even when the fragment
        // was detached while the request ran.
        hideLoading();
        if (!isAdded()) {
            return;
        }
        if (!result) {
            ApplicationUtil.showToast(getActivity(), "网络连接不可用");
            return;
        }

        if (jret.optInt("code") != 200) {
            ApplicationUtil.showToast(getActivity(), jret.optString("desc"));
            return;
        }

        JSONObject data = jret.optJSONObject("data");
        if (data == null || data.optInt("result") != 1) {
            ApplicationUtil.showToast(getActivity(), jret.optString("desc"));
            return;
        }

        List<View> views = new ArrayList<>();
        String key;
        JSONArray array;
        // Every key yields a page, even a missing or empty list, which gets the empty-state
        // layout; this keeps page indexes aligned with the tabs.
        for (int i = 0, n = rankTypes.length; i < n; i++) {
            key = rankTypes[i];
            array = data.optJSONArray(key);
            if (array == null || array.length() <= 0) {
                views.add(LayoutInflater.from(getActivity()).inflate(R.layout.rank_info_empty, null, false));
                continue;
            }

            ListView listView = new ListView(getActivity());
            listView.setDivider(null);
            listView.setAdapter(new RankItemAdapter(getActivity(), array, type));
            views.add(listView);
        }

        ViewListAdapter adapter = new ViewListAdapter(views);
        pager.setAdapter(adapter);
        // Returns to the page the user was on, since each reload installs a new adapter.
        pager.setCurrentItem(currentPage);
        updateTabColors(currentPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the indicator position saved during the last scroll.
        if (indicatorOffset != 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicator.getLayoutParams();
            lp.leftMargin = indicatorOffset;
            indicator.setLayoutParams(lp);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        // Reloads on every switch to visible, not only the first, once views exist.
        if (viewsReady && isVisibleToUser)
            loadRank();
    }

    /**
     * Resets all three tabs to text_70, then gives the selected one text_20; a position outside 0
     * to 2 leaves every tab in the base colour.
     */
    private void updateTabColors(int position) {
        int color0 = ContextCompat.getColor(getActivity(), R.color.text_70);
        int color1 = ContextCompat.getColor(getActivity(), R.color.text_20);

        tvDay.setTextColor(color0);
        tvMonth.setTextColor(color0);
        tvAll.setTextColor(color0);

        switch (position) {
            case 0:
                tvDay.setTextColor(color1);
                break;
            case 1:
                tvMonth.setTextColor(color1);
                break;
            case 2:
                tvAll.setTextColor(color1);
                break;
        }
    }

    private void initIndicator() {
        ensureIndicatorMargin();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        lp.leftMargin = baseIndicatorMargin;
        indicator.setLayoutParams(lp);
    }

    private void moveIndicator(int position, float offset) {
        ensureIndicatorMargin();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        // The indicator starts one gap in and moves one width plus one gap per page. E.g. with a
        // 30px gap and a 60px width, position 0 at offset 0.5 gives 30 + 0.5 × 90 = 75px; adding
        // 0.5 rounds to the nearest pixel before the int cast.
        lp.leftMargin = (int) ((baseIndicatorMargin + (position + offset) * (lp.width + baseIndicatorMargin)) + 0.5);
        indicatorOffset = lp.leftMargin;
        indicator.setLayoutParams(lp);
    }

    private void ensureIndicatorMargin() {
        // Computed on first use and reused after that; any non-positive value counts as not yet
        // computed.
        if (baseIndicatorMargin <= 0)
            baseIndicatorMargin = ApplicationUtil.dip2px(15.0F);
    }

    @Override
    public void onClick(View v) {
        // Tabs map to pages 0 to 2 in rankTypes order; the page listener then updates the colours
        // and currentPage.
        switch (v.getId()) {
            case R.id.tv_day:
                pager.setCurrentItem(0);
                break;
            case R.id.tv_month:
                pager.setCurrentItem(1);
                break;
            case R.id.tv_all:
                pager.setCurrentItem(2);
                break;
        }
    }

    /**
     * The dialog is created once and reused across reloads; it cannot be cancelled, so it stays
     * until hideLoading runs from the response callback.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new CircleLoadingDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Pager adapter over prebuilt views: instantiateItem attaches the view at a position and
     * returns it as the page key, isViewFromObject compares by identity, and destroyItem detaches
     * it.
     */
    private class ViewListAdapter extends PagerAdapter {
        private List<View> views;

        ViewListAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return views == null ? 0 : views.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (views != null) {
                View v = views.get(position);
                container.addView(v);
                return v;
            }
            return null;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
