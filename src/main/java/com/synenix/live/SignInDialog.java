/*
 * Shows a sign-in calendar dialog built from a JSON string passed in the arguments under
 * calendar_list_msg. loadSignInData parses that string into fields, fills last month's summary
 * views, and then calls fillCurrentMonth to build the grid. Each grid is one flat list of CNumber
 * cells: seven weekday headers, blank cells up to the month's first weekday, then one cell per
 * day. The list is rebuilt in place and the GridView adapter is notified afterwards. The arrow
 * buttons switch between the current and last month through showingCurrentMonth, and the sign
 * button sends a request whose returned month_list redraws the current month and is passed to the
 * listener.
 */
package com.synenix.live;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.synenix.live.adatper.NumberAdapter;
import com.synenix.live.bean.CNumber;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInDialog extends DialogFragment implements View.OnClickListener{

    private TextView yearMonthText;
    private GridView calendarGrid;
    private final String monthPattern = "yyyy-M";
    private NumberAdapter adapter;
    /**
     * Labels start on Sunday, matching Calendar.DAY_OF_WEEK where Sunday is 1, so the blank
     * padding in addLeadingBlanks puts each day under its own weekday.
     */
    private final String[] weekDays = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    private int lastMonthSignDays = 0;
    /**
     * Both month lists are comma-separated per-day flags in which "1" marks a signed day; an empty
     * string means no day cells are built for that month.
     */
    private String lastMonthList = "";
    private String monthList = "";
    private int status = 0;  //1：达标，其他：未达标
    /**
     * Start times arrive in seconds; addLeadingBlanks multiplies them by 1000 before handing them
     * to Calendar.
     */
    private long startTime = 0;
    private long lastMonthStartTime = 0;
    private TextView lastMonthCountView, lastMonthStatusView, lastMonthResultView, rewardView;
    /**
     * today is the 1-based day of the month; showingCurrentMonth is 1 while the current month is
     * drawn and 0 for last month, so the arrow handlers can skip rebuilding the month already
     * shown.
     */
    private int today = 1, showingCurrentMonth = 1;
    private List<CNumber> numbers;
    /**
     * Optional; every call through it is null-checked first.
     */
    private PriorityListener listener;

    public void setListener(PriorityListener listener){
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title bar is removed here, before the inflated view becomes the dialog's content,
        // while the window feature can still be requested.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.activity_sign_in, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Runs after super.onStart, when the dialog's window exists; the width becomes the
            // full display width in pixels and the height follows the content.
            dialog.getWindow().setLayout((int)(dm.widthPixels * 1.0 ), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private void bindViews(View view) {
        yearMonthText = (TextView) view.findViewById(R.id.tv_year_month);

        view.findViewById(R.id.img_arr_left).setOnClickListener(this);
        view.findViewById(R.id.img_arr_right).setOnClickListener(this);
        view.findViewById(R.id.tv_sign).setOnClickListener(this);
        view.findViewById(R.id.tv_details).setOnClickListener(this);
        view.findViewById(R.id.tv_reward).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        rewardView           = (TextView) view.findViewById(R.id.tv_reward);
        lastMonthCountView  = (TextView) view.findViewById(R.id.tv_last_month_count);
        lastMonthStatusView = (TextView) view.findViewById(R.id.tv_last_month_status);
        lastMonthResultView = (TextView) view.findViewById(R.id.tv_last_month_result);

        calendarGrid = (GridView) view.findViewById(R.id.signCalendar);
        numbers = new ArrayList<>();
        adapter = new NumberAdapter(getContext(), numbers);
        // The list starts empty and is filled afterwards; loadSignInData runs last because it
        // writes to every view bound above.
        calendarGrid.setAdapter(adapter);


        loadSignInData();
    }

    private void loadSignInData() {
        // If the string cannot be parsed or lacks any key read below, the JSONException path
        // dismisses the dialog.
        String json = getArguments().getString("calendar_list_msg");
        try {
            JSONObject signData = new JSONObject(json);
            lastMonthSignDays = signData.getInt("lastMonth_signin_days");
            status = signData.getInt("status");
            startTime = signData.getLong("stime");
            lastMonthStartTime = signData.getLong("lastMonth_stime");
            lastMonthList = signData.getString("lastMonth_list");
            monthList = signData.getString("month_list");
            today = signData.getInt("today");

            lastMonthCountView.setText(Html.fromHtml(getString(R.string.last_month_sign_count, lastMonthSignDays)));
            // Only status 1 counts as met; any other value gets the unmet texts, and the reward
            // button takes the matching background.
            if(status == 1){  //达标
                lastMonthStatusView.setBackgroundResource(R.drawable.calendar_sign_bg);
                lastMonthStatusView.setText("达标");
                lastMonthResultView.setText(Html.fromHtml(getString(R.string.last_month_sign_result1)));
                rewardView.setBackgroundResource(R.drawable.calendar_sign_bg);
            }else{
                lastMonthStatusView.setBackgroundResource(R.drawable.calendar_sign2_bg);
                lastMonthStatusView.setText("不达标");
                lastMonthResultView.setText(Html.fromHtml(getString(R.string.last_month_sign_result2)));
                rewardView.setBackgroundResource(R.drawable.calendar_sign2_bg);
            }

            fillCurrentMonth();
        } catch (JSONException e) {
            e.printStackTrace();
            dismiss();
        }
    }

    private void fillCurrentMonth() {
        fillWeekHeaders();

        // With an empty list only the seven headers remain, and showingCurrentMonth keeps its
        // previous value.
        if(!"".equals(monthList)){
            try {
                String[] dataList = monthList.split(",");
                addLeadingBlanks(startTime);

                /** today前的占位 */
                for (int i = 0; i < today - 1; i++) {
                    // Days before today take their flag from dataList[i] and grey text, with "1"
                    // giving the signed circle and anything else the unsigned one. For example,
                    // today=3 and "1,0,0,0" gives day 1 signed, day 2 unsigned, day 3 from
                    // addTodayCell and day 4 a plain number.
                    CNumber cNumber = new CNumber();
                    cNumber.setSigned(dataList[i]);
                    cNumber.setCNumber((i+1)+"");
                    cNumber.setTextColorRes(R.color.grey_white);
                    cNumber.setBackgroundColorRes("1".equals(dataList[i]) ? R.drawable.calendar_circle2_bg : R.drawable.calendar_circle3_bg);
                    numbers.add(cNumber);
                }

                // today must lie between 1 and the number of entries, because dataList[today - 1]
                // is indexed directly.
                addTodayCell(dataList[today - 1]);
                addRemainingDays(dataList);

                // The adapter is told once, after the whole list has been rebuilt.
                adapter.notifyDataSetChanged();

                showingCurrentMonth = 1;
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /** 剩余未过时间的占位 */
    private void addRemainingDays(String[] dataList) {
        // Days after today carry only their number; no flag or color is set on them.
        for (int i = today; i < dataList.length; i++) {
            CNumber cNumber = new CNumber();
            cNumber.setCNumber((i+1)+"");
            numbers.add(cNumber);
        }
    }

    private void fillLastMonth() {
        fillWeekHeaders();

        if(!"".equals(lastMonthList)){
            try {
                String[] dataList = lastMonthList.split(",");
                addLeadingBlanks(lastMonthStartTime);

                // Every day of last month is in the past, so each entry is styled by its flag and
                // there is no separate today cell.
                for(int i=0; i<dataList.length; i++){
                    CNumber cNumber = new CNumber();
                    cNumber.setSigned(dataList[i]);
                    cNumber.setCNumber((i+1)+"");
                    cNumber.setTextColorRes(R.color.grey_white);
                    cNumber.setBackgroundColorRes("1".equals(dataList[i]) ? R.drawable.calendar_circle2_bg : R.drawable.calendar_circle3_bg);
                    numbers.add(cNumber);
                }

                adapter.notifyDataSetChanged();

                // Marks last month as shown, so pressing the left arrow again does not rebuild it.
                showingCurrentMonth = 0;
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /** 今天的单元格 */
    private void addTodayCell(String signed) {
        CNumber cNumber = new CNumber();
        // A signed today looks like any past signed day, while an unsigned today gets its own
        // circle and dark text, unlike past unsigned days.
        cNumber.setBackgroundColorRes("1".equals(signed) ? R.drawable.calendar_circle2_bg : R.drawable.calendar_circle_bg);
        cNumber.setTextColorRes("1".equals(signed) ? R.color.grey_white : R.color.color_3d3d3d);
        cNumber.setCNumber(today+"");
        numbers.add(cNumber);
    }

    /** 按月初的星期几补空白占位，并显示年月 */
    private void addLeadingBlanks(long start) {
        Calendar calendar = Calendar.getInstance();
        // Converts seconds to milliseconds; Calendar.getInstance uses the device's default time
        // zone.
        calendar.setTimeInMillis(start * 1000);

        int week = calendar.get(Calendar.DAY_OF_WEEK);
        // A month starting on a Wednesday gives DAY_OF_WEEK 4, so three blanks fill Sunday to
        // Tuesday; a month starting on Sunday adds none.
        for (int i = 1; i < week; i++) {
            CNumber cNumber = new CNumber();
            numbers.add(cNumber);
        }

        // The yyyy-M pattern shows the year and an unpadded month number joined by a hyphen.
        final String mmyy = new SimpleDateFormat(monthPattern, Locale.CHINA).format(calendar.getTime());
        yearMonthText.setText(mmyy);
    }

    /** 星期头单元格 */
    private void fillWeekHeaders(){
        // Clearing here is what lets each fill method rebuild from scratch, and it puts the seven
        // headers at the front of every grid.
        numbers.clear();
        for (int i = 0; i < weekDays.length; i++) {
            CNumber cNumber = new CNumber();
            cNumber.setCNumber(weekDays[i]);
            numbers.add(cNumber);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_details:
                ApplicationUtil.jumpToActivity(getContext(), ActivitiesActivity.class, null);
                break;
            case R.id.tv_sign:
                submitSignIn();
                break;
            case R.id.tv_reward:
                // The reward is offered only when status is 1; with no listener set the tap does
                // nothing, and with any other status a toast is shown.
                if(status == 1) {
                    if(listener != null){
                        listener.takeReward();
                    }
                } else{
                    ApplicationUtil.showToast(getContext(), "条件不足无法领取");
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.img_arr_left:
                showLastMonth();
                break;
            case R.id.img_arr_right:
                showCurrentMonth();
                break;
        }
    }

    private void submitSignIn() {
        // The loading dialog is dismissed as the first step of handleSignResponse, whatever the
        // outcome.
        ApplicationUtil.createLoadingDialog(getContext()).show();
        AppAsyncHttpHelper.httpsGet("/app/user/sign_in.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object jsonObject) {
                handleSignResponse(success, (JSONObject) jsonObject);
            }

            public void handleSignResponse(boolean success, JSONObject response) {
                ApplicationUtil.dismissLoadingDialog();
                // On a failed request only the loading dialog is closed and no message appears.
                if (success) {
                    try {
                        int code = response.getInt("code");
                        if (code == 200) {
                            JSONObject data = response.getJSONObject("data");
                            // Only code 200 with result 1 redraws the grid. The new month_list
                            // replaces the old one, and fillCurrentMonth switches the view back to
                            // the current month even if last month was showing.
                            if(data !=null && data.getInt("result") == 1){
                                JSONObject msg = data.getJSONObject("msg");
                                if(msg !=null){
                                    monthList = msg.getString("month_list");
                                    fillCurrentMonth();
                                    if(listener != null){
                                        /** 刷新首页缓存 */
                                        listener.refreshCache(monthList);
                                    }
                                }
                            }
                        }
                        // The server's desc is toasted for every parsed response, including
                        // non-200 codes and other results; if desc is missing, the JSONException
                        // is caught and no toast appears.
                        ApplicationUtil.showToast(getContext(), response.getString("desc"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showLastMonth() {
        // Skips the rebuild when last month is already drawn.
        if(showingCurrentMonth != 0){
            fillLastMonth();
        }
    }

    private void showCurrentMonth(){
        if(showingCurrentMonth != 1){
            fillCurrentMonth();
        }
    }

    /**
     * refreshCache receives the month list returned after a successful sign-in; takeReward is
     * called on a reward tap only when status is 1.
     */
    public interface PriorityListener{
        void refreshCache(String monthList);
        void takeReward();
    }

}
