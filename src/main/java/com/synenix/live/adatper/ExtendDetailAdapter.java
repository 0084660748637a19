/*
 * Shows Invite entries in item_invite rows with an avatar, a nickname and two amounts. How the
 * amounts are displayed depends on the app variant and the current user's sex. The amounts arrive
 * as strings and, where converted, are divided by the ratio from the user config manager.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Invite;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.MultiPackgeUtil;

import java.util.List;

public class ExtendDetailAdapter extends BaseAdapter {

    private List<Invite> inviteList;
    private LayoutInflater inflater;

    public ExtendDetailAdapter(Context context, List<Invite> data) {
        this.inviteList = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return inviteList.size();
    }

    @Override
    public Object getItem(int position) {
        return inviteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExtendDetailViewHolder holder;

        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder in the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_invite, parent, false);

            holder = new ExtendDetailViewHolder();

            holder.headView = (ImageView) convertView.findViewById(R.id.tv_header_photo);
            holder.nickView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.goldView = (TextView) convertView.findViewById(R.id.tv_gold);
            holder.drawView = (TextView) convertView.findViewById(R.id.tv_draw);

            convertView.setTag(holder);
        } else {
            holder = (ExtendDetailViewHolder) convertView.getTag();
        }

        if (getCount() > 0) {
            Invite invite = inviteList.get(position);

            ImageHelper.loadCircleImage(invite.getHead_image(), holder.headView, R.drawable.ic_head_male);
            holder.nickView.setText(invite.getNickname());

            // When isYuebei() is true, total_extend is shown as is. Otherwise it is parsed as an
            // int and divided by the ratio using integer division, so "250" with a ratio of 100
            // shows 2. The string must be a whole number and the ratio non-zero.
            if (MultiPackgeUtil.isYuebei()) {
                holder.goldView.setText(invite.getTotal_extend());
            } else {
                int totalExtend = Integer.parseInt(invite.getTotal_extend());
                int totalGold = totalExtend / LokApp.getInstance().getUserConfigManager().getRatio();
                holder.goldView.setText(totalGold + "");
            }

            // Users of sex 1 see total_amount unchanged. Others see "0" unchanged and any other
            // amount divided as a double, so "150" with a ratio of 100 shows 1.5.
            if (AppUser.getInstance().getUser().getSex() == 1) {
                holder.drawView.setText(invite.getTotal_amount());
            } else {
                if (invite.getTotal_amount().equals("0")) {
                    holder.drawView.setText(invite.getTotal_amount());
                } else {
                    double totalExtend = Double.parseDouble(invite.getTotal_amount());
                    double totalEmerald = totalExtend / LokApp.getInstance().getUserConfigManager().getRatio();
                    holder.drawView.setText(totalEmerald + "");
                }
            }
        }

        return convertView;
    }

    private class ExtendDetailViewHolder {
        private ImageView headView;
        private TextView nickView;
        private TextView goldView;
        private TextView drawView;
    }
}
