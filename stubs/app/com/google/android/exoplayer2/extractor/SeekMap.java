// Stand-in for ExoPlayer 2's SeekMap: the seeking interface that the app's WmvExtractor implements.
package com.google.android.exoplayer2.extractor;

public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();

    SeekPoints getSeekPoints(long timeUs);

    /** Where to seek in the stream for a time; only named in getSeekPoints. */
    final class SeekPoints {
    }
}
