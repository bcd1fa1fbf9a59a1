/*
 * Shared constants: two integer mode values, and string constants whose values match their names,
 * for background play, overlay size, device id, repeat, next song and bass settings.
 */
package com.ab.videoplayer.database;

public class AppStatics {

    public static final int NO_CONTROLS = 0;
    public static final int WITH_CONTROLS = 1;
    public static final String BACKGROUND_PLAY = "BACKGROUND_PLAY";
    public static final String OVERLAY_SIZE = "OVERLAY_SIZE";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String REPEAT = "REPEAT";
    public static final String PLAY_NEXT_SONG = "PLAY_NEXT_SONG";
    public static final String BASS_STRENGTH = "BASS_STRENGTH";
    public static final String BASS_ENABLED = "BASS_ENABLED";
}
