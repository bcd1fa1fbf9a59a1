// Stand-in for ExoPlayer 2's ExoPlaybackException: the error SimpleExoPlayer reports when the
// media cannot be opened or MediaPlayer fails.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * ExoPlayer's own exception is built through static factories and carries a type; this stub
     * has neither.
     */
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
