// Stand-in for ExoPlayer 2's AdaptiveTrackSelection: only its Factory is used; MediaPlayer plays
// the one track it finds, so there is nothing to adapt.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        /**
         * bandwidthMeter is ignored here; ExoPlayer's adaptive selection picks track bitrates by
         * it.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
