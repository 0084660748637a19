/*
 * Draws a bitmap through a BitmapShader shifted horizontally by offset, clipped to a pill shape or
 * a plain rectangle of the view's bounds. Callers move the image by calling setBitmapX repeatedly;
 * each call stores the offset and redraws. Only the bitmap constructor sets up the shader, matrix
 * and rect, and without a bitmap onDraw draws nothing.
 */
package com.synenix.live.present.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class SubSweepView extends View{

    public SubSweepView(Context context, Bitmap bitmap,int shape) {
        super(context);

        this.bitmap = bitmap;

        this.shape = shape;
        // CLAMP repeats the bitmap's edge pixels wherever the shifted image does not cover the
        // view.
        shader = new BitmapShader(this.bitmap,Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        drawingRect = new Rect();
        matrix = new Matrix();

        this.initPaint();
    }

    public SubSweepView(Context context) {
        this(context,null);
    }

    public SubSweepView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubSweepView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaint();
    }

    private Paint paint;

    private void initPaint(){
        this.paint = new Paint();
        this.paint.setAntiAlias(true);

    }

    private float offset = 0;

    private Bitmap bitmap;
    private BitmapShader shader;
    private Matrix matrix;
    private Rect drawingRect;

    private int shape = 0;

    /**
     * Offset in pixels along x: 20 draws the bitmap 20px to the right, and a negative value shifts
     * it left.
     */
    public void setBitmapX(float offset){
        this.offset = offset;

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(this.bitmap == null) return;

        // The translation goes on the shader's local matrix, so the bitmap moves while the drawn
        // shape stays where it is.
        matrix.setTranslate(offset,0);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // Without scrolling the rect is (0, 0, width, height), so bottom / 2 is half the height.
        this.getDrawingRect(drawingRect);

        // Shape 1 draws a rectangle whose corner radius is half the height, giving round ends.
        // Shape 2 draws square corners, and any other value draws nothing.
        switch (shape){
            case 1: //圆角
                canvas.drawRoundRect(new RectF(drawingRect), drawingRect.bottom / 2.0f,drawingRect.bottom / 2.0f,paint);
                break;

            case 2://直角
                canvas.drawRect(new RectF(drawingRect),paint);
                break;
        }
    }


}
