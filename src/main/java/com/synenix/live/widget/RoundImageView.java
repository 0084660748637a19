/*
 * ImageView that passes its size and its canvas to a RoundViewDelegate: onLayout hands the
 * delegate the current width and height, and draw places the normal ImageView drawing between the
 * delegate's canvasSetLayer call and a canvas restore.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

    /**
     * Created in each constructor; the null checks there always pass, because no constructor runs
     * another.
     */
    private RoundViewDelegate delegate;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (delegate == null) {
            delegate = new RoundViewDelegate(this, getContext());
        }
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (delegate == null) {
            delegate = new RoundViewDelegate(this, getContext());
        }
    }

    public RoundImageView(Context context) {
        super(context);

        if (delegate == null) {
            delegate = new RoundViewDelegate(this, getContext());
        }
    }

    /**
     * The size is passed on after every layout, so the delegate follows any resize.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        delegate.roundRectSet(width,height);
    }

    //重写draw()方法实现效果
    @Override
    public void draw(Canvas canvas) {
        // canvas.restore pops the most recent save, so the delegate's layer call and this restore
        // must stay paired around super.draw.
        delegate.canvasSetLayer(canvas);
        super.draw(canvas);
        canvas.restore();
    }

}
