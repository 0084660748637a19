/*
 * Turns a list of visitors into equal square cells, each showing the visitor's head image cut to a
 * circle, with a placeholder chosen by sex. getView inflates a cell only when no recycled view is
 * given. It then sizes the cell from the screen width and keeps its views in a VisitorViewHolder
 * tag, so a later bind only reloads the image. getVisitorId maps a tapped position back to the
 * visitor's id.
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
import com.synenix.live.bean.VisitorUser;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;

import java.util.List;

public class VisitorAdapter extends BaseAdapter {

	public VisitorAdapter(Context context,List<VisitorUser> visitors) {
		inflater = LayoutInflater.from(context);
		this.visitors = visitors;
	}

	@Override
	public int getCount() {
		return visitors.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the visitor; getVisitorId reaches the visitor behind a
		// cell.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VisitorViewHolder holder;
		if (convertView == null) {
			holder = new VisitorViewHolder();
			convertView = inflater.inflate(R.layout.activity_about_visitor_item, parent, false);
			holder.photoContainer = (RelativeLayout)convertView.findViewById(R.id.rl_photo_size);
			holder.photo = (ImageView) convertView.findViewById(R.id.img_visitor_photo);
			// The cast holds only when the parent is an AbsListView, whose generated params these
			// are. The same object is then resized and given to the container, so cell and
			// container share one square size.
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView
					.getLayoutParams();
			// Screen width minus two 10-dip margins and three 20-dip gaps, split over four columns
			// with integer division. If dip2px gave 30 and 60 on a 1080 px screen, (1080 - 60 -
			// 180) / 4 = 210.
			int width = (ApplicationUtil.getScreenWidth(convertView
							.getContext())
							- ApplicationUtil.dip2px(10.0F) * 2 - ApplicationUtil
								.dip2px(20.0F) * 3) / 4;
			lp.width = width;
			lp.height = width;
			holder.photoContainer.setLayoutParams(lp);
			convertView.setTag(holder);
		} else {
			holder = (VisitorViewHolder) convertView.getTag();
		}

		int headPlaceholder;
		VisitorUser user = visitors.get(position);
		String sex = user.getSex();
		// Sex "2" picks the female placeholder; any other value, null included, gets the male one.
		if ("2".equals(sex)) {
			headPlaceholder = R.drawable.ic_head_female;
		} else {
			headPlaceholder = R.drawable.ic_head_male;
		}
		ImageHelper.loadCircleImage(user.getHead_image(), holder.photo, headPlaceholder);
		return convertView;
	}

	public String getVisitorId(int position){
		return visitors.get(position).getId();
	}

	static class VisitorViewHolder {
		public RelativeLayout photoContainer;
		public ImageView photo;
	}
	
	private LayoutInflater inflater;
	private List<VisitorUser> visitors;
}
