/*
 * Runs an auto-rotating image carousel on a ViewPager, shared through one instance. Callers chain
 * init, attachViewPager, setRemoteSource or setLocalSource, then startLoop, and each step reads
 * the state the previous one set. The adapter offers a large virtual page range so swiping seems
 * endless, and maps each page back to an image and a dot by modulo. A Timer thread posts messages
 * to the Handler, which moves currentPosition forward. A page listener keeps the dots in step and
 * pauses rotation while the user drags, and cancelLoop stops the timer and clears the shared
 * instance.
 */
package com.synenix.live.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.synenix.live.BaseWebActivity;
import com.synenix.live.R;
import com.synenix.live.bean.Banner;
import com.synenix.live.widget.RoundImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * banner管理类
 */
public class BannerManager {

    /**
     * 是否平滑滚动
     */
    private boolean autoScroll = true;
    /**
     * 是否在循环滚动
     */
    private boolean looping = false;
    /**
     * 是否开启循环
     */
    private boolean loopEnabled = true;
    /**
     * 延迟
     */
    private int initialDelay = 5000;
    /**
     * 周期
     */
    private int period = 5000;
    /**
     * page增长倍数
     */
    private int pageMultiplier = 1024;
    /**
     * 滚动时间
     */
    private int scrollDuration = 1200;
    /**
     * 点从某个位置开启
     */
    private int dotStart = 1;
    /**
     * 点的宽度
     */
    private int dotWidth = 5;
    /**
     * 点的高度
     */
    private int dotHeight = 5;
    /**
     * 点距离左边的宽度
     */
    private int dotMarginLeft = 2;
    /**
     * 点距离右边的宽度
     */
    private int dotMarginRight = 2;
    /**
     * 当前图片的索引
     */
    private int currentPosition = 0;

    private Context context;
    private View rootView;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private List<View> dots;
    private List<ImageView> images;
    private LoopTask loopTask;
    private List<Banner> banners;
    private List<Banner> imageBanners;
    private Timer timer;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the instance, while LoopTask sends from the Timer thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (looping) {
                // Near the end of the virtual range it jumps back to the middle block without
                // animation and keeps the same image. With 3 images at page 3071, 3071 % 3 + 3 *
                // 512 = 1538, and the step below moves on to 1539, which is image 0, the image
                // after image 2.
                if (images.size() > 1 && currentPosition + 1 >= images.size() * pageMultiplier) {
                    currentPosition = currentPosition % images.size() + images.size() * (pageMultiplier >> 1);
                    viewPager.setCurrentItem(currentPosition, false);
                }
                currentPosition = currentPosition + 1;
                viewPager.setCurrentItem(currentPosition, autoScroll);
            }
        }
    };


    private BannerManager() {
    }

    private static class InstanceHolder {
        private static BannerManager instance = new BannerManager();
    }

    private int getDotCount() {
        // Before attachViewPager there is no dot list, so 1 is returned and every page maps to dot
        // 0.
        return dots != null ? dots.size() : 1;
    }

    /**
     * cancelLoop sets the holder field to null, so the next call here builds a new, unconfigured
     * instance.
     */
    public static BannerManager getInstance() {
        if (InstanceHolder.instance == null)
            InstanceHolder.instance = new BannerManager();
        return InstanceHolder.instance;
    }


    /**
     * Only stores the context and root view; the view pager is not looked up until
     * attachViewPager.
     */
    public BannerManager init(Context context, View view) {
        this.context = context;
        this.rootView = view;
        return getInstance();
    }

    /**
     * 关联viewpage
     */
    public BannerManager attachViewPager(int vpResId) {
        // Without init there is no root view to search, so it returns with no view pager set.
        if (rootView == null)//没有初始化
            return getInstance();

        viewPager = (ViewPager) rootView.findViewById(vpResId);
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.ll_dots);
        rootView.setVisibility(View.VISIBLE);
        // The dot from the layout becomes dot 0, and addDots appends the rest after it.
        View dot0 = rootView.findViewById(R.id.v_dot0);
        dots = new ArrayList<>();
        dots.add(dot0);

        // Swaps in a scroller with a fixed duration before any paging happens, so automatic and
        // user-driven page changes use the same animation time.
        setScrollerDuration(viewPager, scrollDuration);
        addPageListener(viewPager);

        return getInstance();
    }


    /**
     * 网络图
     */
    public BannerManager setRemoteSource(List<Banner> list) {
        this.banners = list;
        int size = banners.size();
        images = new ArrayList<>();
        imageBanners = new ArrayList<>();
        // Banners with an empty image are skipped in both lists, so imageBanners stays
        // index-aligned with images and the click handler can look up a banner by image index.
        for (int i = 0; i < size; i++) {
            String imgRes = banners.get(i).getImg();
            if (!TextUtils.isEmpty(imgRes)) {
                ImageView iv = new RoundImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageHelper.loadImageSafe(imgRes, iv, R.drawable.ic_banner_place_hold);
                images.add(iv);
                imageBanners.add(banners.get(i));
            }
        }

        int imageCount = images.size();

        // Dots are created for the real images only, before any copies are added, so two images
        // give two dots even though four pages are cycled.
        addDots(imageCount);

        // 只有两张图时复制一份，保证循环滚动
        if (imageCount == 2) {
            for (int i = 0; i < imageCount; i++) {
                String imgRes = imageBanners.get(i).getImg();
                if (!TextUtils.isEmpty(imgRes)) {
                    ImageView iv = new RoundImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageHelper.loadImageSafe(imgRes, iv, R.drawable.ic_photo_loading);
                    images.add(iv);
                }
            }
        }

        // Sets the adapter and starting page only after the image list is complete, because
        // getCount and instantiateItem read it.
        initPager();
        return getInstance();
    }

    /**
     * 本地图
     */
    public BannerManager setLocalSource(List<Banner> list) {
        this.banners = list;
        // Both lists share one reference here, because every local banner produces an image.
        this.imageBanners = list;
        int size = banners.size();
        images = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int imgRes = banners.get(i).getId();
            ImageView iv = new RoundImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Passes an empty URL so that only the banner's resource id supplies the drawable.
            ImageHelper.loadImage("", iv, imgRes);
            images.add(iv);
        }

        int imageCount = images.size();

        addDots(imageCount);

        // 只有两张图时复制一份，保证循环滚动
        if (imageCount == 2) {
            for (int i = 0; i < imageCount; i++) {
                int imgRes = banners.get(i).getId();
                ImageView iv = new RoundImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageHelper.loadImage("", iv, imgRes);
                images.add(iv);
            }
        }

        initPager();
        return getInstance();
    }

    private void addDots(int imageCount) {
        // With the default start of 1, a single image adds no dots and two images add one.
        if (imageCount > dotStart) {
            int width = ApplicationUtil.dip2px(dotWidth);
            int height = ApplicationUtil.dip2px(dotHeight);
            int left = ApplicationUtil.dip2px(dotMarginLeft);
            int right = ApplicationUtil.dip2px(dotMarginRight);
            //动态添加圆点到布局中
            LinearLayout.LayoutParams paramsDot = new LinearLayout.LayoutParams(width, height);
            paramsDot.setMargins(left, 0, right, 0);
            for (int i = dotStart; i < imageCount; i++) {
                View dot = new View(context);
                dot.setLayoutParams(paramsDot);
                dot.setBackgroundResource(R.drawable.dot_normal);
                dotsLayout.addView(dot);
                dots.add(dot);
            }
        }
    }

    private void initPager() {
        viewPager.setAdapter(new BannerAdapter());
        // Starts in the middle block at an index that is a multiple of the image count, so page 0
        // of the list shows first and the user can swipe backwards for a long way.
        currentPosition = images.size() * (pageMultiplier >> 1);
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * 开始滚动
     */
    public void startLoop(boolean isLoop) {
        // rootView must be set by init, or this line throws; a hidden-to-gone banner never starts
        // rotating.
        if (rootView.getVisibility() == View.GONE)
            return;

        this.loopEnabled = isLoop;
        if (loopEnabled) {
            // A single image cannot rotate, so looping is disabled again and no timer is created.
            if (images.size() == 1) {
                loopEnabled = false;
                return;
            }
            // Only one timer runs at a time, so repeated calls while rotating change nothing
            // beyond loopEnabled.
            if (loopTask == null) {
                loopTask = new LoopTask();
                timer = new Timer();
                timer.schedule(loopTask, initialDelay, period);
                looping = true;
            }
        }
    }

    /**
     * 暂停滚动
     */
    public void pauseLoop() {
        if (rootView.getVisibility() == View.GONE)
            return;

        // Only acts when looping was enabled by startLoop, so a banner started with false ignores
        // pauses.
        if (loopEnabled) {
            if (loopTask != null) {
                loopTask.cancel();
                loopTask = null;
                timer.cancel();
                timer = null;
            }
            looping = false;
        }
    }

    /**
     * 释放资源
     */
    public void cancelLoop() {
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
            timer.cancel();
            timer = null;
        }
        looping = false;
        // The next getInstance call creates a fresh instance, so any later use must run init and
        // attach again.
        InstanceHolder.instance = null;
    }


    /**
     * 获取第一个http链接
     */
    public String getHttpUrl() {

        // Scans all banners in list order, including those without an image, and returns the first
        // link that decodes to a string starting with http, or null.
        if (banners != null && banners.size() >= 1) {
            int size = banners.size();

            for (int i = 0; i < size; i++) {
                String link = banners.get(i).getLink();

                if (!TextUtils.isEmpty(link)) {
                    String path = decodeLink(link);
                    if (!TextUtils.isEmpty(path) && path.startsWith("http")) {
                        return path;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }


    /**
     * 设置轮播的时间
     */

    private class FixedDurationScroller extends Scroller {

        /**
         * The default matches scrollDuration, and setScrollerDuration overwrites it.
         */
        private int duration = 1200;

        public FixedDurationScroller(Context context) {
            super(context);
        }

        public void setDuration(int time) {
            duration = time;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Both overloads drop the duration the caller passed, so ViewPager's own computed
            // durations are replaced by the fixed value.
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

    }


    private class BannerAdapter extends PagerAdapter {

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the dot index, position % dot count, and it is used as the index of
                // the banner behind that image. For two duplicated images, pages 2 and 3 map back to
                // the banners of images 0 and 1.
                int i = (Integer) v.getTag();
                String link = imageBanners.get(i).getLink();
                String title = imageBanners.get(i).getTitle();
                if (!TextUtils.isEmpty(link)) {
                    String path = decodeLink(link);
                    if (!TextUtils.isEmpty(path)) {
                        if (path.startsWith("http")) {
                            openWeb(path, title);
                        } else if (path.startsWith("android")) {
                            openActivity(path);
                        }
                    }
                }


            }
        };

        @Override
        public int getCount() {
            int count;
            // With zero or one image the pager does not wrap and the dots are hidden; from two
            // images on the count is multiplied.
            if (getImageCount() < 2) {
                dotsLayout.setVisibility(View.GONE);
                count = getImageCount();
            } else {
                dotsLayout.setVisibility(View.VISIBLE);
                count = getImageCount() * pageMultiplier;
            }
            return count;
        }

        public int getImageCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With 2 images copied to 4, page 6 gives image 2, a copy of image 0, and dot 0, so it
            // opens banner 0.
            int imagePosition = position % getImageCount();
            int dotPosition = position % getDotCount();
            ImageView imageView = images.get(imagePosition);
            // Each image view is reused for every page that maps to it, so it is detached from its
            // old parent before being added again.
            ViewParent vp = imageView.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(imageView);
            }
            imageView.setTag(dotPosition);
            imageView.setOnClickListener(clickListener);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Pages are left attached here, and instantiateItem takes care of detaching a reused view.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        private void openWeb(String url, String title) {
            Bundle bundle = new Bundle();
            bundle.putString("LINK", url);
            bundle.putString("TITLE", title);
            ApplicationUtil.jumpToActivity(context, BaseWebActivity.class, bundle);
            // Rotation is paused when the web page opens, so the carousel does not advance in the
            // background.
            pauseLoop();
        }

        private void openActivity(String link) {
            String[] split = link.split("\\//");
            int length = split.length;
            String className = split[length - 1];
            if (!TextUtils.isEmpty(className)) {
                try {
                    Class<?> clazz = Class.forName(className);
                    ApplicationUtil.jumpToActivity(context, clazz, null);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class LoopTask extends TimerTask {
        public void run() {
            // Checks looping under the lock so a task that runs just after a pause sends no
            // message.
            synchronized (viewPager) {
                if (looping) {
                    handler.obtainMessage().sendToTarget();
                }
            }
        }
    }


    /**
     * 设置轮播的时间
     */
    private void setScrollerDuration(ViewPager viewPager, int duration) {
        try {
            Field fScroller;
            Class<?> ViewPagerClass = ViewPager.class;

            // Replaces ViewPager's private scroller field by reflection; if the field cannot be
            // found or set, the default scroller and its timing stay in place.
            fScroller = ViewPagerClass.getDeclaredField("mScroller");
            fScroller.setAccessible(true); // 抑制Java对其的检查 原类是private

            FixedDurationScroller scroller = new FixedDurationScroller(context);
            scroller.setDuration(duration);
            fScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置pagers的监听
     */
    private void addPageListener(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int selectedDot = 0;

            @Override
            public void onPageSelected(int position) {
                // The modulo matches instantiateItem, so the highlighted dot is the same index
                // that the click handler uses for that page.
                int willPosition = position % getDotCount();

                dots.get(selectedDot).setBackgroundResource(R.drawable.dot_normal);
                dots.get(willPosition).setBackgroundResource(R.drawable.dot_focused);

                // While rotating, the Handler already owns currentPosition, so only a page the
                // user selects is copied back, and rotation then resumes from there.
                if (!looping) {
                    currentPosition = position;
                }

                selectedDot = willPosition;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int currentState) {
                if (loopEnabled) {
                    // State 1 is dragging and 0 is idle in ViewPager, so a drag pauses rotation
                    // and it restarts once the pager settles.
                    if (currentState == 1) {
                        pauseLoop();
                    } else if (currentState == 0) {
                        if (!looping) {
                            //true:自动滚动
                            startLoop(true);
                        }
                    }
                }
            }
        });
    }


    /**
     * 解码
     */
    private String decodeLink(String encodelink) {
        String path;
        try {
            // Links are stored as Base64 and decoded with the platform default charset.
            path = new String(Base64.decode(encodelink.getBytes(), Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Invalid Base64 becomes an empty string, which every caller treats as having no link.
            path = "";
        }
        return path;
    }

}
