/*
 * Shows VideoModel records in a list built on CommonBaseAdapter, each row with a rounded cover
 * image, a click count and a reviewing overlay that stays visible unless the video's status is 1.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.VideoModel;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class ProfileVideoAdapter extends CommonBaseAdapter<VideoModel> {

    public ProfileVideoAdapter(List<VideoModel> list, Context context) {
        super(list, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // data and inflater are inherited from CommonBaseAdapter.
        final VideoModel videoModel = data.get(position);
        if (convertView == null) {
            // Inflating with a null parent means the layout attributes on the layout's root are
            // not applied.
            convertView = inflater.inflate(R.layout.item_video_profile, null);
        }
        ImageView ivVideo = (ImageView) ViewHolder.get(convertView, R.id.iv_video_profile);
        TextView tvFavorCount = (TextView) ViewHolder.get(convertView, R.id.tv_like_count);
        // The empty-string prefix turns the int click count into text, so 12 shows as "12"; an int
        // passed straight to setText would be read as a resource id.
        tvFavorCount.setText("" + videoModel.getClick());
        ImageHelper.loadRoundImage(videoModel.getFirst_photo(), ivVideo, 6, R.drawable.bg_photo_default);
        RelativeLayout checkRl = (RelativeLayout) ViewHolder.get(convertView, R.id.rl_video_checking);
        // Only status 1 hides the overlay; 0 or any other value shows it. Both branches set
        // visibility, so a recycled row is always reset.
        if(videoModel.getStatus()== 1){
            checkRl.setVisibility(View.GONE);
        }else {
            checkRl.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
