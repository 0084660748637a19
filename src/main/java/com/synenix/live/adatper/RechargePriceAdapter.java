/*
 * Shows recharge options from Consume records as price tiles. Each tile fills in the gold count,
 * price and optional bonus gold using string-resource formats. A record's isCheck flag switches
 * the tile between white text on the chosen background and darker text on the normal background.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.Consume;
import com.qiniu.android.utils.StringUtils;

import java.util.List;

public class RechargePriceAdapter extends BaseAdapter {

    private Context context;
    private List<Consume> consumes;

    public RechargePriceAdapter(Context context, List<Consume> consumes) {
        this.context = context;
        this.consumes = consumes;
    }


    @Override
    public int getCount() {
        return consumes.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the Consume record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceViewHolder holder;
        if (convertView == null) {
            holder = new PriceViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recharge_price, parent, false);
            holder.goldView = (TextView) convertView.findViewById(R.id.tv_gold);
            holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
            holder.sendGoldView = (TextView) convertView.findViewById(R.id.tv_send_gold);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_recharge_price);
            convertView.setTag(holder);
        } else {
            holder = (PriceViewHolder) convertView.getTag();
        }
        // Guards the binding against an empty list; since getCount returns the size, getView is
        // not normally called in that case.
        if (consumes.size() > 0) {
            Consume consume = consumes.get(position);
            // Each string resource is used as a String.format pattern, so its placeholders must
            // match the types the getters return.
            holder.goldView.setText(String.format(context.getString(R.string.gold_count), consume.getGoods_count()));
            holder.priceView.setText(String.format(context.getString(R.string.money_count), consume.getDiscount_price()));
            // The bonus line is hidden when send_good is null, empty or exactly "0"; for example,
            // "50" shows through the send_goods format.
            if (StringUtils.isNullOrEmpty(consume.getSend_good()) || "0".equals(consume.getSend_good())) {
                holder.sendGoldView.setVisibility(View.GONE);
            } else {
                holder.sendGoldView.setVisibility(View.VISIBLE);
                holder.sendGoldView.setText(String.format(context.getString(R.string.send_goods), consume.getSend_good()));
            }
            // All three styling calls depend on isCheck and run on every bind, so a recycled tile
            // never keeps the previous record's selected look.
            holder.goldView.setTextColor(consume.isCheck()
                    ? context.getResources().getColor(R.color.white)
                    : context.getResources().getColor(R.color.text_20));
            holder.priceView.setTextColor(consume.isCheck()
                    ? context.getResources().getColor(R.color.white)
                    : context.getResources().getColor(R.color.text_bc));
            holder.layout.setBackgroundResource(consume.isCheck()
                    ? R.drawable.bg_recharge_dialog_item_choose
                    : R.drawable.bg_recharge_dialog_item_normal);
        }
        return convertView;
    }

    /**
     * Static holder for the tile's three texts and background layout, created once per inflated
     * tile.
     */
    static class PriceViewHolder {
        public TextView goldView, priceView, sendGoldView;
        public LinearLayout layout;
    }
}
