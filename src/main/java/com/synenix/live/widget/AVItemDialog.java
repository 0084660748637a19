/*
 * Shows a bottom-anchored dialog fragment that offers a video or an audio option for the AVideo
 * passed in through its arguments. onCreate reads the video from the arguments, onCreateView
 * inflates the layout and routes the close, video and audio clicks to onClick, and onViewCreated
 * fills in both prices and marks an option as refused when it is switched off. onStart stretches
 * the window to full screen width at the bottom. An enabled option reports type 1 for video or 2
 * for audio to the listener.
 */
package com.synenix.live.widget;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AVItemDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Read back from the arguments in onCreate, so it is null when the arguments hold nothing
     * under the same key.
     */
    private AVideo video;
    private View videoLayout;
    private View audioLayout;
    private TextView audioPriceText;
    private TextView videoPriceText;
    /**
     * Kept only as a field and not in the arguments bundle, so a fragment rebuilt from its
     * arguments alone has no listener, and onClick then skips the callback.
     */
    private OnItemSelected itemSelectedListener;

    public void setOnItemSelected(OnItemSelected itemSelected) {
        this.itemSelectedListener = itemSelected;
    }

    public static AVItemDialog newInstance(AVideo video, OnItemSelected itemSelected) {
        AVItemDialog av = new AVItemDialog();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putSerializable("USER", video);
        av.setArguments(args);
        av.setOnItemSelected(itemSelected);
        return av;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so that the untitled style and the theme
        // apply to it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        this.video = (AVideo) getArguments().getSerializable("USER");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setWindowAnimations(R.style.dialog_fast_pay);

        View v = inflater.inflate(R.layout.dialog_av_item, container, false);

        videoPriceText = (TextView) v.findViewById(R.id.tv_video_price);
        audioPriceText = (TextView) v.findViewById(R.id.tv_audio_price);

        videoLayout = v.findViewById(R.id.layout_video);
        audioLayout = v.findViewById(R.id.layout_audio);

        v.findViewById(R.id.iv_close).setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        audioLayout.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (video != null) {
            videoPriceText.setText(formatPrice(video.getVideoPrice()));
            // A refused option stays clickable; only its icon is disabled and the refuse label
            // shown, and onClick checks the same flag again before calling back.
            if (!video.getVideoOn()) {
                view.findViewById(R.id.tv_video_refuse).setVisibility(View.VISIBLE);
                videoLayout.findViewById(R.id.iv_video).setEnabled(false);
            }
            audioPriceText.setText(formatPrice(video.getAudioPrice()));
            if (!video.getAudioOn()) {
                view.findViewById(R.id.tv_audio_refuse).setVisibility(View.VISIBLE);
                audioLayout.findViewById(R.id.iv_audio).setEnabled(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        configureWindow();
    }

    private void configureWindow() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full screen width; the height is kept as it already is and the window is pinned to the
        // bottom edge.
        params.width = getContext().getResources().getDisplayMetrics().widthPixels;
        params.height = window.getAttributes().height;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses, including the close icon, whose id matches neither case, so that
        // click does nothing more.
        dismiss();
        switch (v.getId()) {
            case R.id.layout_audio:
                if (video.getAudioOn() && itemSelectedListener != null) {
                    itemSelectedListener.onSelected(video, 2);
                }
                break;
            case R.id.layout_video:
                if (video.getVideoOn() && itemSelectedListener != null) {
                    itemSelectedListener.onSelected(video, 1);
                }
                break;
        }
    }

    private String formatPrice(int price) {
        String priceText;
        // A user with sex 1 sees the raw price per minute; any other user sees the price divided
        // by the configured ratio, rounded to two places half up. For example, price 25 with ratio
        // 3 gives 8.333, which becomes 8.33, and price 30 with ratio 10 gives 3.0. A ratio of 0
        // makes the quotient infinite or NaN, and the BigDecimal constructor then throws
        // NumberFormatException.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            priceText = price + "金币/分钟";
        } else {
            double result = new BigDecimal((double) price / LokApp.getInstance().getUserConfigManager().getRatio())
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();
            priceText = "可赚" + result + "元/分钟";
        }
        return priceText;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A null or destroyed manager makes show a silent no-op, and any exception from super.show
        // is printed and swallowed, so callers never see a failure.
        if (manager == null) return;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && manager.isDestroyed()) {
            return;
        }
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface OnItemSelected {
        /**
         * 选择时回调
         *
         * @param itemType 1:视频 2:语音
         */
        void onSelected(AVideo video, int itemType);
    }
}
