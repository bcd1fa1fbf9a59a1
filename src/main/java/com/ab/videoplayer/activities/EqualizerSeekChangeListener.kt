/*
 * Writes the positions of the five band sliders to the matching equalizer bands of the shared
 * player. It acts only on changes the user makes, and seek bars with any other id fall through the
 * when untouched.
 */
package com.ab.videoplayer.activities

import android.widget.SeekBar
import com.ab.videoplayer.R
import com.ab.videoplayer.background.PlayerService

class EqualizerSeekChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code, as when a preset moves the sliders, must not write truncated
        // levels back over the preset's.
        if (!fromUser) return
        when (seekBar.id) {
            // This reverses the preset mapping: progress becomes MIN + (MAX-MIN)*progress/100,
            // with the multiply done before the truncating divide. For example, with MIN -1500 and
            // MAX 1500, progress 33 gives -1500 + 99000/100 = -510.
            R.id.seek1 -> PlayerService.player!!.setBandLevel(0, (PlayerService.player!!.MIN + ((PlayerService.player!!.MAX - PlayerService.player!!.MIN)) * progress / 100).toShort())
            R.id.seek2 -> PlayerService.player!!.setBandLevel(1, (PlayerService.player!!.MIN + ((PlayerService.player!!.MAX - PlayerService.player!!.MIN)) * progress / 100).toShort())
            R.id.seek3 -> PlayerService.player!!.setBandLevel(2, (PlayerService.player!!.MIN + ((PlayerService.player!!.MAX - PlayerService.player!!.MIN)) * progress / 100).toShort())
            R.id.seek4 -> PlayerService.player!!.setBandLevel(3, (PlayerService.player!!.MIN + ((PlayerService.player!!.MAX - PlayerService.player!!.MIN)) * progress / 100).toShort())
            R.id.seek5 -> PlayerService.player!!.setBandLevel(4, (PlayerService.player!!.MIN + ((PlayerService.player!!.MAX - PlayerService.player!!.MIN)) * progress / 100).toShort())
        }
    }

    /**
     * Touch start and stop need no action, because every change is applied as the progress moves.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
