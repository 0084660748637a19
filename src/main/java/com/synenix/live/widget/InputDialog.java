/*
 * Shows a cancelable dialog with one text field. Tapping the confirm text passes the typed text,
 * with double quotes turned into single quotes and trimmed, to the listener with which set to 0,
 * then dismisses. Without a listener the tap does nothing and the dialog stays open. The listener
 * is read at click time, so setListener may be called before or after show().
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 输入弹窗
 */

public class InputDialog extends Dialog {

    private EditText inputEdit;
    private TextView confirmText;
    private IActionClickListener actionListener;

    public InputDialog(@NonNull Context context) {
        super(context);
    }

    public InputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected InputDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_input);
        initViews();
    }

    private void initViews() {
        this.setCancelable(true);
        // Dialog.getWindow() can return null, so the background is only changed when a window
        // exists.
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new BitmapDrawable());
        }
        this.inputEdit = (EditText) findViewById(R.id.et_input_dialog);
        this.confirmText = (TextView) findViewById(R.id.tv_input_dialog);
        this.confirmText.setOnClickListener(clickListener);
    }

    /**
     * 设置点击监听
     *
     * @param listener 监听
     * @return this
     */
    public InputDialog setListener(IActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                switch (v.getId()) {
                    case R.id.tv_input_dialog:
                        // Double quotes are replaced before trimming. For example, the input  say
                        // "hi"  (with spaces at both ends) arrives as say 'hi'. Input made only of
                        // spaces arrives as an empty string.
                        actionListener.onActionClick(0, inputEdit.getText().toString().replace("\"", "'").trim());
                        // Dismissing after the callback keeps the dialog on screen while the
                        // listener handles the text.
                        dismiss();
                        break;
                }
            }
        }
    };

    public interface IActionClickListener {
        /**
         * which is always 0, because the dialog has a single action.
         */
        void onActionClick(int which, CharSequence input);
    }
}
