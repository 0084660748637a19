/*
 * Grid adapter for an album editor. Cell 0 is an add tile and the other cells show album
 * thumbnails, with at most seven cells in all. getCount returns the cell count and also sets
 * itemCount and albumSize, which getView and the delete click use to map a cell to an album index.
 * getView therefore depends on getCount having run for the current list. Delete buttons appear
 * only when status is -1 or 2, and their clicks go to the listener set through
 * setOnDeleteAlbumItemListener.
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

public class VerifyAlbumAdapter extends BaseAdapter {
	private List<AlbumUser> albums;
	private Context context;
	private int status;
	private DeleteAlbumItemListener deleteListener;
	// itemCount 为显示的item个数（最多7个），albumSize 用于计算item对应的相册下标
	private int itemCount = 0, albumSize = 0;

	public VerifyAlbumAdapter(Context context, List<AlbumUser> alumbs,
							  int status) {
		this.albums = alumbs;
		this.context = context;
		this.status = status;
	}

	public int getCount() {
		// With 10 albums there are 7 cells and albumSize is 10, so cell 3 maps to 10 - 7 + 3 = 6
		// and cells 1 to 6 show the last six albums. With 4 albums there are 4 cells and albumSize
		// is 7, so cell n maps to index n.
		if (albums.size() >= 7) {
			itemCount = 7;
			albumSize = albums.size();
		} else {
			itemCount = albums.size();
			albumSize = 7;
		}
		return itemCount;
	}

	public Object getItem(int position) {
		// Uses position directly, without the albumSize offset that getView applies.
		return albums.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final AlbumItemHolder holder;
		if (convertView == null) {
			holder = new AlbumItemHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_album_item, parent, false);
			holder.sizeLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_album_size);
			holder.picView = (ImageView) convertView
					.findViewById(R.id.img_album_item_pic);
			holder.deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_delete);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.tv_album_item_status);
			holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same index mapping as the thumbnail below. holder.position is the position
					// this row view currently shows.
					deleteListener.deleteAlbumItem(albumSize - 7 + holder.position);
				}
			});
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView
					.getLayoutParams();
			// The cell side is a quarter of the screen width minus 30dp, less 9px. On a 1080px
			// screen where dip2px(30) is 90, that gives (1080 - 90) / 4 - 9 = 238. The params are
			// read from convertView but set on sizeLayout.
			params.width = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil
					.dip2px(30)) / 4 - 9;
			params.height = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil
					.dip2px(30)) / 4 - 9;
			holder.sizeLayout.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (AlbumItemHolder) convertView.getTag();
		}
		holder.position = position;
		// 先将状态文字隐藏
		holder.statusView.setVisibility(View.GONE);
		// The add tile uses no album, so the album at offset index 0 is never drawn.
		if (position == 0) {
			holder.deleteLayout.setVisibility(View.GONE);
			holder.picView.setImageResource(R.drawable.ic_album_add);
		} else {
			if (status == -1 || status == 2) {
				holder.deleteLayout.setVisibility(View.VISIBLE);
			} else {
				holder.deleteLayout.setVisibility(View.GONE);
			}
			ImageHelper.loadRoundImage(
					albums.get(albumSize - 7 + position).getThumb(),
					holder.picView, 0, R.drawable.ic_album_default_small);
		}
		return convertView;
	}

	public void setOnDeleteAlbumItemListener(
			DeleteAlbumItemListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public static interface DeleteAlbumItemListener {
		public void deleteAlbumItem(int position);
	}

	static class AlbumItemHolder {
		public RelativeLayout sizeLayout;
		public ImageView picView;
		public RelativeLayout deleteLayout;
		public TextView statusView;
		public int position;
	}
}
