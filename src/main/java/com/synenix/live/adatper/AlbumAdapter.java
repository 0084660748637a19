/*
 * Shows an album grid in which the first cell is always an add button and every later cell is an
 * album thumbnail with a review-status label. Cell size is computed from the screen width only
 * when a view is inflated, and recycled cells reuse the holder kept in the view's tag. Position 0
 * never reads its AlbumUser, so whatever entry sits at index 0 is not displayed.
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
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.AlbumUser;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class AlbumAdapter extends BaseAdapter{
	private Context context;
	private List<AlbumUser> albums;
	/**
	 * Indexed by status code. Only entries 1 and 2 are read; code 3, like any other unknown code,
	 * falls into the blank branch of getView.
	 */
	private final String[] statusTexts = {"占位符","审核中","审核不通过","审核通过"};
	public AlbumAdapter(Context context, List<AlbumUser> albums) {
		this.context = context;
		this.albums = albums;
	}
	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder = null;
		if(convertView == null) {
			holder = new AlbumViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_album_item, parent, false);
			holder.sizeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_album_size);
			holder.picView = (ImageView) convertView.findViewById(R.id.img_album_item_pic);
			holder.statusView = (TextView) convertView.findViewById(R.id.tv_album_item_status);
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// Four square cells share the screen width less a 30dp margin, each minus 9 px; if
			// dip2px(30.0F) gives 90 on a 1080 px screen, this is (1080 - 90) / 4 - 9 = 238.
			params.width = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil.dip2px(30.0F))/4-9;
			params.height = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil.dip2px(30.0F))/4-9;
			holder.sizeLayout.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}
		// Visibility is reset first because a view recycled from position 0 arrives with the
		// status label hidden.
		holder.statusView.setVisibility(View.VISIBLE);
		if(position == 0){
			holder.picView.setImageResource(R.drawable.ic_album_add);
			holder.statusView.setVisibility(View.GONE);
		}else {
			ImageHelper.loadRoundImage(albums.get(position).getThumb(), holder.picView, 0, R.drawable.ic_album_default_small);
			String status = albums.get(position).getStatus();
			if("1".equals(status)){
				holder.statusView.setText(statusTexts[1]);
				holder.statusView.setBackgroundResource(R.drawable.text_bottom_round_checking_selector);
			}else if("2".equals(status)){
				holder.statusView.setText(statusTexts[2]);
				holder.statusView.setBackgroundResource(R.drawable.text_bottom_round_failure_selector);
			}else{
				holder.statusView.setText("");
				holder.statusView.setBackgroundResource(0);
			}
		}
		return convertView;
	}
	
	static class AlbumViewHolder {
		public RelativeLayout sizeLayout;
		public ImageView picView;
		public TextView statusView; 
	}

}
