/*
 * A two-choice prompt whose cancel and become-noble buttons report to a ClickCallback. The cancel
 * button goes through the overridden cancel, so onNobleCancel fires there and on any other path
 * that calls cancel, such as the back key. The become-noble button only notifies the callback and
 * leaves the dialog open.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 非贵族惊扰dialog
 */

public class NoNobleDisturbDialog  extends Dialog implements View.OnClickListener{

    private TextView cancelView, becomeNobleView;
    public ClickCallback clickCallback;
    /**
     * This constructor leaves clickCallback null, so the public field must be set before cancel or
     * the become-noble click runs.
     */
    public NoNobleDisturbDialog(Context context) {
        super(context);
    }

    public NoNobleDisturbDialog(@NonNull Context context, ClickCallback callback) {
        super(context);
        clickCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_no_noble_disturb);
        initViews();
    }

    private void initViews(){
        // An empty BitmapDrawable replaces the default window background, so only the layout's own
        // background shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        cancelView = (TextView)findViewById(R.id.tv_cancel);
        becomeNobleView = (TextView)findViewById(R.id.tv_become_noble);
        cancelView.setOnClickListener(this);
        becomeNobleView.setOnClickListener(this);

    }

    @Override
    public void cancel() {
        super.cancel();
        // Runs after the base cancel, so the callback sees the dialog already cancelled.
        clickCallback.onNobleCancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_become_noble:
                clickCallback.onBecomeNoble();
                break;
        }
    }

    public interface ClickCallback{
        /*开通贵族回调*/
        void onBecomeNoble();
        /*取消回调*/
        void onNobleCancel();
    }
}
