// Stand-in for ExoPlayer 2's Extractor: the container-reader interface that the app's
// WmvExtractor implements. This MediaPlayer-backed player never calls extractors.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface Extractor {
    /** Whether the input looks like this extractor's format. */
    boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException, InterruptedException;

    void seek(long position, long timeUs);

    void release();
}
