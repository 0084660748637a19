/*
 * Pager adapter that shows one zoomable image page for each album entry, loading the entry's path
 * into zoom_image_layout with a placeholder. The page view is the pager's key object, so
 * isViewFromObject compares by identity and destroyItem removes that same view. Tapping the
 * v_click overlay passes the context, cast to Activity, to LokApp.removeActivity, so the adapter
 * must be built with an Activity.
 */
package com.synenix.live.adatper;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AlbumRobot;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class UserDetailGalleryAdapter extends PagerAdapter{

	private List<AlbumRobot> albums;
	private Context context;

	public UserDetailGalleryAdapter(Context context,
			List<AlbumRobot> albums) {
		this.context = context;
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// attachToRoot is false because the page is added by hand below.
		View contentView=LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, container,false);
		ImageView imageView= (ImageView) contentView.findViewById(R.id.zoom_image_view);
		(contentView.findViewById(R.id.v_click)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LokApp.getInstance().removeActivity((Activity)context);
			}
		});
		ImageHelper.loadGalleryImage(albums.get(position).getPath(),imageView, R.drawable.gallery_empty_photo);

	    container.addView(contentView);

		return contentView;
	}

	@Override
	public int getItemPosition(Object object) {
		// A list size is never negative, so this returns POSITION_NONE for every page, and
		// notifyDataSetChanged rebuilds all pages.
		if (albums.size() >= 0) {
			return POSITION_NONE;
		}else{
			return super.getItemPosition(object);
		}
	}
}
