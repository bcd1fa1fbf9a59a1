// Stand-in for ExoPlayer 2's PositionHolder: only named in Extractor.read.
package com.google.android.exoplayer2.extractor;

/**
 * Empty here, while ExoPlayer's holds the position to read from next.
 */
public final class PositionHolder {
}
