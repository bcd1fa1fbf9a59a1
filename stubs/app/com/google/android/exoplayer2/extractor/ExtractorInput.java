// Stand-in for ExoPlayer 2's ExtractorInput: only named in Extractor's methods.
package com.google.android.exoplayer2.extractor;

/**
 * Declares no methods, unlike ExoPlayer's, which reads, skips and peeks at the input.
 */
public interface ExtractorInput {
}
