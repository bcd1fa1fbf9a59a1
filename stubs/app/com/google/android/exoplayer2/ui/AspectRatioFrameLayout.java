// Stand-in for ExoPlayer 2's AspectRatioFrameLayout: the resize-mode constants, and the frame in
// PlayerView that sizes the picture to the video's aspect ratio by that mode.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    /** The whole picture, as large as fits, bars on two sides. */
    public static final int RESIZE_MODE_FIT = 0;
    /** Full width; the height follows the aspect ratio. */
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /** Full height; the width follows the aspect ratio. */
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /** Stretched to the whole frame. */
    public static final int RESIZE_MODE_FILL = 3;
    /** The whole frame covered, the picture cropped on two sides. */
    public static final int RESIZE_MODE_ZOOM = 4;

    private int resizeMode = RESIZE_MODE_FIT;
    private float aspectRatio;

    /**
     * Package-private and without an AttributeSet constructor, so it cannot be inflated from XML,
     * unlike ExoPlayer's.
     */
    AspectRatioFrameLayout(Context context) {
        super(context);
    }

    int getResizeMode() {
        return resizeMode;
    }

    void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    /** Width / height of the picture; 0 while unknown, which leaves the frame at its full size. */
    void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (aspectRatio <= 0 || resizeMode == RESIZE_MODE_FILL || width == 0 || height == 0) {
            return;
        }
        // The frame is resized for any mismatch here, while ExoPlayer's leaves it alone within a
        // 1% deformation.
        boolean wider = aspectRatio > (float) width / height;
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = Math.round(width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = Math.round(height * aspectRatio);
                break;
            case RESIZE_MODE_ZOOM:
                if (wider) {
                    width = Math.round(height * aspectRatio);
                } else {
                    height = Math.round(width / aspectRatio);
                }
                break;
            default:
                if (wider) {
                    height = Math.round(width / aspectRatio);
                } else {
                    width = Math.round(height * aspectRatio);
                }
                break;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
