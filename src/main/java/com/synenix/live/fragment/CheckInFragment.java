/*
 * Daily check-in dialog that shows progress from a FareModel passed in the arguments and posts a
 * check-in to the server. initView fills the fare labels, status texts and button state. After a
 * 300 ms delay it builds one CheckInItemView per day fare across two rows, and it colours the five
 * circles up to the current fare. The button either opens ReceiveFareFragment once the required
 * days are reached or sends a check-in. A successful reply marks the next day, raises the total
 * and updates the texts. The fields set in initView are reused by the click and reply handlers.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.R;
import com.synenix.live.bean.FareModel;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.DialogFragmentHelper;
import com.synenix.live.widget.CheckInItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到封装
 */
public class CheckInFragment extends BaseDialogFragment implements View.OnClickListener
{
    private FareModel fareModel;

    private View circle0;
    private View circle1;
    private View circle2;
    private View circle3;
    private View circle4;

    private TextView hasCheckInDayText;
    private TextView signHintText;
    private Button checkInButton;
    private View checkInLayout;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;

    /**
     * Labels indexed by day position, so getDay_fare must have at most seven entries.
     */
    private String[] dayNames = new String[] { "第一天", "第二天", "第三天", "第四天", "第五天",
            "第六天", "第七天", };
    private List<View> circleViews;
    private List<CheckInItemView> checkInItemViews;

    public static CheckInFragment newInstance(FareModel fareModel)
    {
        Bundle args = new Bundle();
        args.putSerializable("tag_model", fareModel);
        CheckInFragment checkInFragment = new CheckInFragment();
        checkInFragment.setArguments(args);
        return checkInFragment;
    }

    @Override
    protected int getWindowAnimations()
    {
        return R.style.animate_dialog;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_checkin;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            fareModel = (FareModel) getArguments().getSerializable("tag_model");
        }
        // Without a model the views and lists stay unset; onClick then returns early on the null
        // model.
        if (fareModel == null)
            return;
        topLayout = $(R.id.ll_top_sign);
        bottomLayout = $(R.id.ll_buttom_sign);
        checkInLayout = $(R.id.ll_checkin);
        hasCheckInDayText = $(R.id.tv_has_checkin_day);
        signHintText = $(R.id.tv_sign_hint);
        checkInButton = $(R.id.btn_checkin);
        circleViews = new ArrayList<>(5);

        circle0 = $(R.id.circle0);
        circle1 = $(R.id.circle1);
        circle2 = $(R.id.circle2);
        circle3 = $(R.id.circle3);
        circle4 = $(R.id.circle4);

        circleViews.add(circle0);
        circleViews.add(circle1);
        circleViews.add(circle2);
        circleViews.add(circle3);
        circleViews.add(circle4);

        TextView tv_fare1 = $(R.id.tv_fare1);
        tv_fare1.setText(fareModel.getFare() + "元");
        TextView tv_fare2 = $(R.id.tv_fare2);
        tv_fare2.setText(fareModel.getFare() + "元");

        TextView tv_fare3 = $(R.id.tv_fare3);
        tv_fare3.setText(fareModel.getFare() + "元");

        TextView tv_fare4 = $(R.id.tv_fare4);
        tv_fare4.setText(fareModel.getFare() + "元");

        TextView tv_fare5 = $(R.id.tv_fare5);
        tv_fare5.setText(fareModel.getFare() + "元");

        checkInButton.setOnClickListener(this);

        // 签到天数小于0时提示签到重新计算
        if (fareModel.getSign_in_total() < 0)
        {
            hasCheckInDayText.setText("由于您签到中断导致签到重新计算");
        }
        else
        {
            hasCheckInDayText.setText(String.format(getString(R.string.has_checkin),
                    fareModel.getSign_in_total()));
        }
        // The hint format takes the required days and the fare, in that order.
        signHintText.setText(String.format(getString(R.string.sign_hint), fareModel.getSign_in(),
                fareModel.getFare()));

        // 领取状态
        if ("3".equals(fareModel.getStatus()))// 已领取
        {
            // Status "3" disables the button. Otherwise, when the total exactly equals the
            // required days parsed from getSign_in, the button offers the fare; below that, the
            // layout's own label stays.
            checkInButton.setText("话费已领取");
            checkInButton.setBackgroundResource(R.drawable.shape_corner5_e9);
            checkInButton.setEnabled(false);
        }
        else if (fareModel.getSign_in_total() == Integer.parseInt(fareModel.getSign_in()))// 未领取
        {
            checkInButton.setText("领" + fareModel.getFare() + "元话费");
            checkInButton.setBackgroundResource(R.drawable.shape_corner5_ff7d);
            checkInButton.setEnabled(true);
        }

        // 做延时效果
        checkInItemViews = new ArrayList<>();
        // Runs 300 ms later, so the cell size uses topLayout's width at that moment rather than
        // before the first layout pass.
        topLayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // 填充数据
                int width = (topLayout.getWidth() - AppUtil.dip2px(getContext(), 42)) / 4;
                // Four cells share the top row's width less 42dp of gaps, and height is 1.06 times
                // width. A 720px row at density 2 gives (720-84)/4 = 159px wide and 168px high.
                int height = (int) (width * 1.06);
                // Checked again because the dialog may be detached by the time the delayed task
                // runs.
                if (fareModel != null && getContext() != null)
                {
                    for (int i = 0; i < fareModel.getDay_fare().length; i++)
                    {
                        int day_fare = fareModel.getDay_fare()[i];
                        CheckInItemView itemView = new CheckInItemView(getContext(), dayNames[i],
                                day_fare);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                width, height);

                        // 选中记录
                        itemView.setViewByCheckinStatus(i < fareModel.getSign_in_total());
                        // Day i is marked checked when i is below the total, so a total of 2 marks
                        // days 0 and 1. Days 0 and 4 start their rows and get no left margin; the
                        // others get 6dp.
                        if (i != 0 && i != 4)
                        {
                            layoutParams.setMargins(AppUtil.dip2px(getContext(), 6), 0, 0, 0);
                        }
                        itemView.setLayoutParams(layoutParams);
                        // The first four days go in the top row and the rest in the bottom row.
                        if (i < 4)
                        {
                            topLayout.addView(itemView);
                        }
                        else
                        {
                            bottomLayout.addView(itemView);
                        }
                        checkInItemViews.add(itemView);
                    }
                }
                // The check-in area is revealed even when no day items were added.
                checkInLayout.setVisibility(View.VISIBLE);
            }
        }, 300);
        // 下面的圆圈
        for (int i = 0; i < circleViews.size(); i++)
        {
            // Circle i is highlighted when i is at most getCurrent_fare. A value of 2 lights
            // circles 0 to 2, and a negative value lights none.
            circleViews.get(i).setBackgroundResource(
                    i <= fareModel.getCurrent_fare() ? R.drawable.shape_circle_select
                            : R.drawable.shape_circle_normal);
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_checkin:
                if (fareModel == null)
                    return;
                // Once the total reaches the required days, the button opens ReceiveFareFragment
                // instead of checking in again. getSign_in is parsed on each tap, so a non-numeric
                // value throws NumberFormatException.
                if (fareModel.getSign_in_total() >= Integer.parseInt(fareModel.getSign_in()))// 如果已经连续签到了
                {
                    dismiss();
                    DialogFragmentHelper.showDialogFragment(getFragmentManager(),
                            ReceiveFareFragment.newInstance(fareModel));
                    return;
                }
                requestCheckIn();
                break;
        }
    }

    private void requestCheckIn()
    {
        // The loading dialog is shown here and closed first in the reply handler, whether the
        // request succeeded or not.
        ApplicationUtil.createLoadingDialog(getContext()).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("id", fareModel.getId());
        AppAsyncHttpHelper.httpsPost("/app/index/sign_in.php", params, new AsyncHttpHelper.OnHttpListener()
        {
            @Override
            public void onHttpListener(boolean isSccess, Object obj)
            {
                handleCheckInResponse(isSccess, (JSONObject) obj);
            }

            public void handleCheckInResponse(boolean isSuccessed, JSONObject jsonObj)
            {
                ApplicationUtil.dismissLoadingDialog();
                if (isSuccessed)
                {
                    try
                    {
                        // Only code 200 with result 1 counts as a check-in. Any other result shows
                        // the reply's desc, and any other code is ignored without a message.
                        if (jsonObj.getInt("code") == 200)
                        {
                            JSONObject data = jsonObj.getJSONObject("data");
                            if (data != null)
                            {
                                int result = data.getInt("result");
                                if (result == 1)
                                {
                                    // A total of -1 marks a broken streak and is reset to 0, so
                                    // the first day gets marked. A total of 2 marks item 2, the
                                    // third day, and then becomes 3.
                                    if (fareModel.getSign_in_total() == -1)
                                    {
                                        fareModel.setSign_in_total(0);
                                    }
                                    checkInItemViews.get(fareModel.getSign_in_total())
                                            .setViewByCheckinStatus(true);
                                    fareModel.setSign_in_total(fareModel.getSign_in_total() + 1);
                                    // 签到后，判断是否补满日全部签到
                                    if (fareModel.getSign_in_total() == Integer.parseInt(fareModel
                                            .getSign_in()))
                                    {
                                        // When the new total equals the required days the button
                                        // switches to offering the fare, so the next tap opens
                                        // ReceiveFareFragment.
                                        checkInButton.setText("领" + fareModel.getFare() + "元话费");
                                    }
                                    hasCheckInDayText.setText(String.format(
                                            getString(R.string.has_checkin),
                                            fareModel.getSign_in_total()));
                                    ApplicationUtil.showToast(getContext(), "签到成功");
                                }
                                else
                                {
                                    String desc = jsonObj.getString("desc");
                                    ApplicationUtil.showToast(getContext(), desc);
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed reply is only logged, and the views keep their state.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
