// Stand-in, for Robolectric runs only, for the device's bass boost engine behind
// android.media.audiofx.BassBoost, which the host does not have.
package com.ab.videoplayer.host;

import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Shadow of BassBoost that acts as an engine supporting strength, kept from 0 to 1000 (0 at
 * first). Robolectric has no shadow of its own for BassBoost; without this one, the real
 * constructor asks the effect whether strength is supported and gets no answer.
 *
 * <p>It extends ShadowAudioEffect, so setEnabled/getEnabled and release, which BassBoost
 * inherits from AudioEffect, keep their state through that shadow.
 */
@Implements(BassBoost.class)
public class ShadowBassBoost extends ShadowAudioEffect {

    private static final short MIN_STRENGTH = 0;
    private static final short MAX_STRENGTH = 1000;

    private short strength = 0;

    /**
     * Replaces BassBoost's own constructor body, which queries the native effect. AudioEffect's
     * constructor still runs before it.
     */
    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        strength = 0;
    }

    @Implementation
    protected boolean getStrengthSupported() {
        return true;
    }

    /**
     * @throws IllegalArgumentException for a strength outside 0..1000, as the device reports
     *                                  a bad value
     */
    @Implementation
    protected void setStrength(short strength) {
        if (strength < MIN_STRENGTH || strength > MAX_STRENGTH) {
            throw new IllegalArgumentException("AudioEffect: bad parameter value");
        }
        this.strength = strength;
    }

    @Implementation
    protected short getRoundedStrength() {
        // Returns the set value unchanged, while a device engine may round it to the steps it
        // supports.
        return strength;
    }
}
