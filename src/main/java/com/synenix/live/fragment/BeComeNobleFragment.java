/*
 * Dialog that offers either becoming noble or claiming gold, chosen by the type argument.
 * newInstance stores the message and the type. initView shows the message and, for TYPE_GOLD,
 * relabels the action button. Tapping the action opens MembershipActivity or NobleActivity with an
 * order source code. Cancel closes the dialog only after a configured number of taps, and outside
 * touches never close it.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synenix.live.MembershipActivity;
import com.synenix.live.NobleActivity;
import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.PreferenceHelper;

/**
 * 贵族视频页成为贵族的Fragment
 */
public class BeComeNobleFragment extends BaseDialogFragment implements View.OnClickListener
{
    public static final String TAG_CONTENT = "TAG_CONTENT";
    public static final String TAG_TYPE = "TAG_TYPE";

    public static final int TYPE_GOLD = 1; // 领取金币
    public static final int TYPE_NOBLE = 2; // 成为贵族

    private String content;
    private int type; // 成为贵族 or 领取金币

    private int clickCount;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_video_no_noble;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        // Without arguments type stays 0, which onClick treats like TYPE_NOBLE.
        if (getArguments() != null)
        {
            content = getArguments().getString(TAG_CONTENT);
            type = getArguments().getInt(TAG_TYPE);

            TextView tv_content = $(R.id.tv_content);
            tv_content.setText(content);

            if (type == TYPE_GOLD)
            {
                TextView tv_noble = $(R.id.tv_become_noble);
                tv_noble.setText("领取金币");
            }
        }

        $(R.id.tv_cancel).setOnClickListener(this);
        $(R.id.tv_become_noble).setOnClickListener(this);
    }

    public static BeComeNobleFragment newInstance(String content, int type)
    {
        Bundle args = new Bundle();
        BeComeNobleFragment fragment = new BeComeNobleFragment();
        args.putString(TAG_CONTENT, content);
        args.putInt(TAG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_become_noble: // 成为贵族
            {
                Bundle bundle = new Bundle();

                if (TYPE_GOLD == type)
                {
                    bundle.putInt("order_from_type", 6); // 视频页领取金币
                    ApplicationUtil.jumpToActivity(getActivity(), MembershipActivity.class, bundle);
                }
                else
                {
                    bundle.putInt("order_from_type", 5); // 视频页成为贵族
                    ApplicationUtil.jumpToActivity(getActivity(), NobleActivity.class, bundle);
                }
            }
                break;
            case R.id.tv_cancel: // 取消
                // Counts cancel taps. With a configured count of 3, the first two taps do nothing
                // and the third dismisses and resets the counter; a count of 0 or 1 dismisses on
                // the first tap.
                clickCount++;
                if (clickCount >= PreferenceHelper.getInstance().getClickNumCancel())
                {
                    dismiss();
                    clickCount = 0;
                }
                break;
        }
    }

    @Override
    public boolean isOutsideTouchable()
    {
        // Returning false makes the base class turn off cancelling on outside touch.
        return false;
    }
}
