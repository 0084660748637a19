/*
 * Binds a list of Consume records to noble purchase rows, reusing rows through a view holder kept
 * in each row's tag. getView picks one of two looks by the record's consume type. Type 25 gets a
 * time-limit badge, spinning and pulsing gift animations, the selected background and a fixed note
 * beside the price. Any other type gets a white row showing the record's subtitle. Both looks then
 * fill the title, the price, and either a bonus-gold line or the recommendation label. Tapping a
 * row opens a PayWayDialog with the stored payFrom and payTo, unless sourceCode is 25, which shows
 * a toast instead.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.Consume;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.widget.PayWayDialog;

import java.util.List;

public class NobleItemAdapter extends BaseAdapter {

    private Context context;
    private List<Consume> consumes;
    private LayoutInflater inflater;
    /**
     * Passed unchanged into every PayWayDialog opened by a row tap.
     */
    private int payFrom, payTo;
    /**
     * Fixed for the adapter's lifetime, so all rows react the same way to a tap: 25 shows the
     * lifetime-noble toast, any other value opens the payment dialog.
     */
    private int sourceCode;

    /**
     * The list is kept by reference, so later changes to it show up in getCount and getView. The
     * inflater is built once here and reused for every new row.
     */
    public NobleItemAdapter(Context context, List<Consume> consumes, int payFrom, int payTo, int sourceCode) {
        this.context = context;
        this.consumes = consumes;
        this.payFrom = payFrom;
        this.payTo = payTo;
        inflater = LayoutInflater.from(context);
        this.sourceCode = sourceCode;
    }

    @Override
    public int getCount() {
        return consumes.size();
    }

    @Override
    public Object getItem(int position) {
        return consumes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a record if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NobleViewHolder holder;
        // Fetched before the branch because the click listener created below captures it, and the
        // binding after the branch also uses it.
        final Consume consume = consumes.get(position);
        // Only a newly inflated row looks up its child views and gets a click listener. A recycled
        // row reuses the holder from its tag and keeps the listener it was given when created.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_noble, parent, false);
            holder = new NobleViewHolder();
            holder.giftIcoLayout = (RelativeLayout) convertView.findViewById(R.id.rl_gift_ico);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_noble_item);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_noble_title);
            holder.recommendView = (TextView) convertView.findViewById(R.id.tv_recommendation);
            holder.discountPriceView = (TextView) convertView.findViewById(R.id.tv_discount_price);
            holder.everPriceView = (TextView) convertView.findViewById(R.id.tv_ever_price);
            holder.sendGoldView = (TextView) convertView.findViewById(R.id.tv_send_gold);
            holder.timeLimitIcon = (ImageView) convertView.findViewById(R.id.iv_time_limit);
            holder.giftLightIcon = (ImageView) convertView.findViewById(R.id.iv_gift_light);
            holder.giftIcon = (ImageView) convertView.findViewById(R.id.iv_gift);

            //点击充值
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sourceCode != 25) {
                        PayWayDialog payWayDialog = new PayWayDialog(context, consume.getConsume_type(), payFrom, payTo, false);
                        payWayDialog.show();
                    } else {
                        ApplicationUtil.showToast(context, "您已成为终生贵族");
                    }
                }
            });
            // Storing the holder in the tag lets the reuse branch skip every findViewById call.
            convertView.setTag(holder);
        } else {
            holder = (NobleViewHolder) convertView.getTag();
        }

        // Each branch sets the same properties: badge and gift visibility, row background, note
        // text and its left margin. This matters because a recycled row may still carry the other
        // look.
        if (consume.getConsume_type() == 25) {
            holder.timeLimitIcon.setVisibility(View.VISIBLE);
            holder.giftIcoLayout.setVisibility(View.VISIBLE);
            // A new Animation is loaded on each bind. The linear interpolator keeps the spin at a
            // constant speed.
            Animation gift_light_anim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
            gift_light_anim.setInterpolator(new LinearInterpolator());
            holder.giftLightIcon.startAnimation(gift_light_anim);

            // Scales the gift from full size to 90% around its own center over 500 ms, then
            // reverses, repeating forever, so it pulses between 100% and 90%.
            ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.9f, 1, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(500);
            scaleAnim.setRepeatCount(Animation.INFINITE);
            scaleAnim.setRepeatMode(Animation.REVERSE);
            holder.giftIcon.startAnimation(scaleAnim);

            holder.itemLayout.setBackgroundResource(R.drawable.bg_noble_selected);
            holder.everPriceView.setText("（只需加1元变终身）");
            RelativeLayout.LayoutParams ever_price_params = (RelativeLayout.LayoutParams) holder.everPriceView.getLayoutParams();
            // Only the left margin changes, to the negative of dip2px(74); the top, right and
            // bottom margins keep their current values.
            ever_price_params.setMargins(-ApplicationUtil.dip2px(74), ever_price_params.topMargin, ever_price_params.rightMargin, ever_price_params.bottomMargin);
            holder.everPriceView.setLayoutParams(ever_price_params);
        } else {
            holder.timeLimitIcon.setVisibility(View.GONE);
            holder.giftIcoLayout.setVisibility(View.INVISIBLE);

            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.everPriceView.setText(consume.getSub_title());
            RelativeLayout.LayoutParams ever_price_params = (RelativeLayout.LayoutParams) holder.everPriceView.getLayoutParams();
            // Uses the smaller offset dip2px(29). It must be set here, or a row recycled from a
            // type-25 record would keep the 74 offset.
            ever_price_params.setMargins(-ApplicationUtil.dip2px(29), ever_price_params.topMargin, ever_price_params.rightMargin, ever_price_params.bottomMargin);
            holder.everPriceView.setLayoutParams(ever_price_params);
        }

        holder.titleView.setText(consume.getTitle());
        // Appends 元 to whatever getDiscount_price returns; for example, 30 shows as 30元.
        holder.discountPriceView.setText(consume.getDiscount_price() + "元");
        
        // A null or empty send_good hides the bonus line and shows the recommendation label;
        // otherwise the bonus line shows and the label is hidden.
        if (!TextUtils.isEmpty(consume.getSend_good())) {
            // Phone credit is added only when the stored switch equals 1 and send_phone_fare is
            // non-null and not "0". For example, send_good 100 with fare 5 gives 送100金币，额外再送5话费 on
            // the wider ico_zs_long background.
            if (PreferenceHelper.getInstance().getPhoneFareSwitch() == 1) {
                if (consume.getSend_phone_fare() != null && !consume.getSend_phone_fare().equals("0")) {
                    holder.sendGoldView.setText("送" + consume.getSend_good() + "金币，额外再送" + consume.getSend_phone_fare() + "话费");
                    holder.sendGoldView.setBackgroundResource(R.drawable.ico_zs_long);
                } else {
                    holder.sendGoldView.setText("送" + consume.getSend_good() + "金币");
                    holder.sendGoldView.setBackgroundResource(R.drawable.ico_zs);
                }
            } else {
                holder.sendGoldView.setText("送" + consume.getSend_good() + "金币");
                holder.sendGoldView.setBackgroundResource(R.drawable.ico_zs);
            }
            holder.sendGoldView.setVisibility(View.VISIBLE);
            holder.recommendView.setVisibility(View.GONE);
        } else {
            holder.sendGoldView.setVisibility(View.GONE);
            holder.recommendView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the row's child views so a recycled row can be rebound without lookups.
     */
    private class NobleViewHolder {
        private RelativeLayout rootLayout, giftIcoLayout, itemLayout;
        private ImageView timeLimitIcon;
        private TextView titleView, recommendView, discountPriceView, everPriceView;
        private TextView sendGoldView;
        private ImageView giftLightIcon, giftIcon;
    }
}
