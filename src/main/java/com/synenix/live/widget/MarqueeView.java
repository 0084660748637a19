/*
 * Slides a TextView's text horizontally, animating translationX from 173 dp to one text width past
 * the left edge over 9950 ms. setFormatText measures the text with the view's current text size
 * and retargets a single reused ObjectAnimator. The text itself is applied in onAnimationStart, so
 * it appears only when the slide begins.
 */
package com.synenix.live.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.synenix.live.util.ApplicationUtil;

public class MarqueeView extends TextView implements Animator.AnimatorListener {
    /**
     * Held until onAnimationStart pushes it into the TextView.
     */
    private CharSequence text;
    private int width;
    private ObjectAnimator animator;
    private TextPaint paint;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }


    private void initPaint(){
        paint = new TextPaint();
        paint.setAntiAlias(true);
        // Size 24 is a raw px placeholder; the view's text size replaces it before measuring.
        paint.setTextSize(24);
        width = ApplicationUtil.dip2px(173.0f);
    }

    public void setFormatText(CharSequence text) {
        // Null or empty text is ignored, leaving any running slide unchanged.
        if(!TextUtils.isEmpty(text)){
            this.text = text;

            // Measuring at the view's own size keeps textWidth matched to what is drawn; e.g. with
            // text 200 px wide and width 346 px the view travels 546 px in 9950 ms, about 55 px
            // per second.
            paint.setTextSize(getTextSize());
            float textWidth = paint.measureText(text, 0, text.length());

            // One animator is created on first use, and later calls only change its endpoints, so
            // a call mid-slide restarts from width with the new text's distance.
            if(animator == null){
                animator = ObjectAnimator.ofFloat(this,
                        "translationX", width, -textWidth);
                animator.setDuration(9950);
                animator.setStartDelay(1);
                animator.addListener(this);
            }else{
                animator.setFloatValues(width, -textWidth);
            }
            animator.start();
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // super.setText bypasses any override of setText and shows the stored text as the slide
        // starts.
        super.setText(text);
    }

    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
