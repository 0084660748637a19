package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * NumberPicker for the picker dialogs, whose selection dividers can be recoloured.
 */
public class QNumberPicker extends NumberPicker {

    private static final int DIVIDER_COLOR = Color.parseColor("#FF7D9B");

    public QNumberPicker(Context context) {
        super(context);
    }

    public QNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gives the picker's two selection dividers the app colour. The divider drawable is a private
     * field of NumberPicker, so it is set by reflection; where that fails the platform divider
     * stays.
     */
    public void setNumberPickerDividerColor(NumberPicker numberPicker) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(numberPicker, new ColorDrawable(DIVIDER_COLOR));
            numberPicker.invalidate();
        } catch (Exception e) {
            Log.w("QNumberPicker", "setNumberPickerDividerColor: " + e);
        }
    }
}
