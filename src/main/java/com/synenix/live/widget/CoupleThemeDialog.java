package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 两个操作按钮加取消的提示框. The first item reports 0, the second 1, and closing the dialog in any
 * other way (cancel button, back) reports -1.
 */
public class CoupleThemeDialog extends Dialog {

    private static final int ACTION_CANCEL = -1;

    private OnActionClickListener actionListener;
    private CharSequence messageTips;
    private String[] items = new String[] { "确定", "取消" };

    public CoupleThemeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_couple_theme);
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setCanceledOnTouchOutside(false);
        initViews();
        adjustWidth();
    }

    private void initViews() {
        TextView messageView = (TextView) findViewById(R.id.tv_dialog_msg);
        TextView firstButton = (TextView) findViewById(R.id.tv_dialog_first);
        TextView secondButton = (TextView) findViewById(R.id.tv_dialog_second);
        messageView.setText(messageTips);
        firstButton.setText(items[0]);
        secondButton.setText(items[1]);
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
        findViewById(R.id.tv_dialog_cancel).setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_first:
                    dismiss();
                    notifyAction(0);
                    break;
                case R.id.tv_dialog_second:
                    dismiss();
                    notifyAction(1);
                    break;
                case R.id.tv_dialog_cancel:
                    // cancel() reports -1 below.
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void cancel() {
        super.cancel();
        notifyAction(ACTION_CANCEL);
    }

    private void notifyAction(int actionTag) {
        if (actionListener != null) {
            actionListener.onActionClick(actionTag);
        }
    }

    private void adjustWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        params.width = (int) (dm.widthPixels * 0.8);
        window.setAttributes(params);
    }

    //设置提示信息
    public CoupleThemeDialog setMessageTips(CharSequence tips) {
        messageTips = tips;
        return this;
    }

    //两个操作按钮的文字
    public CoupleThemeDialog setItems(String[] paramArray) {
        items = paramArray;
        return this;
    }

    public CoupleThemeDialog setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    public interface OnActionClickListener {
        /**
         * @param actionTag 0 first item, 1 second item, -1 cancelled
         */
        void onActionClick(int actionTag);
    }
}
