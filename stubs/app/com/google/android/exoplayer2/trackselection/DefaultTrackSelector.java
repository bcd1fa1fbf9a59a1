// Stand-in for ExoPlayer 2's DefaultTrackSelector: keeps which renderers are disabled and tells
// its SimpleExoPlayer when that changes (renderer 0 is video, 1 is audio).
package com.google.android.exoplayer2.trackselection;

import java.util.HashSet;
import java.util.Set;

public class DefaultTrackSelector {
    private final Set<Integer> disabledRenderers = new HashSet<>();
    /**
     * ExoPlayer's DefaultTrackSelector has no such listener; here it lets the player apply
     * renderer changes at once.
     */
    private Runnable changeListener;

    /** There is one track per renderer, so the factory is not used. */
    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }

    /** A negative index (no such renderer) changes nothing. */
    public void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (rendererIndex < 0) {
            return;
        }
        boolean changed = disabled
                ? disabledRenderers.add(rendererIndex)
                : disabledRenderers.remove(rendererIndex);
        if (changed && changeListener != null) {
            changeListener.run();
        }
    }

    public boolean getRendererDisabled(int rendererIndex) {
        return disabledRenderers.contains(rendererIndex);
    }

    /** Set by the player that uses this selector; null detaches it. */
    public void setRendererChangeListener(Runnable listener) {
        changeListener = listener;
    }
}
