/*
 * Binds a list of DatingUser entries to rows of activity_dating_items and lets the signed-in user
 * accept a listed date. getView reuses each row's DatingViewHolder through the view tag, then
 * fills the initiator and invitee avatars, the text fields and the accept button from the entry at
 * that position. A tap on the button reads the entry back from the button's tag and checks the
 * current AppUser. An incomplete profile gets a dialog leading to PersonalActivity, a non-VIP user
 * gets one leading to MembershipActivity, and only a complete VIP profile sends the invite
 * request. The reply closes the loading dialog and is reported by toast.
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
import com.synenix.live.bean.DatingUser;
import com.synenix.live.bean.User;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.ThemeDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatingAdapter extends BaseAdapter {

    /**
     * Built from the constructor's context; its getContext() is also the context used for every
     * dialog, toast and activity jump in this adapter.
     */
    private LayoutInflater inflater;
    /**
     * Held by reference as passed in, so changes made to the caller's list appear once
     * notifyDataSetChanged runs.
     */
    private List<DatingUser> datingList;

    private DatingAdapter() {

    }

    public DatingAdapter(Context context, List<DatingUser> data) {
        this.inflater = LayoutInflater.from(context);
        this.datingList = data;
    }

    @Override
    public int getCount() {
        return datingList.size();
    }

    @Override
    public Object getItem(int position) {
        return datingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        DatingViewHolder holder;
        // Only a freshly inflated row looks up its children and gets a holder. A recycled row
        // carries its holder in the tag, so the lookups are not repeated.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_dating_items, viewGroup, false);
            holder = new DatingViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (DatingViewHolder) view.getTag();
        }

        if (getCount() > 0) {
            bindHeads(position, holder);
            bindTexts(position, holder);
            bindInviteButton(position, holder);
        }
        return view;
    }

    // 初始化邀请按钮
    private void bindInviteButton(int position, DatingViewHolder holder) {
        datingList.get(position).getSex();
        // A show_invite of 0 hides the button but keeps its space. Any other value shows it and
        // stores the entry in its tag, which inviteClickListener reads back, so a recycled button
        // always refers to the entry just bound.
        if (datingList.get(position).getShow_invite() == 0) {
            holder.acceptButton.setVisibility(View.INVISIBLE);
        } else {
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setTag(datingList.get(position));
            holder.acceptButton.setOnClickListener(inviteClickListener);
        }
    }

    // 初始化文本数据
    private void bindTexts(int position, DatingViewHolder holder) {
        holder.publishTimeView.setText("时间：" + datingList.get(position).getDate());
        holder.placeView.setText("地点：" + datingList.get(position).getPlace());
        holder.contentView.setText("内容：" + datingList.get(position).getContent());
        // The count is the size of the invitee list; for example, three invitees give 3 before the
        // label.
        holder.acceptorNumView.setText(datingList.get(position).getInvitee().size() + "人应邀：");
        holder.nickView.setText(datingList.get(position).getNickname());
        holder.summaryView.setText("主题：" + datingList.get(position).getTitle());
    }

    // 初始化头像
    private void bindHeads(int position, DatingViewHolder holder) {
        // The fallback for invitee avatars is chosen opposite to the initiator's. A sex of "2"
        // gives the initiator a female fallback and invitees a male one. Any other value, null
        // included, gives the initiator a male fallback and invitees a female one.
        int errorResId = R.drawable.ic_head_female;

        List<DatingUser.Invitee> inviteeList = datingList.get(position).getInvitee();

        // 发起人头像
        String headImage = datingList.get(position).getHead_image();
        String ownerGender = datingList.get(position).getSex();
        if ("2".equals(ownerGender)) {
            ImageHelper.loadCircleImage(headImage, holder.iconView, R.drawable.ic_head_female);
            errorResId = R.drawable.ic_head_male;
        } else {
            ImageHelper.loadCircleImage(headImage, holder.iconView, R.drawable.ic_head_male);
        }

        // 应邀用户头像
        ImageView inviteeHead;
        // Each invitee index needs an ImageView child at the same index in acceptorContainer; the
        // loop loads and shows one slot per invitee.
        int inviteeListSize = inviteeList.size();
        int currIndex = 0;
        for (; currIndex < inviteeListSize; currIndex++) {
            inviteeHead = (ImageView) holder.acceptorContainer.getChildAt(currIndex);
            ImageHelper.loadCircleImage(inviteeList.get(currIndex).getHead_image(), inviteeHead, errorResId);
            inviteeHead.setVisibility(View.VISIBLE);
        }

        // Slots from the invitee count up to 13 are hidden, which clears leftovers on a recycled
        // row. For example, a row that showed 5 invitees and is rebound to an entry with 2 hides
        // children 2 through 12.
        int staticAcceptorSize = 13;
        if (currIndex < staticAcceptorSize) {
            for (; currIndex < staticAcceptorSize; currIndex++) {
                inviteeHead = (ImageView) holder.acceptorContainer.getChildAt(currIndex);
                inviteeHead.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the row's child views, looked up once per inflated row and reused through the view
     * tag.
     */
    static class DatingViewHolder {

        public TextView publishTimeView;    // 发布时间
        public TextView placeView;          // 约会地点
        public TextView acceptorNumView;    // 应邀人数
        public TextView nickView;           // 昵称
        public TextView summaryView;        // 约会主题
        public TextView contentView;        // 约会内容
        public TextView acceptButton;       // 应邀按钮

        public ImageView iconView;          // 头像

        public LinearLayout acceptorContainer;    // 应邀用户容器

        DatingViewHolder(View view) {
            publishTimeView = (TextView) view.findViewById(R.id.tv_publish_time);
            nickView = (TextView) view.findViewById(R.id.tv_nick);
            contentView = (TextView) view.findViewById(R.id.tv_content);
            summaryView = (TextView) view.findViewById(R.id.tv_summary);
            placeView = (TextView) view.findViewById(R.id.tv_place);
            acceptorNumView = (TextView) view.findViewById(R.id.tv_acceptor_num);
            acceptButton = (TextView) view.findViewById(R.id.btn_accept);
            iconView = (ImageView) view.findViewById(R.id.img_icon);
            acceptorContainer = (LinearLayout) view.findViewById(R.id.ll_acceptor_container);
        }
    }

    /**
     * 更新数据源
     */
    public void setDataSource(List<DatingUser> list) {
        // Replaces the list reference and redraws; every later getView call reads the new list.
        datingList = list;
        notifyDataSetChanged();
    }

    /**
     * 邀请按钮点击事件
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tag is the DatingUser set in bindInviteButton; a view without one is ignored.
            DatingUser dating = (DatingUser) view.getTag();
            if (dating != null) {

                User user = AppUser.getInstance().getUser();
                // All three profile checks must pass before VIP status is looked at, so an
                // incomplete non-VIP user sees the profile dialog and not the VIP one.
                boolean completeProfile = user.isCompleteContact() && user.isCompleteLivingPlace() && user.isCompleteDetails();
                if (completeProfile) {
                    if (user.isVip()) {
                        sendInvite(dating);
                    } else {
                        showVipDialog();
                    }
                } else {
                    showCompleteProfileDialog();
                }
            }
        }
    };

    /**
     * 发送应邀请求
     */
    private void sendInvite(DatingUser dating) {

        // The request carries the current user's id as uid, the entry's id as user_id and the
        // entry's did.
        AsyncHttpHelper.RequestParams requestParams = new AsyncHttpHelper.RequestParams();
        requestParams.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        requestParams.put("user_id", dating.getId());
        requestParams.put("did", dating.getDid());

        // The loading dialog opened here is closed by handleInviteResult when the reply arrives.
        ApplicationUtil.createLoadingDialog(inflater.getContext()).show();

        AppAsyncHttpHelper.httpsGet("/app/date/invite.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isOk, Object result) {
                // The untyped result is cast to JSONObject and passed on together with the network
                // flag.
                JSONObject responseObject = (JSONObject) result;
                handleResponse(isOk, responseObject);
            }

            /**
             * 接口返回
             * @param isOk   网络是否正常
             * @param result 服务器返回
             */
            public void handleResponse(boolean isOk, JSONObject result) {
                handleInviteResult(isOk, result);
            }
        });
    }

    /**
     * 处理应邀结果
     */
    private void handleInviteResult(boolean isOk, JSONObject result) {

        // Dismissed before branching, so the dialog closes on the network-error and server-error
        // paths as well.
        ApplicationUtil.dismissLoadingDialog();

        if (!isOk) {
            ApplicationUtil.showToast(inflater.getContext(), "网络状态不可用，请重新操作");
        } else if (result.optInt("code", -1) != 200) {
            ApplicationUtil.showToast(inflater.getContext(), result.optString("desc", "操作异常"));
        } else {
            try {
                // The success toast appears only when data.result is 1. Any other value shows
                // nothing, and a missing data object is caught and only printed.
                JSONObject data = result.getJSONObject("data");
                if (data.optInt("result", -1) == 1) {
                    ApplicationUtil.showToast(inflater.getContext(), "应邀成功，可在我的约会中查看进展！！");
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
                .setMessageTips("只有会员才可以应邀哦，赶紧开通会员，和周围的" + ((sex == 0 || sex == 1) ? availableSexStrs[sex] : "") + "开启浪漫的约会吧！")
                .setItems(new String[]{"考虑一下", "马上开通"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int whichone) {
                        // Index 1 is the second entry of setItems, the one that opens
                        // MembershipActivity; the first entry starts nothing here.
                        if (whichone == 1) {
                            Bundle bundle = new Bundle();
                            // This screen passes 3 as orderFromType, while DiscoveryAdapter passes
                            // 21.
                            bundle.putInt("orderFromType", 3);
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
                .setMessageTips("真诚交友，您需要完整填写(待完善)的资料才可以应邀约会哦~")
                .setItems(new String[]{"先逛逛", "完善资料"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int whichone) {
                        // Index 1, the second entry, opens PersonalActivity with no extras; the
                        // first does nothing here.
                        if (whichone == 1) {
                            ApplicationUtil.jumpToActivity(inflater.getContext(), PersonalActivity.class, null);
                        }
                    }
                }).show();
    }
}
