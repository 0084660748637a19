package com.synenix.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that sizes itself to all its rows instead of scrolling internally.
 */
public class MyGridView extends GridView {


    /**
     * Instantiates a new My grid view.
     * @param context the context
     * @param attrs   the attrs
     */
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new My grid view.
     * @param context the context
     */
    public MyGridView(Context context) {
        super(context);

    }

    /**
     * Instantiates a new My grid view.
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The size is shifted by 2 because a MeasureSpec keeps its mode in the top two bits, leaving
     * 30 bits for the size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // measure with the largest possible height so every row is shown
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

}
