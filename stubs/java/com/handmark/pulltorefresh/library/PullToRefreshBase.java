/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the Android-PullToRefresh
 * library, which no registry serves. Written from the app's callers: a vertical layout holding a
 * header, the real list or grid and a footer. Pulling down at the top of the list (or up at its
 * end, in Mode.BOTH) shows the header (footer); letting go past its height refreshes and calls
 * the listener until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Pull-to-refresh wrapper of a list or grid.
 *
 * @param <T> the wrapped list or grid
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    /**
     * Which ends of the list can be pulled. Set in code or by the layout attribute ptrMode
     * (disabled 0, pullFromStart 1, both 3).
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, BOTH
    }

    /**
     * Called for a refresh from either end.
     */
    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Called with the end the refresh came from.
     */
    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int STATE_RESET = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    /** Pulled distance is halved, so the list follows the finger at half speed. */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final FrameLayout refreshableViewWrapper;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private View emptyView;

    private int state = STATE_RESET;
    private boolean fromStart = true;
    private boolean beingDragged;
    private float initialX;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int extent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics());

        headerLayout = new LoadingLayout(context, extent, "下拉刷新", "松开刷新", "正在刷新…");
        footerLayout = new LoadingLayout(context, extent, "上拉加载更多", "松开加载更多", "正在加载…");

        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(android.R.id.list);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(headerLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addView(refreshableViewWrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("ptrMode".equals(attrs.getAttributeName(i))) {
                    int value = attrs.getAttributeIntValue(i, 1);
                    mode = value == 0 ? Mode.DISABLED : value == 3 ? Mode.BOTH : Mode.PULL_FROM_START;
                }
            }
        }
    }

    /**
     * Makes the list or grid, with the attributes of the layout tag.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /**
     * Shows the header refreshing and then calls the listener for a pull down, whatever the mode.
     * The call comes from the main looper, so a listener set right after this still gets it.
     */
    public final void autoRefresh() {
        setRefreshingState(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_REFRESHING && fromStart) {
                    notifyRefresh();
                }
            }
        });
    }

    /**
     * Ends a refresh (or a pull) and hides the header and footer.
     */
    public final void onRefreshComplete() {
        state = STATE_RESET;
        beingDragged = false;
        headerLayout.show(0, STATE_RESET);
        footerLayout.show(0, STATE_RESET);
    }

    /**
     * Height of the footer while it shows that it is loading, in pixels.
     */
    public final int getFooterSizeAgain() {
        return footerLayout.extent;
    }

    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                if (includeStart) {
                    headerLayout.pullLabel = pullLabel;
                }
                if (includeEnd) {
                    footerLayout.pullLabel = pullLabel;
                }
                refreshLabels();
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                if (includeStart) {
                    headerLayout.refreshingLabel = refreshingLabel;
                }
                if (includeEnd) {
                    footerLayout.refreshingLabel = refreshingLabel;
                }
                refreshLabels();
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                if (includeStart) {
                    headerLayout.releaseLabel = releaseLabel;
                }
                if (includeEnd) {
                    footerLayout.releaseLabel = releaseLabel;
                }
                refreshLabels();
            }

            @Override
            public void setLoadingDrawable(Drawable drawable) {
                if (includeStart) {
                    headerLayout.setImage(drawable);
                }
                if (includeEnd) {
                    footerLayout.setImage(drawable);
                }
            }
        };
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        refreshableView.setOnScrollListener(listener);
    }

    /**
     * Shows the view in place of the list while the adapter is empty. It is moved into this
     * layout, replacing the empty view set before.
     */
    public final void setEmptyView(View newEmptyView) {
        if (emptyView != null && emptyView != newEmptyView) {
            refreshableViewWrapper.removeView(emptyView);
        }
        if (newEmptyView != null && newEmptyView.getParent() != refreshableViewWrapper) {
            if (newEmptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
            }
            refreshableViewWrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
        }
        emptyView = newEmptyView;
        refreshableView.setEmptyView(newEmptyView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || state == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    float dy = event.getY() - initialY;
                    float dx = event.getX() - initialX;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        if (dy > 0 && isReadyForPullStart()) {
                            beingDragged = true;
                            fromStart = true;
                        } else if (dy < 0 && mode == Mode.BOTH && isReadyForPullEnd()) {
                            beingDragged = true;
                            fromStart = false;
                        }
                    }
                }
                break;
            default:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || state == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. over an empty list.
                initialX = event.getX();
                initialY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    onInterceptTouchEvent(event);
                }
                if (beingDragged) {
                    int distance = (int) (Math.abs(event.getY() - initialY) / FRICTION);
                    LoadingLayout layout = fromStart ? headerLayout : footerLayout;
                    state = distance >= layout.extent ? STATE_RELEASE : STATE_PULLING;
                    layout.show(distance, state);
                    if (!fromStart) {
                        // Keeps the end of the list in sight above the growing footer.
                        refreshableView.setSelection(refreshableView.getCount() - 1);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == STATE_RELEASE && (onRefreshListener != null || onRefreshListener2 != null)) {
                        setRefreshingState(fromStart);
                        notifyRefresh();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isReadyForPullStart() {
        ListAdapter adapter = refreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty() || refreshableView.getChildCount() == 0) {
            return true;
        }
        return refreshableView.getFirstVisiblePosition() == 0
                && refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop();
    }

    private boolean isReadyForPullEnd() {
        ListAdapter adapter = refreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty() || refreshableView.getChildCount() == 0) {
            return true;
        }
        View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
        return refreshableView.getLastVisiblePosition() >= refreshableView.getCount() - 1
                && last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
    }

    private void setRefreshingState(boolean start) {
        state = STATE_REFRESHING;
        fromStart = start;
        (start ? footerLayout : headerLayout).show(0, STATE_RESET);
        LoadingLayout layout = start ? headerLayout : footerLayout;
        layout.show(layout.extent, STATE_REFRESHING);
    }

    private void notifyRefresh() {
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void refreshLabels() {
        headerLayout.updateLabel();
        footerLayout.updateLabel();
    }

    /**
     * Header or footer: an optional image and a label, shown at the pulled height.
     */
    private static class LoadingLayout extends LinearLayout {

        final int extent;
        CharSequence pullLabel;
        CharSequence releaseLabel;
        CharSequence refreshingLabel;
        private final ImageView imageView;
        private final TextView labelView;
        private int layoutState = STATE_RESET;

        LoadingLayout(Context context, int extent, CharSequence pullLabel,
                      CharSequence releaseLabel, CharSequence refreshingLabel) {
            super(context);
            this.extent = extent;
            this.pullLabel = pullLabel;
            this.releaseLabel = releaseLabel;
            this.refreshingLabel = refreshingLabel;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            imageView = new ImageView(context);
            imageView.setVisibility(GONE);
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            labelView = new TextView(context);
            labelView.setGravity(Gravity.CENTER);
            addView(labelView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            updateLabel();
        }

        void show(int height, int newState) {
            layoutState = newState;
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                setLayoutParams(params);
            }
            updateLabel();
        }

        void updateLabel() {
            labelView.setText(layoutState == STATE_REFRESHING ? refreshingLabel
                    : layoutState == STATE_RELEASE ? releaseLabel : pullLabel);
        }

        void setImage(Drawable drawable) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(drawable == null ? GONE : VISIBLE);
        }
    }
}
