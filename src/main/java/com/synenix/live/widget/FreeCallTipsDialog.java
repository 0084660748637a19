/*
 * Shows a title-less dialog with the fixed content of dialog_free_call_tips. Its only behaviour is
 * reporting cancellation: the overridden cancel() closes the dialog and then calls onCancelClick
 * when a callback is present, which covers back-press and outside-touch cancels. A plain dismiss()
 * never reaches the callback.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;

import com.synenix.live.R;

/**
 * 免费通话提示弹窗
 */
public class FreeCallTipsDialog extends Dialog{

    public ClickCallback clickCallback;

    public FreeCallTipsDialog(Context context) {
        super(context);
    }

    public FreeCallTipsDialog(@NonNull Context context, ClickCallback callback) {
        super(context);
        this.clickCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_free_call_tips);
        this.getWindow().setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void cancel() {
        super.cancel();
        // The one-argument constructor leaves the callback null, hence this check.
        if (clickCallback != null) {
            clickCallback.onCancelClick();
        }
    }

    public interface ClickCallback {
        void onCancelClick();
    }
}
