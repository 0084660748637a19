/*
 * Scrolls the first four space-separated words of a string from right to left across a translucent
 * surface drawn on top of the window, in yellow, white, yellow and pink. setText splits and
 * measures the text, layoutWords places each word's start and end along one line, and startScroll
 * launches a ScrollThread. Every 40 ms that thread moves the shared offset left by speed and
 * redraws the words that are on screen. The position fields are written both by the caller's
 * thread and by the scroll thread. The listener's onMarqueeEnd fires when the text is rejected,
 * when it has fully left the left edge, or when the surface is recreated after being destroyed
 * mid-scroll.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MarqueeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private TextPaint textPaint;
    private float baseline = 0;
    /**
     * Screen x of the text's left edge; it starts at width so the text begins at the right edge,
     * and it goes negative as the text leaves on the left.
     */
    private float offset = 0;
    /**
     * Distance moved since offset was last reset; it equals the starting width minus offset, which
     * lets Location.reachedStart tell when a word's left edge has entered from the right.
     */
    private float scrolled = 0;
    /**
     * Measured width of the whole string plus 6 px; the scroll stops once offset drops below its
     * negative.
     */
    private float textWidth = 0;
    /**
     * Starting x for offset: 173 dp until surfaceCreated replaces it with the measured view width.
     */
    private float width;
    /**
     * Pixels moved per frame, from 1.5 dp; at density 2 that is 3.5 px every 40 ms, about 87 px
     * per second.
     */
    private float speed = 0;

    /**
     * One slot per drawn word; only these four are ever laid out, each with a fixed paint.
     */
    private Location[] locations;

    private Context context;

    private SurfaceHolder holder;

    private ScrollThread scrollThread;

    private int frameDelay = 0;

    /**
     * Shared with the scroll thread, which keeps the locked canvas here between lockCanvas and
     * unlockCanvasAndPost.
     */
    private Canvas canvas;

    /**
     * Set when the surface is destroyed while a scroll is running, so that surfaceCreated can
     * report the interrupted marquee as ended.
     */
    private boolean pendingStart = false;

    private MarqueeListener listener;

    public void setMarqueeListener(MarqueeListener listener) {
        this.listener = listener;
    }

    public MarqueeSurfaceView(Context context) {
        this(context, null);
    }

    public MarqueeSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        if (isInEditMode()) {
            return;
        }
        init();
    }

    private void init() {
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

        // The +0.5 in the converters means 12 sp at scaled density 2 gives 24.5 px.
        float textSize = spToPx(context, 12);
        width = dpToPx(context, 173);
        speed = dpToPx(context, 1.5f);

        frameDelay = 40;

        holder = getHolder();
        holder.addCallback(MarqueeSurfaceView.this);


        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.parseColor("#ffda47"));//字体颜色
        textPaint.setStrokeWidth(0.5f);
        textPaint.setFakeBoldText(true);

        // Slots 0 and 2 share the yellow textPaint, which is also the paint used for all measuring
        // and for the baseline.
        locations = new Location[4];

        for (int i = 0; i < locations.length; i++) {
            Location location = new Location();
            locations[i] = location;
        }

        TextPaint textPaintWhite = new TextPaint();
        textPaintWhite.setAntiAlias(true);
        textPaintWhite.setTextSize(textSize);
        textPaintWhite.setColor(Color.parseColor("#ffffff"));
        textPaintWhite.setStrokeWidth(0.5f);
        textPaintWhite.setFakeBoldText(true);

        TextPaint textPaintPink = new TextPaint();
        textPaintPink.setAntiAlias(true);
        textPaintPink.setTextSize(textSize);
        textPaintPink.setColor(Color.parseColor("#ff52a3"));
        textPaintPink.setStrokeWidth(0.5f);
        textPaintPink.setFakeBoldText(true);

        locations[0].paint = textPaint;
        locations[2].paint = textPaint;
        locations[1].paint = textPaintWhite;
        locations[3].paint = textPaintPink;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;

        // Replaces the 173 dp default with the real width, so text set from now on starts at the
        // view's right edge.
        width = getMeasuredWidth();

        // Computed only once, so the baseline keeps its first value even if the surface is later
        // recreated at another size.
        if (baseline <= 0) {
            //获取绘制文本的高度，这里主要为了取得文本高度的一半，这样绘制的时候我们就可以绘制在Surface的中心位置了。
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
            float offY = fontTotalHeight / 2 - fontMetrics.bottom;
            int newTop = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            // For top -14, bottom 4 and a 40 px height without padding: total 18, offY 9 - 4 = 5,
            // baseline 40 / 2 + 5 = 25; newTop / 2 is integer division.
            baseline = newTop / 2 + offY + getPaddingTop();
        }

        // The old thread was stopped in surfaceDestroyed and is not resumed; the listener is told
        // the marquee ended instead.
        if (pendingStart) {
            pendingStart = false;
            notifyMarqueeEnd();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (scrollThread != null) {
            scrollThread.running = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Read before stopScroll clears scrollThread, so the check still sees the old thread.
        pendingStart = scrollThread != null && scrollThread.running;
        stopScroll();
    }

    public void setText(String content) {
        if (!TextUtils.isEmpty(content)) {
            prepareText(content);
        } else {
            notifyMarqueeEnd();
        }
    }

    private void prepareText(String content) {
        // Splits on single spaces, so repeated spaces yield empty words that still count toward
        // the four.
        String[] words = content.split(" ");
        // Fewer than four words are rejected with an end notification; words after the fourth are
        // measured into textWidth but never drawn.
        if (words.length < 4) {
            notifyMarqueeEnd();
            return;
        }

        textWidth = textPaint.measureText(content) + 2f * 3;

        // Resetting both puts the text back at the right edge; from here on, scrolled equals width
        // minus offset.
        offset = width;
        scrolled = 0;

        layoutWords(words);
    }

    private void layoutWords(String[] words) {
        // Each word starts one space width after the previous word's end, so the four words line
        // up as they would in the full string.
        float spaceLength = textPaint.measureText(" ");

        Location location1 = locations[0];

        location1.start = 0;
        location1.end = textPaint.measureText(words[0]);

        location1.content = words[0];


        Location location2 = locations[1];

        location2.start = location1.end + spaceLength;
        location2.end = location2.start + textPaint.measureText(words[1]);
        location2.content = words[1];

        Location location3 = locations[2];

        location3.start = location2.end + spaceLength;
        location3.end = location3.start + textPaint.measureText(words[2]);
        location3.content = words[2];


        Location location4 = locations[3];

        location4.start = location3.end + spaceLength;
        location4.end = location4.start + textPaint.measureText(words[3]);
        location4.content = words[3];

        startScroll();

    }

    private void notifyMarqueeEnd() {
        if (listener != null) {
            listener.onMarqueeEnd();
        }
    }

    /**
     * 开始滚动
     */
    public void startScroll() {
        // While a thread is running a second call does nothing, and that running thread picks up
        // the offset and scrolled just reset by prepareText.
        if (null == scrollThread || !scrollThread.running) {
            scrollThread = new ScrollThread(holder);
            scrollThread.start();
        }

    }

    /**
     * 结束滚动
     */
    public void stopScroll() {
        if (null != scrollThread) {
            // The thread exits only after its current step and sleep finish; clearing the field
            // lets startScroll create a fresh thread at once.
            scrollThread.running = false;
        }
        scrollThread = null;
    }

    private float dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 without rounding, so 173 dp at density 2 yields 346.5 px.
        return dp * scale + 0.5f;
    }

    private float spToPx(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale + 0.5f;
    }

    /**
     * Draws frames on its own thread until running is cleared, either by stopScroll from outside
     * or by step itself once the text has left the view.
     */
    private class ScrollThread extends Thread {
        private final SurfaceHolder holder;

        volatile boolean running;

        ScrollThread(SurfaceHolder holder) {
            this.holder = holder;
            this.running = true;
        }

        void step() {
            try {
                //锁定整个画布
                canvas = holder.lockCanvas();
                // Checked before moving: with textWidth 200 the thread stops on the first frame
                // where offset is below -200, and that locked canvas is unlocked in finally
                // without drawing.
                if (offset < -textWidth) {
                    stopScroll();
                    notifyMarqueeEnd();
                    return;
                }
                offset -= speed;
                scrolled += speed;
                if (canvas != null) {
                    // Clears to transparent every frame so the previous frame's words do not
                    // remain on the translucent surface.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (locations != null) {
                        drawWords(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    try {
                        //解锁并把画布内容显示到SurfaceView上
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void drawWords(Canvas canvas) {

            for (Location location : locations) {
                // A word is drawn only while its left edge has entered from the right and its
                // right edge has not passed the left edge.
                if (!location.isPastEnd(offset) && location.reachedStart(scrolled)) {
                    canvas.drawText(location.content, 0, location.content.length(), offset + location.start, baseline, location.paint);
                }
            }
        }

        @Override
        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                step();

                try {
                    //这里会有精度问题，某次可能不是这个时间
                    sleep(Math.max(0, frameDelay - (System.currentTimeMillis() - start)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 所有的滚动文字的位置，方便计算文字滚到画布的时候哪个应该先绘制
     * -----------------------------------------------
     * | start point              end point          |
     * ------------------------------------------------
     */
    private class Location {

        float start;
        float end;
        String content;
        TextPaint paint;

        /**
         * 文字滚动刚到可视区域，应该开始绘制
         */
        boolean reachedStart(float scrolled) {
            // scrolled >= start means offset + start <= width, so the word's left edge is inside
            // the right edge.
            return scrolled >= this.start;
        }

        /**
         * 文字是否滚完了
         */
        boolean isPastEnd(float offset) {
            // True when offset + end <= 0 with offset negative, that is, when the word's right
            // edge is at or left of x 0.
            return offset < 0 && Math.abs(offset) >= end;
        }

        @Override
        public String toString() {
            return "Location{" +
                    "start=" + start +
                    ", end=" + end +
                    ", textPaint=" + paint +
                    ", content='" + content + '\'' +
                    '}';
        }
    }


    /**
     * onMarqueeEnd can run on the scroll thread as well as on the thread that called setText or a
     * surface callback.
     */
    public interface MarqueeListener {
        void onMarqueeStart();

        void onMarqueeEnd();
    }
}
