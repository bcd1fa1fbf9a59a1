// Stand-in for ExoPlayer 2's TrackGroupArray: only named in Player.EventListener.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
