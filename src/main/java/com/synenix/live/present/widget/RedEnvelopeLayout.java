/*
 * Red-envelope progress badge: shows numerator over denominator and shakes the envelope image with
 * ShakeAnimationUtil.tada. Once the numerator reaches the denominator it becomes clickable and
 * repeats the shake through a Handler that posts message 1 to itself every 3000ms. Falling back
 * below the denominator removes that message and makes it unclickable again.
 */
package com.synenix.live.present.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.ShakeAnimationUtil;

import java.lang.ref.WeakReference;

public class RedEnvelopeLayout extends RelativeLayout {

    public RedEnvelopeLayout(Context context) {
        super(context);
        initView(context);
    }

    public RedEnvelopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RedEnvelopeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RedEnvelopeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private TextView numeratorText,denominatorText;

    private ImageView envelopeImage;

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_red_envelope, this, true);

        numeratorText = (TextView) findViewById(R.id.tv_red_envelope_numerator);
        denominatorText = (TextView) findViewById(R.id.tv_red_envelope_denominator);
        envelopeImage = (ImageView)findViewById(R.id.imgv_red_envelope);
    }

    private RedEnvelopeHandler handler;

    public void startAnimation(){
        // The handler is created lazily, and hasMessages(1) stops a second call from starting a
        // parallel shake loop.
        if(handler == null) handler = new RedEnvelopeHandler(this);

        if(!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    public void stopAnimation(){
        if(handler != null)  handler.removeMessages(1);
    }

    /**
     * Static and weakly linked to the layout, so a pending message does not keep the layout alive.
     * If the layout has been collected the loop stops, because nothing is rescheduled.
     */
    private static class RedEnvelopeHandler extends Handler {
        WeakReference<RedEnvelopeLayout> layoutRef;

        RedEnvelopeHandler(RedEnvelopeLayout layout){
            this.layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            RedEnvelopeLayout layout = this.layoutRef.get();
            if(layout == null)  return;

            switch (msg.what){
                case 1:
                    // The next shake is queued before this one starts, which keeps a steady
                    // 3-second cycle until stopAnimation removes it.
                    sendEmptyMessageDelayed(1,3000);
                    ShakeAnimationUtil.tada(layout.envelopeImage).start();
                    break;
            }
        }
    }

    private int denominator;
    private int numerator;

    @SuppressLint("SetTextI18n")
    public void setDenominator(int denominator) {
        this.denominator = denominator;

        this.denominatorText.setText(String.valueOf(denominator));
    }

    public void setNumerator(int numerator) {
        // A single shake marks a step of exactly one. Jumps of more than one, or decreases, change
        // the numbers without it.
        if(numerator == (this.numerator + 1)){
            ShakeAnimationUtil.tada(envelopeImage).start();
        }

        this.numerator = numerator;
        this.numeratorText.setText(String.valueOf(numerator));

        // Completion caps the displayed count at the denominator: numerator 12 with denominator 10
        // shows 10. It then starts the repeating shake, reloads the envelope image through
        // ImageHelper with the ic_red_envelope drawable, and enables clicks.
        if(numerator >= denominator){
            this.numeratorText.setText(String.valueOf(denominator));

            startAnimation();

            ImageHelper.loadImage("",envelopeImage, R.drawable.ic_red_envelope);

            setClickable(true);
        } else {
            stopAnimation();
            setClickable(false);
        }
    }

    /**
     * With the default denominator of 0, any numerator of 0 or more counts as complete until
     * setDenominator is called.
     */
    public boolean isComplete(){

        return (numerator >= denominator);
    }
}
