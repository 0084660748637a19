/*
 * Shows a title and two choices, taking a photo or picking one, and reports which one was tapped
 * through OnActionClickListener. The title and item texts are read in initViews, so setTitle and
 * setItems must be called before the dialog is first shown.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synenix.live.R;

public class PhotoDialog extends Dialog {
    private TextView titleText;
    private TextView takePhotoText;
    private TextView pickPhotoText;

    private String title = "选择图片";
    /**
     * Only the first two entries are shown, so a replacement array needs at least two entries.
     */
    private String[] items = {"拍照", "相册"};
    private OnActionClickListener actionListener;

    public PhotoDialog(Context context) {
        super(context);
    }

    public PhotoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PhotoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_photo);
        initViews();
    }

    private void initViews() {
        setCancelable(true);
        // The window background is transparent, so only the layout is drawn.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        titleText = (TextView) findViewById(R.id.tv_dialog_title);
        takePhotoText = (TextView) findViewById(R.id.tv_take_photo);
        pickPhotoText = (TextView) findViewById(R.id.tv_pick_photo);

        titleText.setText(title);
        takePhotoText.setText(items[0]);
        pickPhotoText.setText(items[1]);

        takePhotoText.setOnClickListener(itemClickListener);
        pickPhotoText.setOnClickListener(itemClickListener);
    }

    public interface OnActionClickListener {
        void onActionClick(int viewId);
    }

    /**
     * This overloads Dialog.setTitle with a String parameter and only stores the text. onCreate
     * applies it, so a call made after the dialog was created changes nothing.
     */
    public PhotoDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public PhotoDialog setItems(String[] items) {
        this.items = items;
        return this;
    }

    public PhotoDialog setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.actionListener = onActionClickListener;
        return this;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog closes on any item tap, even when no listener is set.
            dismiss();
            if (actionListener != null) {
                switch (v.getId()) {
                    case R.id.tv_take_photo:
                        // The listener gets 0 for taking a photo and 1 for picking one. Other view
                        // ids report nothing.
                        actionListener.onActionClick(0);
                        break;
                    case R.id.tv_pick_photo:
                        actionListener.onActionClick(1);
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
