package com.synenix.live.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * NestedScrollView that can give up its own touch scrolling. While needScroll is false (the tab
 * strip has reached the title bar) it takes no touches from its children, so the lists inside
 * the pager scroll instead; nested scrolling from those lists still reaches it.
 */
public class MyScrollView extends NestedScrollView {
    private boolean needScroll = true;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!needScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
