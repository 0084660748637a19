/*
 * Binds FollowUser entries into list rows and lets the user follow anyone not yet followed. Each
 * row shows a photo, nickname, age, city, photo count and a follow button. getView stores the
 * row's FollowUser as the button's tag and attaches the shared click listener only when is_concern
 * is not 1. A click reads that tag, shows a loading dialog and sends a concern request. The
 * callback dismisses the dialog before handleConcernResult updates the button and the model.
 * showOpenVipDialog shows a two-choice dialog whose second choice opens MembershipActivity.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.bean.FollowUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.UserBehaviorScriptManager;
import com.synenix.live.widget.ThemeDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowListLeftAdapter extends FollowListBaseAdapter {

	/**
	 * Holds the latest dialog built by showOpenVipDialog; each call replaces it with a new one.
	 */
	private ThemeDialog dialog;
	
	public FollowListLeftAdapter(Context context, List<FollowUser> followUserList) {
		super(context, followUserList);
	}

	@Override
	public View getView(int position, View conView, ViewGroup arg2) {
		FollowViewHolder holder;
		// A new row is inflated and its child views are looked up once, while recycled rows reuse
		// the holder stored in their tag.
		if (conView == null) {
			holder = new FollowViewHolder();
			conView = LayoutInflater.from(context).inflate(R.layout.fragment_follow_list_items, arg2, false);
			holder.iconView = (ImageView) conView.findViewById(R.id.img_follow_photo);
			holder.nickView = (TextView) conView.findViewById(R.id.tv_follow_nick);
			holder.summaryView = (TextView) conView.findViewById(R.id.tv_follow_age);
			holder.dateView = (TextView) conView.findViewById(R.id.tv_follow_city);
			holder.placeView = (TextView) conView.findViewById(R.id.tv_follow_photo_num);
			holder.acceptorNumView = (TextView) conView.findViewById(R.id.tv_follow_action);
			
			conView.setTag(holder);
		}else {
			holder = (FollowViewHolder) conView.getTag();
		}
		// Rows are bound only when the list has entries; otherwise the view is returned as it was
		// inflated or recycled.
		if (followUserList.size() > 0) {
			FollowUser fu = followUserList.get(position);
			// The placeholder icon follows the signed-in user's sex, not the listed user's: 1
			// gives the female icon and any other value the male one.
			int icon_resource = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_female:R.drawable.ic_head_male;
			// Passes the photo status, the head image value and the fallback icon to the base
			// class loader.
			loadFollowPhoto(holder.iconView, fu.getHead_image_status(), fu.getHead_image(), icon_resource);
			holder.nickView.setText(fu.getNickname());
			holder.summaryView.setText(fu.getAge()+"岁");
			holder.dateView.setText(fu.getCity());
			holder.placeView.setText(fu.getPhoto_num()+"照片");
			// Because views are recycled, both branches set the text, listener and selection, or a
			// row would keep the previous user's button state. A followed row loses its listener,
			// so its button does nothing.
			if (fu.getIs_concern() == 1) {
				holder.acceptorNumView.setText("已关注");
				holder.acceptorNumView.setOnClickListener(null);
				holder.acceptorNumView.setSelected(false);
			}else {
				holder.acceptorNumView.setText("关注TA");
				// The tag carries this FollowUser to concernUser, which reads it back on click.
				holder.acceptorNumView.setTag(fu);
				holder.acceptorNumView.setSelected(true);
				holder.acceptorNumView.setOnClickListener(clickListener);
			}
		}		
		return conView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			concernUser(v);
		}
	};

	@Override
	public void showOpenVipDialog(String tips) {
		dialog = new ThemeDialog(context).setMessageTips(tips)
		.setItems(new String[]{"考虑一下", "马上开通"})
		.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
			@Override
			public void onActionClick(int postion) {
				// Index 1 is the second item, 马上开通, which opens MembershipActivity with
				// orderFromType 8 in the bundle; index 0 triggers nothing here.
				if (postion == 1) {
					Bundle bundle = new Bundle();
					bundle.putInt("orderFromType", 8);
					ApplicationUtil.jumpToActivity(context, MembershipActivity.class, bundle);
				}
			}
		});
		dialog.show();
	}
	
	private void concernUser(final View view) {
		// getView sets this tag only on rows that also get this listener, so a clicked button
		// always has one.
		final FollowUser user = (FollowUser) view.getTag();
		final String user_id = user.getId();
		AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
		params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
		params.put("user_id", user_id);
		params.put("action", "concern");
		// The loading dialog stays up until the callback dismisses it, whether the request
		// succeeds or fails.
		ApplicationUtil.createLoadingDialog(context).show();
		AppAsyncHttpHelper.httpsGet("/app/user/follow.php", params, new AsyncHttpHelper.OnHttpListener() {
			
			@Override
			public void onHttpListener(boolean flag, Object res) {
				handleHttpResult(flag, (JSONObject) res);
			}
			
			public void handleHttpResult(boolean flag, JSONObject jsonObject) {
				ApplicationUtil.dismissLoadingDialog();
				handleConcernResult(flag, jsonObject, view);
			}
		});
	}

	private void handleConcernResult(boolean flag, JSONObject jsonObject, final View view) {
		// On network failure a toast is shown and the row is unchanged, so the listener stays and
		// the user can tap again.
		if (!flag) {
			ApplicationUtil.showToast(context, "网络异常");
			return;
		}
		// A missing code reads as -1, so it falls into the non-200 branch and shows desc or the
		// default message.
		int code = jsonObject.optInt("code", -1);
		if (code != 200) {
			ApplicationUtil.showToast(context, jsonObject.optString("desc", "服务器异常"));
			return;
		}
		try {
			// getJSONObject throws if data is absent, and the catch below only logs it, leaving
			// the row unchanged. A result other than 1 also leaves the row as it is, with no
			// message.
			JSONObject json = jsonObject.getJSONObject("data");
			int result = json.optInt("result", -1);
			if (result == 1) {
				(view).setOnClickListener(null);
				((TextView)view).setText("已关注");
				// This matches the followed state getView sets. Setting is_concern on the model
				// keeps the row followed when getView binds it again.
				view.setSelected(false);
				FollowUser user = (FollowUser) view.getTag();
				user.setIs_concern(1);
				String userId = user.getId();
				// addAnchorId takes an int, so the id string must be numeric; only JSONException
				// is caught around this block.
				UserBehaviorScriptManager.getInstance().addAnchorId(Integer.parseInt(userId));
				ApplicationUtil.showToast(context, "关注成功");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
