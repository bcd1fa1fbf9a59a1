// Stand-in for ExoPlayer 2's TrackSelection: only its Factory type is used, to build a
// DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
