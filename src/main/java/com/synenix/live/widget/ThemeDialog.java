/*
 * A confirmation dialog with a title, a left-aligned message, cancel and confirm buttons, and an
 * optional video/audio radio group, configured by chainable setters. The title, message and
 * button-text setters only store values that initViews reads in onCreate, so they take effect only
 * when called before the dialog is first created. setStyle and setMode record a flag and apply it
 * right away when the views already exist; otherwise initViews applies it later. A button click
 * dismisses the dialog, then reports index 0 or 1; a radio change reports 1 for video and 2 for
 * audio.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;

public class ThemeDialog extends Dialog {

    private TextView cancelButton;
    private TextView messageView;
    private TextView confirmButton;
    private TextView titleView;
    private RadioButton videoRadio;
    private RadioButton audioRadio;
    private RadioGroup radioGroup;

    private OnActionClickListener actionListener;

    private ISelectChange selectChangeListener;

    /**
     * Remembers a setStyle call made before onCreate so initViews can apply the dark colours.
     */
    private boolean darkStyle;
    /**
     * Remembers a setMode call made before onCreate so initViews can show the radio group.
     */
    private boolean showMode;

    private CharSequence messageTips = "确定从相册中删除该照片吗?";


    /**
     * These values both index items and are passed to OnActionClickListener, so index 0 is cancel
     * and 1 is confirm.
     */
    private interface IItemType {
        int TYPE_BTN_CANCEL = 0;
        int TYPE_BTN_CONFIRM = 1;
    }

    private interface ThemeDialogItem {
        String CANCEL = "取消";
        String CONFIRM = "确定";
    }

    /**
     * setItems replaces this array, and initViews reads indexes 0 and 1, so any replacement needs
     * at least two entries.
     */
    private String[] items = new String[] {
            ThemeDialogItem.CANCEL, ThemeDialogItem.CONFIRM
    };

    private String title = "温馨提示";

    public ThemeDialog(Context context) {
        super(context);
    }

    public ThemeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ThemeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_theme);
        initViews();
        // Runs after the content is set: the window width becomes 80% of the screen.
        adjustWidth();
    }

    private void initViews() {
        // The back key closes the dialog without any OnActionClickListener callback.
        setCancelable(true);
        // 设置dialog的背景
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_tips_selector);
        cancelButton = (TextView) findViewById(R.id.tv_dialog_cancel);
        confirmButton = (TextView) findViewById(R.id.tv_dialog_confirm);
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        messageView=(TextView)findViewById(R.id.tv_single_msg_bottom);
        messageView.setGravity(Gravity.LEFT);
        messageView.setText(messageTips);
        cancelButton.setText(items[IItemType.TYPE_BTN_CANCEL]);
        confirmButton.setText(items[IItemType.TYPE_BTN_CONFIRM]);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        titleView.setText(title);
        videoRadio = (RadioButton) findViewById(R.id.rb_dialog_video);
        audioRadio = (RadioButton) findViewById(R.id.rb_dialog_audio);
        radioGroup = (RadioGroup) findViewById(R.id.rg_select);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int radioId) {
                // Checked ids are matched against the two radio buttons; any other id reports
                // nothing.
                if (radioId == videoRadio.getId()) {
                    if (selectChangeListener != null) {
                        selectChangeListener.onChange(1);
                    }
                } else if (radioId == audioRadio.getId()) {
                    if (selectChangeListener != null) {
                        selectChangeListener.onChange(2);
                    }
                }
            }
        });
        // Applies style and mode requested before the views existed; their setters return early
        // while titleView or radioGroup is null.
        if (darkStyle) {
            setStyle();
        }
        if (showMode) {
            setMode();
        }

    }

    //点击回调
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the listener runs, so the listener always sees it
            // closed.
            dismiss();
            if (actionListener != null) {
                switch (v.getId()) {
                    case R.id.tv_dialog_cancel:
                        actionListener.onActionClick(IItemType.TYPE_BTN_CANCEL);
                        break;
                    case R.id.tv_dialog_confirm:
                        actionListener.onActionClick(IItemType.TYPE_BTN_CONFIRM);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void adjustWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        double widthRadio = 0.8;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Example: a 1080 px wide screen gives a 864 px dialog.
        params.width = (int) (dm.widthPixels * widthRadio);
        window.setAttributes(params);
    }

    //设置提示信息
    public ThemeDialog setMessageTips(CharSequence tips) {
        messageTips = tips;
        return this;
    }

    //底部 btn text
    public ThemeDialog setItems(String[] paramArray) {
        items = paramArray;
        return this;
    }

    //btn 点击监听
    public ThemeDialog setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    //设置标题
    public ThemeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    //设置深色样式
    public ThemeDialog setStyle(){
        darkStyle = true;
        // A null titleView means onCreate has not run yet, so only the flag is kept.
        if (titleView == null) {
            return this;
        }
        titleView.setTextColor(ApplicationUtil.getColor(R.color.text_ee,getContext()));
        messageView.setTextColor(ApplicationUtil.getColor(R.color.white,getContext()));
        cancelButton.setTextColor(ApplicationUtil.getColor(R.color.white,getContext()));
        getWindow().setBackgroundDrawableResource(R.drawable.bg_video_guide);
        return this;
    }
    //设置选择变化监听
    public ThemeDialog setonSelectChange(ISelectChange listener){
        this.selectChangeListener = listener;
        return this;
    }

    //显示视频/音频选择项
    public ThemeDialog setMode(){
        showMode = true;
        // Before onCreate only the flag is stored; initViews calls this again once the group
        // exists.
        if (radioGroup == null) {
            return this;
        }
        radioGroup.setVisibility(View.VISIBLE);
        return this;
    }

    public interface OnActionClickListener {
        /**
         * Receives IItemType.TYPE_BTN_CANCEL or TYPE_BTN_CONFIRM.
         */
        void onActionClick(int position);
    }

    public interface ISelectChange {
        /**
         * Receives 1 when the video option is checked and 2 for audio.
         */
        void onChange(int position);
    }
}
