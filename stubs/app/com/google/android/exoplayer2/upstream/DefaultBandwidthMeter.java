// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: only passed around; MediaPlayer measures nothing
// for the app.
package com.google.android.exoplayer2.upstream;

/**
 * Unlike ExoPlayer's, measures nothing.
 */
public final class DefaultBandwidthMeter {
}
