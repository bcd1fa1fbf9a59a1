// Stand-in for ExoPlayer 2's Player interface: playback states and the event listener the app
// implements.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares no playback methods, unlike ExoPlayer's Player; SimpleExoPlayer's are all its own.
 */
public interface Player {
    /** No media, or the media failed. */
    int STATE_IDLE = 1;
    /** The media is being opened. */
    int STATE_BUFFERING = 2;
    /** The media can play; it plays while playWhenReady is true. */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    /** Receives the player's changes of state; every method runs on the player's looper. */
    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest, int reason);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        /** Called when playWhenReady or the playback state (one of the STATE_ values) changes. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        /** Called when the media cannot be opened or played; the player is then idle. */
        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        /** Called when a seek has been carried out. */
        void onSeekProcessed();
    }
}
