// Stand-in for ExoPlayer 2's ExtractorMediaSource: a media source that keeps the URI it was made
// for; SimpleExoPlayer hands that URI to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        /** MediaPlayer opens the URI itself, so the data source factory is not used. */
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            if (uri == null) {
                throw new IllegalArgumentException("uri is null");
            }
            return new ExtractorMediaSource(uri);
        }
    }
}
