/*
 * Shows a date picker for a birthday, reading and writing a year-month-day text through an
 * attached label. show displays the dialog only when a label is attached and the title is not
 * empty, and otherwise only logs. onCreate starts the picker on the label's date, or on today's
 * date 18 years ago when the label is empty. Each change is copied into the fields, and confirm
 * writes the zero-padded date back to the label.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.synenix.live.R;

import java.util.Calendar;
import java.util.Date;

public class BirthdayDialog extends Dialog implements View.OnClickListener {

    private DatePicker datePicker;
    private Button cancelButton;
    private Button confirmButton;
    private TextView targetLabel;
    private String title;
    /**
     * Month is zero-based, as DatePicker and Calendar use it; it is converted only when reading or
     * writing the label.
     */
    private int year, month, day;

    private final String separator = "-";

    public BirthdayDialog(Context context) {
        super(context);
    }

    public BirthdayDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BirthdayDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void attachTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_birthday);
        initPicker();
    }

    private void initPicker() {
        datePicker = (DatePicker) findViewById(R.id.birthday_picker);
        confirmButton = (Button) findViewById(R.id.dialog_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.dialog_title);
        tvTitle.setText(title);


        String birthday = targetLabel.getText().toString();

        if (!TextUtils.isEmpty(birthday)) {
            // Expects three numeric parts; for example "1995-07-03" gives year 1995, month 6, day
            // 3. Fewer parts or non-numeric text throws.
            String[] split = birthday.split(separator);
            year = Integer.parseInt(split[0]);
            month = Integer.parseInt(split[1]) - 1;
            day = Integer.parseInt(split[2]);
        } else {
            Calendar calendar = Calendar.getInstance();
            // The default starts the picker 18 years before today.
            year = calendar.get(Calendar.YEAR) - 18;
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // Caps the picker at the current time, so no future date can be chosen.
        datePicker.setMaxDate(new Date().getTime());
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Keeps the fields in step with the picker so that confirm writes the latest
                // choice.
                BirthdayDialog.this.year = year;
                BirthdayDialog.this.month = monthOfYear;
                BirthdayDialog.this.day = dayOfMonth;
            }
        });
    }

    /**
     * Pads single digits only, for example 7 becomes "07" and 12 stays "12".
     */
    private String padZero(int num) {
        return num < 10 ? "0" + num : num + "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                dismiss();
                break;
            case R.id.dialog_confirm:
                // Adds 1 back to the month; year 1995, month 6, day 3 is written as "1995-07-03",
                // the same form initPicker parses.
                targetLabel.setText(year + separator + padZero(month + 1) + separator + padZero(day));
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        // The label and title are checked here because initPicker, which runs on first show, reads
        // both.
        if (targetLabel == null) {
            Log.e(getClass().getSimpleName(), "need to set target label");
        } else if (TextUtils.isEmpty(title)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
        } else {
            super.show();
        }
    }
}
