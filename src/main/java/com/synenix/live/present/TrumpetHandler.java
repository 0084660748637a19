/*
 * Feeds gift announcements one at a time into a scrolling marquee. Entries pushed with TRUMPET_ADD
 * go into a FIFO queue and are shown before the fetched list; when the queue is empty,
 * showNextTrumpet steps through the list fetched from the server. Each time the marquee finishes
 * scrolling, its listener posts message 4387, which shows the next entry. When the list is used up
 * a new fetch starts, and a failed or empty fetch is retried every 15 seconds. TRUMPET_INIT starts
 * a fetch, and TRUMPET_CANCEL drops all queued work and detaches the views.
 */
package com.synenix.live.present;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.R;
import com.synenix.live.present.bean.Trumpet;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.MarqueeSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built without a Looper argument, so it handles messages on the thread that constructs it.
 */
public class TrumpetHandler extends Handler {

    public static final int TRUMPET_INIT = 4385;
    public static final int TRUMPET_ADD = 4386;
    public static final int TRUMPET_CANCEL = 4388;

    private MarqueeSurfaceView marqueeView;

    private View trumpetLayout;
    /**
     * Pushed announcements waiting to be shown; they take priority over the fetched list.
     */
    private LinkedList<Trumpet> pendingTrumpets;
    /**
     * Last fetched list; each successful fetch replaces its contents in place.
     */
    private List<Trumpet> trumpets;
    /**
     * Weak, so the handler and its delayed retries do not keep a finished activity alive; each
     * entry point returns early once the activity is gone.
     */
    private WeakReference<Activity> activityRef;

    private String userId;

    /**
     * Index of the fetched entry on screen. It starts at -1 so the first increment selects entry
     * 0, and each successful fetch resets it to -1.
     */
    private int currentIndex = -1;

    // true while the marquee shows nothing, so a pushed message has to start display itself
    private boolean idle = true;
    // true from a fetch until its response, including the wait before a retry
    private boolean fetching;

    public TrumpetHandler(Activity activity, String userId) {
        activityRef = new WeakReference<>(activity);
        pendingTrumpets = new LinkedList<>();
        trumpets = new ArrayList<>();
        trumpetLayout = activity.findViewById(R.id.layout_present_trumpet);
        marqueeView = (MarqueeSurfaceView) activity.findViewById(R.id.msv);
        this.userId = userId;
        marqueeView.setMarqueeListener(marqueeListener);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = activityRef.get();
        if(activity == null) {
            return;
        }
        switch (msg.what) {
            case TRUMPET_INIT:
                fetchTrumpets();
                break;
            case TRUMPET_ADD:
                Trumpet trumpet = (Trumpet) msg.obj;
                if (trumpet != null && pendingTrumpets != null) {
                    pendingTrumpets.add(trumpet);
                    // While a marquee is running, the entry waits in the queue until onMarqueeEnd
                    // leads to showNextTrumpet.
                    if (idle) {
                        showNextTrumpet();
                    }
                }
                break;
            case 4387:
                showNextTrumpet();
                break;
            case TRUMPET_CANCEL:
                // Drops queued and delayed messages, including a pending retry, so no further
                // fetch is scheduled from here.
                removeCallbacksAndMessages(null);
                if (pendingTrumpets != null) {
                    pendingTrumpets.clear();
                }
                if (trumpets != null) {
                    trumpets.clear();
                }
                // With the views nulled, showNextTrumpet returns at its first check, so a fetch
                // response that arrives later shows nothing.
                trumpetLayout = null;
                if (marqueeView != null) {
                    marqueeView.setMarqueeListener(null);
                    marqueeView = null;
                }
                break;
        }
    }

    private MarqueeSurfaceView.MarqueeListener marqueeListener = new MarqueeSurfaceView.MarqueeListener() {
        @Override
        public void onMarqueeStart() {

        }

        @Override
        public void onMarqueeEnd() {
            // show the next trumpet once the current one has scrolled past
            sendEmptyMessage(4387);
        }
    };

    private void showNextTrumpet() {
        Activity activity = activityRef.get();
        if (activity == null || trumpetLayout == null || marqueeView == null) {
            return;
        }

        Trumpet present;
        // pop removes the head, so pushed entries are shown in arrival order.
        if (pendingTrumpets.size() > 0) {
            present = pendingTrumpets.pop();
        } else {
            currentIndex++;
            // When the list is used up, nothing is shown until the fetch response or a pushed
            // message arrives.
            if (currentIndex >= trumpets.size()) {
                idle = true;
                if (!fetching) {
                    fetchTrumpets();
                }
                return;
            }
            present = trumpets.get(currentIndex);
        }

        if(trumpetLayout.getVisibility() != View.VISIBLE) {
            trumpetLayout.setVisibility(View.VISIBLE);
        }
        String words = activity.getString(R.string.text_present_trumpet, present.getSender(), present.getReceiver(),
                present.getPresent(), present.getCount());
        marqueeView.setText(words);
        // Set back to true only when the list runs out, so each marquee end leads to another
        // showNextTrumpet call.
        idle = false;
    }

    private void fetchTrumpets() {
        Activity activity = activityRef.get();
        if(activity == null) {
            return;
        }
        // Stays true through the retry delay, so showNextTrumpet does not start a second fetch
        // meanwhile.
        fetching = true;
        final AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("user_id", userId);
        AppAsyncHttpHelper.httpsGet("/app/paycall/send_gift_scroll.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean b, Object o) {
                JSONObject result = (JSONObject) o;
                handleResponse(b, result);
            }

            public void handleResponse(boolean success, JSONObject jsonObject) {
                if (success && jsonObject.optInt("code") == 200) {
                    JSONObject obj = jsonObject.optJSONObject("data");
                    if (obj != null && obj.optInt("result") == 1) {
                        JSONArray array = obj.optJSONArray("list");
                        if (array != null && array.length() > 0) {
                            // The local list shadows the field, hence the qualified
                            // TrumpetHandler.this.trumpets below.
                            List<Trumpet> trumpets = new Gson().fromJson(array.toString(), new TypeToken<List<Trumpet>>() {
                            }.getType());
                            TrumpetHandler.this.trumpets.clear();
                            TrumpetHandler.this.trumpets.addAll(trumpets);
                            currentIndex = -1;
                            fetching = false;
                            if (idle) {
                                showNextTrumpet();
                            }
                            return;
                        }
                    }
                }
                // nothing to show: try again later
                if (!"".equals(userId)) {
                    // fetching stays true during the wait. A null userId also takes this branch,
                    // because only the empty string skips it.
                    sendEmptyMessageDelayed(TRUMPET_INIT, 15 * 1000);
                } else {
                    fetching = false;
                }
            }
        });
    }
}
