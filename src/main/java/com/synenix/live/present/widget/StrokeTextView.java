/*
 * TextView that outlines its text by drawing it twice in onDraw. The first pass uses strokeColor
 * with a 1px stroke and fake bold, and the second overlays fillColor with no stroke. Before each
 * pass the color is written into TextView's current-text-color field as well as the paint, so the
 * superclass draws in that color.
 */
package com.synenix.live.present.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class StrokeTextView extends TextView {
    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initPaint();
    }

    private TextPaint paint;


    private int strokeColor, fillColor;

    private void initPaint() {
        // Keeps TextView's own paint, so the style changes made in onDraw apply to the text that
        // super.onDraw draws.
        this.paint = this.getPaint();
        strokeColor = Color.parseColor("#ff8e0d");
        fillColor = Color.parseColor("#fffd31");
    }
/**
 * 抽象法：
 1.文字原形
 2.描边处理
 3.填充

 文字描边处理
 写法：
 a.先把原文字传递进来
 b.设置_strokeWidth 并 setAntiAlias为true
 c.设置画笔风格FILL_AND_STROKE
 d.使用系统实现加粗setFakeBoldText
 e.设置阴影并且这么撑起阴影范围不显示阴影setShadowLayer(1,0,0,0);

 文字填充
 写法：
 a.设置_strokeWidth 为0
 b.设置画笔风格FILL_AND_STROKE
 c.不加粗setFakeBoldText
 d.阴影为setShadowLayer(0,0,0,0);
 */
    @Override
    protected void onDraw(Canvas canvas) {
        //第一次给TextView画文字 描边
        this.setTextColorUseReflection(strokeColor);
        // Outline pass: a 1px stroke plus fake bold makes the glyphs wider than the fill drawn on
        // top. The shadow layer uses a fully transparent color.
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(1);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setFakeBoldText(true);
        this.paint.setShadowLayer(1,0,0,0);

        /**
         * 再次执行 父类的重写该方法，使paint生效
         * 会使TextView给这个文本自动撑起来一块矩形区域去显示改内容
         */
        super.onDraw(canvas);

        //第二次给TextView画文字 填充
        this.setTextColorUseReflection(fillColor);
        // Fill pass: no stroke, no bold and no shadow, so the glyphs are narrower and the first
        // pass's outline shows around them.
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(0);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setFakeBoldText(false);
        this.paint.setShadowLayer(0,0,0,0);

        super.onDraw(canvas);
    }

    /**
     * Writes TextView's private mCurTextColor, because super.onDraw paints with that color.
     * setTextColor would also request another draw from inside onDraw.
     */
    private void setTextColorUseReflection(int color) {
        Field textColorField;
        try {
            textColorField = TextView.class.getDeclaredField("mCurTextColor");
            textColorField.setAccessible(true);

            textColorField.set(this, color);
            textColorField.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The paint color is set even if the reflection fails; any reflection error is only
        // printed.
        this.paint.setColor(color);
    }
}
