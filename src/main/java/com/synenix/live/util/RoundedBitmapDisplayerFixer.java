/*
 * Image-loader displayer that shows each loaded bitmap as a rounded-corner drawable.
 * RoundedDrawable paints the bitmap through a shader scaled to cover its bounds and centered, then
 * clips it to a rounded rectangle inset by the margin.
 */
package com.synenix.live.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoundedBitmapDisplayerFixer implements BitmapDisplayer{
    protected final int cornerRadius;
    protected final int margin;

    public RoundedBitmapDisplayerFixer(int cornerRadiusPixels) {
        this(cornerRadiusPixels, 0);
    }

    public RoundedBitmapDisplayerFixer(int cornerRadiusPixels, int marginPixels) {
        this.cornerRadius = cornerRadiusPixels;
        this.margin = marginPixels;
    }

    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only ImageViewAware targets are accepted; any other ImageAware throws
        // IllegalArgumentException.
        if(!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        } else {
            imageAware.setImageDrawable(new RoundedDrawable(bitmap, this.cornerRadius, this.margin));
        }
    }

    public static class RoundedDrawable extends Drawable{
        protected final float cornerRadius;
        protected final int margin;
        protected RectF mBitmapRect;
        protected final BitmapShader bitmapShader;
        protected final Paint paint;
        protected RectF mRect = new RectF();
        protected Bitmap mBitmap;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
            this.cornerRadius = (float)cornerRadius;
            this.margin = margin;
            this.mBitmap = bitmap;
            this.bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.mBitmapRect = new RectF((float)margin, (float)margin, (float)(bitmap.getWidth() - margin), (float)(bitmap.getHeight() - margin));
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setShader(this.bitmapShader);
        }

        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The painted rectangle is inset by margin on every side, e.g. 100x100 bounds with
            // margin 5 draw from 5,5 to 95,95.
            this.mRect.set((float)this.margin, (float)this.margin, (float)(bounds.width() - this.margin), (float)(bounds.height() - this.margin));


            // 按比例缩放位图以铺满区域，并居中裁剪
            Matrix m1 = new Matrix();
            int w = bounds.right - bounds.left;
            int h = bounds.bottom - bounds.top;
            // Cover scaling starts from the width fit and switches to the height fit if the scaled
            // height would not fill h: a 200x100 bitmap in 100x100 bounds fits width at 0.5,
            // height 50, so the scale becomes 1.0.
            float scaleHorizontal = w * 1.0F / this.mBitmap.getWidth();
            if(this.mBitmap.getHeight()*scaleHorizontal < h) {
                scaleHorizontal = h * 1.0F / this.mBitmap.getHeight();
            }

            int targetW =  Math.round(this.mBitmap.getWidth() * scaleHorizontal);
            int targetH =  Math.round(this.mBitmap.getHeight() * scaleHorizontal);
            m1.postScale(scaleHorizontal, scaleHorizontal);

            int dX = 0, dY = 0;
            // The overflowing axis is shifted back by half its excess. In the example targetW 200
            // differs from w 100, so dX is -50 and the middle 100 pixels show; a 100x200 bitmap
            // would instead give dY -50.
            if(targetW == w) {
                dY = (targetH - h) * -1 / 2;
            }else{
                dX = (targetW - w) * -1 / 2;
            }
            m1.postTranslate(dX, dY);

            this.bitmapShader.setLocalMatrix(m1);
        }

        public void draw(Canvas canvas) {
            canvas.drawRoundRect(this.mRect, this.cornerRadius, this.cornerRadius, this.paint);
        }

        public int getOpacity() {
            // -3 is PixelFormat.TRANSLUCENT, since the area outside the rounded corners stays
            // transparent.
            return -3;
        }

        public void setAlpha(int alpha) {
            this.paint.setAlpha(alpha);
        }

        public void setColorFilter(ColorFilter cf) {
            this.paint.setColorFilter(cf);
        }
    }

}
