/*
 * Binds FollowUser entries into rows like the follow list, but the button can both follow and
 * unfollow. The click listener passes the tagged FollowUser and the button to toggleConcern.
 * toggleConcern picks the action from the button's current text, shows a loading dialog and sends
 * the request. The callback dismisses the dialog, and handleToggleResult then flips the label,
 * background and is_concern. The button text is the shared state that decides which request goes
 * out next.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.bean.FollowUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.UserBehaviorScriptManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the right follow list. The click listener is attached per inflated row and again
 * whenever a row is bound to a user not yet followed, and each click sends either a follow or an
 * unfollow request.
 */
public class FollowListRightAdapter extends FollowListBaseAdapter {

	/**
	 * These are sent as the action parameter: concernAction to follow and cancelAction to
	 * unfollow.
	 */
	private final String concernAction = "concern";
	private final String cancelAction = "cancel";
	
	public FollowListRightAdapter(Context context, List<FollowUser> followUserList) {
		super(context, followUserList);
	}

	@Override
	public View getView(int position, View conView, ViewGroup arg2) {
		FollowViewHolder holder;
		if (conView == null) {
			holder = new FollowViewHolder();
			conView = LayoutInflater.from(context).inflate(R.layout.fragment_follow_list_items, arg2, false);
			holder.iconView = (ImageView) conView.findViewById(R.id.img_follow_photo);
			holder.nickView = (TextView) conView.findViewById(R.id.tv_follow_nick);
			holder.summaryView = (TextView) conView.findViewById(R.id.tv_follow_age);
			holder.dateView = (TextView) conView.findViewById(R.id.tv_follow_city);
			holder.placeView = (TextView) conView.findViewById(R.id.tv_follow_photo_num);
			holder.acceptorNumView = (TextView) conView.findViewById(R.id.tv_follow_action);
			holder.acceptorNumView.setOnClickListener(clickListener);
			conView.setTag(holder);
		}else {
			holder = (FollowViewHolder) conView.getTag();
		}
		if (followUserList.size() > 0) {
			FollowUser fu = followUserList.get(position);
			// The placeholder follows the signed-in user's sex, not the listed user's: 1 gives the
			// female icon and any other value the male one.
			int icon_resource = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_female:R.drawable.ic_head_male;
			// Loads the head image as a circle, falling back to the placeholder resource.
			ImageHelper.loadCircleImage(fu.getHead_image(), holder.iconView, icon_resource);
			holder.nickView.setText(fu.getNickname());
			holder.summaryView.setText(fu.getAge()+"岁");
			holder.dateView.setText(fu.getCity());
			holder.placeView.setText(fu.getPhoto_num()+"照片");
			// Because rows are recycled, each branch resets the text, listener and selection. Once
			// a row is bound again with is_concern 1, its listener is removed, so the unfollow
			// path is reachable only on a row followed since its last bind.
			if (fu.getIs_concern() == 1) {
				holder.acceptorNumView.setText("已关注");
				holder.acceptorNumView.setOnClickListener(null);
				holder.acceptorNumView.setSelected(false);
			}else {
				holder.acceptorNumView.setText("关注TA");
				holder.acceptorNumView.setOnClickListener(clickListener);
				// The tag carries this FollowUser to the click listener, which reads it back.
				holder.acceptorNumView.setTag(fu);
				holder.acceptorNumView.setSelected(true);
			}
		}		
		return conView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view is cast to TextView because the action button is one; its text decides the
			// request in toggleConcern.
			FollowUser user = (FollowUser) v.getTag();
			TextView text = (TextView)v;
			toggleConcern(user, text);
		}
	};
	
	private void toggleConcern(final FollowUser user, final TextView tv) {
		AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
		params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
		params.put("user_id", user.getId());
		// An empty or "关注TA" label means not followed yet
		String action = null;
		// After an unfollow, handleToggleResult clears the text to an empty string, which is why
		// an empty label also selects concern. Example: a row showing 关注TA sends concern; on
		// success it shows 已关注, and a second tap sends cancel.
		if (tv.getText().toString().equals("") || tv.getText().toString().equals("关注TA")) {
			action = concernAction;
		}else {
			action = cancelAction;
		}
		params.put("action", action);
		// The dialog stays up until the callback dismisses it, on success or failure.
		ApplicationUtil.createLoadingDialog(context).show();
		AppAsyncHttpHelper.httpsGet("/app/user/follow.php", params, new AsyncHttpHelper.OnHttpListener() {
			
			@Override
			public void onHttpListener(boolean flag, Object res) {
				handleHttpResult(flag, (JSONObject) res);
			}
			
			public void handleHttpResult(boolean flag, JSONObject jsonObject) {
				ApplicationUtil.dismissLoadingDialog();
				handleToggleResult(flag, jsonObject, tv, user);
			}
		});
	}
	
	private void handleToggleResult(boolean flag, JSONObject jsonObject, TextView tv, FollowUser user) {
		// On network failure a toast is shown and nothing changes, so the label still selects the
		// same action on the next tap.
		if (!flag) {
			ApplicationUtil.showToast(context, "网络异常");
			return;
		}
		// optInt without a default gives 0 for a missing or non-numeric code. 0 matches none of
		// the branches below, so no toast appears and the row stays as it is.
		int code = jsonObject.optInt("code");
		// A 400 response shows the server's desc, or empty toast text if desc is absent.
		if (code == 400) {
			ApplicationUtil.showToast(context, jsonObject.optString("desc",""));
			return;
		}
		if (code == 500) {
			ApplicationUtil.showToast(context, "服务器错误,请重新请求!");
			return;
		}
		try {
			if (code == 200) {
				JSONObject json = jsonObject.getJSONObject("data");
				// getInt throws JSONException when result is missing or not numeric, and the catch
				// only logs it, leaving the row unchanged. A result other than 1 also changes
				// nothing.
				int result = json.getInt("result");
				if (result == 1) {
					// On success the row flips. An empty or "关注TA" label becomes "已关注" with the pink
					// stroke, and any other label is cleared and gets the follow background.
					if (tv.getText().toString().equals("") || tv.getText().toString().equals("关注TA")) {
						tv.setText("已关注");
						tv.setBackgroundResource(R.drawable.bg_pink_stroke);
						// Updating is_concern keeps the model in step, so a later getView shows
						// the same state.
						user.setIs_concern(1);
						ApplicationUtil.showToast(context, "您已成功关注");
						// The id must parse as an int for addAnchorId; only JSONException is
						// caught here.
						UserBehaviorScriptManager.getInstance().addAnchorId(Integer.parseInt(user.getId()));
					}else {
						tv.setText("");
						// The listener is left attached, so the cleared row can be followed again
						// with another tap.
						tv.setBackgroundResource(R.drawable.bg_mine_follow);
						user.setIs_concern(0);
						ApplicationUtil.showToast(context, "您已取消关注");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
