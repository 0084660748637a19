/*
 * A dialog for editing a nickname. The caller supplies a title, the current name and a TextView to
 * update, and show refuses to open, logging an error, while any of the three is missing. On create
 * it inflates its layout without a title bar, fills the title and the edit field, and widens the
 * window to 80% of the screen. Confirm writes a non-empty entry into the attached TextView and
 * closes; an empty entry only shows a toast and keeps the dialog open.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;

public class NickDialog extends Dialog implements View.OnClickListener {
    private Button confirmButton, cancelButton;
    private EditText nickEdit;
    private TextView targetLabel;
    private String title, nickName;
    public NickDialog(Context context) {
        super(context);
    }

    public NickDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NickDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Must be set before show. On confirm, the edited text is written into this view.
     */
    public void attachTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    /**
     * Only stored here. It is read once in initViews during onCreate.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_nick);
        initViews();
        setDialogWidth();
    }

    private void setDialogWidth() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Window width is 80% of the screen width in pixels, so a 1080 px wide display gives 864
        // px.
        lp.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        confirmButton = (Button) findViewById(R.id.dialog_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        nickEdit = (EditText) findViewById(R.id.edt_nick);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        TextView titleLabel = (TextView) findViewById(R.id.dialog_title);
        titleLabel.setText(title);
        nickEdit.setText(nickName);
        // The field starts filled with the current nickname and focused, ready for editing.
        nickEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                // Empty text is rejected with a toast and the dialog stays open. Only non-empty
                // text reaches the target label.
                if (TextUtils.isEmpty(nickEdit.getText().toString())) {
                    ApplicationUtil.showToast(getContext(), "昵称不能为空");
                } else {
                    targetLabel.setText(nickEdit.getText().toString());
                    dismiss();
                }
                break;
            case R.id.dialog_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        if (targetLabel == null) {
            Log.e(getClass().getSimpleName(), "need to set target label");
        } else if (nickName == null || "".equals(nickName)) {
            Log.e(getClass().getSimpleName(), "the value of nickname must not be empty or null");
        } else if (TextUtils.isEmpty(title)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
        } else {
            super.show();
        }
    }
}
