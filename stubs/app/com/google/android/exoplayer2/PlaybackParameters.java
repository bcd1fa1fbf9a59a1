// Stand-in for ExoPlayer 2's PlaybackParameters: only named in Player.EventListener.
package com.google.android.exoplayer2;

/**
 * Empty here, while ExoPlayer's PlaybackParameters holds speed and pitch.
 */
public final class PlaybackParameters {
}
