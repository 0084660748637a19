/*
 * Shows a non-cancelable, title-less dialog with a message and two buttons whose texts come from
 * messageTips and buttonLabels. The fluent setters only store values, and initViews copies them
 * into the views once in onCreate, so they take effect only if called before the dialog is first
 * shown. A click dismisses the dialog and then reports 0 for tv_no or 1 for tv_pay to the
 * listener; the tv_no path also calls cancel().
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 过期弹窗
 */

public class ExpirationDialog extends Dialog {

    private TextView noButton;
    private TextView payButton;
    private TextView messageText;
    private OnActionClickListener actionListener;

    private String messageTips = "试用时间结束";
    /**
     * Index 0 labels tv_no and index 1 labels tv_pay.
     */
    private String[] buttonLabels = new String[]{"暂不充值", "立刻充值"};

    public ExpirationDialog(Context context) {
        super(context);
    }

    public ExpirationDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ExpirationDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_expiration);
        initViews();
    }

    private void initViews() {
        // Back press and outside touches are ignored, so the two buttons are the only way to close
        // the dialog.
        this.setCancelable(false);
        this.getWindow().setBackgroundDrawable(new BitmapDrawable());
        this.noButton = (TextView) findViewById(R.id.tv_no);
        this.payButton = (TextView) findViewById(R.id.tv_pay);
        this.messageText = (TextView) findViewById(R.id.tv_single_msg_bottom);
        this.messageText.setText(messageTips);
        this.noButton.setText(buttonLabels[0]);
        this.payButton.setText(buttonLabels[1]);
        this.noButton.setOnClickListener(clickListener);
        this.payButton.setOnClickListener(clickListener);
    }

    /**
     * 设置提示文字
     *
     * @param msg 文字
     * @return dialog
     */
    public ExpirationDialog setMessageTips(String msg) {
        this.messageTips = msg;
        return this;
    }

    /**
     * The array must have at least two entries, or initViews throws
     * ArrayIndexOutOfBoundsException.
     */
    public ExpirationDialog setItems(String[] labels) {
        this.buttonLabels = labels;
        return this;
    }

    public ExpirationDialog setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed first, even when no listener is set.
            dismiss();
            if (actionListener != null) {
                switch (v.getId()) {
                    case R.id.tv_no:
                        actionListener.onActionClick(0);
                        // Only this button calls cancel(), so an OnCancelListener registered on
                        // the dialog hears about the tv_no choice but not about tv_pay.
                        cancel();
                        break;
                    case R.id.tv_pay:
                        actionListener.onActionClick(1);
                        break;
                }
            }
        }
    };

    public interface OnActionClickListener {
        void onActionClick(int which);
    }
}
