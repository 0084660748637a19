/*
 * Lays out a list of users as rows of two square cards: each row shows the user at an even index
 * on the left and the next user on the right. getView inflates a row only when no recycled view is
 * given. At that point it sizes both cards and caches their child views in a HomeRightHolder
 * stored as the view's tag. Every call then refills both cards from users, so recycled rows show
 * the current pair. Users with sex 2 get age, bust, price and a ranking label; other users get a
 * noble icon and stroke when noble is non-zero. Tapping a card opens UserDetailsActivity with that
 * user's id under "USER_ID".
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.UserDetailsActivity;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.RankHelper;
import com.synenix.live.widget.RoundImageView;

import java.util.List;

public class HomeRightAdapter extends BaseAdapter {

    /**
     * Indexed by online status: 0 for "0", 1 for "1", and 2 for any other value.
     */
    private final int[] dotDrawables = {R.drawable.white_dot, R.drawable.green_dot, R.drawable.msg_dot};
    /**
     * The caller's list is held by reference, so rows reflect its current contents whenever the
     * list view rebinds.
     */
    private List<UserHome> users;
    private Context context;

    public HomeRightAdapter(Context context, List<UserHome> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * Rounds half the user count up. For example, 5 users give 5 / 2 + 1 = 3 rows, 4 users give 2
     * rows, and an empty list gives 0 rows.
     */
    @Override
    public int getCount() {
        // Two users per row
        return users.size() % 2 > 0 ? users.size() / 2 + 1 : users.size() / 2;
    }

    /**
     * Returns the row position itself rather than a UserHome. A caller must map row i to users 2*i
     * and 2*i+1 itself.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeRightHolder holder;
        // Holder setup and card sizing run only on first inflation; a recycled row keeps the views
        // and layout params it was given then.
        if (convertView == null) {
            holder = new HomeRightHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_home_right_items, parent, false);
            holder.leftContainer = convertView.findViewById(R.id.rl_inside_left);
            holder.leftPhoto = convertView.findViewById(R.id.home_inside_user_photo_left);
            holder.leftName = convertView.findViewById(R.id.tv_user_name_left);
            holder.leftStatus = convertView.findViewById(R.id.tv_status_left);
            holder.leftVip = convertView.findViewById(R.id.home_inside_user_vip_left);
            holder.leftLevel = convertView.findViewById(R.id.home_inside_user_level_left);
            holder.leftAge = convertView.findViewById(R.id.tv_home_age_left);
            holder.leftPrice = convertView.findViewById(R.id.tv_home_price_left);
            holder.leftBg = convertView.findViewById(R.id.view_bg_left);
            holder.leftAnchorInfo = convertView.findViewById(R.id.ll_anchor_info_left);

            // The cast requires the container's parent in the row layout to be a LinearLayout, or
            // it throws ClassCastException. Width is half the screen less 6dp, and height equals
            // width, so the card is square. For example, on a 1080px screen where dip2px(6) yields
            // 18, the card is 540 - 18 = 522px on each side.
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) holder.leftContainer.getLayoutParams();
            leftParams.width = (ApplicationUtil.getScreenWidth(context) / 2) - ApplicationUtil.dip2px(6);
            leftParams.height = leftParams.width * 1;
            holder.leftContainer.setLayoutParams(leftParams);

            holder.leftNobleIcon = convertView.findViewById(R.id.iv_ic_home_noble_left);
            holder.leftNobleStroke = convertView.findViewById(R.id.v_noble_stroke_left);
            holder.leftMostTalk = convertView.findViewById(R.id.tv_most_talk_left);

            holder.rightContainer = convertView.findViewById(R.id.rl_inside_right);
            holder.rightPhoto = convertView.findViewById(R.id.home_inside_user_photo_right);
            holder.rightName = convertView.findViewById(R.id.tv_user_name_right);
            holder.rightStatus = convertView.findViewById(R.id.tv_status_right);
            holder.rightVip = convertView.findViewById(R.id.home_inside_user_vip_right);
            holder.rightLevel = convertView.findViewById(R.id.home_inside_user_level_right);
            holder.rightAge = convertView.findViewById(R.id.tv_home_age_right);
            holder.rightPrice = convertView.findViewById(R.id.tv_home_price_right);
            holder.rightBg = convertView.findViewById(R.id.view_bg_right);
            holder.rightAnchorInfo = convertView.findViewById(R.id.ll_anchor_info_right);

            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) holder.rightContainer.getLayoutParams();
            rightParams.width = (ApplicationUtil.getScreenWidth(context) / 2) - ApplicationUtil.dip2px(6);
            rightParams.height = rightParams.width * 1;
            holder.rightContainer.setLayoutParams(rightParams);

            holder.rightNobleIcon = convertView.findViewById(R.id.iv_ic_home_noble_right);
            holder.rightNobleStroke = convertView.findViewById(R.id.v_noble_stroke_right);
            holder.rightMostTalk = convertView.findViewById(R.id.tv_most_talk_right);

            // Storing the holder as the tag lets later calls skip every findViewById lookup.
            convertView.setTag(holder);
        } else {
            holder = (HomeRightHolder) convertView.getTag();
        }
        // Holds for any position below getCount: with n users the last row is ceil(n/2) - 1, so
        // its left index 2*position is at most n - 1.
        if (users.size() > position * 2) {
            final UserHome user = users.get(position * 2);
            // Looks the user up again by the same index 2 * position, so the icon depends on the
            // left user's level and sex.
            final int icon = RankHelper.getHelper().getRankIconBy(users.get(2 * position).getLevel(), users.get(2 * position).getSex());

            holder.leftLevel.setBackgroundResource(icon);
            // Concatenating with "" hands setText a String, so the level is shown as text.
            holder.leftLevel.setText(user.getLevel() + "");
            holder.leftName.setText(user.getNickname());

            // online is compared as a string. "0" gets the white dot and "1" the green one. null
            // or any other value falls to the busy dot.
            if ("0".equals(user.getOnline())) {
                holder.leftBg.setBackgroundResource(dotDrawables[0]);
                holder.leftStatus.setText("可私信");
            } else if ("1".equals(user.getOnline())) {
                holder.leftBg.setBackgroundResource(dotDrawables[1]);
                holder.leftStatus.setText("可视频");
            } else {
                holder.leftBg.setBackgroundResource(dotDrawables[2]);
                holder.leftStatus.setText("忙碌中");
            }
            // Each branch sets the visibility of every optional view, and so does each branch
            // below. A recycled row would otherwise keep the previous user's anchor info, noble
            // marks or ranking label.
            if (user.getSex() == 2) {
                holder.leftAnchorInfo.setVisibility(View.VISIBLE);
                holder.leftNobleIcon.setVisibility(View.GONE);
                holder.leftNobleStroke.setVisibility(View.GONE);
                // The format string takes age first and bust second, so the placeholders in
                // anchor_info must follow that order.
                holder.leftAge.setText(String.format(context.getString(R.string.anchor_info), user.getAge(), user.getBust()));
                holder.leftPrice.setText(String.format(context.getString(R.string.anchor_info_price), user.getVideo_price()));
                // Both branches use a corner radius of 10 but different placeholders:
                // bg_home_place_holder here and header_list_defualt for other users.
                ImageHelper.loadRoundImageForHome(user.getHead_image(), holder.leftPhoto, 10, R.drawable.bg_home_place_holder);

                // Only rankings 1, 2 and 3 show a label, each with its own badge drawable; any
                // other value hides the label.
                if (user.getPay_call_ranking() == 1) {
                    holder.leftMostTalk.setVisibility(View.VISIBLE);
                    holder.leftMostTalk.setText("今天最能聊");
                    holder.leftMostTalk.setBackgroundResource(R.drawable.ico_znl1);
                } else if (user.getPay_call_ranking() == 2) {
                    holder.leftMostTalk.setVisibility(View.VISIBLE);
                    holder.leftMostTalk.setText("最能聊第2名");
                    holder.leftMostTalk.setBackgroundResource(R.drawable.ico_znl2);
                } else if (user.getPay_call_ranking() == 3) {
                    holder.leftMostTalk.setVisibility(View.VISIBLE);
                    holder.leftMostTalk.setText("最能聊第3名");
                    holder.leftMostTalk.setBackgroundResource(R.drawable.ico_znl3);
                } else {
                    holder.leftMostTalk.setVisibility(View.GONE);
                }

            } else {
                holder.leftAnchorInfo.setVisibility(View.GONE);
                holder.leftMostTalk.setVisibility(View.GONE);
                ImageHelper.loadRoundImageForHome(user.getHead_image(), holder.leftPhoto, 10, R.drawable.header_list_defualt);
                // A noble value of 0 hides both noble marks, and any other value shows them.
                if (user.getNoble() == 0) {
                    holder.leftNobleIcon.setVisibility(View.GONE);
                    holder.leftNobleStroke.setVisibility(View.GONE);
                } else {
                    holder.leftNobleIcon.setVisibility(View.VISIBLE);
                    holder.leftNobleStroke.setVisibility(View.VISIBLE);
                }
            }

            // The listener is replaced on every bind, so a recycled card opens the user it
            // currently shows, captured in the final user.
            holder.leftContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle leftBundle = new Bundle();
                    leftBundle.putString("USER_ID", user.getId());
                    ApplicationUtil.jumpToActivity(context, UserDetailsActivity.class,leftBundle);
                }
            });

            // The right card exists only when index 2p+1 is inside the list. For example, with 5
            // users row 2 needs index 5, which is not below 5, so that card is hidden.
            if (users.size() > position * 2 + 1) {
                // Made visible again explicitly, because a recycled row may have been the odd last
                // row where the card was hidden.
                holder.rightContainer.setVisibility(View.VISIBLE);
                final UserHome rightUser = users.get(position * 2 + 1);
                // The right card follows the same rules as the left card, with rightUser in place
                // of user.
                final int rightIcon = RankHelper.getHelper().getRankIconBy(rightUser.getLevel(), rightUser.getSex());

                holder.rightLevel.setBackgroundResource(rightIcon);
                holder.rightLevel.setText(rightUser.getLevel() + "");
                holder.rightName.setText(rightUser.getNickname());

                if ("0".equals(rightUser.getOnline())) {
                    holder.rightBg.setBackgroundResource(dotDrawables[0]);
                    holder.rightStatus.setText("可私信");
                } else if ("1".equals(rightUser.getOnline())) {
                    holder.rightBg.setBackgroundResource(dotDrawables[1]);
                    holder.rightStatus.setText("可视频");
                } else {
                    holder.rightBg.setBackgroundResource(dotDrawables[2]);
                    holder.rightStatus.setText("忙碌中");
                }
                if (rightUser.getSex() == 2) {
                    holder.rightAnchorInfo.setVisibility(View.VISIBLE);
                    holder.rightNobleIcon.setVisibility(View.GONE);
                    holder.rightNobleStroke.setVisibility(View.GONE);
                    holder.rightAge.setText(String.format(context.getString(R.string.anchor_info), rightUser.getAge(), rightUser.getBust()));
                    holder.rightPrice.setText(String.format(context.getString(R.string.anchor_info_price), rightUser.getVideo_price()));
                    ImageHelper.loadRoundImageForHome(rightUser.getHead_image(), holder.rightPhoto, 10, R.drawable.bg_home_place_holder);
                    if (rightUser.getPay_call_ranking() == 1) {
                        holder.rightMostTalk.setVisibility(View.VISIBLE);
                        holder.rightMostTalk.setText("今天最能聊");
                        holder.rightMostTalk.setBackgroundResource(R.drawable.ico_znl1);
                    } else if (rightUser.getPay_call_ranking() == 2) {
                        holder.rightMostTalk.setVisibility(View.VISIBLE);
                        holder.rightMostTalk.setText("最能聊第2名");
                        holder.rightMostTalk.setBackgroundResource(R.drawable.ico_znl2);
                    } else if (rightUser.getPay_call_ranking() == 3) {
                        holder.rightMostTalk.setVisibility(View.VISIBLE);
                        holder.rightMostTalk.setText("最能聊第3名");
                        holder.rightMostTalk.setBackgroundResource(R.drawable.ico_znl3);
                    } else {
                        holder.rightMostTalk.setVisibility(View.GONE);
                    }
                } else {
                    holder.rightAnchorInfo.setVisibility(View.GONE);
                    holder.rightMostTalk.setVisibility(View.GONE);
                    ImageHelper.loadRoundImageForHome(rightUser.getHead_image(), holder.rightPhoto, 10, R.drawable.header_list_defualt);
                    if (rightUser.getNoble() == 0) {
                        holder.rightNobleIcon.setVisibility(View.GONE);
                        holder.rightNobleStroke.setVisibility(View.GONE);
                    } else {
                        holder.rightNobleIcon.setVisibility(View.VISIBLE);
                        holder.rightNobleStroke.setVisibility(View.VISIBLE);
                    }
                }
                holder.rightContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle rightBundle = new Bundle();
                        rightBundle.putString("USER_ID", rightUser.getId());
                        ApplicationUtil.jumpToActivity(context, UserDetailsActivity.class,rightBundle);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the card's space in the row, so the lone left
                // card keeps its place.
                holder.rightContainer.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Holds one set of view references for each half of the row. getView fills it once per
     * inflated row, and every bind reads it back from the tag.
     */
    static class HomeRightHolder {
        public RelativeLayout leftContainer;
        public RoundImageView leftPhoto;
        public TextView leftName;
        public TextView leftStatus;
        public ImageView leftVip;
        public TextView leftLevel;
        public TextView leftAge;
        public TextView leftPrice;
        public View leftBg;
        public View leftAnchorInfo;
        public ImageView leftNobleIcon;
        public View leftNobleStroke;
        public TextView leftMostTalk;

        public RelativeLayout rightContainer;
        public RoundImageView rightPhoto;
        public TextView rightName;
        public TextView rightStatus;
        public ImageView rightVip;
        public TextView rightLevel;
        public TextView rightAge;
        public TextView rightPrice;
        public View rightBg;
        public View rightAnchorInfo;
        public ImageView rightNobleIcon;
        public View rightNobleStroke;
        public TextView rightMostTalk;
    }
}
