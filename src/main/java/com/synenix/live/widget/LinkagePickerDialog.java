package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.synenix.live.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Two linked wheels for a range, "from" and "to", over one array whose first entry is 不限. The
 * "to" wheel offers 不限 and the entries from the chosen "from" entry on, so a range never runs
 * backwards. The wheels start at the range the attached label shows (不限, "x以上", "x以下" or
 * "x~y"). Confirm reports the two chosen entries; the caller writes the label.
 */
public class LinkagePickerDialog extends Dialog implements View.OnClickListener {
    private static final String UNLIMITED = "不限";

    private TextView targetLabel;
    private String title;
    /**
     * Kept for the caller ("age", "height"); the wheels work the same for every type.
     */
    private String type;
    private String[] array;
    private List<String> latelyItems = new ArrayList<>();
    private OnActionClickListener actionClickListener;

    private QNumberPicker formerPicker;
    private QNumberPicker latelyPicker;

    public LinkagePickerDialog(Context context) {
        super(context);
    }

    public void attachTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param array the entries in order, 不限 first
     */
    public void setArray(String[] array) {
        this.array = array;
    }

    public void setOnActionClickListener(OnActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_linkage_picker);
        initPickers();
        setDialogWidth();
    }

    private void setDialogWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(layoutParams);
    }

    private void initPickers() {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        formerPicker = (QNumberPicker) findViewById(R.id.picker_former);
        latelyPicker = (QNumberPicker) findViewById(R.id.picker_lately);
        findViewById(R.id.dialog_confirm).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);

        // The label's range: "a~b", "a以上", "b以下" or 不限.
        String former = UNLIMITED;
        String lately = UNLIMITED;
        String label = targetLabel.getText().toString();
        if (label.contains("~")) {
            String[] range = label.split("~");
            former = range[0];
            lately = range.length > 1 ? range[1] : UNLIMITED;
        } else if (label.endsWith("以上")) {
            former = label.substring(0, label.length() - 2);
        } else if (label.endsWith("以下")) {
            lately = label.substring(0, label.length() - 2);
        }
        int formerIndex = Math.max(0, Arrays.asList(array).indexOf(former));

        formerPicker.setMinValue(0);
        formerPicker.setMaxValue(array.length - 1);
        formerPicker.setDisplayedValues(array);
        formerPicker.setWrapSelectorWheel(false);
        formerPicker.setValue(formerIndex);
        formerPicker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        formerPicker.setNumberPickerDividerColor(formerPicker);

        latelyPicker.setWrapSelectorWheel(false);
        latelyPicker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        latelyPicker.setNumberPickerDividerColor(latelyPicker);
        fillLatelyPicker(formerIndex, lately);

        formerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the chosen upper bound when it is still offered, else falls back to 不限.
                fillLatelyPicker(newVal, latelyItems.get(latelyPicker.getValue()));
            }
        });
    }

    /**
     * Offers 不限 and the entries from formerIndex on (all of them while "from" is 不限), and
     * selects lately if it is among them.
     */
    private void fillLatelyPicker(int formerIndex, String lately) {
        latelyItems.clear();
        latelyItems.add(UNLIMITED);
        for (int i = Math.max(1, formerIndex); i < array.length; i++) {
            latelyItems.add(array[i]);
        }
        // The old labels are cleared before the range changes, so labels and range always agree.
        latelyPicker.setDisplayedValues(null);
        latelyPicker.setMinValue(0);
        latelyPicker.setValue(0);
        latelyPicker.setMaxValue(latelyItems.size() - 1);
        latelyPicker.setDisplayedValues(latelyItems.toArray(new String[latelyItems.size()]));
        latelyPicker.setValue(Math.max(0, latelyItems.indexOf(lately)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                if (actionClickListener != null) {
                    actionClickListener.onActionClick(false, "", "");
                }
                dismiss();
                break;
            case R.id.dialog_confirm:
                String former = array[formerPicker.getValue()];
                String lately = latelyItems.get(latelyPicker.getValue());
                if (actionClickListener != null) {
                    actionClickListener.onActionClick(true, former, lately);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        // Refuses to open, only logging, unless a label, entries and a title are set.
        if (targetLabel == null) {
            Log.e(getClass().getSimpleName(), "need to set target label");
        } else if (array == null || array.length == 0) {
            Log.e(getClass().getSimpleName(), "the length of data must > 0, type: " + type);
        } else if (TextUtils.isEmpty(title)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
        } else {
            super.show();
        }
    }

    public interface OnActionClickListener {
        /**
         * @param send   true if confirmed
         * @param former the lower bound, or 不限
         * @param lately the upper bound, or 不限
         */
        void onActionClick(boolean send, String former, String lately);
    }
}
