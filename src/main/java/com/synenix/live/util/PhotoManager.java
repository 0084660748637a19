/*
 * Drives an endlessly looping photo carousel from one shared instance: it binds a ViewPager, a
 * page label and a row of dots found under a root view, builds one ImageView per album, and moves
 * to the next page on a timer. Calls must come in order: init stores the root view, and
 * attachViewPager finds the child views, installs a fixed-duration scroller and adds a page
 * listener. Next, setRemoteSource or setLocalSource builds the views, dots and adapter, and
 * startLoop schedules the timer. The TimerTask posts to LoopHandler, which turns the page on the
 * handler's thread. The page listener keeps realPosition, the dots and the label in step, and
 * pauses or restarts the loop around user drags.
 */
package com.synenix.live.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.UserDetailGalleryActivity;
import com.synenix.live.bean.AlbumRobot;
import com.synenix.live.bean.Call;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoManager {
    private boolean smoothScroll = true;            // view pager切换时是否展示过渡动画
    private boolean looping = false;                // 记录是否正在轮播中
    private boolean loopEnabled = true;             // 是否轮播
    /**
     * Milliseconds before the first timer tick; loopInterval is the gap in milliseconds between
     * later ticks.
     */
    private int loopDelay = 3000;
    private int loopInterval = 5000;
    /**
     * Multiplier that stretches the adapter count so the pager can scroll far either way;
     * setupAdapter starts at view count * 512, the middle of that range.
     */
    private int virtualCount = 1024;                // 虚拟资源总数
    /**
     * Scroll animation length in milliseconds, which DurationScroller forces onto every page
     * change.
     */
    private int scrollDuration = 1200;
    /**
     * Number of dots already in the layout (the default v_dot0); addDots only creates dots beyond
     * this count.
     */
    private int minDotCount = 1;

    private int dotWidth = 5, dotHeight = 5;              // 圆点的宽高
    private int dotMarginLeft = 2, dotMarginRight = 2;            // 圆点间的偏移量

    private int currentPosition = 0;                // 记录viewpager位置
    /**
     * Also read by the click listener to choose which album to open.
     */
    private int realPosition = 0;                   // 记录圆点位置

    private ViewPager viewPager;
    private TextView pageText;
    private LinearLayout dotsLayout;                // 包含所有dot view的布局
    private List<View> dotViews;
    private List<AlbumRobot> albums;
    private List<AlbumRobot> photoAlbums;           // 有view的相册, 与圆点位置一一对应
    private List<ImageView> photoViews;

    private View rootView;

    private LoopTask loopTask;
    private Timer loopTimer;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first creates the manager, and page moves run there instead of on the Timer thread.
     */
    private LoopHandler handler = new LoopHandler(this);

    private OnPhotoClickCallBack clickCallback;

    public interface OnPhotoClickCallBack {
        Call getCallTarget();

        int getIdentity();

        int getStatus();
    }

    private PhotoManager() {

    }

    /**
     * Counts dots rather than views, so two photos doubled into four views still give 2. It falls
     * back to 1 before attachViewPager so the modulo in onPageSelected never divides by zero.
     */
    private int getPhotoCount() {
        return dotViews != null ? dotViews.size() : 1;
    }

    private static class InstanceHolder {
        private static PhotoManager instance = new PhotoManager();
    }

    public static PhotoManager getInstance() {
        // cancelLoop clears the holder, so the next call builds a fresh manager with default
        // fields.
        if(InstanceHolder.instance == null) {
            InstanceHolder.instance = new PhotoManager();
        }
        return InstanceHolder.instance;
    }

    /**
     * Must come first: attachViewPager does nothing while rootView is null, and the view builders
     * take rootView's context.
     */
    public PhotoManager init(View v) {
        this.rootView = v;
        return getInstance();
    }

    public PhotoManager attachViewPager(int resId) {
        if(rootView == null) {
            return getInstance();
        }
        viewPager = (ViewPager) rootView.findViewById(resId);
        pageText = (TextView) rootView.findViewById(R.id.tv_photo_page);
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.ll_dots);
        rootView.setVisibility(View.VISIBLE);
        // 添加默认dot view
        View defaultDotView = rootView.findViewById(R.id.v_dot0);
        // The dot list restarts with only the layout's default dot, which stands for the first
        // photo.
        dotViews = new ArrayList<>();
        dotViews.add(defaultDotView);
        // 设置滑动速率
        setScrollerDuration(viewPager, scrollDuration);
        // 添加监听
        addPageListener(viewPager);
        return getInstance();
    }

    /**
     * Albums with an empty path get no view, so the view count can be lower than albums.size();
     * the label uses the view count.
     */
    public PhotoManager setRemoteSource(List<AlbumRobot> albums) {
        this.albums = albums;
        final int photoCount = this.albums.size();
        photoViews = new ArrayList<>();
        photoAlbums = new ArrayList<>();
        ImageView photoView;
        // Only albums with a non-empty path get a view, and photoAlbums receives the same albums
        // in the same order, so index i in photoAlbums matches dot i.
        for(int i = 0; i < photoCount; i++) {
            String path = this.albums.get(i).getPath();
            if(!TextUtils.isEmpty(path)) {
                photoView = new ImageView(rootView.getContext());
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageHelper.loadImageSafe(path, photoView, R.drawable.bg_home_place_holder);
                photoViews.add(photoView);
                photoAlbums.add(this.albums.get(i));
            }
        }
        int viewPagerCount = photoViews.size();
        // Dots follow the real view count, taken before any doubling below.
        addDots(viewPagerCount);
        if(viewPagerCount == 2) {       // size为2时，再添加一组view，共4个view
            // The copies are new ImageViews for the same paths, and photoAlbums is not extended,
            // so the dots and label stay at 2 while position % 4 picks the view.
            for(int i = 0; i < photoCount; i++) {
                String path = this.albums.get(i).getPath();
                if(!TextUtils.isEmpty(path)) {
                    photoView = new ImageView(rootView.getContext());
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageHelper.loadImageSafe(path, photoView, R.drawable.bg_home_place_holder);
                    photoViews.add(photoView);
                }
            }
        }
        setupAdapter();
        return getInstance();
    }

    public PhotoManager setLocalSource(List<AlbumRobot> albums) {
        this.albums = albums;
        // Both fields point at the same list here, so every album gets a view and the click index
        // equals the dot index.
        this.photoAlbums = albums;
        final int photoCount = this.albums.size();
        photoViews = new ArrayList<>();
        ImageView photoView;
        for(int i = 0; i < photoCount; i++) {
            photoView = new ImageView(rootView.getContext());
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ImageHelper.loadImage("", photoView, R.drawable.bg_home_place_holder);
            photoViews.add(photoView);
        }
        int viewPagerCount = photoViews.size();
        addDots(viewPagerCount);
        if(viewPagerCount == 2) {       // size为2时，再添加一组view，共4个view
            // Runs over the original two views, so exactly two copies are added.
            for(int i = 0; i < viewPagerCount; i++) {
                photoView = new ImageView(rootView.getContext());
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageHelper.loadImage("", photoView, R.drawable.bg_home_place_holder);
                photoViews.add(photoView);
            }
        }
        setupAdapter();
        return getInstance();
    }

    private void addDots(int photoCount) {
        // With one photo or none, no dots are created and only the default dot remains.
        if(photoCount > minDotCount) {
            int width = ApplicationUtil.dip2px(dotWidth);
            int height = ApplicationUtil.dip2px(dotHeight);
            int marginLeft = ApplicationUtil.dip2px(dotMarginLeft);
            int marginRight = ApplicationUtil.dip2px(dotMarginRight);
            // Dip sizes are converted to pixels, and one LayoutParams object is shared by every
            // new dot.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.setMargins(marginLeft, 0, marginRight, 0);
            View dotView;
            // Starts after the default dot: for 4 photos it adds dots 1 to 3, leaving dotViews at
            // size 4.
            for(int i = minDotCount; i < photoCount; i++) {
                dotView = new View(rootView.getContext());
                dotView.setLayoutParams(lp);
                dotView.setBackgroundResource(R.drawable.dot_normal);
                dotView.setVisibility(View.VISIBLE);

                dotsLayout.addView(dotView);
                dotViews.add(dotView);
            }
        }
    }

    private void setupAdapter() {
        PhotoPagerAdapter mPagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(mPagerAdapter);
        // Starts mid-range at a multiple of the view count so the first photo shows: 3 views give
        // item 1536 of 3072, and 1536 % 3 is 0.
        currentPosition = photoViews.size() * (virtualCount >> 1);
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * 启动轮播
     * @param keepLooping 是否需要轮播
     */
    public void startLoop(boolean keepLooping) {
        if(rootView == null || rootView.getVisibility() == View.GONE) {
            return;
        }
        // The label is refreshed even when looping is not wanted, using the dot count as the
        // total.
        pageText.setText((realPosition + 1) + "/" + getPhotoCount());
        loopEnabled = keepLooping;
        if(keepLooping) {
            // A single view never rotates, so looping is switched off and no timer is made.
            if(photoViews.size() == 1) {
                loopEnabled = false;
                return;
            }
            // Only one timer exists at a time, and repeated calls while one is scheduled do
            // nothing. The first tick comes after loopDelay and then every loopInterval.
            if(loopTask == null) {
                loopTask = new LoopTask();
                loopTimer = new Timer();
                loopTimer.schedule(loopTask, loopDelay, loopInterval);
                looping = true;
            }
        }
    }

    /**
     * 暂停轮播
     */
    public void pauseLoop() {
        // If looping was never enabled there is no timer to stop, and the looping flag is left as
        // it is.
        if(rootView == null || rootView.getVisibility() == View.GONE || !loopEnabled) {
            return;
        }
        if(loopTask != null) {
            loopTask.cancel();
            // A cancelled Timer cannot be scheduled again, so both references are dropped and
            // startLoop builds new ones.
            loopTimer.cancel();
            loopTimer = null;
            loopTask = null;
        }
        looping = false;
    }

    /**
     * 停止轮播，清除所有数据
     */
    public void cancelLoop() {
        // Unlike pauseLoop, this runs even when the view is gone, and it resets the dot index.
        realPosition = 0;
        if(loopTask != null) {
            loopTask.cancel();
            loopTimer.cancel();
            loopTimer = null;
            loopTask = null;
        }
        looping = false;

        InstanceHolder.instance = null;
    }

    /**
     * 通过反射替换view pager的Scroller以设置滑动时长
     */
    private void setScrollerDuration(ViewPager viewPager, int duration) {
        try {
            // Replaces ViewPager's private mScroller field; if the field is missing or not
            // accessible, the error is printed and the pager keeps its default scroll speed.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            DurationScroller scroller = new DurationScroller(rootView.getContext());
            scroller.setDuration(duration);
            field.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用固定滑动时长的Scroller
     */
    private class DurationScroller extends Scroller {
        private int duration = 1200;

        public DurationScroller(Context context) {
            super(context);
        }

        public void setDuration(int time) {
            duration = time;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Both overloads ignore the duration that ViewPager computes and use the fixed value,
            // so swipes and timer moves animate alike.
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    private void addPageListener(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The dot focused last time; starts at 0, the first dot.
            private int previousPosition = 0;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // 1、圆点位置改变
                realPosition = position % getPhotoCount();
                // Page % dot count maps the virtual page to a dot, e.g. four doubled views with 2
                // dots put page 1539 on dot 1. The previous dot is unfocused before the new one is
                // focused.
                dotViews.get(previousPosition).setBackgroundResource(R.drawable.dot_normal);
                dotViews.get(realPosition).setBackgroundResource(R.drawable.dot_focused);
                // 2、记录当前位置
                if(!looping) {
                    // While the timer runs, the handler owns currentPosition; only page changes
                    // made by the user write it here.
                    currentPosition = position;
                }
                previousPosition = realPosition;
                pageText.setText((realPosition + 1) + "/" + getPhotoCount());
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // When looping is off, drags neither pause nor restart anything.
                if(!loopEnabled) {
                    return;
                }
                // 滑动时暂停轮播任务
                if(state == 1) {
                    // In ViewPager's scroll states, 1 is dragging and 0 is idle, so a drag stops
                    // the timer and settling starts it again.
                    pauseLoop();
                } else if(state == 0 && !looping) {
                    startLoop(true);
                }
            }
        });
    }

    /**
     * view pager的适配器，图片少于2张时按实际数量处理，否则放大virtualCount倍以实现循环
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转至相册详情页面
                Bundle bundle = new Bundle();
                Call callTarget = clickCallback.getCallTarget();
                int identity = clickCallback.getIdentity();
                int status = clickCallback.getStatus();
                // The 1-based position in albums of the photo at the dot position. clickCallback
                // must be set before a tap, and the albums list must be Serializable or the cast
                // throws.
                bundle.putInt("position", albums.indexOf(photoAlbums.get(realPosition)) + 1);
                bundle.putInt("identity", identity);
                bundle.putInt("status", status);
                bundle.putSerializable("call_target", callTarget);
                bundle.putSerializable("album", (Serializable) albums);
                ApplicationUtil.jumpToActivity(viewPager.getContext(), UserDetailGalleryActivity.class, bundle);
            }
        };

        @Override
        public int getCount() {
            // Fewer than two views are shown as they are; otherwise the count is multiplied, e.g.
            // 4 views give 4096 pages.
            return getRealCount() < 2 ? getRealCount() : getRealCount() * virtualCount;
        }

        public int getRealCount() {
            return photoViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is the view itself, as returned by instantiateItem.
            return arg0 == arg1;
        }

        /**
         * Pages are never removed here; instead, instantiateItem detaches a reused view from its
         * old parent.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The local realPosition picks a view among all views, copies included, while index
            // picks the dot: with 4 views and 2 dots, page 6 gives view 2 and dot 0.
            int realPosition = position % getRealCount();
            int index = position % getPhotoCount();         // 对应圆点位置
            ImageView photo = photoViews.get(realPosition);
            // The same ImageView serves every page that maps to it, and Android throws if a view
            // that has a parent is added again, so it is detached first.
            ViewParent vp = photo.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(photo);
            }
            photo.setTag(index);
            photo.setOnClickListener(clickListener);
            view.addView(photo);
            return photo;
        }
    }

    private static class LoopHandler extends Handler {
        private WeakReference<PhotoManager> managerRef;

        public LoopHandler(PhotoManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhotoManager manger = managerRef.get();
            // The weak reference keeps a queued message from holding the manager, and ticks that
            // arrive after a pause are dropped because looping is false.
            if(manger != null && manger.looping) {
                int count = manger.photoViews.size();
                // Near the end of the virtual range, this jumps without animation back to the same
                // photo in the middle: with 3 views, 3071 becomes 2 + 1536 = 1538, then the
                // increment moves to 1539.
                if(count > 1 && manger.currentPosition + 1 >= count * manger.virtualCount) {
                    manger.currentPosition = manger.currentPosition % count + count * (manger.virtualCount >> 1);
                    manger.viewPager.setCurrentItem(manger.currentPosition, false);
                }
                manger.currentPosition++;
                manger.viewPager.setCurrentItem(manger.currentPosition, manger.smoothScroll);
            }
        }
    }

    private class LoopTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and only posts a message, so the pager is touched only on
            // the handler's thread.
            synchronized(viewPager) {
                if(looping) {
                    // 发送消息换页
                    handler.obtainMessage().sendToTarget();
                }
            }
        }
    }

    public void setOnPhotoClickCallBack(OnPhotoClickCallBack callBack) {
        this.clickCallback = callBack;
    }
}
