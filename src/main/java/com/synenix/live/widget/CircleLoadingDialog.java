package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;

import com.synenix.live.R;

/**
 * 圆形加载框: a spinning circle on a transparent window, shown while a request runs. Callers
 * decide whether it can be cancelled.
 */
public class CircleLoadingDialog extends Dialog {

    public CircleLoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_circle_loading);
        // A BitmapDrawable without a bitmap draws nothing, so only the layout's own box shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setCanceledOnTouchOutside(false);
    }
}
