/*
 * Shows a title-less dialog from dialog_disturb with two actions that report to a ClickCallback.
 * Tapping the cancel area calls cancel(), which closes the dialog and then calls onCancelClick.
 * Tapping the open text calls onOpenClick and leaves the dialog showing. Because the callback is
 * reached through the overridden cancel(), cancelling with back press or an outside touch also
 * reports onCancelClick.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;

public class DisturbDialog extends Dialog implements View.OnClickListener {

    public ClickCallback clickCallback;
    private RelativeLayout cancelLayout;
    private TextView openText;

    public DisturbDialog(Context context) {
        super(context);
    }

    public DisturbDialog(@NonNull Context context, ClickCallback callback) {
        super(context);
        this.clickCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_disturb);
        initViews();
    }

    private void initViews() {
        // An empty BitmapDrawable draws nothing, so it removes the default dialog background and
        // only the layout's own background shows.
        this.getWindow().setBackgroundDrawable(new BitmapDrawable());
        this.cancelLayout = (RelativeLayout) findViewById(R.id.rl_cancel);
        this.openText = (TextView) findViewById(R.id.tv_open);

        cancelLayout.setOnClickListener(this);
        openText.setOnClickListener(this);
    }

    @Override
    public void cancel() {
        // super.cancel() dismisses the dialog first, and the callback then runs.
        super.cancel();
        clickCallback.onCancelClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_cancel:
                cancel();
                break;
            case R.id.tv_open:
                clickCallback.onOpenClick();
                break;
        }

    }

    public interface ClickCallback {
        void onCancelClick();
        void onOpenClick();
    }
}
