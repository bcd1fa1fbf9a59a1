// Stand-in for ExoPlayer 2's MediaSource: what SimpleExoPlayer.prepare plays, reduced to its URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * ExoPlayer's MediaSource has no getUri; this stub adds it so that MediaPlayer can open the media.
 */
public interface MediaSource {
    /** Where the media is read from (a file path, file:, content: or http: URI). */
    Uri getUri();
}
