/*
 * A non-cancelable dialog announcing a new version: setters store the version, release date,
 * description and force flag, initViews reads them in onCreate, and show refuses to open until
 * version, date and content are non-empty. In forced mode only the single upgrade button is
 * visible; otherwise the upgrade and remind-later row is shown. Any button dismisses the dialog,
 * then calls onUpgrade or onRemind on the listener if one is set.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 新版本更新对话框
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {
    private String version;
    private String date;
    private String content;
    private boolean forceUpgrade;
    private OnItemClickListener itemClickListener;

    @Override
    public void onClick(View v) {
        // Dismissing comes before the switch, so a click closes the dialog even with no listener
        // set.
        dismiss();
        switch (v.getId()) {
            case R.id.tv_remind:
                // 下次再说
                if (itemClickListener != null) {
                    itemClickListener.onRemind();
                }
                break;
            // Both the forced button and the optional upgrade button lead to onUpgrade.
            case R.id.tv_must_upgrade:
            case R.id.tv_upgrade:
                // 立刻升级
                if (itemClickListener != null) {
                    itemClickListener.onUpgrade();
                }
                break;
        }
    }

    public interface OnItemClickListener {
        // 立刻下载
        void onUpgrade();

        // 下次提醒
        void onRemind();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The timestamp is in seconds; multiplying the long by 1000 gives milliseconds, formatted in
     * the device's default time zone as yyyy/MM/dd. This must be called before show, or date stays
     * null and show throws.
     */
    public void setTimeStamp(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        date = simpleDateFormat.format(new Date(timeStamp * 1000));
    }

    public void setContent(String content) {
        this.content = content;
    }

    public UpgradeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade);
        initViews();
    }

    private void initViews() {
        // The back key cannot close the dialog, so only the buttons can.
        setCancelable(false);
        // A BitmapDrawable with no bitmap draws nothing, leaving only the layout's own background
        // visible.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        TextView tvDate = (TextView) findViewById(R.id.tv_date);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        TextView tvUpgrade = (TextView) findViewById(R.id.tv_upgrade);
        TextView tvMustUpgrade = (TextView) findViewById(R.id.tv_must_upgrade);
        TextView tvRemind = (TextView) findViewById(R.id.tv_remind);
        LinearLayout llItem = (LinearLayout) findViewById(R.id.layout_choose_item);
        // 根据是否强制更新进行更新
        if (forceUpgrade) {
            tvMustUpgrade.setVisibility(View.VISIBLE);
            llItem.setVisibility(View.GONE);
        } else {
            tvMustUpgrade.setVisibility(View.GONE);
            llItem.setVisibility(View.VISIBLE);
        }


        // Version and date are inserted into format strings from resources.
        tvVersion.setText(getContext().getString(R.string.txt_upgrade_version, version));
        tvDate.setText(getContext().getString(R.string.txt_upgrade_date, date));
        tvContent.setText(content);
        tvUpgrade.setOnClickListener(this);
        tvMustUpgrade.setOnClickListener(this);
        tvRemind.setOnClickListener(this);
    }

    /**
     * 设置是否强制更新, 1 为强制更新
     *
     */
    public void setUpgrade(int upgrade) {
        // Any value other than 1, including 0, makes the upgrade optional.
        this.forceUpgrade = upgrade == 1;
    }

    @Override
    public void show() {
        // Each check throws NullPointerException for null or empty values, so the dialog is never
        // shown half filled.
        if (TextUtils.isEmpty(version)) {
            throw new NullPointerException("version code must not be empty or null");
        }

        if (TextUtils.isEmpty(date)) {
            throw new NullPointerException("date must not be empty or null");
        }

        if (TextUtils.isEmpty(content)) {
            throw new NullPointerException("content must not be empty or null");
        }
        super.show();
    }
}
