// Stand-in for ExoPlayer 2's Format: only named in AudioRendererEventListener.
package com.google.android.exoplayer2;

/**
 * Empty here, while ExoPlayer's Format holds the track's MIME type, codecs, size and rate.
 */
public final class Format {
}
