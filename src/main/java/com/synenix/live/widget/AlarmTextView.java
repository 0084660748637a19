/*
 * Draws a light-background text banner with a delete icon on its right. Passing a String to
 * setText renders it as HTML and plays a slide-down and fade-in after a 300 ms start delay.
 * Lifting a finger over the icon area plays the reverse slide and fade, then makes the view
 * invisible. A lift anywhere else goes to the click listener. Both animations move the view by
 * textHeight, which is read from a dimension resource.
 */
package com.synenix.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.synenix.live.R;

public class AlarmTextView extends AppCompatTextView {

    private Drawable deleteIcon;
    /**
     * The distance in pixels the banner slides, taken from the alarm_text_height dimension.
     */
    private float textHeight;
    private onAlarmClickListener alarmClickListener;

    public void setOnAlarmClickListener(onAlarmClickListener alarmClickListener) {
        this.alarmClickListener = alarmClickListener;
    }

    public AlarmTextView(Context context) {
        super(context);
        initView();
    }

    public AlarmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AlarmTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        deleteIcon = getResources().getDrawable(R.drawable.icon_sign_delete_normal);
        // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be set
        // first or the icon would not show.
        deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
        setBackgroundColor(Color.parseColor("#fffae4"));
        setCompoundDrawables(null, null, deleteIcon, null);
        textHeight = getResources().getDimensionPixelSize(R.dimen.alarm_text_height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of the compound drawables is the right one. Returning true consumes every event,
        // so this view receives the up event of each gesture, and TextView's own touch handling
        // never runs.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The hit zone runs from width minus 1.5 times the total right padding to width minus
            // the plain right padding. For example, with width 600, total right padding 60 and
            // right padding 10, an up event with x between 510 and 590 hides the banner.
            boolean isInside = (event.getX() > getWidth() - getTotalPaddingRight() * 1.5) &&
                    (event.getX() < (getWidth() - getPaddingRight()));
            if (isInside) {
                playHideAnimation();
            } else {
                if (alarmClickListener != null) alarmClickListener.onClick(this);
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the listener on detach means a view that is attached again stays silent until a
        // listener is set again.
        if (alarmClickListener != null) alarmClickListener = null;
        super.onDetachedFromWindow();
    }

    /**
     * This is an overload, not an override: only calls whose argument is typed String get HTML
     * parsing and the animation, while other CharSequence calls take the plain TextView path.
     */
    public void setText(String text) {
        super.setText(Html.fromHtml(text));
        playShowAnimation();
    }

    private void playShowAnimation() {
        // Starts textHeight above its resting place and fully transparent.
        ObjectAnimator translateIn = ObjectAnimator.ofFloat(this, "translationY", -textHeight, 0f);
        Log.d("AlarmTextView", "translateIn: " + textHeight);
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translateIn).with(alphaIn);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The delay is read when the listener runs; because setStartDelay(300) is called
                // before start, the view becomes visible 300 ms later.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                    }
                }, animatorSet.getStartDelay());
            }
        });
        animatorSet.setStartDelay(300);
        animatorSet.start();
    }

    private void playHideAnimation() {
        ObjectAnimator translateOut = ObjectAnimator.ofFloat(this, "translationY", 0f, -textHeight);
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translateOut).with(alphaOut);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the banner's space in the layout.
                setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
    }

    public interface onAlarmClickListener {
        /**
         * Alarm click callback
         *
         * @param view click this
         */
        void onClick(View view);
    }
}
