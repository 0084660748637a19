/*
 * Two-column grid adapter for video thumbnails. Each cell shows the cover image, the title and a
 * play count followed by 次播放. getView sizes a new cell once and keeps its views in a
 * VideoGridItemHolder stored in the tag. bindItem then fills that holder for the current position
 * on every call.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.VideoThumb;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class VideoGridViewAdapter extends BaseAdapter {
	private List<VideoThumb> thumbs;
	private Context context;

	public VideoGridViewAdapter(Context context, List<VideoThumb> thumbs) {
		this.context = context;
		this.thumbs = thumbs;
	}

	public int getCount() {
		// A null list counts as empty here; getItem and bindItem read the list directly.
		return thumbs == null ? 0 : thumbs.size();
	}

	public Object getItem(int position) {
		return thumbs.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		VideoGridItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_video_item, parent, false);
			holder = new VideoGridItemHolder(convertView);
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView
					.getLayoutParams();
			// Width is half of (screen width minus 11dp), and height keeps a 345:410 ratio. A
			// width of 500 gives 500 * 410 / 345 = 594.2, which is truncated to 594.
			params.width = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil
					.dip2px(11)) / 2;
			params.height = (int) (params.width * 410.0f / 345.0f);
			holder.itemLayout.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (VideoGridItemHolder) convertView.getTag();
		}
		bindItem(holder, position);
		return convertView;
	}

	private void bindItem(VideoGridItemHolder holder, int position) {
		VideoThumb v = thumbs.get(position);
		// For example, a click value of 12 shows as 12次播放.
		holder.playCountView.setText(v.click + "次播放");
		holder.descView.setText(v.title);
		ImageHelper.loadImage(v.thumb, holder.coverView, 0);
	}

	static class VideoGridItemHolder {
		public View itemLayout;
		public ImageView coverView;
		public View playButton;
		public TextView descView;
		public TextView playCountView;

		public VideoGridItemHolder(View v) {
			this.itemLayout = v.findViewById(R.id.rl_video_item);
			this.coverView = ((ImageView) v
					.findViewById(R.id.img_video_cover));
			this.playButton = v.findViewById(R.id.btn_video_play);
			this.descView = ((TextView) v.findViewById(R.id.tv_video_desc));
			this.playCountView = ((TextView) v.findViewById(R.id.tv_play_count));
		}
	}
}
