// Stand-in for Google Mobile Ads' AdSize: a banner size; no ad is ever shown at any size.
package com.google.android.gms.ads;

public final class AdSize {
    /** As wide as the screen. */
    public static final int FULL_WIDTH = -1;

    /**
     * Keeps neither width nor height.
     */
    public AdSize(int width, int height) {
    }
}
