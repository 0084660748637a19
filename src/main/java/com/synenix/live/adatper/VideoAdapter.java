/*
 * Grid adapter for discovery video entries. Each square cell shows the avatar, the name, a level
 * badge whose background comes from RankHelper by level and sex, and an online-state dot with its
 * label. Views are created once per cell and reused through the VideoItemHolder kept in the tag,
 * and every bind rewrites all of the cell's fields.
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
import com.synenix.live.bean.AVideo;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.RankHelper;

import java.util.List;

public class VideoAdapter extends BaseAdapter {

	private List<AVideo> videos;
	private Context context;

	/**
	 * statusTexts and statusDots are indexed together by status + 1, so status must be -1, 0 or 1.
	 * For example, -1 gives 离线 with white_dot and 1 gives 在线 with green_dot. Any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final String[] statusTexts = { "离线", "忙碌中", "在线" };
	private final int[] statusDots = { R.drawable.white_dot, R.drawable.msg_dot,
			R.drawable.green_dot };

	public VideoAdapter(Context context, List<AVideo> list) {
		this.context = context;
		this.videos = list;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the AVideo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VideoItemHolder holder;
		if (convertView == null) {
			holder = new VideoItemHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_discovery_video_item, parent, false);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.bgView = convertView.findViewById(R.id.view_bg);
			holder.rankView = (TextView) convertView.findViewById(R.id.iv_rank_level);
			holder.parentLayout = convertView.findViewById(R.id.layout_parent);
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) holder.parentLayout
					.getLayoutParams();
			// The side is half the screen width minus 6dp, for example 540 - 18 = 522 px. The cast
			// to AbsListView.LayoutParams requires layout_parent to be the item's root view.
			params.width = ApplicationUtil.getScreenWidth(context) / 2
					- ApplicationUtil.dip2px(6);
			params.height = params.width;
			holder.parentLayout.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (VideoItemHolder) convertView.getTag();
		}
		AVideo video = videos.get(position);
		int rankIcon = RankHelper.getHelper().getRankIconBy(video.getLevel(), video.getSex());
		ImageHelper.loadRoundImageForHome(video.getAvatar(),
				holder.avatarView, 10, R.drawable.bg_home_place_holder);
		holder.rankView.setBackgroundResource(rankIcon);
		// Concatenating with "" turns the int level into text. Passing the int alone to setText
		// would treat it as a string resource id.
		holder.rankView.setText(""+video.getLevel());
		holder.nameView.setText(video.getName());
		holder.bgView.setBackgroundResource(statusDots[(video.getStatus() + 1)]);
		holder.statusView.setText(statusTexts[(video.getStatus() + 1)]);
		return convertView;
	}

	static class VideoItemHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView statusView;
		public TextView rankView;
		public View bgView;
		public View parentLayout;
	}
}
