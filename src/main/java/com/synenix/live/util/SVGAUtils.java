/*
 * Plays gift effect animations one at a time on an SVGAImageView. Gifts with an effect URL are
 * queued; showSVGAGift takes the oldest, downloads and parses its animation, and when it finishes
 * or fails clears the playing flag and starts the next, so the queue drains as a chain.
 */
package com.synenix.live.util;

import android.app.Activity;

import com.synenix.live.present.bean.Present;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.qiniu.android.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class SVGAUtils {

    private static class SVGAUtilsHolder{
        static SVGAUtils instance = new SVGAUtils();
    }

    public static SVGAUtils getInstance(){
        return SVGAUtilsHolder.instance;
    }

    /**
     * New gifts go in at the front and are taken from the back, so playback is first in, first
     * out.
     */
    private LinkedList<Present> giftQueue = new LinkedList<>();

    /**
     * Gifts without an effect URL are dropped. A gift added while another plays waits in the queue
     * and is later shown on the view captured by the running chain, not on the view passed here.
     */
    public void addGiftData(Present data, SVGAImageView view, Activity activity){
        if(!StringUtils.isNullOrEmpty(data.getEffect_url())){
            giftQueue.addFirst(data);
            showSVGAGift(view, activity);
        }
    }

    public Present getGiftData(){
        return giftQueue.getLast();
    }

    public void removeLast(){
        if(giftQueue.size() > 0){
            giftQueue.removeLast();
        }
    }

    private boolean playing;
    private SVGAParser parser;
    public void showSVGAGift(final SVGAImageView view, final Activity activity){
        if(playing){
            return;
        }
        Present data = getGiftData();
        if(data != null){
            playing = true;
            removeLast();
            if (parser == null) {
                // The parser is built once from the first activity passed in and reused for later
                // gifts.
                parser = new SVGAParser(activity);
            }
            try {
                parser.parse(new URL(data.getEffect_url()), new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(@NotNull SVGAVideoEntity videoItem) {
                        SVGADrawable drawable = new SVGADrawable(videoItem);
                        view.setImageDrawable(drawable);
                        view.startAnimation();
                        // onFinished is what advances the queue; the other callbacks are left
                        // empty.
                        view.setCallback(new SVGACallback() {
                            @Override
                            public void onFinished() {
                                playing = false;
                                if(giftQueue.size() > 0) showSVGAGift(view, activity);
                            }
                            @Override
                            public void onPause() {
                            }
                            @Override
                            public void onRepeat() {
                            }
                            @Override
                            public void onStep(int i, double v) {
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // After an error, the next queued gift is started right away.
                        playing = false;
                        if(giftQueue.size() > 0) showSVGAGift(view, activity);
                    }
                });
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed URL is handled like a parse error: the gift is already removed, so
                // the chain moves on to the next.
                playing = false;
                if(giftQueue.size() > 0) showSVGAGift(view, activity);
            }
        }
    }

}
