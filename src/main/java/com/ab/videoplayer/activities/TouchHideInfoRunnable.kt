/*
 * Hides the activity's infoText view when run; PlayerTouchListener posts one of these one second
 * after each scroll event to clear the feedback text.
 */
package com.ab.videoplayer.activities

import android.view.View
import android.widget.TextView
import com.ab.videoplayer.R

class TouchHideInfoRunnable(val listener: PlayerTouchListener): Runnable {

    override fun run() {
        listener.activity.findViewById<TextView>(R.id.infoText).visibility = View.GONE
    }

}
