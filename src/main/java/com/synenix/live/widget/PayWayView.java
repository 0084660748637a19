/*
 * Builds one row of the payment list from a PayWayBean: an icon chosen by the description label,
 * the label text and a selection indicator. The size is chosen once, in initViews. The small style
 * is 40dp tall with black text. The large style is 80dp tall, with a 30dp icon, 22sp bold text and
 * no indicator. The default style is 56dp tall, with a 24dp icon, 17sp text and a visible
 * indicator.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.PayWayBean;
import com.synenix.live.util.ApplicationUtil;

public class PayWayView extends RelativeLayout {

    private PayWayBean payWay;
    private RelativeLayout itemLayout;
    private ImageView iconView;
    private TextView descText;
    private View selectButton;
    private boolean smallStyle;
    /**
     * largeStyle applies only when smallStyle is false.
     */
    private boolean largeStyle;

    public PayWayView(Context context, PayWayBean payWay, boolean smallStyle) {
        super(context);
        this.payWay = payWay;
        this.smallStyle=smallStyle;
        initViews();
    }

    public PayWayView(Context context, PayWayBean payWay, boolean smallStyle, boolean largeStyle) {
        super(context);
        this.payWay = payWay;
        this.smallStyle=smallStyle;
        this.largeStyle=largeStyle;
        initViews();
    }

    /**
     * The XML constructors leave payWay null, so no icon, text or selection is set and the default
     * style applies.
     */
    public PayWayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PayWayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        // Without a context the view returns before inflating, and every view field stays null.
        if (getContext() == null){
            return;
        }
        // The layout is inflated into this view itself, so its children become children of this
        // RelativeLayout.
        inflate(getContext(), R.layout.view_payway, this);

        itemLayout = (RelativeLayout) findViewById(R.id.rl_pay_way_item);
        iconView = (ImageView) findViewById(R.id.iv_pay_icon);
        descText = (TextView) findViewById(R.id.tv_pay_way_des);
        selectButton = findViewById(R.id.rb_pay_way);

        if (payWay != null){
            setView();
            setSelect(payWay.isSelect());
        }
        // The item layout's params are edited in place and then set back so the new height takes
        // effect.
        RelativeLayout.LayoutParams layoutParams= (LayoutParams) itemLayout.getLayoutParams();
        if (smallStyle){
            layoutParams.height= ApplicationUtil.dip2px(40);
            itemLayout.setLayoutParams(layoutParams);
            descText.setTextColor(getContext().getResources().getColor(R.color.black_text));
        }else if (largeStyle){
            layoutParams.height= ApplicationUtil.dip2px(80);
            itemLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams ivlayoutParams= (LayoutParams) iconView.getLayoutParams();
            ivlayoutParams.height=ApplicationUtil.dip2px(30);
            ivlayoutParams.width=ApplicationUtil.dip2px(30);
            iconView.setLayoutParams(ivlayoutParams);
            // setTextSize without a unit is in sp.
            descText.setTextSize(22);
            descText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            selectButton.setVisibility(GONE);
        }else {
            RelativeLayout.LayoutParams ivlayoutParams= (LayoutParams) iconView.getLayoutParams();
            ivlayoutParams.height=ApplicationUtil.dip2px(24);
            ivlayoutParams.width=ApplicationUtil.dip2px(24);
            iconView.setLayoutParams(ivlayoutParams);
            descText.setTextSize(17);
            layoutParams.height=ApplicationUtil.dip2px(56);
            itemLayout.setLayoutParams(layoutParams);
            selectButton.setVisibility(VISIBLE);
        }
    }

    public void setView(){
        // A label other than the two known names gets its text but no icon.
        if ("支付宝".equals(payWay.getDesc())){
            iconView.setBackgroundResource(R.drawable.ico_zhifu);
        }else if ("微信支付".equals(payWay.getDesc())){
            iconView.setBackgroundResource(R.drawable.ico_wxzf);
        }

        descText.setText(payWay.getDesc());
    }

    /**
     * This only toggles the indicator's selected state; nothing here tracks which row is chosen.
     */
    public void setSelect(boolean select){
        selectButton.setSelected(select);
    }

    /**
     * Returns the displayed description, trimmed. PayWayDialog compares it with the known names to
     * choose the pay type.
     */
    public String getPayName() {
        return descText.getText().toString().trim();
    }
}
