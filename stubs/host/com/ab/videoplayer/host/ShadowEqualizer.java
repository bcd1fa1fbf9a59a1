// Stand-in, for Robolectric runs only, for the device's five-band equalizer engine behind
// android.media.audiofx.Equalizer, which the host does not have.
package com.ab.videoplayer.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Shadow of Equalizer that acts as a five-band engine with levels from -1500 to 1500 mB and the
 * ten stock Android presets. Robolectric's own ShadowEqualizer reports a level range of [0, 0],
 * no presets, and throws on reading a level never set; this one replaces it when listed in
 * robolectric.properties.
 *
 * <p>Band levels start at 0 and the current preset at 3 (Flat), which has those levels; setting a
 * band level by hand makes the current preset -1 (custom). Frequencies are in milliHertz, as
 * Android reports them.
 *
 * <p>It extends ShadowAudioEffect, as Robolectric's ShadowEqualizer does, so setEnabled/getEnabled
 * and release, which Equalizer inherits from AudioEffect, keep their state through that shadow.
 */
@Implements(Equalizer.class)
public class ShadowEqualizer extends ShadowAudioEffect {

    private static final short NUMBER_OF_BANDS = 5;
    private static final short MIN_LEVEL = -1500;
    private static final short MAX_LEVEL = 1500;
    private static final short PRESET_CUSTOM = -1;
    private static final short PRESET_FLAT = 3;

    /** Lower and upper edge of each band, in milliHertz. */
    private static final int[][] BAND_FREQ_RANGES = {
            {30000, 120000},
            {120000, 460000},
            {460000, 1800000},
            {1800000, 7000000},
            {7000000, 20000000},
    };

    /** Centre frequency of each band, in milliHertz. */
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};

    /** Preset names, in preset-number order. */
    private static final String[] PRESET_NAMES = {
            "Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock",
    };

    /** Band levels in mB each preset sets, one row per preset. */
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300},
            {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0},
            {300, 0, 0, 200, -100},
            {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300},
            {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500},
    };

    private final short[] bandLevels = new short[NUMBER_OF_BANDS];
    private short currentPreset = PRESET_FLAT;

    /**
     * Replaces Equalizer's own constructor body, which queries the native effect for its bands
     * and preset names. AudioEffect's constructor still runs before it.
     */
    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        for (int i = 0; i < NUMBER_OF_BANDS; i++) {
            bandLevels[i] = 0;
        }
        currentPreset = PRESET_FLAT;
    }

    @Implementation
    protected short getNumberOfBands() {
        // This is always five here, while a device engine reports its own band count.
        return NUMBER_OF_BANDS;
    }

    /**
     * @return {min, max} band level in millibels
     */
    @Implementation
    protected short[] getBandLevelRange() {
        // This range is fixed in this stub. On a device, the engine reports its own range.
        return new short[] {MIN_LEVEL, MAX_LEVEL};
    }

    /**
     * @throws IllegalArgumentException for a band outside 0..4 or a level outside the range, as
     *                                  the device reports a bad value
     */
    @Implementation
    protected void setBandLevel(short band, short level) {
        checkBand(band);
        if (level < MIN_LEVEL || level > MAX_LEVEL) {
            throw new IllegalArgumentException("AudioEffect: bad parameter value");
        }
        bandLevels[band] = level;
        currentPreset = PRESET_CUSTOM;
    }

    @Implementation
    protected short getBandLevel(short band) {
        checkBand(band);
        return bandLevels[band];
    }

    @Implementation
    protected int getCenterFreq(short band) {
        checkBand(band);
        return CENTER_FREQS[band];
    }

    /**
     * @return {lower, upper} edge of the band in milliHertz
     */
    @Implementation
    protected int[] getBandFreqRange(short band) {
        checkBand(band);
        return new int[] {BAND_FREQ_RANGES[band][0], BAND_FREQ_RANGES[band][1]};
    }

    @Implementation
    protected short getNumberOfPresets() {
        return (short) PRESET_NAMES.length;
    }

    /**
     * @return the preset's name, or "" for a preset number out of range, as Equalizer does
     */
    @Implementation
    protected String getPresetName(short preset) {
        if (preset >= 0 && preset < PRESET_NAMES.length) {
            return PRESET_NAMES[preset];
        }
        return "";
    }

    /**
     * Sets all five band levels from the preset's row.
     *
     * @throws IllegalArgumentException for a preset number out of range
     */
    @Implementation
    protected void usePreset(short preset) {
        if (preset < 0 || preset >= PRESET_LEVELS.length) {
            throw new IllegalArgumentException("AudioEffect: bad parameter value");
        }
        // The levels come from this stub's table. On a device, each engine defines its own presets
        // and their levels.
        System.arraycopy(PRESET_LEVELS[preset], 0, bandLevels, 0, NUMBER_OF_BANDS);
        currentPreset = preset;
    }

    /**
     * @return the last preset used, 3 (Flat) at first, or -1 after a band level was set by hand
     */
    @Implementation
    protected short getCurrentPreset() {
        return currentPreset;
    }

    private static void checkBand(short band) {
        if (band < 0 || band >= NUMBER_OF_BANDS) {
            throw new IllegalArgumentException("AudioEffect: bad parameter value");
        }
    }
}
