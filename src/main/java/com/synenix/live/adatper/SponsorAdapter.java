/*
 * Shows a grid of circular avatars from a UserHome list; each cell is an ImageView created in
 * code, sized square so four fit per row, with its holder stored as the tag for reuse.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.synenix.live.R;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class SponsorAdapter extends BaseAdapter {

    private Context context;
    private List<UserHome> homes;

    public SponsorAdapter(Context context, List<UserHome> homes) {
        this.context = context;
        this.homes = homes;
    }

    @Override
    public int getCount() {
        return this.homes.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final SponsorViewHolder holder;
        if (rowView == null) {
            holder = new SponsorViewHolder();
            ImageView imageView = new ImageView(context);
            rowView = imageView;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int screenWidth  = ApplicationUtil.getScreenWidth(context);
            // Width minus two 10dp margins and three 20dp gaps, split four ways; if those come to
            // 30 and 60 px on a 1080 px screen, each cell is (1080-60-180)/4 = 210 px.
            int space = (screenWidth - ApplicationUtil.dip2px(10.0F) * 2 - ApplicationUtil.dip2px(20.0F) * 3) / 4;
            imageView.setLayoutParams(new AbsListView.LayoutParams(space, space));
            holder.avatarView = imageView;
            rowView.setTag(holder);
        } else {
            holder = (SponsorViewHolder) rowView.getTag();
        }
        // The avatar loads as a circle, with a default head image as placeholder.
        ImageHelper.loadCircleImage(this.homes.get(position).getHead_image(), holder.avatarView, R.drawable.ic_head_male);
        return rowView;
    }

    static class SponsorViewHolder {
        public ImageView avatarView;
    }
}
