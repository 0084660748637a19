/*
 * Lists payment methods from PayWayBean records, labelling each row with the record's description
 * and choosing an icon by matching that exact text.
 */
package com.synenix.live.adatper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.PayWayBean;

import java.util.List;

public class PayWayAdapter extends BaseAdapter {

    private List<PayWayBean> payWays;

    /**
     * The list is kept by reference; getCount follows its current size.
     */
    public PayWayAdapter(List<PayWayBean> list) {
        this.payWays = list;
    }

    @Override
    public int getCount() {
        return payWays.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, and getItemId returns 0, so callers read the chosen
        // PayWayBean from their own list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayWayViewHolder holder;
        if (convertView == null) {
            // Inflates with the LokApp application instance because the adapter holds no context
            // of its own.
            convertView = LayoutInflater.from(LokApp.getInstance()).inflate(R.layout.payway_item, parent, false);
            holder = new PayWayViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PayWayViewHolder) convertView.getTag();
        }
        holder.textView.setText(payWays.get(position).getDesc());
        // Exact matches choose the icon: 支付宝 gets ico_zhifu and 微信支付 gets ico_wxzf. Any other
        // text, including null (equals is called on the literal), hides the icon, which also
        // clears one left visible on a recycled row.
        if ("支付宝".equals(payWays.get(position).getDesc())) {
            holder.iconView.setBackgroundResource(R.drawable.ico_zhifu);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if ("微信支付".equals(payWays.get(position).getDesc())) {
            holder.iconView.setBackgroundResource(R.drawable.ico_wxzf);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Looks up the icon and label once, when the row is first inflated.
     */
    private static class PayWayViewHolder {
        ImageView iconView;
        TextView textView;

        public PayWayViewHolder(View convertView) {
            iconView = (ImageView) convertView.findViewById(R.id.iv_pay_way);
            textView = (TextView) convertView.findViewById(R.id.tv_pay_way);
        }
    }
}
