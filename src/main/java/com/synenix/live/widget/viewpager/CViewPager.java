package com.synenix.live.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages up and down: swiping up shows the next page. The pages are laid out side
 * by side as usual, but a page transformer draws each one above or below instead, and touches
 * reach the pager with x and y swapped. Touch listeners still see the real touches.
 */
public class CViewPager extends ViewPager {

    public CViewPager(Context context) {
        super(context);
        init();
    }

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(true, new VerticalPageTransformer());
        // Sideways overscroll glow would show at the wrong edges.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Maps a vertical touch to the horizontal one ViewPager understands, and back when applied
     * twice.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Children get the event as it came.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    private static class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                // Off screen.
                page.setAlpha(0f);
            } else {
                page.setAlpha(1f);
                // Cancels the sideways slide and moves the page vertically instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }
    }
}
