/*
 * Pages through AlbumUser images. Each page is an inflated zoom layout whose image view loads the
 * entry's path, with an empty-photo placeholder. instantiateItem adds the page to the container
 * and returns the view itself as the page key. isViewFromObject compares that key by identity, and
 * destroyItem removes it.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.synenix.live.R;
import com.synenix.live.bean.AlbumUser;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class GalleryAdapter extends PagerAdapter{

	private Context context;
	private List<AlbumUser> albums;
	
	public GalleryAdapter(Context context, List<AlbumUser> albums) {
		this.context = context;
		this.albums = albums;
	}
	@Override
	public int getCount() {
		// The count reads the caller's list directly, so changes to that list appear after
		// notifyDataSetChanged.
		return albums.size();
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A fresh view is inflated for every page; removed pages are not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, container, false);
		ImageView iv = (ImageView) view.findViewById(R.id.zoom_image_view);
		String path = albums.get(position).getPath();
        ImageHelper.loadGalleryImage(path, iv, R.drawable.gallery_empty_photo);
        container.addView(view);
		return view;
	}
	
	// Always POSITION_NONE so pages are rebuilt on notifyDataSetChanged
	@Override
	public int getItemPosition(Object object) {
		if (albums.size() >= 0) {
			return PagerAdapter.POSITION_NONE;
		}else {
			return super.getItemPosition(object);
		}
	}
}
