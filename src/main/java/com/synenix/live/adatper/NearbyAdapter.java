/*
 * Shows one NearbyUser per row with avatar, nickname, age, height, distance, a sex-dependent
 * detail line and two greeting views. Both greeting views store the row position as an Integer tag
 * and share clickListener. The listener reads the user back from users by that position. For users
 * with sex 2 the detail line shows bust, unless a config manager exists and reports onMarket,
 * which hides it. For other users it shows monthly income.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class NearbyAdapter extends BaseAdapter {

    private Context context;
    private List<NearbyUser> users;

    public NearbyAdapter(Context context, List<NearbyUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();

    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NearbyHolder holder;
        if (convertView == null) {
            holder = new NearbyHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_nearby_item, parent, false);
            holder.headImage = convertView.findViewById(R.id.iv_near_head);
            holder.nickNameText = convertView.findViewById(R.id.tv_near_nickname);
            holder.changeText = convertView.findViewById(R.id.tv_near_change);
            holder.ageText = convertView.findViewById(R.id.tv_near_age);
            holder.heightText = convertView.findViewById(R.id.tv_near_height);
            holder.distanceText = convertView.findViewById(R.id.tv_near_distance);
            holder.sayHiText = convertView.findViewById(R.id.tv_say_hi);
            holder.sayHiHiedText = convertView.findViewById(R.id.tv_say_hi_hied);
            convertView.setTag(holder);
        } else {
            holder = (NearbyHolder) convertView.getTag();
        }

        if (users.size() > 0) {
            holder.nickNameText.setText(users.get(position).getNickname());
            holder.ageText.setText(users.get(position).getAge());
            holder.heightText.setText(users.get(position).getHeight());
            holder.distanceText.setText(users.get(position).getDistance());
            // The listener casts the tag back to int, so it must stay an Integer, and the row's
            // position is reset on every bind.
            holder.sayHiText.setTag(Integer.valueOf(position));
            holder.sayHiText.setOnClickListener(clickListener);
            holder.sayHiHiedText.setTag(Integer.valueOf(position));
            holder.sayHiHiedText.setOnClickListener(clickListener);
            holder.sayHiHiedText.setVisibility(View.VISIBLE);
            // Corner radius is 8; the user's sex is passed on to the image helper along with the
            // URL.
            ImageHelper.loadRoundImageBy(users.get(position).getHead_image(), holder.headImage, 8,users.get(position).getSex());
            if (users.get(position).getSex() == 2) {
                // If the config manager is null, the condition fails and the bust line is shown.
                if (LokApp.getInstance().getUserConfigManager() != null && LokApp.getInstance().getUserConfigManager().onMarket())
                holder.changeText.setVisibility(View.GONE);
                else {
                    holder.changeText.setText(users.get(position).getBust() + "罩");
                    holder.changeText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.changeText.setText(users.get(position).getIncome() + "/月");
                holder.changeText.setVisibility(View.VISIBLE);
            }
            // Only sayHiText follows can_say_hi; sayHiHiedText is made visible on every bind
            // regardless of state.
            if (users.get(position).getCan_say_hi() == 0)
                holder.sayHiText.setVisibility(View.GONE);
            else holder.sayHiText.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Tapping either view of an already greeted user only shows a toast. Any other click hides
     * the tapped view, marks the user greeted and sends the greeting. The user id must parse as an
     * integer, or Integer.valueOf throws NumberFormatException.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resolves the user from the position recorded at bind time.
            NearbyUser nearbyUser = users.get((int) v.getTag());
            if (nearbyUser.getCan_say_hi() == 0) {
                ApplicationUtil.showToast(context, "已经打过招呼了");
            } else {
                // Only the tapped view is hidden.
                v.setVisibility(View.GONE);
                // Clearing can_say_hi in the model hides sayHiText on later binds and sends any
                // further tap on either view to the toast.
                nearbyUser.setCan_say_hi(0);
                LokApp.getInstance().sayHelloTo(Integer.valueOf(nearbyUser.getId()));
                Log.d("NearbyAdapter->", "onClick: " + nearbyUser.getId());
            }
        }

    };

    /**
     * Caches the row's child views; getView creates it once per inflated row and stores it as the
     * tag.
     */
    static class NearbyHolder {
        public ImageView headImage;
        public TextView nickNameText;
        public TextView changeText;
        public TextView ageText;
        public TextView heightText;
        public TextView distanceText;
        public TextView sayHiText;
        public TextView sayHiHiedText;
    }
}
