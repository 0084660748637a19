/*
 * Runs a guide screen: a pager of five full-screen background pages that scrolls by itself and
 * loops without end, plus buttons that lead to the main screen or the matching screen. The pages
 * are laid out as 3, 1, 2, 3, 1, so the first and last pages copy pages 3 and 4. When the pager
 * comes to rest on either end page, it jumps without animation to the copy. A Handler re-posts
 * autoScrollTask every autoScrollDelay ms to move forward one page, and touches pause and resume
 * that loop through the looping flag. The page-change listener keeps currentPage equal to the page
 * actually shown.
 */
package com.synenix.live;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.StatusBarUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GuideMatchActivity extends BaseActivity implements View.OnClickListener
{
    private View statusBarView;
    private TextView skipButton,startMatchingButton;
    private ViewPager viewPager;
    private List<View> pageViews;
    /**
     * Starts at 1, not 0, so the first page shown is the layout-1 page and a backward swipe can
     * reach index 0, which is then wrapped to index 3.
     */
    private int currentPage=1;
    /**
     * True while autoScrollTask is posted or while a finger is down. startLoop and stopLoop use it
     * as a guard so the task is never posted twice and never removed when it was not posted.
     */
    private boolean looping;
    private long autoScrollDelay=2500L;
    Handler handler=new Handler();
    /**
     * Posts itself again before advancing, so one post keeps the loop going until stopLoop removes
     * it. If the pager has one child view or none attached, it neither advances nor reschedules,
     * and the loop ends.
     */
    Runnable autoScrollTask=new Runnable() {
        @Override
        public void run() {
            if (viewPager.getChildCount()>1)
            {
                handler.postDelayed(this,autoScrollDelay);
                currentPage++;
                viewPager.setCurrentItem(currentPage,true);
            }
        }
    };
    /**
     * Makes every ViewPager page change, from a swipe settling or from setCurrentItem with
     * animation, last scrollDuration ms. Both startScroll variants ignore the duration they are
     * given.
     */
    public class ViewPagerScroller extends Scroller
    {
        private int scrollDuration=2000;
        public ViewPagerScroller(Context context) {super(context);}
        public ViewPagerScroller(Context context, Interpolator interpolator) {super(context, interpolator);}
        public ViewPagerScroller(Context context, Interpolator interpolator, boolean flywheel){super(context, interpolator, flywheel);}
        public void setScrollDuration(int duration){this.scrollDuration=duration;}
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration){super.startScroll(startX, startY, dx, dy, scrollDuration);}
        @Override
        public void startScroll(int startX, int startY, int dx, int dy){super.startScroll(startX, startY, dx, dy, scrollDuration);}
        /**
         * Replaces ViewPager's private mScroller field with this instance through reflection. If
         * the field lookup or set throws, the exception is printed and the pager keeps its own
         * scroller and timing.
         */
        public void initViewPagerScroll(ViewPager viewPager) {
            try {
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                mScroller.set(viewPager, this);
            }
            catch (Exception e) { e.printStackTrace();}
        }
    }
    /**
     * Serves the prebuilt page views as they are. instantiateItem returns the view itself as the
     * page key, so isViewFromObject can compare by identity, and destroyItem detaches the view
     * without discarding it, which lets it be added again later.
     */
    private class PageListAdapter extends PagerAdapter {
        private List<View> views;
        public PageListAdapter(List<View> views){this.views=views;}
        @Override
        public int getCount() {return views==null?0:views.size();}
        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {return arg0==arg1;}
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {container.removeView((View) object);}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_match);
        initViews();
        initPages();
    }

    /**
     * Finds the views and wires both buttons to onClick. The status bar is tinted only when the
     * transparent color resource resolves to a nonzero value; otherwise the placeholder view is
     * sized by setCustomStatusBar.
     */
    private void initViews() {
        statusBarView=findViewById(R.id.status_bar_view);
        viewPager=findViewById(R.id.vp_bg);
        skipButton=findViewById(R.id.tv_skip);
        startMatchingButton=findViewById(R.id.tv_start_matching);
        skipButton.setOnClickListener(this);
        startMatchingButton.setOnClickListener(this);
        if (initStatusBarColor()!=0)
        {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        }
        else
            setCustomStatusBar();
    }

    public int initStatusBarColor(){return getResources().getColor(R.color.transparent);}
    public void setCustomStatusBar()
    {
        // On KitKat and older the method returns early and the placeholder keeps its layout state.
        // Otherwise the cast needs statusBarView to sit in a LinearLayout.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT)
            return;
        int height=StatusBarUtil.getStatusBarHeight(this);
        statusBarView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams) statusBarView.getLayoutParams();
        ll.height=height;
        statusBarView.requestLayout();
        StatusBarUtil.immersiveStatusBar(this,0.0f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Each button opens its target screen first and then removes this activity through
            // LokApp.
            case R.id.tv_skip:
                ApplicationUtil.jumpToActivity(this, MainActivity.class,null);
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.tv_start_matching:
                ApplicationUtil.jumpToActivity(this, MatchingActivity.class,null);
                LokApp.getInstance().removeActivity(this);
                break;
        }
    }

    /**
     * Left empty and without super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Each page is inflated on its own, even when two pages share a layout, because one View can
     * only have one parent inside the pager. Trace with a count of 5: auto-scroll moves from index
     * 3 to 4, and on idle currentPage is 4, which equals count-1, so the pager jumps to 1, a
     * matching layout-1 page. A backward swipe to 0 jumps to count-2, which is 3, a matching
     * layout-3 page.
     */
    private void initPages()
    {
        pageViews=new ArrayList<>();
        View matching3A=getLayoutInflater().inflate(R.layout.layout_matching_3,null);
        View matching1A=getLayoutInflater().inflate(R.layout.layout_matching_1,null);
        View matching2=getLayoutInflater().inflate(R.layout.layout_matching_2,null);
        View matching3B=getLayoutInflater().inflate(R.layout.layout_matching_3,null);
        View matching1B=getLayoutInflater().inflate(R.layout.layout_matching_1,null);
        setPageBackground(matching3A,R.drawable.bg_guide_match_3);
        setPageBackground(matching1A,R.drawable.bg_guide_match_1);
        setPageBackground(matching2,R.drawable.bg_guide_match_2);
        setPageBackground(matching3B,R.drawable.bg_guide_match_3);
        setPageBackground(matching1B,R.drawable.bg_guide_match_1);
        pageViews.add(matching3A);
        pageViews.add(matching1A);
        pageViews.add(matching2);
        pageViews.add(matching3B);
        pageViews.add(matching1B);
        PageListAdapter adapter=new PageListAdapter(pageViews);
        viewPager.setAdapter(adapter);
        // Runs before the scroller is swapped, so this first jump uses the default scroller.
        viewPager.setCurrentItem(currentPage);
        ViewPagerScroller scroller=new ViewPagerScroller(this);
        scroller.setScrollDuration(2000);
        scroller.initViewPagerScroll(viewPager);
        initTouchListener();
        // The first auto-scroll tick comes autoScrollDelay ms later, so the listener added below
        // is in place before any page change it has to track.
        startLoop();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }
            @Override
            public void onPageSelected(int i)
            {
                // Overwrites the value that autoScrollTask incremented, and also catches the jumps
                // made without animation, so wrapping and the next tick both start from the page
                // that is really shown.
                currentPage=i;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Waits for idle so the jump replaces the end page only after the slide onto it
                // has finished, which hides the swap.
                if (state==ViewPager.SCROLL_STATE_IDLE)
                {
                    if (currentPage==viewPager.getAdapter().getCount()-1)
                        viewPager.setCurrentItem(1,false);
                    else if (currentPage==0)
                        viewPager.setCurrentItem(viewPager.getAdapter().getCount()-2,false);
                }
            }
        });
    }

    private void setPageBackground(View pageView,int bgResId)
    {
        // Decodes the bitmap through AppUtil.readBitMap and sets it as the page background, so
        // each of the five pages holds its own drawable.
        BitmapDrawable bgDrawable=new BitmapDrawable(AppUtil.readBitMap(this,bgResId));
        pageView.setBackgroundDrawable(bgDrawable);
    }

    private void initTouchListener()
    {
        // Returns false so the pager still handles the touch and swipes work while auto-scroll is
        // paused.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Sets the flag to true first so stopLoop's guard passes and the posted
                        // task is removed. The flag then stays false until the finger lifts.
                        looping=true;
                        stopLoop();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Clears the flag first so startLoop's guard lets it post again. The next
                        // tick comes a full autoScrollDelay after the finger lifts.
                        looping=false;
                        startLoop();
                        break;
                }
                return false;
            }
        });
    }

    private void startLoop()
    {
        if (looping || viewPager==null)return;
        handler.postDelayed(autoScrollTask,autoScrollDelay);
        looping=true;
    }
    public void stopLoop()
    {
        if (!looping || viewPager==null)return;
        handler.removeCallbacks(autoScrollTask);
        looping=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pageViews.clear();
        // Removes every pending callback on this Handler, so autoScrollTask cannot run after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
