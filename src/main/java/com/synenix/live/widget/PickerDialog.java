/*
 * Lets the user pick one string from a wheel and writes the chosen text into an attached TextView.
 * Before show(), callers must set the target label, the items and the title, and may set the
 * initial index. If any required value is missing, show() logs an error and returns without
 * displaying. onCreate binds the wheel to indices 0..items.length-1 with the strings as labels,
 * and Confirm copies items[index] into the label.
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
import android.view.WindowManager;
import android.widget.TextView;

import com.synenix.live.R;

public class PickerDialog extends Dialog implements View.OnClickListener {
    private TextView targetLabel;
    private String[] items;
    private QNumberPicker numberPicker;
    private String title;
    /**
     * The initial wheel index is read once, in onCreate, and must lie within 0..items.length-1.
     */
    private int value = 0;

    private TextView confirmButton, cancelButton;

    public PickerDialog(Context context) {
        super(context);
    }

    public PickerDialog(Context context, int themeResId) {
        super(context,themeResId);
    }

    protected PickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void attachTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    /**
     * The items are read when the dialog is first created, so replacing them afterwards does not
     * change the wheel.
     */
    public void initData(String[] items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);
        bindViews();
        adjustWindowWidth();
    }

    private void adjustWindowWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is 80% of the screen width in pixels; for example, a 720 px screen gives 576.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(lp);
    }

    private void bindViews() {
        numberPicker = (QNumberPicker) findViewById(R.id.numberPicker);
        confirmButton = (TextView) findViewById(R.id.dialog_confirm);
        cancelButton = (TextView) findViewById(R.id.dialog_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        numberPicker.setMinValue(0);
        // Wheel values are indices into items; with 3 items the range is 0..2.
        numberPicker.setMaxValue(items.length - 1);
        numberPicker.setValue(value);
        numberPicker.setDisplayedValues(items);
        // Wrap-around is off, so scrolling stops at the first and last items.
        numberPicker.setWrapSelectorWheel(false);

        numberPicker.setNumberPickerDividerColor(numberPicker);

        // The picker's child views cannot take focus, so the selected text cannot be focused for
        // editing.
        numberPicker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                // Cancel closes the dialog only while the wheel is visible.
                if (numberPicker.getVisibility() == View.VISIBLE)
                    dismiss();
                break;
            case R.id.dialog_confirm:
                int index = numberPicker.getValue();
                // The wheel value is an index, so the label gets the string itself; for example,
                // index 1 of ["A","B"] gives "B".
                targetLabel.setText(items[index]);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        if (targetLabel == null) {
            Log.e(getClass().getSimpleName(), "need to set target label");
            return;
        }
        // An empty array would leave the wheel's maximum at -1.
        if (items == null || items.length == 0) {
            Log.e(getClass().getSimpleName(), "the length of data must > 0");
            return;
        }
        if (TextUtils.isEmpty(title)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
            return;
        }
        super.show();
    }
}
