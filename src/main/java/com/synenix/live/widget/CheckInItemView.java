package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 签到item: one day of the sign-in week, showing its label and the fare it gives. A signed day is
 * shown filled and marked 已签到.
 */
public class CheckInItemView extends LinearLayout {
    private static final int COLOR_CHECKED = Color.parseColor("#FF7D9B");
    private static final int COLOR_NORMAL = Color.parseColor("#FFF0F3");

    private TextView dayText;
    private TextView fareText;
    private TextView statusText;

    /**
     * @param dayName 第一天 .. 第七天
     * @param dayFare the fare that day gives, in 元
     */
    public CheckInItemView(Context context, String dayName, int dayFare) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_checkin_item, this);
        dayText = (TextView) findViewById(R.id.tv_checkin_day);
        fareText = (TextView) findViewById(R.id.tv_checkin_fare);
        statusText = (TextView) findViewById(R.id.tv_checkin_status);
        dayText.setText(dayName);
        fareText.setText(context.getString(R.string.checkin_fare, dayFare));
        setViewByCheckinStatus(false);
    }

    /**
     * @param checked true once the day is signed
     */
    public void setViewByCheckinStatus(boolean checked) {
        setSelected(checked);
        setBackgroundColor(checked ? COLOR_CHECKED : COLOR_NORMAL);
        int textColor = checked ? Color.WHITE : COLOR_CHECKED;
        dayText.setTextColor(textColor);
        fareText.setTextColor(textColor);
        statusText.setTextColor(textColor);
        statusText.setText(checked ? R.string.checkin_checked : R.string.checkin_unchecked);
    }
}
