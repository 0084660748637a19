/*
 * Shows one MineDate per row with an avatar, nickname, age with a gender icon, and a gift button.
 * The adapter itself listens to clicks on the avatar and the gift button, and each of those views
 * carries its MineDate in its tag. An avatar tap opens UserDetailsActivity. A gift tap on an entry
 * whose send_gift is not "1" opens a confirm dialog, then posts send_gift.php. A result of 1
 * stores the new gift count, sets send_gift to "1" and rebinds; a result of 3 leads to
 * MembershipActivity.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.UserDetailsActivity;
import com.synenix.live.bean.MineDate;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.ThemeDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MineDateAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<MineDate> dates;

    public MineDateAdapter(Context context, List<MineDate> users) {
        this.context = context;
        this.dates = users;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int i) {
        return dates.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MineDateHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_mine_date_items, parent, false);
            holder = new MineDateHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MineDateHolder) convertView.getTag();
        }

        if (getCount() > 0) {
            MineDate mineDate = dates.get(position);
            // The placeholder depends on the logged-in user's sex, not the listed entry's sex: sex
            // 2 gets the male head and any other value gets the female head.
            int headerId = R.drawable.ic_head_female;
            if (AppUser.getInstance().getUser().getSex() == 2) {
                headerId = R.drawable.ic_head_male;
            }
            ImageHelper.loadCircleImage(mineDate.getHead_image(), holder.icon, headerId);
            holder.nickName.setText(mineDate.getNickname());
            holder.ageText.setText(mineDate.getAge() + "岁");
            // Sex is compared as a string. "2" gets gender drawable 2, and any other value,
            // including null, gets drawable 1.
            if("2".equals(mineDate.getSex())){
                holder.ageText.setCompoundDrawables(ApplicationUtil.getGenderDrawable(convertView.getContext(), 2), null, null, null);
            }else {
                holder.ageText.setCompoundDrawables(ApplicationUtil.getGenderDrawable(convertView.getContext(), 1), null, null, null);
            }

            // send_gift must not be null, or equals throws NullPointerException; the same holds in
            // onClick.
            if (mineDate.getSend_gift().equals("1")) {
                holder.giftText.setText("已送");
                holder.giftText.setBackgroundResource(R.drawable.btn_pink_selected);
                holder.giftText.setTextColor(ApplicationUtil.getColor(R.color.white,convertView.getContext()));
            } else {
                holder.giftText.setText("送花");
                holder.giftText.setBackgroundResource(R.drawable.text_vip_purchase_bg_selector);
                holder.giftText.setTextColor(getGiftTextColor());
            }
            // onClick reads the entry from the tag, so both tags are reset on every bind to follow
            // recycled rows.
            holder.giftText.setTag(mineDate);
            holder.giftText.setOnClickListener(this);

            holder.icon.setTag(mineDate);
            holder.icon.setOnClickListener(this);
        }
        return convertView;
    }


    /**
     * From API 23 the theme-aware overload resolves the selector against the context's theme;
     * older devices use the single-argument form.
     */
    private ColorStateList getGiftTextColor() {
        ColorStateList colorStateList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorStateList = context.getResources().getColorStateList(R.color.text_vip_purchase_selector, context.getTheme());
        } else {
            colorStateList = context.getResources().getColorStateList(R.color.text_vip_purchase_selector);
        }
        return colorStateList;
    }

    @Override
    public void onClick(View v) {
        MineDate mineDate = (MineDate) v.getTag();
        if (mineDate != null) {
            // Dispatch is by view type: the gift button is a TextView and the avatar an ImageView.
            // Any other view carrying a MineDate tag does nothing.
            if (v instanceof TextView) {//送礼
                if (mineDate.getSend_gift().equals("1")) {
                    ApplicationUtil.showToast(context, "该对象已经送过鲜花了");
                } else {
                    showGiftDialog(mineDate);
                }
            } else if (v instanceof ImageView) {//查看头像
                Bundle bundle = new Bundle();
                bundle.putString("USER_ID", mineDate.getId());
                ApplicationUtil.jumpToActivity(context, UserDetailsActivity.class,bundle);
            }
        }
    }

    private void showGiftDialog(final MineDate mineDate) {
        new ThemeDialog(context)
                .setMessageTips("赠送一朵鲜花，可在女生应邀列表中优先显示?")
                .setItems(new String[]{"取消", "赠送"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int pos) {
                        // Position 1 is the second dialog item; position 0 closes the dialog with
                        // no request.
                        if (pos == 1) {
                            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
                            params.put("vid", 0 + "");
                            params.put("receive_uid", mineDate.getId());
                            params.put("count", "1");
                            params.put("type", "3");
                            // The loading dialog stays up until the handler dismisses it, which
                            // happens first on every response, whether it succeeds or fails.
                            ApplicationUtil.createLoadingDialog(context).show();
                            AppAsyncHttpHelper.httpsPost("/app/user/send_gift.php", params, new AsyncHttpHelper.OnHttpListener() {

                                @Override
                                public void onHttpListener(boolean isSuccess, Object response) {
                                    // The cast assumes the helper delivers a JSONObject as the
                                    // response.
                                    handleGiftResponse(isSuccess, (JSONObject) response);
                                }

                                public void handleGiftResponse(boolean isSuccess, JSONObject ret) {
                                    ApplicationUtil.dismissLoadingDialog();
                                    // Success needs both a successful transport and a code of 200;
                                    // a missing code reads as -1, which takes the network-error
                                    // toast.
                                    if (isSuccess && ret.optInt("code", -1) == 200) {
                                        try {
                                            JSONObject dataObj = ret.getJSONObject("data");
                                            int result = dataObj.optInt("result", -1);
                                            // Only results 1 and 3 are handled; any other result
                                            // dismisses the dialog and shows nothing.
                                            if (result == 1) {
                                                JSONObject msgObj = dataObj.getJSONObject("msg");
                                                int user_gift_count = msgObj.getInt("user_gift_count");
                                                AppUser.getInstance().getUser().setGiftCount(user_gift_count);
                                                // mineDate must still be in dates: otherwise indexOf
                                                // returns -1 and get throws
                                                // IndexOutOfBoundsException.
                                                int index = dates.indexOf(mineDate);
                                                dates.get(index).setSend_gift("1");
                                                notifyDataSetChanged();
                                                ApplicationUtil.showToast(context, "送礼成功，您将在对方应邀列表中优先显示");
                                            } else if (result == 3) {
                                                showInsufficientFlowers();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ApplicationUtil.showToast(context, "网络连接不可用，请重新操作");
                                    }
                                }

                            });
                        }
                    }
                }).show();
    }


    private void showInsufficientFlowers() {
        ApplicationUtil.showToast(context, "鲜花数量不足");
        Bundle vipBundle = new Bundle();
        // MembershipActivity receives the number as an int under "orderFromType".
        vipBundle.putInt("orderFromType", 24);
        ApplicationUtil.jumpToActivity(context, MembershipActivity.class,vipBundle);
    }

    /**
     * Looks up the row's child views once at inflation; getView then reads the holder back from
     * the tag.
     */
    static class MineDateHolder {
        public ImageView icon;
        public TextView nickName;
        public TextView ageText;
        public TextView statusText;
        public TextView giftText;

        public MineDateHolder(View root) {
            icon = root.findViewById(R.id.img_icon);
            nickName = root.findViewById(R.id.tv_nick);
            ageText = root.findViewById(R.id.tv_age);
            statusText = root.findViewById(R.id.tv_status);
            giftText = root.findViewById(R.id.tv_gift);
        }
    }
}
