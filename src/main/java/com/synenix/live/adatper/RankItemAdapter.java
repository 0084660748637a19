/*
 * Renders a ranking from a JSONArray of user objects, one row per entry, showing position + 1 as
 * the rank. The first row is taller, with a larger avatar, a first-place ring and small text
 * margins. Rows two and three use normal sizes with their own rings, and later rows hide the ring.
 * Every row shows avatar, nickname, ID, a score in a bundled font and a unit label chosen by
 * rankType. Tapping the avatar or nickname goes to openUserDetails, which opens
 * UserDetailsActivity only when the entry's sex differs from the signed-in user's.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.UserDetailsActivity;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; each row indexes straight into it.
     */
    private JSONArray rankArray;
    private LayoutInflater inflater;
    /**
     * Picks the unit label: 3 gives 人气, 6 gives 小时, any other value gives 金币.
     */
    private int rankType;

    public RankItemAdapter(Context context, JSONArray objects, int rankType) {
        this.context = context;
        this.rankArray = objects;
        inflater = LayoutInflater.from(context);
        this.rankType = rankType;
    }

    @Override
    public int getCount() {
        return rankArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null instead of throwing when the entry is missing or is not an
        // object.
        return rankArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RankViewHolder holder;
        // Captured by the two click listeners below. Those listeners are replaced on every bind,
        // so they always point at this position's user.
        final JSONObject user = rankArray.optJSONObject(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_rank, parent, false);
            holder = new RankViewHolder();
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_rank_item);
            holder.rankView = (TextView) convertView.findViewById(R.id.tv_num);
            holder.headerPhoto = (ImageView) convertView.findViewById(R.id.tv_header_photo);
            holder.circleView = convertView.findViewById(R.id.view_circle);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.idView = (TextView) convertView.findViewById(R.id.tv_id);
            holder.scoreView = (TextView) convertView.findViewById(R.id.tv_score);
            holder.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
            convertView.setTag(holder);
        } else {
            holder = (RankViewHolder) convertView.getTag();
        }

        // Pixel sizes from dip2px: 90 and 72 for the first and other row heights, 52 and 40 for
        // the avatar sides, 3 for the first row's text margins.
        int first = ApplicationUtil.dip2px(90);
        int common = ApplicationUtil.dip2px(72);

        int headerWidth = ApplicationUtil.dip2px(52);
        int normalWidth = ApplicationUtil.dip2px(40);

        int margin = ApplicationUtil.dip2px(3);

        // Every layout property changed for the first row is set again in the else branch, since a
        // recycled view keeps the values of its last position.
        if (position == 0) {
            AbsListView.LayoutParams itemParams = (AbsListView.LayoutParams) holder.rootLayout.getLayoutParams();
            itemParams.height = first;
            holder.rootLayout.setLayoutParams(itemParams);

            RelativeLayout.LayoutParams headerPhotoParams = (RelativeLayout.LayoutParams) holder.headerPhoto.getLayoutParams();
            headerPhotoParams.width = headerWidth;
            headerPhotoParams.height = headerWidth;
            holder.headerPhoto.setLayoutParams(headerPhotoParams);
            // The ring view receives the same params object as the avatar, so both share one width
            // and height.
            holder.circleView.setLayoutParams(headerPhotoParams);
            holder.circleView.setBackgroundResource(R.drawable.stroke_cycle_rank_1);
            holder.circleView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams nicknameParams = (RelativeLayout.LayoutParams) holder.nicknameView.getLayoutParams();
            // Adds a top margin to the nickname and, below, a bottom margin to the ID; other rows
            // reset both to 0.
            nicknameParams.setMargins(nicknameParams.leftMargin, margin, nicknameParams.rightMargin, nicknameParams.bottomMargin);
            holder.nicknameView.setLayoutParams(nicknameParams);

            RelativeLayout.LayoutParams idParams = (RelativeLayout.LayoutParams) holder.idView.getLayoutParams();
            idParams.setMargins(idParams.leftMargin, idParams.topMargin, idParams.rightMargin, margin);
            holder.idView.setLayoutParams(idParams);
        } else {
            AbsListView.LayoutParams itemParams = (AbsListView.LayoutParams) holder.rootLayout.getLayoutParams();
            itemParams.height = common;
            holder.rootLayout.setLayoutParams(itemParams);

            RelativeLayout.LayoutParams headerPhotoParams = (RelativeLayout.LayoutParams) holder.headerPhoto.getLayoutParams();
            headerPhotoParams.width = normalWidth;
            headerPhotoParams.height = normalWidth;
            holder.headerPhoto.setLayoutParams(headerPhotoParams);
            holder.circleView.setLayoutParams(headerPhotoParams);

            RelativeLayout.LayoutParams nicknameParams = (RelativeLayout.LayoutParams) holder.nicknameView.getLayoutParams();
            nicknameParams.setMargins(nicknameParams.leftMargin, 0, nicknameParams.rightMargin, nicknameParams.bottomMargin);
            holder.nicknameView.setLayoutParams(nicknameParams);

            RelativeLayout.LayoutParams idParams = (RelativeLayout.LayoutParams) holder.idView.getLayoutParams();
            idParams.setMargins(idParams.leftMargin, idParams.topMargin, idParams.rightMargin, 0);
            holder.idView.setLayoutParams(idParams);
            // Positions 1 and 2 get the second and third ring drawables. From position 3 on the
            // ring is INVISIBLE, so it still keeps its space in the layout.
            if (position == 1) {
                holder.circleView.setBackgroundResource(R.drawable.stroke_cycle_rank_2);
                holder.circleView.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                holder.circleView.setBackgroundResource(R.drawable.stroke_cycle_rank_3);
                holder.circleView.setVisibility(View.VISIBLE);
            } else if (position > 2) {
                holder.circleView.setVisibility(View.INVISIBLE);
            }
        }

        // Shows position 0 as 1, position 1 as 2, and so on.
        holder.rankView.setText((position + 1) + "");

        // optString yields "" for a missing key, which selects the loading placeholder. A sex of 1
        // selects the male placeholder, and any other number the female one.
        String sex = user.optString("sex");
        if (!TextUtils.isEmpty(sex)) {
            if (Integer.parseInt(sex) == 1) {
                ImageHelper.loadCircleImage(user.optString("head_image"), holder.headerPhoto, R.drawable.ic_head_male);
            } else {
                ImageHelper.loadCircleImage(user.optString("head_image"), holder.headerPhoto, R.drawable.ic_head_female);
            }
        } else {
            ImageHelper.loadCircleImage(user.optString("head_image"), holder.headerPhoto, R.drawable.ic_head_loading);
        }

        String nickname = user.optString("nickname");
        holder.nicknameView.setText(nickname);

        String userId = user.optString("user_id");
        holder.idView.setText("ID：" + userId);

        // The typeface is created from the asset again on every bind.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "DIN_Condensed_Bold.ttf");
        holder.scoreView.setTypeface(font);
        String score = user.optString("score");
        holder.scoreView.setText(score);

        if (rankType == 3) {
            holder.unitView.setText("人气");
        } else if (rankType == 6) {
            holder.unitView.setText("小时");
        } else {
            holder.unitView.setText("金币");
        }

        // Avatar and nickname share the same action, both going to openUserDetails.
        holder.headerPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserDetails(user);
            }
        });

        holder.nicknameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserDetails(user);
            }
        });

        return convertView;
    }

    /**
     * Holds the row's child views, including the plain View used as the rank ring.
     */
    private class RankViewHolder {
        private ImageView headerPhoto;
        private TextView rankView, nicknameView, idView, scoreView, unitView;
        private RelativeLayout rootLayout;
        private View circleView;
    }

    /**
     * Does nothing when sex is empty or equals the signed-in user's sex. Otherwise it opens
     * UserDetailsActivity with the entry's user_id under the key USER_ID.
     */
    private void openUserDetails(JSONObject object) {
        String sex = object.optString("sex");
        if (!TextUtils.isEmpty(sex) && AppUser.getInstance().getUser().getSex() != Integer.parseInt(sex)) {
            Bundle bundle = new Bundle();
            bundle.putString("USER_ID", object.optString("user_id"));
            ApplicationUtil.jumpToActivity(context, UserDetailsActivity.class, bundle);
        }
    }
}
