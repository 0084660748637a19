package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenix.live.R;

/**
 * 视频压缩进度框. It cannot be cancelled, because closing it would not stop the compression; the
 * caller dismisses it when compression ends.
 */
public class CompressProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Kept so a value given before the views exist is shown once they are bound.
     */
    private int progress;

    public CompressProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_compress_progress);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        progressBar = (ProgressBar) findViewById(R.id.pb_compress);
        progressText = (TextView) findViewById(R.id.tv_compress_progress);
        progressBar.setMax(100);
        showProgress();
    }

    /**
     * @param percent 0..100
     */
    public void updateProgress(int percent) {
        progress = percent;
        showProgress();
    }

    private void showProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(progress);
        progressText.setText(getContext().getString(R.string.compress_progress, progress));
    }
}
