/*
 * Red-envelope dialog built from two layouts. Tapping the closed envelope hides it, shows the
 * opened one and calls onRequest; tapping the opened one calls onComplete and dismisses. The money
 * text view is looked up in initViews, which runs from onCreate, so setMoney needs the dialog to
 * have been created first. setClickListener must be set before the closed envelope is tapped.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 红包dialog
 */

public class RedEnvelopeDialog extends Dialog {
    private RelativeLayout closedLayout;
    private RelativeLayout openedLayout;

    public interface IClickListener {
        void onRequest();
        void onComplete();
    }

    private IClickListener clickListener;
    private TextView moneyText;

    public RedEnvelopeDialog(@NonNull Context context) {
        super(context);
    }

    public RedEnvelopeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected RedEnvelopeDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_red_envelope);

        initViews();

    }

    private void initViews() {
        // A transparent window background leaves only the layout's own shapes visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        moneyText = (TextView) findViewById(R.id.tv_dialog_red_envelope_opened_money);
        closedLayout = (RelativeLayout) findViewById(R.id.rl_dialog_red_envelope_closed);
        openedLayout = (RelativeLayout) findViewById(R.id.rl_dialog_red_envelope_opened);
        closedLayout.setOnClickListener(viewClickListener);
        openedLayout.setOnClickListener(viewClickListener);
    }

    /**
     * One listener serves both layouts and picks the action by view id.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_dialog_red_envelope_closed:
                    // The opened layout is made visible before onRequest runs, so a setMoney call
                    // made from that callback updates a view that is already showing.
                    openedLayout.setVisibility(View.VISIBLE);
                    closedLayout.setVisibility(View.GONE);
                    clickListener.onRequest();
                    break;
                case R.id.rl_dialog_red_envelope_opened:
                    if (clickListener != null)
                        clickListener.onComplete();
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Both setters return this so they can be chained.
     */
    public RedEnvelopeDialog setMoney(String s) {
        moneyText.setText(s);
        return this;
    }

    public RedEnvelopeDialog setClickListener(IClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }


}
