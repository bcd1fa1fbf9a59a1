// Stand-in for ExoPlayer 2's ExtractorOutput: only named in Extractor.init.
package com.google.android.exoplayer2.extractor;

/**
 * Declares no methods, unlike ExoPlayer's, which takes tracks and the seek map.
 */
public interface ExtractorOutput {
}
