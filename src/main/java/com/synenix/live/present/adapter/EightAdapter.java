/*
 * Backs one page of a gift picker: from the full gift list it keeps only the slice for its page
 * number, at most eight entries, and builds a row view for each. Built views are cached in
 * itemViews by position and returned on later getView calls without being rebound. notifySelected
 * and notifyReset use the same cache to mark one entry through the selected state of its
 * layout_con view. The price label shows the raw price with one suffix, or, in FEMALE mode, the
 * price divided by the configured ratio with another suffix.
 */
package com.synenix.live.present.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.present.bean.Present;
import com.synenix.live.present.widget.PresentPanel.ThemeMode;
import com.synenix.live.present.widget.PresentPanel.UserMode;
import com.synenix.live.util.ImageHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class EightAdapter extends BaseAdapter {
    private Context context;
    private ThemeMode themeMode;
    private UserMode userMode;
    private List<Present> presents;
    private List<View> itemViews;

    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    private final int pageSize = 8;
    private int page;

    public EightAdapter(Context context, ThemeMode themeMode, UserMode userMode, List<Present> originalDatas, int page) {
        this.context = context;
        this.themeMode = themeMode;
        this.userMode = userMode;
        presents = new ArrayList<>();
        itemViews = new ArrayList<>();
        this.page = page;
        // Takes the slice [page×8, page×8+8) clipped to the list, e.g. 20 gifts on page 2 gives
        // indices 16–19, four entries; a page past the end gives none.
        int start = page * pageSize;
        int end = start + pageSize;
        while (start < originalDatas.size() && start < end) {
            presents.add(originalDatas.get(start++));
        }
    }

    /**
     * Marks pos only if its view has already been built. It does not unselect the earlier entry,
     * so notifyReset has to run first to keep a single selection.
     */
    public void notifySelected(int pos) {
        if (selectedPosition != pos && itemViews != null && pos < itemViews.size()) {
            View view = itemViews.get(pos);
            view.findViewById(R.id.layout_con).setSelected(true);
            selectedPosition = pos;
        }
    }

    public void notifyReset() {
        if (itemViews != null && selectedPosition > -1 && selectedPosition < itemViews.size()) {
            View view = itemViews.get(selectedPosition);
            view.findViewById(R.id.layout_con).setSelected(false);
        }
        selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return presents.size();
    }

    @Override
    public Object getItem(int position) {
        return presents.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (itemViews == null) {
            itemViews = new ArrayList<>();
        }
        // A cached view is found by index, which equals the position only if getView first meets
        // positions in order 0, 1, 2, …, because new views are appended.
        if (itemViews.size() > 0 && position < itemViews.size()) {
            view = itemViews.get(position);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_present_item, parent, false);
            if (themeMode == ThemeMode.Light) {
                ((TextView) view.findViewById(R.id.tv_name)).setTextColor(context.getResources().getColor(R.color.text_20));
                ((TextView) view.findViewById(R.id.tv_price)).setTextColor(context.getResources().getColor(R.color.text_70));
            }
            ImageHelper.loadImage(presents.get(position).getImg(),
                    (ImageView) view.findViewById(R.id.iv_icon), R.drawable.ic_present_placehold);
            ((TextView) view.findViewById(R.id.tv_name)).setText(presents.get(position).getName());

            if (userMode == UserMode.FEMALE) {
                String text = convertPrice(presents.get(position).getPrice()) + "元";
                ((TextView) view.findViewById(R.id.tv_price)).setText(text);
            } else {
                String text = presents.get(position).getPrice() + "金币";
                ((TextView) view.findViewById(R.id.tv_price)).setText(text);
            }
            itemViews.add(view);
            // Selects the first gift of the first page as soon as its view exists.
            if (page == 0 && position == 0) {
                notifySelected(0);
            }
        }
        return view;
    }

    /**
     * Divides by the configured ratio and rounds half up to two places, e.g. price 100 with ratio
     * 3 gives 33.333…, then 33.33.
     */
    private double convertPrice(int giftPrice) {
        BigDecimal b1 = new BigDecimal((double) giftPrice / LokApp.getInstance().getUserConfigManager().getRatio());
        return b1.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
