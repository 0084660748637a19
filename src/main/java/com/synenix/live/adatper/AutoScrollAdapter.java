/*
 * Feeds an endlessly scrolling list of bracketed names. getCount reports Integer.MAX_VALUE, and
 * every position wraps onto the names list by modulo, so position 7 with three names shows the
 * name at index 1.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synenix.live.R;

import java.util.List;

public class AutoScrollAdapter extends BaseAdapter{
	private List<String> names;
	private Context context;

	public AutoScrollAdapter(Context context , List<String> names) {
		this.context = context;
		this.names = names;
	}
	@Override
	public int getCount() {
		// The names list must be non-empty: getItem, getItemId and getView all take the position
		// modulo its size, and a size of 0 throws ArithmeticException.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return names.get(position%names.size());
	}

	@Override
	public long getItemId(int position) {
		return position%names.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutoScrollViewHolder holder = null;
		if(convertView == null) {
			holder = new AutoScrollViewHolder();
			convertView  = LayoutInflater.from(context).inflate(R.layout.advertisement_items, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.tx_ad_user_name);
			convertView.setTag(holder);
		} else {
			holder = (AutoScrollViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText("["+names.get(position%names.size())+"]");
		return convertView;
	}
	
	static class AutoScrollViewHolder{
		public TextView nameView;
	}

}
