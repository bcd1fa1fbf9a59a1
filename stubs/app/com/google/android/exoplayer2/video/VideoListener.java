// Stand-in for ExoPlayer 2's VideoListener: picture size and first-frame events of SimpleExoPlayer.
package com.google.android.exoplayer2.video;

public interface VideoListener {
    /** The picture's size in pixels (0 x 0 for media without pictures). */
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio);

    /** The first picture has been drawn to the surface. */
    void onRenderedFirstFrame();
}
