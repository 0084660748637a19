/*
 * Base list adapter over FollowUser entries that supplies counting, id lookup and an avatar loader
 * but builds no rows itself, since getView returns null here.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.bean.FollowUser;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class FollowListBaseAdapter extends BaseAdapter {

    protected Context context;
    protected List<FollowUser> followUserList;
    protected final String PHOTO_STATUS_0 = "0";
    protected final String PHOTO_STATUS_1 = "1";
    protected final String PHOTO_STATUS_2 = "2";

    public FollowListBaseAdapter(Context context, List<FollowUser> followUserList) {
        this.context = context;
        this.followUserList = followUserList;
    }

    @Override
    public int getCount() {
        return followUserList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the FollowUser; getFollowUserId reaches the entry's id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        return null;
    }

    public String getFollowUserId(int position){
        return followUserList.get(position).getId();
    }

    /**
     * Has no constructor; its fields are filled by whatever code inflates the row.
     */
    static class FollowViewHolder {

        public ImageView iconView;              // 头像

        public TextView nickView;               // 昵称

        public TextView summaryView;            // 摘要

        public TextView dateView;               // 约会时间

        public TextView placeView;              // 约会地点

        public TextView acceptorNumView;        // 应邀人数
    }

    public void showOpenVipDialog(String phototips){

    }
    protected void loadFollowPhoto(ImageView imageView, String phototips, String url, int position){
        int sex = AppUser.getInstance().getUser().getSex();
        // The fallback is the opposite of the signed-in user's sex: sex 1 gets the female image,
        // and any other value gets the male one.
        int defaultResource = sex == 1?R.drawable.ic_head_female:R.drawable.ic_head_male;
        ImageHelper.loadCircleImage(url, imageView, defaultResource);
    }
}
