/*
 * Implements ExoPlayer's Extractor and SeekMap with fixed results. sniff rejects every input, read
 * returns 0 without consuming data, and the seek map reports an unseekable stream of duration 0
 * with null seek points.
 */
package com.ab.videoplayer.player;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;

import java.io.IOException;

public class WmvExtractor implements Extractor, SeekMap {
    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {

    }

    @Override
    public int read(
            ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        return 0;
    }

    @Override
    public void seek(long position, long timeUs) {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public long getDurationUs() {
        return 0;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        return null;
    }

}
