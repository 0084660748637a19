/*
 * Feeds a two-column grid of robot album images. Each cell is sized from half the screen width,
 * and the picture is loaded through one of two ImageHelper calls depending on the robot's visible
 * flag. The bound AlbumRobot is stored as the ImageView's tag, so code holding the view can read
 * the item it shows.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synenix.live.R;
import com.synenix.live.bean.AlbumRobot;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.List;

/**
 * 图片适配器
 */
public class AlbumRobotAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<AlbumRobot> robots;

	public AlbumRobotAdapter(Context context, List<AlbumRobot> robots) {
		// The inflater is built from the application context, and getView also reads the screen
		// width through that context.
		this.inflater = LayoutInflater.from(context
				.getApplicationContext());
		this.robots = robots;
	}

	@Override
	public int getCount() {
		return this.robots.size();
	}

	@Override
	public Object getItem(int position) {
		return this.robots.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AlbumRobotViewHolder holder;

		if (convertView == null) {
			holder = new AlbumRobotViewHolder();
			convertView = inflater.inflate(R.layout.activity_robot_album_items, parent, false);
			holder.sizeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_album_size);
			holder.imageView = (ImageView) convertView.findViewById(R.id.robot_img);
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// For a 1080 px screen the cell is 1080 / 2 - 8 = 532 wide and 540 tall; the size is
			// set only when a view is inflated.
			int width = ApplicationUtil.getScreenWidth(inflater.getContext())/ 2-8;
			int height = ApplicationUtil.getScreenWidth(inflater.getContext())
					/ 2 ;
			params.width = width;
			params.height = height;
			holder.sizeLayout.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (AlbumRobotViewHolder) convertView.getTag();
		}
		AlbumRobot robot = robots.get(position);
		// A visible value of 0 loads through loadRobotImage; any other value goes through
		// loadRoundImage.
		if(robot.getVisible() == 0) {
			ImageHelper.loadRobotImage(robot.getThumb(),holder.imageView,10);
		} else {
			ImageHelper.loadRoundImage(robot.getThumb(), holder.imageView, 10, 0);
		}
		holder.imageView.setTag(robot);
		return convertView;
	}

	private class AlbumRobotViewHolder {
		public RelativeLayout sizeLayout;
		public ImageView imageView;
	}
}
