/*
 * Applies one equalizer preset to the shared player when its view is clicked. It then reads back
 * the five band levels and the bass-boost strength, and moves the sliders under rootView to match
 * the preset.
 */
package com.ab.videoplayer.activities

import android.view.View
import com.ab.videoplayer.R
import com.ab.videoplayer.background.PlayerService
import com.ab.videoplayer.utils.VerticalSeekBar
import com.tenclouds.gaugeseekbar.GaugeSeekBar

class EqualizerPresetListener constructor(private val presetIndex: Int, private val rootView: View) : View.OnClickListener {

    override fun onClick(view: View) {
        PlayerService.player!!.equalizer!!.usePreset(presetIndex.toShort())

        // Each band level maps onto 0..100 between the player's MIN and MAX, using integer
        // division. For example, with MIN -1500 and MAX 1500, a level of 0 gives 1500*100/3000 =
        // 50.
        val seek1 = (((PlayerService.player!!.equalizer!!.getBandLevel(0) - PlayerService.player!!.MIN) * 100) / (PlayerService.player!!.MAX - PlayerService.player!!.MIN))
        val seek2 = (((PlayerService.player!!.equalizer!!.getBandLevel(1) - PlayerService.player!!.MIN) * 100) / (PlayerService.player!!.MAX - PlayerService.player!!.MIN))
        val seek3 = (((PlayerService.player!!.equalizer!!.getBandLevel(2) - PlayerService.player!!.MIN) * 100) / (PlayerService.player!!.MAX - PlayerService.player!!.MIN))
        val seek4 = (((PlayerService.player!!.equalizer!!.getBandLevel(3) - PlayerService.player!!.MIN) * 100) / (PlayerService.player!!.MAX - PlayerService.player!!.MIN))
        val seek5 = (((PlayerService.player!!.equalizer!!.getBandLevel(4) - PlayerService.player!!.MIN) * 100) / (PlayerService.player!!.MAX - PlayerService.player!!.MIN))

        // These progress changes come from code rather than the user, so
        // EqualizerSeekChangeListener does not write them back to the player.
        rootView.findViewById<VerticalSeekBar>(R.id.seek1).progress = seek1
        rootView.findViewById<VerticalSeekBar>(R.id.seek2).progress = seek2
        rootView.findViewById<VerticalSeekBar>(R.id.seek3).progress = seek3
        rootView.findViewById<VerticalSeekBar>(R.id.seek4).progress = seek4
        rootView.findViewById<VerticalSeekBar>(R.id.seek5).progress = seek5
        // Dividing by 1000 reverses the scaling in BassStrengthListener, so a strength of 500 sets
        // the gauge to 0.5.
        rootView.findViewById<GaugeSeekBar>(R.id.seek6).setProgress((PlayerService.player!!.bassBoost!!.roundedStrength.toFloat() / 1000))

    }
}
