/*
 * Adds one privilege tile per PrivilegeModel, and each tile shows the model's icon, title and
 * content.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.PrivilegeModel;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.Properties;

public class PrivilegeView extends LinearLayout {
    public PrivilegeView(Context context) {
        super(context);
    }

    public PrivilegeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivilegeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addView(PrivilegeModel model) {
        // Each tile is a quarter of Properties.phoneWidth wide and 103dp tall; for example, 1080 /
        // 4 = 270 px.
        LayoutParams params = new LayoutParams(Properties.phoneWidth / 4, ApplicationUtil.dip2px(103));
        // The item is inflated without a parent, so the root's XML layout params are dropped and
        // the params above are set instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_noble_privilege, null, false);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_privilege_ico);
        iv.setImageResource(model.getImageId());
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_privilege_title);
        tvTitle.setText(model.getTitle());
        TextView tvContent = (TextView) view.findViewById(R.id.tv_privilege_content);
        tvContent.setText(model.getContent());
        view.setLayoutParams(params);
        // The argument is a View, so this calls LinearLayout's addView(View) and not this method
        // again.
        addView(view);
    }
}
