/*
 * Keeps a map from each child to a square chosen when the child is added. It lays children out at
 * those squares and turns a tap inside a square into a click callback for that child. addView
 * fills the map through createRandomRect, which tests candidates with overlapsAny and overlaps.
 * onLayout and the touch handlers only read the map. setRandomRect must run before children are
 * added, and clear empties the map along with the children.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Places each child on a random square of side rectSize that does not overlap earlier squares, as
 * long as the bounds still hold one; the square is picked when the child is added. Call
 * setRandomRect first: nextInt needs bounds.right and bounds.bottom above 0.
 */
public class RandomLayout extends ViewGroup {
    /** Random positions tried for a child before it is placed over others. */
    private static final int MAX_ATTEMPTS = 1000;
    /**
     * Written only by the two addView overrides and emptied by clear; onLayout, isPointInChild and
     * notifyChildClick read it. A child added through any other addView overload has no entry
     * here.
     */
    private HashMap<View, Rect> childRects = new HashMap<>();
    /**
     * Holds the range for a square's top-left corner. setRandomRect shrinks the view size by
     * rectSize so that a square starting at the far corner still ends inside the view.
     */
    private Rect bounds = new Rect();
    private int rectSize;
    private OnRandomLayoutListener listener;

    public RandomLayout(Context context) {
        this(context, null);
    }

    public RandomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RandomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnChildClickListener(OnRandomLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child fills its square.
        int childSpec = MeasureSpec.makeMeasureSpec(rectSize, MeasureSpec.EXACTLY);
        measureChildren(childSpec, childSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);

                Rect rect = childRects.get(child);

                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture only when the press lands on a child's square,
                // so the matching ACTION_UP is delivered here. Presses anywhere else fall through
                // to the default handling.
                if (isPointInChild((int) ev.getX(), (int) ev.getY())) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Squares overlap only once the bounds are full, and Rect.contains excludes the
                // right and bottom edges, so one child at most gets the click.
                notifyChildClick((int) ev.getX(), (int) ev.getY());
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isPointInChild(int x, int y) {
        Iterator<Map.Entry<View, Rect>> iterator = childRects.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<View, Rect> entry = iterator.next();
            if (entry.getValue().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    private void notifyChildClick(int x, int y) {
        Iterator<Map.Entry<View, Rect>> iterator = childRects.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<View, Rect> entry = iterator.next();
            if (entry.getValue().contains(x, y)) {
                if (listener != null) {
                    listener.onChildClick(entry.getKey());
                }
                return;
            }
        }
    }

    @Override
    public void addView(View child) {
        Rect rect = createRandomRect();
        childRects.put(child, rect);

        super.addView(child);
    }

    @Override
    public void addView(View child, LayoutParams params) {
        Rect rect = createRandomRect();
        childRects.put(child, rect);

        super.addView(child, params);
    }

    // Picks random positions until one does not overlap any existing child; when none is found
    // in MAX_ATTEMPTS tries, the last one is used.
    private Rect createRandomRect() {
        Rect rect = new Rect();
        Random random = new Random();
        boolean overlaps = false;
        int attempts = 0;

        do {
            // nextInt needs a positive bound, so each corner coordinate comes from [0,
            // bounds.right) and [0, bounds.bottom).
            int l = random.nextInt(bounds.right);
            int t = random.nextInt(bounds.bottom);
            int r = l + rectSize;
            int b = t + rectSize;
            rect.set(l, t, r, b);
            if (!overlapsAny(rect)) {
                // The flag is set when the candidate is free of every existing square, which ends
                // the loop with that square.
                overlaps = true;
            }
        } while (!overlaps && ++attempts < MAX_ATTEMPTS);

        return rect;
    }

    private boolean overlapsAny(Rect rect) {
        Iterator<Rect> iterator = childRects.values().iterator();

        while (iterator.hasNext()) {
            Rect existingRect = iterator.next();
            if (overlaps(existingRect, rect)) {
                return true;
            }
        }
        return false;
    }

    private boolean overlaps(Rect rect0, Rect rect1) {
        // Compares the distance between centers with half the summed widths; >> binds looser than
        // +, so each center is (left + right) / 2. For (0,0,10,10) and (5,5,15,15), the x centers
        // are 5 and 10 and 5 < 10, so the squares overlap. For (0,0,10,10) and (10,0,20,10), the
        // distance 10 is not < 10, so squares that only share an edge do not count.
        boolean xbOverlap = Math.abs((rect0.left + rect0.right >> 1) - (rect1.left + rect1.right >> 1)) < ((rect0.right + rect1.right - rect0.left - rect1.left) >> 1);
        boolean ybOverlap = Math.abs((rect0.top + rect0.bottom >> 1) - (rect1.top + rect1.bottom >> 1)) < ((rect0.bottom + rect1.bottom - rect0.top - rect1.top) >> 1);

        return xbOverlap && ybOverlap;
    }

    public void setRandomRect(int width, int height, int rectSize) {
        this.rectSize = rectSize;
        // Example: width 500, height 300 and rectSize 100 give bounds (0,0,400,200). A left edge
        // below 400 puts the right edge below 500.
        bounds.set(0, 0, width - this.rectSize, height - this.rectSize);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching removes the children but leaves childRects filled; clear also empties the map.
        removeAllViews();
        listener = null;
    }

    public void clear() {
        removeAllViews();
        listener = null;
        childRects.clear();
    }

    public interface OnRandomLayoutListener {
        void onChildClick(View child);
    }
}
