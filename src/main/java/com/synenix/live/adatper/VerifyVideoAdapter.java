/*
 * Grid adapter for video thumbnail bitmaps. Cell 0 is an add tile and every other cell shows
 * bitmaps.get(position) with a play icon. There is no index offset, so the bitmap at index 0 is
 * never drawn and the delete click reports the cell position itself. Delete buttons show only when
 * status is -1 or 2, and clicks go to the listener given to setOnDeleteVideoItemListener. Row
 * views are reused through the holder stored in each view's tag.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;

import java.util.List;

public class VerifyVideoAdapter extends BaseAdapter {
	private List<Bitmap> bitmaps;
	private Context context;
	private int status;
	private DeleteVideoItemListener deleteListener;

	public VerifyVideoAdapter(Context context, List<Bitmap> bitmaps,
							  int status) {
		this.bitmaps = bitmaps;
		this.context = context;
		this.status = status;
	}

	public int getCount() {
		return bitmaps.size();
	}

	public Object getItem(int position) {
		return bitmaps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final VerifyVideoItemHolder holder;
		if (convertView == null) {
			holder = new VerifyVideoItemHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_video_thumb_item, parent, false);
			holder.sizeLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_video_size);
			holder.thumbView = (ImageView) convertView
					.findViewById(R.id.iv_video_thumb);
			holder.playIcon = (ImageView) convertView
					.findViewById(R.id.iv_play);
			holder.deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_delete);
			holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// holder.position is the position this cell view is currently bound to.
					deleteListener.deleteVideoItem(holder.position);
				}
			});
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView
					.getLayoutParams();
			// Each square cell is (screen width - 30dp) / 4 - 9 px. For example, a 1080px screen
			// where 30dp is 90px gives 238. The size is computed once per inflated view, not on
			// each bind.
			params.width = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil
					.dip2px(30)) / 4 - 9;
			params.height = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil
					.dip2px(30)) / 4 - 9;
			holder.sizeLayout.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (VerifyVideoItemHolder) convertView.getTag();
		}
		holder.position = position;
		// Both branches set the delete and play icon visibility, because a reused view may still
		// carry the other branch's state.
		if (position == 0) {
			holder.thumbView.setImageResource(R.drawable.ic_album_add);
			holder.deleteLayout.setVisibility(View.GONE);
			holder.playIcon.setVisibility(View.GONE);
		} else {
			if (status == -1 || status == 2) {
				holder.deleteLayout.setVisibility(View.VISIBLE);
			} else {
				holder.deleteLayout.setVisibility(View.GONE);
			}
			holder.thumbView.setImageBitmap(bitmaps.get(position));
			holder.playIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void setOnDeleteVideoItemListener(
			DeleteVideoItemListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public static interface DeleteVideoItemListener {
		public void deleteVideoItem(int position);
	}

	static class VerifyVideoItemHolder {
		public RelativeLayout sizeLayout;
		public ImageView thumbView;
		public ImageView playIcon;
		public RelativeLayout deleteLayout;
		public int position;
	}
}
