// Stand-in for ExoPlayer 2's PlayerView: a FrameLayout holding a TextureView, centred in an
// AspectRatioFrameLayout, on which the bound SimpleExoPlayer shows its picture. It has no
// playback controls of its own.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

public class PlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private final SnapshotTextureView textureView;
    private final VideoListener videoSizeListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio) {
            // unappliedRotationDegrees is ignored here; ExoPlayer's PlayerView rotates a
            // TextureView's picture by it and inverts the ratio for 90 or 270.
            contentFrame.setAspectRatio(
                    width == 0 || height == 0 ? 0f : width * pixelWidthHeightRatio / height);
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };
    private SimpleExoPlayer player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        addView(contentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        textureView = new SnapshotTextureView(context);
        contentFrame.addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /** Shows player's picture here instead of the previous player's; null unbinds. */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.clearVideoTextureView(textureView);
            this.player.removeVideoListener(videoSizeListener);
        }
        this.player = player;
        if (player != null) {
            player.setVideoTextureView(textureView);
            player.addVideoListener(videoSizeListener);
        }
    }

    /** The TextureView that shows the picture. */
    public View getVideoSurfaceView() {
        return textureView;
    }

    public int getResizeMode() {
        return contentFrame.getResizeMode();
    }

    /** One of the AspectRatioFrameLayout.RESIZE_MODE_ values. */
    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * A TextureView whose getBitmap() still gives a frame, drawn in software at the view's size,
     * where there is no hardware layer to read the picture from.
     */
    private static final class SnapshotTextureView extends TextureView {
        SnapshotTextureView(Context context) {
            super(context);
        }

        @Override
        public Bitmap getBitmap() {
            // Android's TextureView gives null here until its surface exists.
            Bitmap bitmap = super.getBitmap();
            if (bitmap != null) {
                return bitmap;
            }
            bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                    Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
