package com.ab.videoplayer.activities

import android.widget.SeekBar
import com.ab.videoplayer.R
import com.ab.videoplayer.background.PlayerService

/**
 * One listener serves all five band sliders; the slider id picks the band index 0..4.
 */
class EqualizerSeekChangeListener: SeekBar.OnSeekBarChangeListener {

    // Maps the 0..100 progress back to a band level within MIN..MAX
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Sliders with any other id fall through and change nothing.
        when(seekBar.id){
            R.id.seek1 -> {
                val bandLevel =
                    (PlayerService.player?.MIN!! + ((PlayerService.player?.MAX!! - PlayerService.player?.MIN!!) * progress / 100)).toShort()
                PlayerService.player!!.setBandLevel(0, bandLevel)
            }
            R.id.seek2 -> {
                val bandLevel =
                    (PlayerService.player?.MIN!! + ((PlayerService.player?.MAX!! - PlayerService.player?.MIN!!) * progress / 100)).toShort()
                PlayerService.player!!.setBandLevel(1, bandLevel)
            }
            R.id.seek3 -> {
                val bandLevel =
                    (PlayerService.player?.MIN!! + ((PlayerService.player?.MAX!! - PlayerService.player?.MIN!!) * progress / 100)).toShort()
                PlayerService.player!!.setBandLevel(2, bandLevel)
            }
            R.id.seek4 -> {
                val bandLevel =
                    (PlayerService.player?.MIN!! + ((PlayerService.player?.MAX!! - PlayerService.player?.MIN!!) * progress / 100)).toShort()
                PlayerService.player!!.setBandLevel(3, bandLevel)
            }
            R.id.seek5 -> {
                val bandLevel =
                    (PlayerService.player?.MIN!! + ((PlayerService.player?.MAX!! - PlayerService.player?.MIN!!) * progress / 100)).toShort()
                PlayerService.player!!.setBandLevel(4, bandLevel)
            }
        }
    }


    override fun onStartTrackingTouch(p0: SeekBar?) {}

    override fun onStopTrackingTouch(p0: SeekBar?) {}

}
