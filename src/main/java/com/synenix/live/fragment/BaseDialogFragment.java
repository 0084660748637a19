/*
 * Base for dialog fragments that style the dialog window through overridable hooks before
 * supplying their content. onCreateView removes the title and applies the window animation,
 * translucent status, dim, gravity, full-width and outside-touch settings. It then inflates
 * getLayoutId, or uses getCustomView when that id is 0 or less. onViewCreated then calls initView,
 * where subclasses find views with $.
 */
package com.synenix.live.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 基础DialogFragment
 */
public abstract class BaseDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getDialog().getWindow();
        // 0 means the window keeps its default animation.
        if (getWindowAnimations() != 0)
        {
            w.setWindowAnimations(getWindowAnimations());
        }
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // A translucent background forces dim 0. The default -1 falls outside 0 to 1, so the
        // window's own dim is left unchanged.
        float dim = isTranslucentBackground() ? 0.0f : getDimAmount();
        if (dim >= 0.0f && dim <= 1.0f)
        {
            w.setDimAmount(dim);
        }
        w.setGravity(getGravity());
        // Full-width mode clears the decor padding so the width spans the screen. Height comes
        // from getHeight, which is full height unless overridden.
        if (isMatchParent())
        {
            w.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = getHeight();

            w.setAttributes(lp);
        }
        // Transparent window background, so only the inflated layout draws.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(isOutsideTouchable());
        int layoutId = getLayoutId();
        return layoutId > 0 ? inflater.inflate(layoutId, container, false) :
                getCustomView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
    }

    /**
     * 初始化View
     */
    protected abstract void initView(Bundle savedInstanceState);

    protected boolean isTranslucentBackground()
    {
        return false;
    }

    /**
     * 窗口背景遮盖层的暗度
     *
     * @return 0.0f-1.0f 之间有效，其余不设置
     */
    protected float getDimAmount()
    {
        return -1.0f;
    }

    protected int getGravity()
    {
        return Gravity.CENTER;
    }

    protected int getHeight()
    {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    protected boolean isMatchParent()
    {
        return false;
    }

    protected boolean isOutsideTouchable()
    {
        return true;
    }

    protected boolean isTranslucentStatus()
    {
        return true;
    }

    protected int getWindowAnimations()
    {
        return 0;
    }

    protected View getCustomView(Context context)
    {
        return null;
    }

    protected abstract int getLayoutId();

    protected <T extends View> T $(int id)
    {
        // Unchecked cast to whatever type the caller assigns to, so a wrong type fails at that
        // assignment. It needs the view from onCreateView, so it works from initView onward.
        return (T) getView().findViewById(id);
    }
}
