package com.synenix.live.widget.swipelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A row whose top view (the surface, its last child) can be swiped sideways to show a view
 * beneath it at the left or right edge. Views beneath are the children with layout_gravity left
 * or right, or those given to addDrag. A tap on a closed row clicks the list item it sits in; a
 * tap on an open row closes it.
 */
public class SwipeLayout extends FrameLayout {
    private static final long SETTLE_DURATION = 200L;

    public enum DragEdge {
        Left, Right
    }

    /**
     * LayDown: the view beneath stays in place and is uncovered. PullOut: it is pulled in beside
     * the surface.
     */
    public enum ShowMode {
        LayDown, PullOut
    }

    private enum Status {
        Close, Middle, Open
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<DragEdge, View>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final int touchSlop;

    private DragEdge currentEdge = DragEdge.Right;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    /**
     * How far the surface is moved: above 0 it shows the left view, below 0 the right one.
     */
    private int offset;
    private Status status = Status.Close;

    private boolean trackingTouch;
    private boolean dragging;
    private boolean tap;
    private float downX;
    private float downY;
    private int downOffset;
    private ValueAnimator settleAnimator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    /**
     * Makes child the view shown when the surface is swiped away from dragEdge. A child that is
     * not in this layout yet is added beneath the surface.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        // A view serves one edge only.
        dragEdges.values().remove(child);
        dragEdges.put(dragEdge, child);
        if (child.getParent() != this) {
            LayoutParams params = generateDefaultLayoutParams();
            params.gravity = dragEdge == DragEdge.Left ? Gravity.LEFT : Gravity.RIGHT;
            super.addView(child, 0, params);
        }
        requestLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children with a left or right gravity are the views beneath.
        if (params instanceof LayoutParams) {
            int gravity = ((LayoutParams) params).gravity;
            if (gravity != LayoutParams.UNSPECIFIED_GRAVITY) {
                int horizontal = GravityCompat.getAbsoluteGravity(gravity,
                        ViewCompat.getLayoutDirection(this)) & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (horizontal == Gravity.LEFT) {
                    dragEdges.put(DragEdge.Left, child);
                } else if (horizontal == Gravity.RIGHT) {
                    dragEdges.put(DragEdge.Right, child);
                }
            }
        }
        super.addView(child, index, params);
    }

    /**
     * Shows the view beneath dragEdge, sliding there if smooth.
     */
    public void open(boolean smooth, DragEdge dragEdge) {
        stopTouch();
        currentEdge = dragEdge;
        int target = edgeOffset(dragEdge);
        if (smooth && getWidth() > 0) {
            smoothOffsetTo(target);
        } else {
            cancelSettle();
            // Before the first layout the width beneath is not known yet; onLayout puts the
            // surface in place for the open status.
            offset = target;
            layoutChildrenAtOffset();
            updateStatus(Status.Open);
        }
    }

    /**
     * Covers the views beneath again, sliding back if smooth.
     */
    public void close(boolean smooth) {
        stopTouch();
        if (smooth && getWidth() > 0) {
            smoothOffsetTo(0);
        } else {
            cancelSettle();
            offset = 0;
            layoutChildrenAtOffset();
            updateStatus(Status.Close);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging && !isSettling()) {
            if (status == Status.Open) {
                offset = edgeOffset(currentEdge);
            } else if (status == Status.Close) {
                offset = 0;
            }
        }
        layoutChildrenAtOffset();
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * The offset at which the surface fully shows the view beneath edge; 0 if there is none.
     */
    private int edgeOffset(DragEdge edge) {
        View view = dragEdges.get(edge);
        if (view == null || view == getSurfaceView()) {
            return 0;
        }
        return edge == DragEdge.Left ? view.getMeasuredWidth() : -view.getMeasuredWidth();
    }

    private void layoutChildrenAtOffset() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        surface.layout(paddingLeft + offset, paddingTop,
                paddingLeft + offset + surface.getMeasuredWidth(),
                paddingTop + surface.getMeasuredHeight());
        for (Map.Entry<DragEdge, View> entry : dragEdges.entrySet()) {
            View view = entry.getValue();
            if (view == surface) {
                continue;
            }
            int width = view.getMeasuredWidth();
            int viewLeft;
            if (entry.getKey() == DragEdge.Left) {
                viewLeft = showMode == ShowMode.PullOut ? surface.getLeft() - width : paddingLeft;
            } else {
                viewLeft = showMode == ShowMode.PullOut ? surface.getRight()
                        : getWidth() - getPaddingRight() - width;
            }
            view.layout(viewLeft, paddingTop, viewLeft + width, paddingTop + view.getMeasuredHeight());
            // Only the view of the edge being opened may show.
            boolean shown = entry.getKey() == currentEdge && offset != 0;
            view.setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Moves the surface during a drag or a slide and reports the status it reaches.
     */
    private void moveSurfaceTo(int newOffset) {
        if (newOffset > 0) {
            currentEdge = DragEdge.Left;
        } else if (newOffset < 0) {
            currentEdge = DragEdge.Right;
        }
        offset = newOffset;
        layoutChildrenAtOffset();
        if (offset == 0) {
            updateStatus(Status.Close);
        } else if (Math.abs(offset) >= Math.abs(edgeOffset(currentEdge))) {
            updateStatus(Status.Open);
        } else {
            updateStatus(Status.Middle);
        }
    }

    private void updateStatus(Status newStatus) {
        Status oldStatus = status;
        if (oldStatus == newStatus) {
            return;
        }
        status = newStatus;
        // A copy, since a listener may add listeners while being told.
        for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
            if (oldStatus == Status.Close) {
                listener.onStartOpen(this);
            } else if (oldStatus == Status.Open) {
                listener.onStartClose(this);
            }
            if (newStatus == Status.Open) {
                listener.onOpen(this);
            } else if (newStatus == Status.Close) {
                listener.onClose(this);
            }
        }
    }

    private void smoothOffsetTo(int target) {
        cancelSettle();
        settleAnimator = ValueAnimator.ofInt(offset, target);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveSurfaceTo((Integer) animation.getAnimatedValue());
            }
        });
        settleAnimator.start();
    }

    private boolean isSettling() {
        return settleAnimator != null && settleAnimator.isRunning();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A sideways drag is taken from the child that got the touch.
                return dragging || checkStartDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (trackingTouch && (dragging || checkStartDrag(ev))) {
                    int min = edgeOffset(DragEdge.Right);
                    int max = edgeOffset(DragEdge.Left);
                    int newOffset = downOffset + (int) (ev.getX() - downX);
                    moveSurfaceTo(Math.max(min, Math.min(max, newOffset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else if (trackingTouch && tap) {
                    onTap();
                }
                stopTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                stopTouch();
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        trackingTouch = true;
        dragging = false;
        tap = true;
        downX = ev.getX();
        downY = ev.getY();
    }

    private void stopTouch() {
        trackingTouch = false;
        dragging = false;
    }

    /**
     * Starts a drag once the finger has moved sideways further than the touch slop and more than
     * up or down. A move up or down is left to the list, which then takes the touch.
     */
    private boolean checkStartDrag(MotionEvent ev) {
        if (!trackingTouch) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            tap = false;
        }
        if (swipeEnabled && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            cancelSettle();
            // The drag starts from here, so the surface does not jump by the slop.
            downX = ev.getX();
            downOffset = offset;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    /**
     * After a drag, opens fully if more than half the view beneath shows, else closes.
     */
    private void settle() {
        int full = Math.abs(edgeOffset(currentEdge));
        if (full > 0 && Math.abs(offset) > full / 2) {
            open(true, currentEdge);
        } else {
            close(true);
        }
    }

    private void onTap() {
        if (status != Status.Close) {
            close(true);
        } else if (!performAdapterViewItemClick()) {
            performClick();
        }
    }

    /**
     * Clicks the list item this row belongs to; false if it is in no list.
     */
    private boolean performAdapterViewItemClick() {
        View child = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            child = (View) parent;
            parent = parent.getParent();
        }
        if (!(parent instanceof AdapterView)) {
            return false;
        }
        AdapterView<?> adapterView = (AdapterView<?>) parent;
        int position = adapterView.getPositionForView(child);
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        return adapterView.performItemClick(child, position, adapterView.getItemIdAtPosition(position));
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelSettle();
        super.onDetachedFromWindow();
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }
}
