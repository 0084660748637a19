/*
 * Walks the user through up to four registration questions, one RichInfoFragment page at a time,
 * then posts the answers. Questions come from a JSON "questions" extra. questions and questionKeys
 * are parallel lists, so a page index also names the question key. Page fragments are created
 * lazily and appended to fragments in page order, so list index equals page number. Moving between
 * pages hides one fragment and shows the other. Answers are stored by page in a SparseArray. On
 * submission they are resolved back to their keys and posted. A reply with result 1 leads to
 * MainActivity, and 5 leads to BindPhoneActivity.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.fragment.RichInfoFragment;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRichInformationActivity extends AppCompatActivity implements View.OnClickListener, RichInfoFragment.OnFragmentInteractionListener {
    /**
     * Action codes given to each fragment and echoed back in onFragmentInteraction. NEXT moves to
     * the following page, and DONE submits.
     */
    public static int ACTION_ON_NEXT = -1;
    public static int ACTION_ON_DONE = 1;

    private ImageView backButton;
    private TextView ignoreText;
    private int currentPage = 0;
    /**
     * The starting value is replaced in onCreate by the number of questions actually found, from 0
     * to 4.
     */
    private int pageCount = 4;
    /**
     * Index equals page number, because a fragment is appended only when currentPage has just
     * reached fragments.size().
     */
    private List<Fragment> fragments;
    private List<JSONObject> questions;
    /**
     * Keyed by page index, not by question key. A later answer for the same page overwrites the
     * earlier one.
     */
    private SparseArray<String> answers;
    private List<String> questionKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rich_info);
        backButton = (ImageView) findViewById(R.id.img_back);
        ignoreText = (TextView) findViewById(R.id.tv_ignore);
        backButton.setOnClickListener(this);
        ignoreText.setOnClickListener(this);
        fragments = new ArrayList<>();
        questions = new ArrayList<>();
        answers = new SparseArray<>();
        questionKeys = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra or unparsable JSON leaves questions empty, and onCreate then returns
            // without adding any page.
            String questionsJsonString = intent.getStringExtra("questions");
            if (questionsJsonString != null) {
                try {
                    JSONObject data = new JSONObject(questionsJsonString);
                    JSONObject purpose = data.optJSONObject("purpose");
                    JSONObject idea = data.optJSONObject("idea");
                    JSONObject hope = data.optJSONObject("hope");
                    JSONObject hopePlace = data.optJSONObject("hope_place");
                    // Questions are taken in the fixed order purpose, idea, hope, hope_place, and
                    // absent ones are skipped. Page numbers shift accordingly: if idea is missing,
                    // hope is page 1 and hope_place page 2.
                    if (purpose != null) {
                        questions.add(purpose);
                        questionKeys.add("purpose");
                    }
                    if (idea != null) {
                        questions.add(idea);
                        questionKeys.add("idea");
                    }
                    if (hope != null) {
                        questions.add(hope);
                        questionKeys.add("hope");
                    }
                    if (hopePlace != null) {
                        questions.add(hopePlace);
                        questionKeys.add("hope_place");
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        pageCount = questions.size();
        // With no questions, no fragment is shown. Back does nothing, and only "ignore" can
        // submit, sending every answer empty.
        if (questions.isEmpty()) {
            return;
        }
        // A single question gets ACTION_ON_DONE at once, so answering it submits. With two or
        // more, page 0 carries NEXT.
        RichInfoFragment infoFragment = RichInfoFragment.newInstance(currentPage,
                pageCount > 1 ? ACTION_ON_NEXT : ACTION_ON_DONE, pageCount,
                questions.get(0));
        // The first page replaces the container without a back-stack entry. Later pages are added
        // with addToBackStack(null).
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, infoFragment)
                .commit();
        fragments.add(infoFragment);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                FragmentManager fragmentManager = getSupportFragmentManager();
                int backStackEntryCount = fragmentManager.getBackStackEntryCount();
                // Home pops the top back-stack entry when there is one, otherwise finishes. It
                // returns true for every menu item.
                if (backStackEntryCount > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onFragmentInteraction(int page, int action, String answer) {
        // The answer is stored under the page number the fragment reports, before any navigation.
        answers.put(page, answer);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (action == ACTION_ON_NEXT) {
            transaction.hide(fragments.get(currentPage));
            currentPage++;
            // A page already built, after going back, is shown again with its existing fragment
            // instead of being recreated.
            if (currentPage < fragments.size()) {
                transaction.show(fragments.get(currentPage));
                transaction.commit();
            } else if (currentPage < pageCount - 1) {
                RichInfoFragment infoFragment = RichInfoFragment.newInstance(currentPage, ACTION_ON_NEXT, pageCount,
                        questions.get(currentPage));
                fragments.add(infoFragment);
                transaction.add(R.id.content, infoFragment).addToBackStack(null).commit();
            } else {
                RichInfoFragment infoFragment = RichInfoFragment.newInstance(currentPage, ACTION_ON_DONE, pageCount,
                        questions.get(currentPage));
                fragments.add(infoFragment);
                transaction.add(R.id.content, infoFragment).addToBackStack(null).commit();
            }
        } else if (action == ACTION_ON_DONE) {
            // DONE submits at once and does not move the page. The answer was already stored
            // above.
            submitAnswers();
        }
    }

    private void submitAnswers() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        // Each answer is sent under the key of the question shown on its page. Unanswered pages are sent
        // as empty strings, which is what happens on ignore.
        params.put("purpose", answerFor("purpose"));
        params.put("idea", answerFor("idea"));
        params.put("hope", answerFor("hope"));
        params.put("hope_place", answerFor("hope_place"));
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/question.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean result, Object response) {
                handleResponse(result, (JSONObject) response);
            }

            public void handleResponse(boolean result, JSONObject response) {
                if (!result) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(RegisterRichInformationActivity.this, "网络连接不可用");
                } else if (response.optInt("code") != 200) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(RegisterRichInformationActivity.this, response.optString("desc", "服务器君开小差啦"));
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        int reslut = data.optInt("result", -1);
                        // Result 1 keeps the dialog up for 2.5 seconds while the toast says
                        // "提交成功，正在为您匹配符合的对象..." (submitted, now matching suitable people), then
                        // opens MainActivity.
                        if (reslut == 1) {
                            ApplicationUtil.showToast(RegisterRichInformationActivity.this, "提交成功，正在为您匹配符合的对象...");
                            // postDelayed on a view runs the runnable on the UI thread, where the
                            // dialog and navigation calls belong.
                            ignoreText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationUtil.dismissLoadingDialog();
                                    finishToMain();
                                }
                            }, 2500);
                        } else if (reslut == 5) {
                            ApplicationUtil.dismissLoadingDialog();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isBack2Nav", true);
                            ApplicationUtil.jumpToActivity(RegisterRichInformationActivity.this, BindPhoneActivity.class, bundle);
                            finish();
                        }
                    } else {
                        ApplicationUtil.dismissLoadingDialog();
                    }
                }
            }
        });
    }

    private String answerFor(String key) {
        // The key's position in questionKeys is its page. For example, with keys [purpose, hope],
        // "hope" gives answers.get(1, ""), and "idea" gives -1 and so "".
        int page = questionKeys.indexOf(key);
        return page < 0 ? "" : answers.get(page, "");
    }

    private void finishToMain() {
        ApplicationUtil.jumpToActivity(this, MainActivity.class, null);
        finish();
    }


    private void goToPreviousPage() {
        // On page 0, or with no pages at all, this returns before touching fragments, so the list
        // is never indexed when it is empty.
        if (currentPage == 0) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(fragments.get(currentPage));
        currentPage--;
        transaction.show(fragments.get(currentPage));
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                goToPreviousPage();
                break;
            case R.id.tv_ignore:
                submitAnswers();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so system Back only moves to the previous page and never closes
        // this screen.
        goToPreviousPage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Umeng analytics pause and resume calls are paired with the activity lifecycle so the
        // session and page time for this screen are recorded.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
