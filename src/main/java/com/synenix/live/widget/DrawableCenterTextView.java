/*
 * Centres a left compound drawable and the text together as one block by shifting the canvas right
 * before TextView draws. Without a left drawable, drawing is left unchanged.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带图标的文本居中
 */

public class DrawableCenterTextView extends TextView{
    public DrawableCenterTextView(Context context) {
        super(context);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (null != drawables) {
            // Index 0 of getCompoundDrawables() is the left drawable.
            Drawable drawable = drawables[0];
            if (null != drawable) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth;
                drawableWidth = drawable.getIntrinsicWidth();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                // Example: a view 300 wide with text 100, icon 40 and padding 10 gives a body of
                // 150, so the canvas shifts (300 - 150) / 2 = 75 pixels right. The view's own
                // padding is not part of this sum.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
