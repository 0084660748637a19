/*
 * Runs a shake-to-match screen. A detected shake stops listening, plays a sound, vibrates if
 * enabled and shows the searching view. After a random delay it requests a random page of nearby
 * users. The reply either ends in a no-match toast or shows one randomly picked user on a card,
 * which opens a chat when tapped. Shake detection resumes after each result only while the screen
 * is in front; otherwise onResume restarts it. The vibration choice is loaded from the user's JSON
 * settings entry at creation and written back in onDestroy.
 */
package com.synenix.live;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.ShakeListener;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇一摇
 */
public class ShakeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backgroundImage;
    private ImageView backButton;
    private ImageView vibrateButton;
    private LinearLayout searchingLayout;
    private RelativeLayout matcherLayout;
    private ImageView headIcon;
    private TextView nicknameView;
    private TextView cupView;
    private TextView heightView;
    private TextView ageView;

    private SharedPreferences preferences;

    /**
     * Built once by startShakeListening; stopped during each search and while paused.
     */
    private ShakeListener shakeListener;

    /**
     * Loaded from preferences at creation, flipped by the vibrate button and saved only in
     * onDestroy.
     */
    private boolean vibrationEnabled;
    /**
     * Fetched lazily in playStartEffects; onPause cancels any vibration still running.
     */
    private Vibrator vibrator;

    /**
     * The last user shown on the card, still set after later failed searches; null until the first
     * match.
     */
    private NearbyUser matchedUser = null;

    /**
     * True between onResume and onPause. Response handling checks it so that detection is not
     * restarted while the screen is in the background.
     */
    private boolean screenResumed = false;

    // Each sound effect's player is released once it has played.
    private final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);
        pageName = "摇一摇";

        initViews();
        loadVibrationSetting();
    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.img_shake_bg);
        backButton = (ImageView) findViewById(R.id.btn_back);
        vibrateButton = (ImageView) findViewById(R.id.btn_vibrate);
        searchingLayout = (LinearLayout) findViewById(R.id.shake_searching);
        matcherLayout = (RelativeLayout) findViewById(R.id.shake_matcher);
        headIcon = (ImageView) findViewById(R.id.img_shake_head_icon);
        nicknameView = (TextView) findViewById(R.id.tv_shake_nick);
        cupView = (TextView) findViewById(R.id.tv_shake_cup);
        heightView = (TextView) findViewById(R.id.tv_shake_height);
        ageView = (TextView) findViewById(R.id.tv_shake_age);

        backButton.setOnClickListener(this);
        vibrateButton.setOnClickListener(this);
        matcherLayout.setOnClickListener(this);

        // shakeListener is still null here, so this call only builds it.
        startShakeListening();
    }

    /**
     * The first call, from onCreate, only builds the listener. onResume runs right after and calls
     * start() on it.
     */
    private void startShakeListening() {
        if (shakeListener == null) {
            shakeListener = new ShakeListener(this);
            shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
                    // Stops detection so further shakes are ignored until this search's result has
                    // been handled.
                    shakeListener.stop();
                    playStartEffects(true, true);
                    // The request waits randomDelay() milliseconds, between 2500 and 5499, and is
                    // skipped if the screen is finishing by then.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            requestNearbyUser();
                        }
                    }, randomDelay());

                }
            });
        } else {
            shakeListener.start();
        }

    }

    /**
     * Reads the user's settings JSON. If there is no preference key, it calls
     * initSystemDefaultSettingPreference and enables vibration, leaving the button icon as the
     * layout set it. Otherwise the vibration flag picks the open or closed icon. On a
     * JSONException, vibrationEnabled stays false.
     */
    private void loadVibrationSetting() {
        if (preferences == null)
            preferences = AppUser.getInstance().getSettings();
        String json = preferences.getString(String.valueOf(AppUser.getInstance().getUser().getId()),
                null);
        try {
            JSONObject object = new JSONObject(json);
            String pre = object.optString("preference", null);
            if (pre == null) {
                ApplicationUtil.initSystemDefaultSettingPreference(object);
                vibrationEnabled = true; //default setting
            } else {
                JSONObject preObj = new JSONObject(pre);
                vibrationEnabled = preObj.getBoolean("vibration");

                if (vibrationEnabled)
                    vibrateButton.setImageResource(R.drawable.shake_vibrate_open);
                else
                    vibrateButton.setImageResource(R.drawable.shake_vibrate_close);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a random page, 0 to 255, of nearby users for this uid; handleNearbyResponse
     * receives the reply.
     */
    private void requestNearbyUser() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("page", randomPage());
        AppAsyncHttpHelper.httpsGet("/app/index/nearby.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object o) {
                handleNearbyResponse(success, (JSONObject) o);
            }
        });
    }

    private void handleNearbyResponse(boolean success, JSONObject result) {


        // When success is false, the code check is skipped by short-circuit, so result is never
        // read.
        if (!success || result.optInt("code", -1) != 200) {
            showNoMatchMessage("网络不太给力,请重新摇一摇!");
            return;
        }

        try {
            JSONArray dataJsonArray = result.getJSONObject("data").getJSONArray("msg");
            if (dataJsonArray == null || dataJsonArray.length() < 1) {
                //没有数据，展示文案
                showNoMatchMessage("暂时没搜寻到同一时刻摇一摇的TA!");
                return;
            }
            // Even with results, shouldMatch drops about 36% of searches with the same no-match
            // message.
            if (!shouldMatch()) {
                showNoMatchMessage("暂时没搜寻到同一时刻摇一摇的TA!");
                return;
            }

            // The list has at least one entry here, so randomIndex gets a positive count.
            JSONObject itemJsonObject = dataJsonArray.getJSONObject(
                    randomIndex(dataJsonArray.length()));


            matchedUser = new Gson().fromJson(itemJsonObject.toString(), NearbyUser.class);

            ImageHelper.loadCircleImage(matchedUser.getHead_image(), headIcon,
                    R.drawable.img_head_loading);
            nicknameView.setText(matchedUser.getNickname());


            // The cup line is hidden when the user config manager reports onMarket.
            if (LokApp.getInstance().getUserConfigManager() != null &&
                    LokApp.getInstance().getUserConfigManager().onMarket()){
                cupView.setVisibility(View.GONE);
            }else {
                cupView.setText(matchedUser.getBust() + "罩");
                cupView.setVisibility(View.VISIBLE);
            }

            heightView.setText(matchedUser.getHeight());
            ageView.setText(matchedUser.getAge());

            playMatchSound();

            setSearchingVisibility(View.INVISIBLE);
            setMatcherVisibility(View.VISIBLE);
            // Detection restarts only while the screen is in front; otherwise onResume restarts
            // it.
            if (screenResumed)
                shakeListener.start();
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply is treated like an empty result.
            showNoMatchMessage("暂时没搜寻到同一时刻摇一摇的TA!");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.btn_vibrate:
                toggleVibration();
                break;

            case R.id.shake_matcher:
                // The card passes the matched user as a Serializable to ChatActivity; taps before
                // the first match do nothing.
                if (matchedUser != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("nearbyUser", matchedUser);
                    ApplicationUtil.jumpToActivity(this, ChatActivity.class, bundle);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenResumed = true;
        startShakeListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenResumed = false;
        // Stops any vibration still running and pauses shake detection while the screen is not in
        // front; onResume restarts it.
        if (vibrator != null)
            vibrator.cancel();
        if (shakeListener != null)
            shakeListener.stop();
    }

    @Override
    protected void onDestroy() {
        // Saves the vibration choice to the per-user entry before stopping detection.
        saveVibrationSetting();
        if (shakeListener != null)
            shakeListener.stop();
        super.onDestroy();
    }

    /**
     * Shows the toast and hides the searching view. The card stays hidden, as playStartEffects
     * left it, and detection restarts only while resumed.
     */
    private void showNoMatchMessage(String msg) {
        ApplicationUtil.showToast(ShakeActivity.this, msg);
        setSearchingVisibility(View.INVISIBLE);
        if (screenResumed)
            shakeListener.start();
    }

    /**
     * Plays the match clip once; releaseWhenDone frees the player afterwards.
     */
    private void playMatchSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.shake_match);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(releaseWhenDone);
        mediaPlayer.start();
    }

    /**
     * sound plays the start clip, and changeVisibility shows the searching view while hiding the
     * card. In the vibration pattern, the first value is the initial wait: wait 500 ms, vibrate
     * 200, pause 500, vibrate 200. -1 means no repeat.
     */
    private void playStartEffects(boolean sound, boolean changeVisibility) {
        if (vibrator == null)
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (sound) {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.shake_start);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(releaseWhenDone);
            mediaPlayer.start();
        }
        if (vibrationEnabled)
            vibrator.vibrate(new long[]{500, 200, 500, 200}, -1);

        if (changeVisibility) {
            setSearchingVisibility(View.VISIBLE);
            setMatcherVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turning vibration on gives a vibration as feedback, with no sound or layout change. Turning
     * it off gives none. Either way the choice is saved only in onDestroy.
     */
    private void toggleVibration() {
        if (vibrationEnabled) {
            vibrationEnabled = false;
            vibrateButton.setImageResource(R.drawable.shake_vibrate_close);
        } else {
            vibrationEnabled = true;
            vibrateButton.setImageResource(R.drawable.shake_vibrate_open);
            playStartEffects(false, false);
        }
    }

    /**
     * Writes with apply, so the save happens asynchronously. It needs preferences to be set by
     * loadVibrationSetting and the entry to hold a preference object; otherwise the JSONException
     * is printed and nothing is saved.
     */
    private void saveVibrationSetting() {
        SharedPreferences.Editor editor = preferences.edit();
        String json = preferences.getString(String.valueOf(AppUser.getInstance().getUser().getId()), null);
        try {
            JSONObject object = new JSONObject(json);
            JSONObject objectPre = object.getJSONObject("preference");
            objectPre.put("vibration", vibrationEnabled);
            object.put("preference", objectPre);

            editor.putString(String.valueOf(AppUser.getInstance().getUser().getId()), object.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Accepts only VISIBLE and INVISIBLE and ignores anything else, such as GONE. The view is left
     * untouched when it already has the requested value.
     */
    private void setSearchingVisibility(int visibility) {
        int currentVisibility = searchingLayout.getVisibility();
        switch (visibility) {
            case View.VISIBLE:
                if (currentVisibility == View.VISIBLE)
                    return;
                break;
            case View.INVISIBLE:
                if (currentVisibility == View.INVISIBLE)
                    return;
                break;
            default:
                return;
        }
        searchingLayout.setVisibility(visibility);
    }

    /**
     * Follows the same rules as setSearchingVisibility, applied to the match card.
     */
    private void setMatcherVisibility(int visibility) {
        int currentVisibility = matcherLayout.getVisibility();
        switch (visibility) {
            case View.VISIBLE:
                if (currentVisibility == View.VISIBLE)
                    return;
                break;
            case View.INVISIBLE:
                if (currentVisibility == View.INVISIBLE)
                    return;
                break;
            default:
                return;
        }
        matcherLayout.setVisibility(visibility);
    }

    private boolean shouldMatch() {
        // Math.random() lies in [0, 1), so this returns true about 64% of the time.
        return Math.random() > 0.357892;
    }

    private int randomIndex(int count) {
        // Returns 0 to count minus 1; count must be positive.
        Random random = new Random();
        return random.nextInt(count);
    }

    /**
     * Example: a random value of 0.2 gives 900, plus 1000 is 1900, which is raised to 2500. A
     * random value of 0.6 gives 2700 plus 1000, so 3700. The result is always between 2500 and
     * 5499.
     */
    private long randomDelay() {
        int delay = (int) (4500 * Math.random());
        delay = 1000 + delay;
        return delay < 2500 ? 2500 : delay;
    }

    private String randomPage() {
        // Returns a page number from 0 to 255 as text.
        Random random = new Random();
        return String.valueOf(random.nextInt(256));
    }
}
