/*
 * Multiplies a fractional bass strength by 1000, rounds it, and hands it to the shared player.
 */
package com.ab.videoplayer.activities

import com.ab.videoplayer.background.PlayerService

object BassStrengthSetter: (Float) -> Unit{

    override fun invoke(bassStrength: Float) {
        PlayerService.player!!.setBassStrength(Math.round(1000 * bassStrength))
    }

}
