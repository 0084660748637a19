/*
 * Shows one gift from a FirstChatGiftModel: its image, count, name and a formatted price. The no
 * button only dismisses the dialog. The yes button dismisses it and then notifies the listener.
 * initViews reads the model in onCreate, so gift must be non-null when the dialog is first shown.
 * With no listener registered, tapping yes does nothing and the dialog stays open.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.FirstChatGiftModel;
import com.synenix.live.util.ImageHelper;

/**
 * 首次聊天赠送礼物弹窗
 */

public class FirstChatGiftDialog extends Dialog {

    private ImageView giftImage;
    private TextView countText;
    private TextView nameText;
    private TextView goldText;
    private OnActionClickListener actionListener;
    private FirstChatGiftModel gift;

    public FirstChatGiftDialog(Context context, FirstChatGiftModel gift) {
        super(context);
        this.gift = gift;
    }

    public FirstChatGiftDialog(Context context, FirstChatGiftModel gift, int themeResId) {
        super(context, themeResId);
        this.gift = gift;
    }

    protected FirstChatGiftDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_first_chat_gift);
        // Replaces the default window background with the dialog_tips_selector drawable; this has
        // to run after setContentView here, because the window is set up by then.
        this.getWindow().setBackgroundDrawableResource(R.drawable.dialog_tips_selector);
        initViews();
    }

    private void initViews() {
        this.giftImage = (ImageView) findViewById(R.id.iv_gift);
        this.countText = (TextView) findViewById(R.id.tv_gift_count);
        this.nameText = (TextView) findViewById(R.id.tv_gift_name);
        this.goldText = (TextView) findViewById(R.id.tv_gift_gold);
        findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    dismiss();
                    actionListener.onActionClick();
                }
            }
        });
        // bg_home_place_holder is shown until the gift image loads, or if it fails to load.
        ImageHelper.loadImage(gift.getImg(), this.giftImage, R.drawable.bg_home_place_holder);
        // For example, a count of 3 shows as "X3".
        this.countText.setText("X" + gift.getCount());
        this.nameText.setText(gift.getName());
        // String.format puts the price into the first_chat_gift string, which needs a format
        // specifier matching getPrice()'s type or String.format throws.
        this.goldText.setText(String.format(getContext().getString(R.string.first_chat_gift), gift.getPrice()));
    }

    /**
     * The listener is read when yes is clicked, so it can be set before or after show().
     */
    public FirstChatGiftDialog setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    public interface OnActionClickListener {
        void onActionClick();
    }
}
