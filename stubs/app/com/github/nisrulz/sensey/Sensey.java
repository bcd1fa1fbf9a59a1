// Stand-in for Sensey's Sensey: the entry point for touch-type detection; the touch events the
// activity passes to setupDispatchTouchEvent go to the current TouchTypeDetector.
package com.github.nisrulz.sensey;

import android.content.Context;
import android.view.MotionEvent;

public final class Sensey {
    private static final Sensey INSTANCE = new Sensey();

    private TouchTypeDetector touchTypeDetector;

    private Sensey() {
    }

    public static Sensey getInstance() {
        return INSTANCE;
    }

    /** Nothing to set up: touch detection needs no sensor service. */
    public void init(Context context) {
    }

    /**
     * Replaces any earlier detection. Call on a thread with a looper (long presses are timed on
     * it).
     */
    public void startTouchTypeDetection(Context context, TouchTypeDetector.TouchTypListener listener) {
        touchTypeDetector = new TouchTypeDetector(context, listener);
    }

    /** Feeds one touch event to the detection, if one was started. */
    public void setupDispatchTouchEvent(MotionEvent event) {
        if (touchTypeDetector != null) {
            touchTypeDetector.onTouchEvent(event);
        }
    }
}
