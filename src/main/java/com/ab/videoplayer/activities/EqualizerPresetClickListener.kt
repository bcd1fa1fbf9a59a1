/*
 * Applies an equalizer preset to the shared player, then brings the view's five band seek bars and
 * bass gauge into line with the values the equalizer now reports. Each band level is read back
 * after the preset is applied, so the bars show the levels the preset actually produced.
 */
package com.ab.videoplayer.activities

import android.view.View
import com.ab.videoplayer.R
import com.ab.videoplayer.background.PlayerService
import com.ab.videoplayer.utils.VerticalSeekBar
import com.tenclouds.gaugeseekbar.GaugeSeekBar

class EqualizerPresetClickListener (private val preset: Int, private val view: View): View.OnClickListener {

    override fun onClick(p0: View?) {
        // This must run first, because the band and bass reads below depend on the preset having
        // already changed the equalizer.
        PlayerService.player!!.equalizer!!.usePreset(preset.toShort())
        // Band levels are mapped from the MIN..MAX range to a 0..100 seek bar progress
        val scaledLevel1 = (PlayerService.player?.equalizer?.getBandLevel(0)!! - PlayerService.player?.MIN!!) * 100
        // For example, with MIN -1500 and MAX 1500, a band level of 300 gives (300 + 1500) * 100 /
        // 3000 = 60.
        val progress1 = scaledLevel1 / (PlayerService.player?.MAX!! - PlayerService.player?.MIN!!)
        val scaledLevel2 = (PlayerService.player?.equalizer?.getBandLevel(1)!! - PlayerService.player?.MIN!!) * 100
        val progress2 = scaledLevel2 / (PlayerService.player?.MAX!! - PlayerService.player?.MIN!!)
        val scaledLevel3 = (PlayerService.player?.equalizer?.getBandLevel(2)!! - PlayerService.player?.MIN!!) * 100
        val progress3 = scaledLevel3 / (PlayerService.player?.MAX!! - PlayerService.player?.MIN!!)
        val scaledLevel4 = (PlayerService.player?.equalizer?.getBandLevel(3)!! - PlayerService.player?.MIN!!) * 100
        val progress4 = scaledLevel4 / (PlayerService.player?.MAX!! - PlayerService.player?.MIN!!)
        val scaledLevel5 = (PlayerService.player?.equalizer?.getBandLevel(4)!! - PlayerService.player?.MIN!!) * 100
        val progress5 = scaledLevel5 / (PlayerService.player?.MAX!! - PlayerService.player?.MIN!!)
        // The seek bars are matched to bands by position: seek1 shows band 0, and so on through
        // seek5 showing band 4.
        view.findViewById<VerticalSeekBar>(R.id.seek1).progress = progress1
        view.findViewById<VerticalSeekBar>(R.id.seek2).progress = progress2
        view.findViewById<VerticalSeekBar>(R.id.seek3).progress = progress3
        view.findViewById<VerticalSeekBar>(R.id.seek4).progress = progress4
        view.findViewById<VerticalSeekBar>(R.id.seek5).progress = progress5
        // Bass strength is stored multiplied by 1000 (see BassStrengthSetter), so dividing by 1000
        // gives the gauge's fractional progress; for example, 500 becomes 0.5.
        view.findViewById<GaugeSeekBar>(R.id.seek6).progress = PlayerService.player?.bassBoost?.roundedStrength!!.toFloat() / 1000
    }

}
