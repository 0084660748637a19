package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * Edits one contact (QQ, 微信 or 手机) and whether it is public. On confirm the text goes into the
 * message label, and the status label gets "公开" or "保密" with the int show flag (0 public,
 * 1 secret) as its tag. Title and both labels must be set before show.
 */
public class ContactDialog extends Dialog implements View.OnClickListener {
    private TextView targetLabelMsg;
    private TextView targetLabelStatus;
    private String title;
    private String msg;
    private int length;

    private EditText contactEdit;
    private RadioButton publicRadio;
    private RadioButton secretRadio;

    /**
     * @param length the most characters the contact may have
     */
    public ContactDialog(Context context, int length) {
        super(context);
        this.length = length;
    }

    public void attachTargetLabelMsg(TextView targetLabelMsg) {
        this.targetLabelMsg = targetLabelMsg;
    }

    public void attachTargetLabelStatus(TextView targetLabelStatus) {
        this.targetLabelStatus = targetLabelStatus;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_contact);
        initViews();
        setDialogWidth();
    }

    private void setDialogWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        contactEdit = (EditText) findViewById(R.id.edt_contact);
        publicRadio = (RadioButton) findViewById(R.id.rb_contact_public);
        secretRadio = (RadioButton) findViewById(R.id.rb_contact_secret);
        findViewById(R.id.dialog_confirm).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);

        contactEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
        contactEdit.setText(msg);
        contactEdit.setSelection(contactEdit.getText().length());
        // The status label's tag holds the current show flag; any flag but 0 counts as secret.
        Object tag = targetLabelStatus.getTag();
        boolean isPublic = !(tag instanceof Integer) || (Integer) tag == 0;
        publicRadio.setChecked(isPublic);
        secretRadio.setChecked(!isPublic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                targetLabelMsg.setText(contactEdit.getText().toString().trim());
                int show = publicRadio.isChecked() ? 0 : 1;
                targetLabelStatus.setText(show == 0 ? "公开" : "保密");
                targetLabelStatus.setTag(show);
                dismiss();
                break;
            case R.id.dialog_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        // Like the other edit dialogs, a missing label or title only logs and nothing shows.
        if (targetLabelMsg == null || targetLabelStatus == null) {
            Log.e(getClass().getSimpleName(), "need to set target labels");
        } else if (TextUtils.isEmpty(title)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
        } else {
            super.show();
        }
    }
}
