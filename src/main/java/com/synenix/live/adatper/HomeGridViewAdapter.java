/*
 * Binds UserHome entries into grid cells showing a rounded photo, name, online status and level
 * badge, plus age, bust and price for sex 2. getView inflates each cell once, sizes its photo
 * square from the screen width and keeps the looked-up views in a HomeGridViewHolder tag. Each
 * bind sets the status from the online string. It then switches between the info panel and the
 * noble marks by sex.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.RankHelper;
import com.synenix.live.widget.CustomRoundAngleImageView;

import java.util.List;

public class HomeGridViewAdapter extends BaseAdapter{

	private Context context;
	private List<UserHome> users;
	/**
	 * Status dot backgrounds: index 0 for online "0", 1 for "1", and 2 for any other value.
	 */
	private final int[] dotIcons = new int[]{R.drawable.white_dot, R.drawable.green_dot, R.drawable.msg_dot};
	
	public HomeGridViewAdapter(Context context, List<UserHome> users) {
		this.context = context;
		this.users = users;
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the UserHome; callers that need the entry read the
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup arg2) {
		HomeGridViewHolder holder;
		if (conView == null) {
			holder = new HomeGridViewHolder();
			conView = LayoutInflater.from(context).inflate(R.layout.fragment_home_inside_items, arg2, false);
			holder.photoContainer = (RelativeLayout) conView.findViewById(R.id.rl_inside_user_photo_size);
			holder.photoView = (CustomRoundAngleImageView) conView.findViewById(R.id.home_inside_user_photo);
			holder.nameView = (TextView) conView.findViewById(R.id.tv_user_name);
			holder.statusView = (TextView) conView.findViewById(R.id.tv_status);
			holder.vipView = (ImageView) conView.findViewById(R.id.home_inside_user_vip);
			holder.levelView = (TextView) conView.findViewById(R.id.home_inside_user_level);
			holder.ageView = (TextView) conView.findViewById(R.id.tv_home_age);
			holder.priceView = (TextView) conView.findViewById(R.id.tv_home_price);
			holder.bgView = conView.findViewById(R.id.view_bg);
			holder.infoLayout = conView.findViewById(R.id.ll_anchor_info);
			// Square cell, half the screen width minus spacing
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photoContainer.getLayoutParams();
			// Sizing runs only at inflation, and recycled cells keep it. Example: a 1080 px screen
			// with dip2px(6) returning 18 gives 540 - 18 = 522 px per side.
			params.width = ApplicationUtil.getScreenWidth(context)/2 - ApplicationUtil.dip2px(6);
			params.height = params.width * 1;
			holder.photoContainer.setLayoutParams(params);
			holder.nobleIcon = (ImageView) conView.findViewById(R.id.iv_ic_home_noble);
			holder.nobleStroke = conView.findViewById(R.id.v_noble_stroke);
			conView.setTag(holder);
		}else {
			holder = (HomeGridViewHolder) conView.getTag();
		}
		// Binding is skipped when the list is empty.
		if (users.size() > 0) {
			UserHome user = users.get(position);
			// The badge background depends on both level and sex, and the level number is drawn as
			// its text.
			int resid = RankHelper.getHelper().getRankIconBy(user.getLevel(), user.getSex());
			holder.levelView.setBackgroundResource(resid);
			holder.levelView.setText(user.getLevel()+"");
			holder.nameView.setText(user.getNickname());
			// The constant is compared first, so a null online value falls to the last branch:
			// busy dot and 忙碌中.
			if ("0".equals(user.getOnline())) {
				holder.bgView.setBackgroundResource(dotIcons[0]);
				holder.statusView.setText("可私信");
			}else if ("1".equals(user.getOnline())) {
				holder.bgView.setBackgroundResource(dotIcons[1]);
				holder.statusView.setText("可视频");
			}else {
				holder.bgView.setBackgroundResource(dotIcons[2]);
				holder.statusView.setText("忙碌中");
			}
			// Sex 2 shows the info panel and hides both noble marks. Other values hide the panel
			// and show the noble icon and stroke only when noble is non-zero. Each branch sets
			// every view it toggles because cells are recycled.
			if (user.getSex() == 2) {
				holder.infoLayout.setVisibility(View.VISIBLE);
				holder.nobleIcon.setVisibility(View.GONE);
				holder.nobleStroke.setVisibility(View.GONE);
				// The anchor_info format takes age and bust, and anchor_info_price takes the video
				// price; the arguments must match each string resource's format specifiers.
				holder.ageView.setText(String.format(context.getString(R.string.anchor_info), user.getAge(), user.getBust()));
				holder.priceView.setText(String.format(context.getString(R.string.anchor_info_price), user.getVideo_price()));
				ImageHelper.loadRoundImageForHome(user.getHead_image(), holder.photoView, 10, R.drawable.bg_home_place_holder);
			}else {
				holder.infoLayout.setVisibility(View.GONE);
				// Both branches load the photo with corner value 10 but use different
				// placeholders.
				ImageHelper.loadRoundImageForHome(user.getHead_image(), holder.photoView, 10, R.drawable.header_list_defualt);
				if (user.getNoble() == 0) {
					holder.nobleIcon.setVisibility(View.GONE);
					holder.nobleStroke.setVisibility(View.GONE);
				}else {
					holder.nobleIcon.setVisibility(View.VISIBLE);
					holder.nobleStroke.setVisibility(View.VISIBLE);
				}
			}
		}
		return conView;
	}
	
	/**
	 * Keeps a cell's child views so recycled cells skip findViewById.
	 */
	static class HomeGridViewHolder{
		public CustomRoundAngleImageView photoView;
		public TextView nameView;
		public TextView statusView;
		public ImageView vipView;
		public ImageView nobleIcon;
		public TextView levelView;
		public RelativeLayout photoContainer;
		public TextView ageView;
		public TextView priceView;
		public View bgView;
		public View infoLayout;
		public View nobleStroke;
	}
}
