/*
 * Supplies video cover pages to a recycling pager, optionally as an endless loop. In infinite
 * mode, getCount reports 32767 pages once there are at least two videos, and positions wrap onto
 * the list by modulo. getMiddlePosition gives a start page aligned to the first video. Each bound
 * layout is remembered in viewsByPosition under a wrapped key, so setViewVisibility can later hide
 * or show that page. In infinite mode, setNewData must supply at least one video before getItem or
 * getMiddlePosition runs, since both divide by the list size.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.synenix.live.R;
import com.synenix.live.bean.VideoModel;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.viewpager.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChangeVideoAdapter extends RecyclingPagerAdapter {
	private Context context;
	private List<VideoModel> videos = new ArrayList<VideoModel>();
	private SparseArray<View> viewsByPosition = new SparseArray<View>();
	private boolean infinite;

	public ChangeVideoAdapter(Context context, boolean infinite) {
		this.context = context;
		this.infinite = infinite;
	}

	public ChangeVideoAdapter(Context context) {
		this(context, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ChangeVideoViewHolder holder = null;
		if (convertView == null) {
			ViewGroup layout = new FrameLayout(context);
			convertView = layout;
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layout.addView(imageView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			holder = new ChangeVideoViewHolder();
			holder.layout = layout;
			holder.imageView = imageView;
			convertView.setTag(holder);
		} else {
			holder = (ChangeVideoViewHolder) convertView.getTag();
		}

		viewsByPosition.put(toRealPosition(position), holder.layout);
		// A layout hidden through setViewVisibility may be recycled, so it is made visible again
		// on each bind.
		if (holder.layout.getVisibility() != View.VISIBLE) {
			holder.layout.setVisibility(View.VISIBLE);
		}
		
		VideoModel item = getItem(position);
		ImageHelper.loadImage(item.getFirst_photo(), holder.imageView, R.drawable.bf_bj);

		return convertView;
	}

	@Override
	public int getCount() {
		return infinite ? (videos.size() < 2 ? videos.size() : 32767) : videos.size();
	}

	public int getMiddlePosition() {
		// With five videos: 32767 / 2 = 16383, and 16383 % 5 = 3, giving 16380. That page maps to
		// video 0, with about 16000 pages on either side.
		return getCount() / 2 - getCount() / 2 % videos.size();
	}

	public void setNewData(List<VideoModel> models) {
		videos.clear();
		videos.addAll(models);
		notifyDataSetChanged();
	}

	public void setViewVisibility(int index, boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		View view = viewsByPosition.get(toRealPosition(index));
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	public VideoModel getItem(int position) {
		position = infinite ? position % videos.size() : position;
		return videos.get(position);
	}
	
	private int toRealPosition(int position) {
		if(infinite) {
			final int size = videos.size();
			// For two or fewer videos, keys cycle over three times the size so that adjacent pages
			// don't share a key: with two videos, positions 7, 8, 9 map to 1, 2, 3 instead of 1,
			// 0, 1.
			return position % (size <= 2 ? size * 3 : size);
		}
		return position;
	}

	private class ChangeVideoViewHolder {
		private ViewGroup layout;
		private ImageView imageView;
	}

}
