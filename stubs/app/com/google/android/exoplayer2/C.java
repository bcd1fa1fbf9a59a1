// Stand-in for ExoPlayer 2's C: the constants the app reads (track types, unset time).
package com.google.android.exoplayer2;

public final class C {
    /** A renderer that plays sound. */
    public static final int TRACK_TYPE_AUDIO = 1;
    /** A renderer that shows pictures. */
    public static final int TRACK_TYPE_VIDEO = 2;
    /** A time or duration that is not known yet, in milliseconds. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
