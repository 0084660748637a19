/*
 * Shows a cancelable confirmation dialog with a title, a message, confirm and cancel buttons, and
 * a checkbox whose state is saved under a caller-given key when confirm is tapped. The fluent
 * setters store values that initViews copies into the views once in onCreate, so they must be
 * called before the dialog is first shown. Clicks report 0 for confirm and 1 for cancel to the
 * listener, then dismiss. Without a listener, neither button does anything, not even close the
 * dialog, though back press still can.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.util.UserSettingManager;

/**
 * 忽略提示弹窗
 */

public class IgnoreTipsDialog extends Dialog {

    private TextView cancelText;
    private TextView confirmText;
    private TextView titleText;
    private TextView contentText;
    private CheckBox ignoreCheckBox;
    private OnActionClickListener actionListener;
    private String title = "提示";
    private String settingKey;
    /**
     * Index 0 labels the confirm button and index 1 the cancel button; any array given to setItems
     * needs both entries.
     */
    private String[] buttonLabels = new String[]{"确定", "取消"};
    /**
     * This stays null unless setMessageTips is called, and TextView shows null as empty text. A
     * CharSequence allows styled text.
     */
    private CharSequence messageTips;

    public IgnoreTipsDialog(Context context) {
        super(context);
    }

    public IgnoreTipsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected IgnoreTipsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_tips_ignore);
        initViews();
    }

    private void initViews() {
        this.setCancelable(true);
        // Dialog.getWindow() can return null, so the background is only changed when a window
        // exists.
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new BitmapDrawable());
        }
        this.cancelText = (TextView) findViewById(R.id.tv_dialog_tip_cancel);
        this.confirmText = (TextView) findViewById(R.id.tv_dialog_tip_confirm);
        this.titleText = (TextView) findViewById(R.id.tv_dialog_tip_title);
        this.contentText = (TextView) findViewById(R.id.tv_dialog_tip_content);
        this.ignoreCheckBox = (CheckBox) findViewById(R.id.cb_dialog_tip_ignore);
        this.cancelText.setText(buttonLabels[1]);
        this.confirmText.setText(buttonLabels[0]);
        // START aligns the message to the left in left-to-right locales and to the right in
        // right-to-left ones, overriding the layout's gravity.
        this.contentText.setGravity(Gravity.START);
        this.contentText.setText(messageTips);
        this.titleText.setText(title);
        this.cancelText.setOnClickListener(clickListener);
        this.confirmText.setOnClickListener(clickListener);
    }

    /**
     * 设置提示文字
     *
     * @param msg 文字
     * @return dialog
     */
    public IgnoreTipsDialog setMessageTips(CharSequence msg) {
        this.messageTips = msg;
        return this;
    }

    /**
     * 设置点击事件
     *
     * @param listener 监听事件
     * @return dialog
     */
    public IgnoreTipsDialog setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    /**
     * 设置标题
     *
     * @param title 标题
     * @return dialog
     */
    public IgnoreTipsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 设置忽略设置的存储key
     *
     * @param key 存储key
     * @return dialog
     */
    public IgnoreTipsDialog setSettingKey(String key) {
        // Set this before confirm is tapped; saveIgnoreSetting passes it to UserSettingManager as
        // given.
        this.settingKey = key;
        return this;
    }

    public IgnoreTipsDialog setItems(String[] labels) {
        this.buttonLabels = labels;
        return this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                switch (v.getId()) {
                    case R.id.tv_dialog_tip_cancel:
                        actionListener.onActionClick(1);
                        dismiss();
                        break;
                    case R.id.tv_dialog_tip_confirm:
                        actionListener.onActionClick(0);
                        // Saving happens only on confirm, so a ticked box is discarded if the user
                        // taps cancel or backs out.
                        saveIgnoreSetting();
                        dismiss();
                        break;
                }
            }
        }
    };

    /**
     * 保存忽略设置
     */
    private void saveIgnoreSetting() {
        // The checkbox state is written either way, so confirming with the box unticked stores
        // false.
        UserSettingManager.setSetting(settingKey, ignoreCheckBox.isChecked());
    }

    public interface OnActionClickListener {
        void onActionClick(int which);
    }
}
