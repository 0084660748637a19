/*
 * Hosts gift cells stacked at the bottom of the frame. The first cell is attached and plays its
 * entrance animation. A second cell first slides the existing one up by 52 dp and is attached when
 * that slide ends. While the slide runs, sliding counts as an extra child, so a further request in
 * that time is ignored. The frame also reads a theme mode from XML and stores a user name for
 * callers.
 */
package com.synenix.live.present.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.synenix.live.R;
import com.synenix.live.present.CellView;
import com.synenix.live.util.ApplicationUtil;

/**
 * 礼物面板显示Cell的容器
 */
public class PresentFrameLayout extends FrameLayout {

    private FrameLayout.LayoutParams layoutParams;

    private String userName;

    private PresentPanel.ThemeMode themeMode;

    private float slideDistance;

    private boolean sliding;

    public PresentFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public PresentFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresentFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PresentFrameLayout);
        int index = ta.getInt(0, 0);

        // The first styleable attribute is read as an index into ThemeMode; the default 0 picks
        // the first constant, and an index past the enum's size throws.
        themeMode = PresentPanel.ThemeMode.values()[index];

        ta.recycle();

        slideDistance = ApplicationUtil.dip2px(52.0F);
    }

    /**
     * At most two cells are shown; with two or more children, counting a cell that waits for the
     * slide to end, the new view is not added.
     */
    public void addCellView(CellView view) {
        int childCounts = getChildCount() + (sliding ? 1 : 0);

        // 如果没有Cell，直接添加并显示进入动画
        if (childCounts == 0) {
            attachCellView(view);
        } else if (childCounts == 1) {
            // 如果只有一个Cell，那么应该看Translation
            View anotherCell = getChildAt(0);
            // A cell that has already slid up has negative translation, so the new cell goes
            // straight in below it.
            if (anotherCell.getTranslationY() < 0) {
                // 如果已经是移动过的，也不需要再动了，直接添加
                attachCellView(view);
            } else {
                // 否则将view移动开来
                slideOutAndAttach(view);
            }
        }
    }

    private void attachCellView(CellView view) {
        view.setLayoutParams(getParams());
        addView(view);
        view.performAnimationIn();
    }

    private void slideOutAndAttach(final CellView view) {
        View anotherView = getChildAt(0);

        if (anotherView != null) {
            // Moves the existing cell from 0 to -slideDistance, that is 52 dp up, in 200 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(anotherView, "translationY", 0, -slideDistance);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator());

            sliding = true;
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flag is cleared before attaching so the child count alone covers the new
                    // view from then on.
                    sliding = false;
                    attachCellView(view);
                }
            });
        }
    }

    private FrameLayout.LayoutParams getParams() {
        // One params object is created lazily and shared by every added cell: wrap content,
        // aligned to the bottom.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
        }

        return layoutParams;
    }

    public PresentPanel.ThemeMode getMode() {
        return themeMode;
    }

    public void linkUser(String userName) {
        this.userName = userName;
    }

    public String getUser() {
        return userName;
    }
}
