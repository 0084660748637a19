package com.synenix.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * 向上滚动的提醒条: each notice is given as its parts, which are shown joined in one line that
 * slides up in place of the last one.
 */
public class MarqueeAlarmView extends UpMarqueeTextView {

    public MarqueeAlarmView(Context context) {
        super(context);
    }

    public MarqueeAlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Slides in the notice made of the given parts; null or empty parts change nothing.
     */
    public void setTextWithIndex(String[] alarm) {
        if (alarm == null || alarm.length == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String part : alarm) {
            if (!TextUtils.isEmpty(part)) {
                text.append(part);
            }
        }
        setText(text.toString());
    }
}
