/*
 * Binds Discovery entries to rows of fragment_discovery_items showing an avatar, a full-width
 * cover, the nickname, city and a gender icon. The adapter is also the click listener for two
 * views in each row. Both the avatar and the date button carry the row's Discovery in their tag,
 * and onClick tells them apart by view type. The date button runs profile and VIP checks before
 * sending an invite, while the avatar opens UserDetailsActivity with the entry's id. The invite
 * reply closes the loading dialog and is reported by toast.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.MembershipActivity;
import com.synenix.live.PersonalActivity;
import com.synenix.live.R;
import com.synenix.live.UserDetailsActivity;
import com.synenix.live.bean.Discovery;
import com.synenix.live.bean.User;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.ThemeDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Its context is reused for dialogs, toasts and activity jumps.
     */
    private LayoutInflater inflater;
    private List<Discovery> discoveryList;

    public DiscoveryAdapter(Context context, List<Discovery> list) {
        this.inflater = LayoutInflater.from(context);
        this.discoveryList = list;
    }

    @Override
    public int getCount() {

        return discoveryList.size();
    }

    @Override
    public Object getItem(int position) {

        return discoveryList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        DiscoveryViewHolder holder;
        // New rows get a holder stored in the tag and recycled rows reuse it, so the cover sizing
        // in the holder runs once per inflated row.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_discovery_items, viewGroup, false);

            holder = new DiscoveryViewHolder(view);

            view.setTag(holder);
        } else {

            holder = (DiscoveryViewHolder) view.getTag();
        }

        if (getCount() > 0) {

            Discovery discovery = discoveryList.get(position);

            ImageHelper.loadCircleImage(discovery.getHead_image(), holder.iconView, R.drawable.ic_head_loading);
            ImageHelper.loadImage(discovery.getCover(), holder.coverView, R.drawable.ic_photo_loading);

            holder.nickView.setText(discovery.getNickname());

            holder.locationView.setText(discovery.getCity());

            // Only a sex of "2" picks gender icon 2; any other value, null included, picks icon 1.
            if ("2".equals(discovery.getSex())) {

                holder.nickView.setCompoundDrawables(ApplicationUtil.getGenderDrawable(view.getContext(), 2), null, null, null);
            } else {

                holder.nickView.setCompoundDrawables(ApplicationUtil.getGenderDrawable(view.getContext(), 1), null, null, null);
            }

            // Tags are reset on every bind so that a recycled row's views refer to the entry now
            // shown.
            holder.dateHerView.setTag(discovery);
            holder.dateHerView.setOnClickListener(this);

            holder.iconView.setTag(discovery);
            holder.iconView.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        Discovery discovery = (Discovery) v.getTag();
        if (discovery != null) {
            // dateHerView is the TextView and iconView the ImageView, so the type decides between
            // inviting and opening the profile. A tagged view of any other type does nothing.
            if (v instanceof TextView) {
                User user = AppUser.getInstance().getUser();
                // The invite is sent only when all three profile checks pass and the user is VIP;
                // otherwise the profile dialog or the VIP dialog is shown, in that order of
                // precedence.
                boolean completeProfile = user.isCompleteContact() && user.isCompleteLivingPlace() && user.isCompleteDetails();
                if (completeProfile) {
                    if (user.isVip()) {
                        sendInvite(discovery);
                    } else {
                        showVipDialog();
                    }
                } else {
                    showCompleteProfileDialog();
                }
            } else if (v instanceof ImageView) {
                Bundle intent = new Bundle();
                // UserDetailsActivity receives the entry id under the key USER_ID.
                intent.putString("USER_ID", discovery.getId());
                ApplicationUtil.jumpToActivity(inflater.getContext(), UserDetailsActivity.class, intent);
            }
        }
    }

    static class DiscoveryViewHolder {

        public ImageView iconView;              // 头像

        public ImageView coverView;             // 封面图片

        public TextView nickView;               // 昵称

        public TextView locationView;           // 所在地点

        public TextView dateHerView;            // 约TA

        public DiscoveryViewHolder(View view) {

            iconView = (ImageView) view.findViewById(R.id.img_icon);
            coverView = (ImageView) view.findViewById(R.id.img_cover);
            nickView = (TextView) view.findViewById(R.id.tv_nick);
            locationView = (TextView) view.findViewById(R.id.tv_location);
            dateHerView = (TextView) view.findViewById(R.id.tv_date_her);

            // The cover fills the screen width with a height of width / 1.67. For example, a
            // 1080-pixel screen gives 1080 / 1.67 = 646.7, which is truncated to 646.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = ApplicationUtil.getScreenWidth(view.getContext());
            params.height = (int) (params.width / 1.67);
            coverView.setLayoutParams(params);
        }
    }

    /**
     * 发送应邀请求
     */
    private void sendInvite(Discovery discovery) {

        // Only uid and user_id are sent; unlike the dating list, no did is included.
        AsyncHttpHelper.RequestParams requestParams = new AsyncHttpHelper.RequestParams();
        requestParams.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        requestParams.put("user_id", discovery.getId());

        ApplicationUtil.createLoadingDialog(inflater.getContext()).show();

        AppAsyncHttpHelper.httpsGet("/app/date/invite.php", requestParams, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean isOk, Object result) {
                JSONObject resultObject = (JSONObject) result;
                handleResponse(isOk, resultObject);
            }

            public void handleResponse(boolean isOk, JSONObject result) {
                handleInviteResult(isOk, result);
            }
        });
    }

    /**
     * 处理应邀结果
     */
    private void handleInviteResult(boolean isOk, JSONObject result) {

        // Closed before any branch so the dialog from sendInvite does not stay open on a failure.
        ApplicationUtil.dismissLoadingDialog();

        if (!isOk) {

            ApplicationUtil.showToast(inflater.getContext(), "网络状态不可用，请重新操作");
        } else if (result.optInt("code", -1) != 200) {

            ApplicationUtil.showToast(inflater.getContext(), result.optString("desc", "操作异常"));
        } else {
            try {
                JSONObject data = result.getJSONObject("data");
                // Only a result of 1 gives the success toast. Other values stay silent, and a
                // missing data object is only printed.
                if (data.optInt("result", -1) == 1) {

                    ApplicationUtil.showToast(inflater.getContext(), "发起成功，可在我的约会中查看进展！！");
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * 提示充值VIP
     */
    private void showVipDialog() {
        String[] availableSexStrs = new String[]{"美眉", "帅哥"};
        // A sex of 1 picks index 0 and a sex of 2 picks index 1. Any other value gives an empty
        // word.
        int sex = AppUser.getInstance().getUser().getSex() - 1;
        new ThemeDialog(inflater.getContext())
                .setMessageTips("只有会员才可以发起约会哦，赶紧开通会员，和周围的" + ((sex == 0 || sex == 1) ? availableSexStrs[sex] : "") + "开启浪漫的约会吧！")
                .setItems(new String[]{"考虑一下", "马上开通"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int whichone) {
                        // The second entry opens MembershipActivity with 21 as orderFromType.
                        if (whichone == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("orderFromType", 21);
                            ApplicationUtil.jumpToActivity(inflater.getContext(),
                                    MembershipActivity.class, bundle);
                        }
                    }
                }).show();
    }

    /**
     * 提示去完善资料
     */
    private void showCompleteProfileDialog() {

        new ThemeDialog(inflater.getContext())
                .setMessageTips("真诚交友，您需要完整填写(待完善)的资料才可以进行约会哦~")
                .setItems(new String[]{"先逛逛", "完善资料"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int whichone) {
                        // The second entry opens PersonalActivity with no extras.
                        if (whichone == 1) {
                            ApplicationUtil.jumpToActivity(inflater.getContext(), PersonalActivity.class, null);
                        }
                    }
                }).show();
    }
}
