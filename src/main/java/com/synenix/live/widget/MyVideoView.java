/*
 * Measures a VideoView so its box keeps the video's aspect ratio, using a width and height that
 * callers store through setSizeW and setSizeH. Until both are positive, the sizes from
 * getDefaultSize are used unchanged. Once both are known, the size is fitted to the parent's
 * measure spec modes. When the view is rotated by a multiple of 90 degrees, the fitted size is
 * then rescaled against the default box so the turned picture spans it.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {

    /**
     * Intrinsic video width in pixels. Zero means unknown, and while either size is zero onMeasure
     * skips aspect fitting.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = videoWidth;
        int height = videoHeight;
        int newWidth = getDefaultSize(width, widthMeasureSpec);
        int newHeight = getDefaultSize(height, heightMeasureSpec);
        // rotationW and rotationH keep the unfitted default sizes, so the rotation step compares
        // against the parent's box rather than the fitted video size.
        int rotationW = getDefaultSize(width, widthMeasureSpec);
        int rotationH = getDefaultSize(height, heightMeasureSpec);

        if (width > 0 && height > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY
                    && heightSpecMode == MeasureSpec.EXACTLY) {
                newWidth = widthSpecSize;
                newHeight = heightSpecSize;
                // Cross-multiplication compares the ratios without integer division. For a
                // 1280x720 video in an exact 1000x1000 box, 1280*1000 > 1000*720, so the height
                // shrinks to 1000*720/1280 = 562.
                if (width * newHeight < newWidth * height) {
                    newWidth = newHeight * width / height;
                } else if (width * newHeight > newWidth * height) {
                    newHeight = newWidth * height / width;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                newWidth = widthSpecSize;
                // Height follows the exact width by aspect ratio and is then clipped to an AT_MOST
                // limit. That clip does not narrow the width.
                newHeight = newWidth * height / width;
                if (heightSpecMode == MeasureSpec.AT_MOST
                        && newHeight > heightSpecSize) {
                    newHeight = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                newHeight = heightSpecSize;
                newWidth = newHeight * width / height;
                if (widthSpecMode == MeasureSpec.AT_MOST
                        && newWidth > widthSpecSize) {
                    newWidth = widthSpecSize;
                }
            } else {
                // With no exact dimension, the video's own size is the start, shrunk by each
                // AT_MOST limit in turn while keeping the ratio.
                newWidth = width;
                newHeight = height;
                if (heightSpecMode == MeasureSpec.AT_MOST
                        && newHeight > heightSpecSize) {
                    newHeight = heightSpecSize;
                    newWidth = newHeight * width / height;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST
                        && newWidth > widthSpecSize) {
                    newWidth = widthSpecSize;
                    newHeight = newWidth * height / width;
                }
            }
        }
        // 处理视频旋转
        if (getRotation() != 0 && getRotation() % 90 == 0) {
            // Example: in a 720x1280 default box with a fitted size of 720x405, rotationW <
            // rotationH and newWidth > newHeight. So newWidth = 720*720/405 = 1280 and newHeight =
            // 720, and after a 90 degree turn the view fills the tall box.
            if (rotationW < rotationH) {
                if (newWidth > newHeight) {
                    newWidth = (int) ((float) newWidth * rotationW / newHeight);
                    newHeight = rotationW;
                } else {
                    newHeight = (int) ((float) newHeight * newWidth / rotationW);
                    newWidth = rotationW;
                }
            } else {
                if (newWidth > newHeight) {
                    newHeight = (int) ((float) newHeight * newWidth / rotationW);
                    newWidth = rotationW;
                } else {
                    newWidth = (int) ((float) newWidth * rotationW / newHeight);
                    newHeight = rotationW;
                }
            }
        }
        setMeasuredDimension(newWidth, newHeight);
    }

    public int getSizeH() {
        return videoHeight;
    }

    /**
     * Setters only store the value. It takes effect on the next measure pass, because nothing here
     * requests a layout.
     */
    public void setSizeH(int sizeH) {
        this.videoHeight = sizeH;
    }

    public int getSizeW() {
        return videoWidth;
    }

    public void setSizeW(int sizeW) {
        this.videoWidth = sizeW;
    }

}
