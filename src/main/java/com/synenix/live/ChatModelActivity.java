/*
 * Edits three short chat templates stored in the user's settings preferences. initViews fills the
 * fields from stored keys, the save button checks and writes all three, and the text watcher only
 * warns about length. The isDefault flag stays true until the first save; while it is true, the
 * first field shows the built-in default text instead of the stored one.
 */
package com.synenix.live;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.StatusBarUtil;

public class ChatModelActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private View statusBarView;
    private ImageView backButton;
    private EditText model1Input;
    private EditText model2Input;
    private EditText model3Input;
    private TextView confirmButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_model);
        initViews();
        // Status bar setup runs after initViews because setCustomStatusBar uses statusBarView.
        if (initStatusBarColor() !=0){
            StatusBarUtil.tintStatusBar(this,initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        confirmButton = (TextView) findViewById(R.id.header_tv_confirm);
        model1Input = (EditText) findViewById(R.id.et_model_1);
        model2Input = (EditText) findViewById(R.id.et_model_2);
        model3Input = (EditText) findViewById(R.id.et_model_3);

        titleView.setText("聊天模板");
        confirmButton.setText("保存");
        confirmButton.setVisibility(View.VISIBLE);

        // While isDefault is absent or true, the stored char_model_1 is ignored. Templates 2 and 3
        // always come from storage and are empty if never saved.
        SharedPreferences settings = AppUser.getInstance().getSettings();
        String model1 = "";
        if (settings.getBoolean("isDefault", true)) {
            model1 = getResources().getString(R.string.default_char_model);
        }else {
            model1 = settings.getString("char_model_1", "");
        }
        String model2 = settings.getString("char_model_2", "");
        String model3 = settings.getString("char_model_3", "");
        model1Input.setText(model1);
        model2Input.setText(model2);
        model3Input.setText(model3);
        // Puts the cursor at the end of each prefilled text.
        model1Input.setSelection(model1Input.getText().length());
        model2Input.setSelection(model2Input.getText().length());
        model3Input.setSelection(model3Input.getText().length());

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        model1Input.addTextChangedListener(this);
        model2Input.addTextChangedListener(this);
        model3Input.addTextChangedListener(this);
    }

    public int initStatusBarColor() {/*初始化状态栏颜色*/
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        /*显示自定义的StatusBar*/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            final LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                {
                    LokApp.getInstance().removeActivity(this);
                }
                break;
            case R.id.header_tv_confirm:
                {
                    SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
                    String model1 = model1Input.getText().toString().trim();
                    String model2 = model2Input.getText().toString().trim();
                    String model3 = model3Input.getText().toString().trim();
                    // Any trimmed template over 20 characters blocks the whole save: nothing is
                    // written and the page stays open. For example, a 21-character first template
                    // keeps all three old values.
                    if (model1.length() > 20 || model2.length() > 20 || model3.length() > 20) {
                        ApplicationUtil.showToast(this, "请输入20字以内的文字");
                        return;
                    }
                    editor.putString("char_model_1", model1);
                    editor.putString("char_model_2", model2);
                    editor.putString("char_model_3", model3);
                    // Clearing isDefault makes later visits show the saved first template, even if
                    // it was saved empty.
                    editor.putBoolean("isDefault", false);
                    // commit writes synchronously, so the values are stored before the page
                    // closes.
                    editor.commit();
                    ApplicationUtil.showToast(this, "保存成功");
                    LokApp.getInstance().removeActivity(this);
                }
                break;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only warns and does not cut the text. The check uses untrimmed length, so a 19-character
        // entry with two trailing spaces warns here yet still saves, because save compares trimmed
        // length.
        if (s.length() > 20) {
            ApplicationUtil.showToast(this, "请输入20字以内的文字");
        }
    }
}
