/*
 * Click listener whose only effect is an error-level log entry tagged AB.
 */
package com.ab.videoplayer.activities

import android.util.Log
import android.view.View

object InitClickListener : View.OnClickListener {

    override fun onClick(view: View) {
        Log.e("AB", "INIT")
    }
}
