// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: only passed to ExtractorMediaSource.Factory;
// the reading is done by android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    /**
     * Ignores every argument and makes no data sources, unlike ExoPlayer's.
     */
    public DefaultDataSourceFactory(Context context, String userAgent,
            DefaultBandwidthMeter bandwidthMeter) {
    }
}
