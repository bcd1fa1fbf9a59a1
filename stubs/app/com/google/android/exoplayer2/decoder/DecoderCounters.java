// Stand-in for ExoPlayer 2's DecoderCounters: only named in AudioRendererEventListener.
package com.google.android.exoplayer2.decoder;

/**
 * Empty here, while ExoPlayer's DecoderCounters holds decoder and buffer counts.
 */
public final class DecoderCounters {
}
