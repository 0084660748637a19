/*
 * Untitled, non-cancelable dialog with one message and one confirm button. The message has to be
 * set with setMsg before show, because show only logs and does not display while it is empty, and
 * onCreate copies it into the view once. Tapping confirm dismisses the dialog first and then
 * passes the tapped view to the listener.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 带有一个操作按钮的对话框
 */
public class SingleThemeDialog extends Dialog implements View.OnClickListener {

    private TextView msgView;
    private TextView confirmView;
    private OnActionClickListener actionClickListener;
    private String msg;

    public SingleThemeDialog(Context context) {
        super(context);
    }

    public SingleThemeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SingleThemeDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_single_action);
        initViews();
    }

    private void initViews() {
        setCancelable(false);
        // An empty BitmapDrawable draws nothing, so the default window background is replaced and
        // only the layout's own background shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());

        msgView = (TextView) findViewById(R.id.tv_msg);
        confirmView = (TextView) findViewById(R.id.tv_dialog_confirm);
        // onCreate runs only on the first show, so a later setMsg call still affects the show
        // check but not the text on screen.
        msgView.setText(msg);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is already dismissing when the listener runs.
        dismiss();
        if (actionClickListener != null){
            actionClickListener.onActionClick(v);
        }
    }

    public void setOnActionClickListener(OnActionClickListener listener){
        actionClickListener = listener;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * An empty or null message stops the dialog from showing at all.
     */
    @Override
    public void show() {
        if (TextUtils.isEmpty(msg)){
            Log.d(getClass().getSimpleName(), "the value of msg must not be empty or null");
        } else {
            super.show();
        }
    }

    public interface OnActionClickListener{
        void onActionClick(View v);
    }
}
