/*
 * Stand-in for com.alice.widget.ImageWatcher, a full-screen image viewer library that no registry
 * serves. Written from the app's callers: laid over the activity's content, it pages through a
 * group of images starting at the tapped one; a tap or the back key closes it.
 */
package com.alice.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Full-screen viewer over an activity. Each page first shows the picture of its thumbnail view,
 * then the full image of its URL once Universal Image Loader has it.
 */
public class ImageWatcher extends FrameLayout {

    private final ViewPager viewPager;
    private final TextView indexView;
    private List<ImageView> imageGroup;
    private List<String> urlList;

    public ImageWatcher(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setVisibility(GONE);
        setClickable(true);

        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        indexView = new TextView(context);
        indexView.setTextColor(Color.WHITE);
        LayoutParams indexParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indexParams.bottomMargin = (int) (32 * context.getResources().getDisplayMetrics().density);
        addView(indexView, indexParams);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
    }

    /**
     * Opens the viewer at the image of the tapped view.
     *
     * @param clicked    the tapped thumbnail, one of imageGroup
     * @param imageGroup the thumbnails, in the order of urlList
     * @param urlList    the images to page through
     */
    public void show(ImageView clicked, List<ImageView> imageGroup, List<String> urlList) {
        this.imageGroup = imageGroup;
        this.urlList = urlList;
        int index = Math.max(0, imageGroup.indexOf(clicked));
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setCurrentItem(index, false);
        showIndex(index);
        setVisibility(VISIBLE);
        bringToFront();
    }

    /**
     * Closes the viewer if it is open.
     *
     * @return true if the back press closed the viewer
     */
    public boolean handleBackPressed() {
        if (getVisibility() == VISIBLE) {
            dismiss();
            return true;
        }
        return false;
    }

    private void dismiss() {
        setVisibility(GONE);
        viewPager.setAdapter(null);
    }

    private void showIndex(int position) {
        int count = urlList == null ? 0 : urlList.size();
        indexView.setText(count > 1 ? (position + 1) + " / " + count : "");
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView page = new ImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (position < imageGroup.size()) {
                Drawable thumb = imageGroup.get(position).getDrawable();
                if (thumb != null && thumb.getConstantState() != null) {
                    page.setImageDrawable(thumb.getConstantState().newDrawable());
                }
            }
            String url = urlList.get(position);
            if (url != null && ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(url.startsWith("/") ? "file://" + url : url, page);
            }
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Puts a viewer over an activity's content.
     */
    public static class Helper {

        private final Activity activity;

        private Helper(Activity activity) {
            this.activity = activity;
        }

        public static Helper with(Activity activity) {
            return new Helper(activity);
        }

        /**
         * @return a closed viewer laid over the activity's content view
         */
        public ImageWatcher create() {
            ImageWatcher watcher = new ImageWatcher(activity);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(watcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return watcher;
        }
    }
}
