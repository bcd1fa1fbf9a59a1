/*
 * Turns gestures on the player surface into actions on the given PlayerActivity. A double tap
 * toggles play/pause, a long press opens the playlist, a single tap shows or hides the controller,
 * and scrolls seek or change brightness and volume. Each non-empty handler first checks the
 * activity's equalizer, lock, sheet and scaling flags, and returns while any of them is set.
 * Scroll feedback is written to infoText, and a TouchHideInfoRunnable hides it one second later.
 * Single taps share the isButton flag with playPause, so one tap after a button press is skipped.
 */
package com.ab.videoplayer.activities

import android.os.Handler
import android.view.View
import android.widget.TextView
import com.ab.videoplayer.R
import com.ab.videoplayer.background.PlayerService
import com.github.nisrulz.sensey.TouchTypeDetector

class PlayerTouchListener(val activity: PlayerActivity): TouchTypeDetector.TouchTypListener {

    override fun onDoubleTap() {
        if(activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
            return
        }
        activity.playPause(null)
        // playPause marks a button press; a double tap is none, so the next tap must not be eaten.
        activity.isButton = false
    }

    override fun onScroll(scrollDirection: Int) {
        // Any exception thrown while handling a scroll, such as from a null player under the !!
        // operator, is caught and discarded, so the gesture is simply dropped.
        try {
            if (activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
                return
            }
            // Up/down: brightness on the left side, volume otherwise; right/left: seek forward/backward
            when (scrollDirection) {
                TouchTypeDetector.SCROLL_DIR_RIGHT -> {
                    // Each scroll event seeks one second, then shows the new position as formatted
                    // time.
                    PlayerService.player!!.forward(1000)
                    activity.findViewById<TextView>(R.id.infoText).text =
                        activity.milliToTime(PlayerService.player?.currentPosition()!!)
                }
                TouchTypeDetector.SCROLL_DIR_LEFT -> {
                    PlayerService.player!!.rewind(1000)
                    activity.findViewById<TextView>(R.id.infoText).text =
                        activity.milliToTime(PlayerService.player?.currentPosition()!!)
                }
                TouchTypeDetector.SCROLL_DIR_UP -> {
                    if (activity.isLeftTouch) {
                        // Each step changes brightness by 0.025 and is clamped to 0..1, so 40
                        // steps cover the full range; for example, 0.99 + 0.025 is clamped to 1
                        // and shows 100.
                        activity.currentBrightness += 0.025F
                        if (activity.currentBrightness > 1F) {
                            activity.currentBrightness = 1F
                        }
                        activity.screenBrightness()
                        // Multiplying by 100 and applying toInt gives a truncated whole
                        // percentage; for example, 0.5 shows 50.
                        activity.findViewById<TextView>(R.id.infoText).text =
                            "Brightness ${(activity.currentBrightness / 1 * 100).toInt()}"
                    } else {
                        // The text shows whatever volume returns; up passes true and down passes
                        // false.
                        activity.findViewById<TextView>(R.id.infoText).text =
                            "Volume ${activity.volume(true)}"
                    }
                }
                TouchTypeDetector.SCROLL_DIR_DOWN -> {
                    if (activity.isLeftTouch) {
                        activity.currentBrightness -= 0.025F
                        if (activity.currentBrightness < 0F) {
                            activity.currentBrightness = 0F
                        }
                        activity.screenBrightness()
                        activity.findViewById<TextView>(R.id.infoText).text =
                            "Brightness ${(activity.currentBrightness / 1 * 100).toInt()}"
                    } else {
                        activity.findViewById<TextView>(R.id.infoText).text =
                            "Volume ${activity.volume(false)}"
                    }
                }
            }
            // Resets the activity's hide deadline to hideTimeout from now, the same way a single
            // tap does.
            activity.timeToHide = System.currentTimeMillis() + activity.hideTimeout
            activity.findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
            // A new runnable is posted for every scroll event, and each one hides infoText one
            // second after its own event, so the text can disappear while scrolling goes on.
            Handler().postDelayed(TouchHideInfoRunnable(this), 1000)
        }catch (ignored:Exception){}
    }

    override fun onSwipe(swipeDirection: Int) {}

    override fun onSingleTap() {
        if(activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
            return
        }
        // A tap flagged by a button press is consumed only once: the flag is cleared and the
        // controller is left as it is.
        if(activity.isButton){
            activity.isButton = false
            return
        }
        activity.timeToHide = System.currentTimeMillis() + activity.hideTimeout
        // Toggles the controller: it is shown if hidden and hidden at once if showing.
        if(!activity.isControllerShowing){
            activity.showController()
        }else{
            activity.hideControllerInstantly()
        }
    }

    override fun onLongPress() {
        if(activity.isEqualizerOpen || activity.isScreenLocked || activity.isSheetOpen || activity.isScaling) {
            return
        }
        activity.playlist(null)
    }

    override fun onTwoFingerSingleTap() {}

    override fun onThreeFingerSingleTap() {}

}
