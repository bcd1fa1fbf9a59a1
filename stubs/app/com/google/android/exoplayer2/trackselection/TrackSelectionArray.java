// Stand-in for ExoPlayer 2's TrackSelectionArray: only named in Player.EventListener.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
