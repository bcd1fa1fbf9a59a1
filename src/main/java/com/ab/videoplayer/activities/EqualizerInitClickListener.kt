/*
 * Handles a click by writing one fixed error-level log line and doing nothing else.
 */
package com.ab.videoplayer.activities

import android.util.Log
import android.view.View

object EqualizerInitClickListener: View.OnClickListener {

    override fun onClick(p0: View?) {
        Log.e("AB", "INIT")
    }

}
