/*
 * Shows a dialog with four ranking pages, one per key in rankKeys, which the user switches by
 * swiping a ViewPager or tapping one of four tab labels. The caller passes JSON text through
 * newInstance. onCreate reads it back from the arguments, onCreateView builds the tabs and the
 * page listener, and onViewCreated parses the JSON into one page view per key. Page position is
 * the shared index: pages 0–3, the tab numbering in onClick and selectTab, and the offset in
 * moveIndicator all follow the same order. An indicator bar under the tabs is sized to the first
 * tab once layout is done, then slid as pages scroll.
 */
package com.synenix.live.present;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankDialog extends DialogFragment implements View.OnClickListener {

    /**
     * JSON object text taken from the arguments; it stays null when no arguments were set, and
     * then the pager gets no adapter.
     */
    private String rankType;
    /**
     * Left offset of the indicator under the first tab, set to 16dp in pixels in onCreateView
     * before any scroll callback can use it.
     */
    private int margin = 0;
    /**
     * This order sets page order: key i becomes pager page i, so it must match the tab numbering
     * in onClick and selectTab.
     */
    private String[] rankKeys = {"day_rank", "week_rank", "month_rank", "all_rank"};

    /**
     * Gap view between tabs; its width is part of the step from one tab to the next in
     * moveIndicator.
     */
    private View space;
    private View indicator;

    private TextView dayText;
    private TextView weekText;
    private TextView monthText;
    private TextView totalText;

    private ViewPager pager;
    private RankPagesAdapter adapter;

    /**
     * The text is stored in the fragment arguments, so onCreate can read it back when the system
     * re-creates the fragment.
     */
    public static RankDialog newInstance(String rankType) {
        RankDialog dialog = new RankDialog();
        Bundle args = new Bundle();
        args.putString("RANK", rankType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        if (getArguments() != null) {
            rankType = getArguments().getString("RANK");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.getWindow().setWindowAnimations(R.style.rank);

        // Converted once here; moveIndicator adds it to every offset so that page 0 lines up with
        // the first tab.
        margin = ApplicationUtil.dip2px(16);

        View view = inflater.inflate(R.layout.layout_rank, container, false);
        dayText = (TextView) view.findViewById(R.id.tv_day);
        weekText = (TextView) view.findViewById(R.id.tv_week);
        monthText = (TextView) view.findViewById(R.id.tv_month);
        totalText = (TextView) view.findViewById(R.id.tv_total);
        indicator = view.findViewById(R.id.indicator);
        space = view.findViewById(R.id.space);

        pager = (ViewPager) view.findViewById(R.id.vp);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A zero offset comes when a page settles. The indicator is then placed exactly
                // under the settled page's tab.
                if (positionOffset == 0f || positionOffsetPixels == 0) {
                    moveIndicator(position, 0f);
                    return;
                }
                // Between pages the fraction moves the indicator proportionally, e.g. position 1
                // with offset 0.5 puts it halfway between the second and third tabs.
                moveIndicator(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        dayText.setOnClickListener(this);
        weekText.setOnClickListener(this);
        monthText.setOnClickListener(this);
        totalText.setOnClickListener(this);

        // Registered before the view is attached; the width is applied on the first layout pass.
        initIndicatorWidth();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (rankType != null) {
            try {
                // A missing or non-array key gives that page the no-data text. A null rankType
                // leaves the pager empty.
                JSONObject jsonObject = new JSONObject(rankType);
                List<View> views = new ArrayList<>();

                // Every key yields a page, even a missing one, so the pager has four pages
                // whenever parsing succeeds.
                for (int i = 0; i < rankKeys.length; i++) {
                    JSONArray jsonArray = jsonObject.optJSONArray(rankKeys[i]);
                    views.add(createPageView(jsonArray));
                }

                adapter = new RankPagesAdapter(views);
                pager.setAdapter(adapter);
                pager.setCurrentItem(0);
            } catch (JSONException e) {
                // Text that is not a JSON object leaves the pager without an adapter, so no page
                // is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * The tab width is zero until layout, so the first global layout callback copies dayText's
     * width to the indicator. The listener then removes itself so later layouts do not reset the
     * params. Only the first tab is measured, so the indicator matches the other tabs only if they
     * are the same width.
     */
    private void initIndicatorWidth() {
        dayText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = dayText.getWidth();

                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                l.width = width;
                indicator.setLayoutParams(l);

                // removeOnGlobalLayoutListener exists from API 16; older releases only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    dayText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    dayText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Sets the left margin to margin + (gap width + indicator width) × (position + offset), so
     * tabs and gaps are taken to alternate with equal widths. Example: margin 48px, gap 30px,
     * indicator 100px, position 2, offset 0.25 gives 48 + 130 × 2.25 = 340.5, cast to 340px.
     */
    private void moveIndicator(int position, float positionOffset) {
        int distance = space.getWidth();
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        l.leftMargin = (int) (margin + (distance + l.width) * (position + positionOffset));
        indicator.setLayoutParams(l);
    }

    /**
     * Builds one page as a vertical list with one row per JSON object in the array, numbered by
     * array index plus one. Entries that are not objects are skipped but still use up an index, so
     * [obj, 5, obj] gives rows 1 and 3. A null or empty array, or one with no objects, gets a
     * single centered placeholder text that fills the page.
     */
    private View createPageView(JSONArray jsonArray) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (jsonArray != null) {
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rank_item, linearLayout, false);
                    TextView textViewNum = (TextView) view.findViewById(R.id.tv_num);
                    TextView textViewName = (TextView) view.findViewById(R.id.tv_name);
                    ImageView imageViewAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
                    String headUrl = obj.optString("head_image");
                    ImageHelper.loadCircleImage(headUrl, imageViewAvatar, R.drawable.ic_head_male);
                    textViewNum.setText(String.valueOf(i + 1));
                    textViewName.setText(obj.optString("nickname"));
                    linearLayout.addView(view);
                }
            }
        }

        if (linearLayout.getChildCount() == 0) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText("暂无数据~");
            textView.setTextSize(16);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_66));
            linearLayout.addView(textView);
        }
        return linearLayout;
    }

    /**
     * Resets all four tabs to the normal color, then colors the one at position; a position
     * outside 0–3 leaves all four in the normal color.
     */
    private void selectTab(int position) {
        int gray = ContextCompat.getColor(getContext(), R.color.text_66);
        int orange = ContextCompat.getColor(getContext(), R.color.text_pink);
        dayText.setTextColor(gray);
        weekText.setTextColor(gray);
        monthText.setTextColor(gray);
        totalText.setTextColor(gray);
        switch (position) {
            case 0:
                dayText.setTextColor(orange);
                break;
            case 1:
                weekText.setTextColor(orange);
                break;
            case 2:
                monthText.setTextColor(orange);
                break;
            case 3:
                totalText.setTextColor(orange);
                break;
        }
    }

    /**
     * Only moves the pager; when the page changes, the pager's listener callbacks update the tab
     * color and the indicator.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_day:
                pager.setCurrentItem(0);
                break;
            case R.id.tv_week:
                pager.setCurrentItem(1);
                break;
            case R.id.tv_month:
                pager.setCurrentItem(2);
                break;
            case R.id.tv_total:
                pager.setCurrentItem(3);
                break;
        }
    }

    /**
     * Serves the prebuilt page views. The list keeps every view, so a page removed by destroyItem
     * is added again unchanged when the pager needs it.
     */
    private class RankPagesAdapter extends PagerAdapter {

        private List<View> pages;

        RankPagesAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (pages != null) {
                view = pages.get(position);
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The key returned by instantiateItem is the view itself, so an identity check matches
            // it.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
