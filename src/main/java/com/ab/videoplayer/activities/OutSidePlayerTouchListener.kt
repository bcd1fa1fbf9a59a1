/*
 * Maps touch gestures on the outside player screen to play/pause, brightness, volume, seeking and
 * controller visibility, acting on the activity and the shared player. Each active handler first
 * checks four activity flags (equalizer open, screen locked, sheet open, scaling) and does nothing
 * while any of them is set. Scroll gestures show a short-lived info text. Single taps toggle the
 * controller, unless the tap was already used by a button press, which is tracked through
 * activity.isButton.
 */
package com.ab.videoplayer.activities

import android.os.Handler
import android.view.View
import android.widget.TextView
import com.ab.videoplayer.R
import com.ab.videoplayer.background.PlayerService
import com.github.nisrulz.sensey.TouchTypeDetector

class OutSidePlayerTouchListener constructor(private val activity: OutSidePlayerActivity) : TouchTypeDetector.TouchTypListener {

    override fun onTwoFingerSingleTap() {

    }

    override fun onThreeFingerSingleTap() {
    }

    override fun onSwipe(swipeDirection: Int) {

    }
    override fun onDoubleTap() {
        if (activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
        } else {
            activity.playPause(null)
            // playPause marks a button press; a double tap is none, so the next tap must not be eaten.
            activity.isButton = false
        }

    }

    override fun onScroll(scrollDirection: Int) {
        if (activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
        } else {
            when (scrollDirection) {
                // Scrolling down dims and up brightens on the left side; the right side adjusts
                // volume instead.
                TouchTypeDetector.SCROLL_DIR_DOWN -> {
                    if (activity.isLeftTouch) {
                        // Each scroll event moves brightness by 0.015, clamped to 0..1, so going
                        // from 0 to full brightness takes about 67 events.
                        activity.currentBrightness = activity.currentBrightness - 0.015f
                        if (activity.currentBrightness < 0f)
                            activity.currentBrightness = 0.0f
                        activity.screenBrightness()
                        // Brightness is shown as a truncated percentage, so 0.5 shows as 50.
                        activity.findViewById<TextView>(R.id.infoText).text = "Brightness ${(activity.currentBrightness/1 * 100).toInt()}"
                    } else {
                        // The volume call changes the volume itself, and its result is the text
                        // that gets shown.
                        activity.findViewById<TextView>(R.id.infoText).text = "Volume ${activity.volume(false)}"
                    }
                }
                TouchTypeDetector.SCROLL_DIR_UP -> {
                    if (activity.isLeftTouch) {
                        activity.currentBrightness = activity.currentBrightness + 0.015f
                        if (activity.currentBrightness > 1.0f)
                            activity.currentBrightness = 1.0f
                        activity.screenBrightness()
                        activity.findViewById<TextView>(R.id.infoText).text = "Brightness ${(activity.currentBrightness/1 * 100).toInt()}"
                    } else {
                        activity.findViewById<TextView>(R.id.infoText).text = "Volume ${activity.volume(true)}"
                    }
                }
                // Horizontal scroll seeks by one second per event; left rewinds and right forwards.
                TouchTypeDetector.SCROLL_DIR_LEFT -> {
                    PlayerService.player!!.rewind(1000)
                    activity.findViewById<TextView>(R.id.infoText).text = "${activity.milliToTime(PlayerService.player!!.currentPosition())}"
                }
                TouchTypeDetector.SCROLL_DIR_RIGHT -> {
                    PlayerService.player!!.forward(1000)
                    activity.findViewById<TextView>(R.id.infoText).text = "${activity.milliToTime(PlayerService.player!!.currentPosition())}"
                }
            }
            // Moves the activity's hide deadline to hideTimeout milliseconds from now, as a single
            // tap does.
            activity.timeToHide = System.currentTimeMillis() + activity.hideTimeout
            activity.findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
            // Each scroll posts its own one-second hide to the looper of the current thread.
            Handler().postDelayed({ activity.findViewById<TextView>(R.id.infoText).visibility = View.GONE }, 1000)
        }
    }

    override fun onLongPress() {
        if (activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
        } else {

        }
    }

    override fun onSingleTap() {

        if (activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
        } else {
            // When isButton is set, this tap belongs to a button press; it is used up once and the
            // flag is cleared.
            if (activity.isButton) {
                activity.isButton = false
            } else {
                // The hide deadline is refreshed before the controller's visibility is toggled.
                activity.timeToHide = System.currentTimeMillis() + activity.hideTimeout
                if (!activity.isControllerShowing) {
                    activity.showController()
                } else {
                    activity.hideControllerInstantly()
                }
            }
        }

    }
}
