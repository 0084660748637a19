/*
 * Shows and edits the current user's partner requirements: age, place, height, education and
 * income. On create it GETs about_friend.php with action index, decodes each stored value into a
 * display label and reveals the form; the rows open picker dialogs that rewrite those labels, and
 * confirm turns every label back into the stored format and POSTs it with action edit. The labels
 * are the only state between loading and saving, so picker output must match what saveRequirements
 * parses. Ranges are stored as "min|max" with an empty side meaning no bound.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.AreaPickerDialog;
import com.synenix.live.widget.LinkagePickerDialog;
import com.synenix.live.widget.PickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFriendActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private ImageView backButton;
    private TextView titleView;
    private RelativeLayout ageLayout;
    private RelativeLayout placeLayout;
    private RelativeLayout heightLayout;
    private RelativeLayout educationLayout;
    private RelativeLayout incomeLayout;
    private TextView ageText;
    private TextView placeText;
    private TextView heightText;
    private TextView educationText;
    private TextView incomeText;
    private TextView confirmButton;
    private Button reloadButton;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_friend);
        pageName = "征友条件";
        initViews();
        loadRequirements();

        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void loadRequirements() {
        ApplicationUtil.createLoadingDialog(this).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("action", "index");

        // The uid comes from the logged-in AppUser; the parsed JSON response is handed to
        // populateRequirements in the callback.
        AppAsyncHttpHelper.httpsGet("/app/user/about_friend.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                handleResponse(isSuccess, (JSONObject) data);
            }

            private void handleResponse(boolean isSuccess, JSONObject jsonObject) {
                populateRequirements(isSuccess, jsonObject);
            }
        });
    }


    private void populateRequirements(boolean isSuccess, JSONObject jsonObject) {
        // Fields are filled only when the request succeeded, the envelope code is 200 and
        // data.result is 1; a failed request or another result only closes the loading dialog,
        // with the latter also logging the response.
        if (isSuccess && jsonObject.optInt("code") == 200) {
            try {
                if (jsonObject.getJSONObject("data").getInt("result") != 1) {
                    ApplicationUtil.dismissLoadingDialog();
                    Log.d("AboutFriendActivity:", "handleAboutFriendResponse: " + jsonObject.toString());
                } else {
                    ApplicationUtil.dismissLoadingDialog();
                    JSONObject join_array = jsonObject.getJSONObject("data").getJSONObject("msg");

                    //加载年龄


                    String want_age = join_array.getString("want_age");
                    String ageString = null;
                    // "|" must be tested first because splitting it yields an empty array. "|30"
                    // gives "30 岁以下", "20|30" gives "20 岁~30 岁", and "20|" gives "20 岁以上" because
                    // split drops the trailing empty string.
                    if (want_age.equals("|")) {
                        ageString = "不限";
                    } else if (want_age.indexOf("|") == 0) {
                        ageString = want_age.split("\\|")[1] + " 岁以下";
                    } else {
                        String[] ages = want_age.split("\\|");
                        ageString = ages[0] + " 岁";

                        if (ages.length > 1) {
                            ageString = ageString + "~" + ages[1] + " 岁";
                        } else {
                            ageString = ageString + "以上";
                        }
                    }
                    ageText.setText(ageString);


                    String want_place = join_array.getString("want_place");
                    String areaString = null;
                    // Place uses the same two-part layout: "A|B" is shown unchanged and "A|"
                    // becomes just "A", which saveRequirements turns back into "A|".
                    if (want_place.equals("|")) {
                        areaString = "不限";
                    } else {

                        String[] areas = want_place.split("\\|");

                        areaString = areas[0];
                        if (areas.length > 1) {
                            areaString = areaString + "|" + areas[1];
                        }


                    }
                    placeText.setText(areaString);

                    String want_height = join_array.getString("want_height");

                    String heightString = null;
                    // Height follows the age rules with cm units, e.g. "|180" becomes "180 cm以下"
                    // and "160|175" becomes "160 cm~175 cm".
                    if (want_height.equals("|")) {
                        heightString = "不限";
                    } else if (want_height.indexOf("|") == 0) {
                        heightString = want_height.split("\\|")[1] + " cm以下";
                    } else {
                        String[] heights = want_height.split("\\|");
                        heightString = heights[0] + " cm";

                        if (heights.length > 1) {
                            heightString = heightString + "~" + heights[1] + " cm";
                        } else {
                            heightString = heightString + "以上";
                        }
                    }
                    heightText.setText(heightString);

                    //加载学历

                    String want_education = join_array.getString("want_education");
                    String educationString = null;
                    // "0" means no limit; any other value n is shown as entry n - 1 of the
                    // education config array, so "3" shows its third entry.
                    if ("0".equals(want_education)) {
                        educationString = "不限";
                    } else {
                        educationString = LokApp.getInstance().getUserConfigManager().getConfigArray("education")[Integer.parseInt(want_education) - 1];
                    }
                    educationText.setText(educationString);

                    String want_income = join_array.getString("want_income");
                    String incomeString = null;
                    // Income uses the same 1-based code into the income config array.
                    if ("0".equals(want_income)) {
                        incomeString = "不限";
                    } else {
                        incomeString = LokApp.getInstance().getUserConfigManager().getConfigArray("income")[Integer.parseInt(want_income) - 1];
                    }
                    incomeText.setText(incomeString);
                    // The container is made visible only after every field has been filled.
                    container.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            ApplicationUtil.dismissLoadingDialog();
        }
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);

        ageLayout = (RelativeLayout) findViewById(R.id.rl_require_age);
        placeLayout = (RelativeLayout) findViewById(R.id.rl_require_place);
        heightLayout = (RelativeLayout) findViewById(R.id.rl_require_height);
        educationLayout = (RelativeLayout) findViewById(R.id.rl_require_education);
        incomeLayout = (RelativeLayout) findViewById(R.id.rl_require_income);

        ageText = (TextView) findViewById(R.id.tv_require_age);
        placeText = (TextView) findViewById(R.id.tv_require_place);
        heightText = (TextView) findViewById(R.id.tv_require_height);
        educationText = (TextView) findViewById(R.id.tv_require_education);
        incomeText = (TextView) findViewById(R.id.tv_require_income);

        confirmButton = (TextView) findViewById(R.id.footer_btn_confirm);
        reloadButton = (Button) findViewById(R.id.btn_reload);
        container = (LinearLayout) findViewById(R.id.ll_friend_container);


        titleView.setText("征友条件");

        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        educationLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        incomeLayout.setOnClickListener(this);
        placeLayout.setOnClickListener(this);
    }

    /**
     * Returns 0 here, so onCreate uses setCustomStatusBar unless a subclass overrides this.
     */
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Above KitKat the placeholder view takes the status bar's height; its parent must be a
        // LinearLayout for the cast below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int status_bar_height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = status_bar_height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.btn_reload:
                ApplicationUtil.createLoadingDialog(this).show();
                loadRequirements();
                break;
            // Age and height use two-column range pickers over the arranged config values; income
            // and education use a single-column picker over the plain config array.
            case R.id.rl_require_age:
                showLinkagePicker(ageText, LokApp.getInstance().getUserConfigManager().getArrangeConfigArray("age"), getResources().getString(R.string.age_picker_dialog_title), "age");
                break;
            case R.id.rl_require_place:
                showAreaPicker();
                break;
            case R.id.rl_require_height:
                showLinkagePicker(heightText, LokApp.getInstance().getUserConfigManager().getArrangeConfigArray("height"), getResources().getString(R.string.height_picker_dialog_title), "height");
                break;
            case R.id.rl_require_income:
                showPicker(incomeText, LokApp.getInstance().getUserConfigManager().getConfigArray("income"), getResources().getString(R.string.earning_picker_dialog_title), "income");
                break;
            case R.id.rl_require_education:
                showPicker(educationText, LokApp.getInstance().getUserConfigManager().getConfigArray("education"), getResources().getString(R.string.degree_picker_dialog_title), "education");
                break;
            case R.id.footer_btn_confirm:
                saveRequirements();
                break;
        }
    }

    private void saveRequirements() {
        ApplicationUtil.createLoadingDialog(this).show();

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("action", "edit");

        // Reverses the load step by parsing label text: "不限" becomes "|", "X以上" becomes value(X) +
        // "|", "X以下" becomes "|" + value(X), and "A~B" becomes value(A) + "|" + value(B), with
        // value from getArrangeConfigValue for age. A loaded "20 岁~30 岁" therefore looks up "20 岁"
        // and "30 岁".
        String ageString = ageText.getText().toString();
        if (ageString.equals("不限")) {
            ageString = "|";
        } else if (ageString.contains("以上")) {
            String num = ageString.substring(0, ageString.indexOf("以上"));
            ageString = LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("age", num) + "|";
        } else if (ageString.contains("以下")) {
            String num = ageString.substring(0, ageString.indexOf("以下"));
            ageString = "|" + LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("age", num);
        } else {
            String[] rangeNums = ageString.split("~");
            ageString = LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("age", rangeNums[0]) + "|" + LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("age", rangeNums[1]);
        }
        params.put("want_age", ageString);


        // The place label is "不限", "A" or "A|B", sent with the separator kept as "|", "A|" or
        // "A|B".
        String placeString = placeText.getText().toString();
        if (placeString.equals("不限")) {
            placeString = "|";
        } else {
            String[] places = placeString.split("\\|");
            placeString = places[0] + "|";
            if (places.length > 1) {
                placeString = placeString + places[1];
            }
        }
        params.put("want_place", placeString);


        // Same conversion as age, using the height arrange config.
        String heightString = heightText.getText().toString();
        if (heightString.equals("不限")) {
            heightString = "|";
        } else if (heightString.contains("以上")) {
            String num = heightString.substring(0, heightString.indexOf("以上"));
            heightString = LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height", num) + "|";
        } else if (heightString.contains("以下")) {
            String num = heightString.substring(0, heightString.indexOf("以下"));
            heightString = "|" + LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height", num);
        } else {
            String[] rangeNums = heightString.split("~");
            heightString = LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height", rangeNums[0]) + "|" + LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height", rangeNums[1]);
        }
        params.put("want_height", heightString);


        // Education and income labels are sent as their config value looked up by label text, or
        // "0" for no limit, the same codes the load step decodes.
        String educationString = educationText.getText().toString();
        if (!educationString.equals("不限")) {
            educationString = LokApp.getInstance().getUserConfigManager().getConfigValue("education", educationString);
        } else {
            educationString = "0";
        }
        params.put("want_education", educationString);


        String earningsString = incomeText.getText().toString();
        if (!earningsString.equals("不限")) {
            earningsString = LokApp.getInstance().getUserConfigManager().getConfigValue("income", earningsString);
        } else {
            earningsString = "0";
        }
        params.put("want_income", earningsString);


        // The same endpoint is posted with action edit; handleSaveResponse receives the parsed
        // response.
        AppAsyncHttpHelper.httpsPost("/app/user/about_friend.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                handleResponse(isSuccess, (JSONObject) data);
            }

            private void handleResponse(boolean isSuccess, JSONObject jsonObject) {
                handleSaveResponse(isSuccess, jsonObject);
            }
        });
    }

    /**
     * Closes the loading dialog first, then reports in order: network failure, a non-200 code with
     * the server's desc or a fallback text, and finally data.result, where 1 means saved and
     * anything else, including a missing result read as -1, shows desc.
     */
    private void handleSaveResponse(boolean isSuccess, JSONObject jsonObject) {
        ApplicationUtil.dismissLoadingDialog();
        if (!isSuccess) {
            ApplicationUtil.showToast(this, "网络异常");
        } else if (jsonObject.optInt("code") != 200) {
            ApplicationUtil.showToast(this, jsonObject.optString("desc", "服务器异常"));
        } else {
            try {
                int result = jsonObject.getJSONObject("data").optInt("result", -1);
                if (result == 1) {
                    ApplicationUtil.showToast(this, "保存成功");
                } else {
                    ApplicationUtil.showToast(this, jsonObject.optString("desc"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showLinkagePicker(TextView label, String[] content, String title, String type) {
        LinkagePickerDialog dialog = new LinkagePickerDialog(this);
        // Copies the options with "不限" prepended at index 0, so either end of the range can be
        // left open.
        String[] source = new String[content.length + 1];
        source[0] = "不限";
        for (int i = 0; i < content.length; i++) {
            source[i + 1] = content[i];
        }
        dialog.attachTargetLabel(label);
        dialog.setTitle(title);
        dialog.setType(type);
        dialog.setArray(source);
        dialog.setOnActionClickListener(new LinkagePickerDialog.OnActionClickListener() {
            @Override
            public void onActionClick(boolean send, String former, String lately) {
                if (send) {
                    // Writes exactly the formats saveRequirements parses: both open gives "不限", an
                    // open lower end gives "B以下", an open upper end gives "A以上", otherwise "A~B".
                    if ("不限".equals(former) && "不限".equals(lately)) {
                        label.setText("不限");
                    } else if ("不限".equals(former)) {
                        label.setText(lately + "以下");
                    } else if ("不限".equals(lately)) {
                        label.setText(former + "以上");
                    } else {
                        label.setText(former + "~" + lately);
                    }
                }
            }
        });
        dialog.show();
    }


    private void showAreaPicker() {
        AreaPickerDialog dialog = new AreaPickerDialog(this);
        dialog.attachTargetLabel(placeText);
        dialog.setOnActionClickListener(new AreaPickerDialog.OnActionClickListener() {
            @Override
            public void onActionClick(boolean send, String front, String behind) {
                if (send) {
                    // The label becomes "front" or "front|behind"; a "不限" second part is left off,
                    // matching the place format split on "|" when saving.
                    placeText.setText(front);
                    if (!"不限".equals(behind)) {
                        placeText.append("|" + behind);
                    }
                }
            }
        });
        dialog.show();
    }

    private void showPicker(TextView label, String[] content, String title, String type) {
        // Index 0 is "不限" and config entry k sits at index k + 1, which lines up with the 1-based
        // codes decoded on load.
        String[] source = new String[content.length + 1];
        source[0] = "不限";
        for (int i = 0; i < content.length; i++) {
            source[i + 1] = content[i];
        }

        int value;
        // The initial selection is 0 for "不限", otherwise the label's config value parsed as an
        // int; a non-numeric value throws NumberFormatException.
        if ("不限".equals(label.getText().toString())) {
            value = 0;
        } else {
            value = Integer.parseInt(LokApp.getInstance().getUserConfigManager().getConfigValue(type, label.getText().toString()));
        }
        PickerDialog dialog = new PickerDialog(this);
        dialog.attachTargetLabel(label);
        dialog.initData(source);
        dialog.setTitle(title);
        dialog.setValue(value);
        dialog.show();
    }
}
