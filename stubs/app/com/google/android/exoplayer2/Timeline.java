// Stand-in for ExoPlayer 2's Timeline: only named in Player.EventListener; this player sends none.
package com.google.android.exoplayer2;

/**
 * Empty here, while ExoPlayer's Timeline is an abstract class with window and period queries.
 */
public abstract class Timeline {
}
