/*
 * Turns a bass-strength value into a whole-number player setting by multiplying by 1000 and
 * rounding, so 0.5 becomes 500.
 */
package com.ab.videoplayer.activities

import com.ab.videoplayer.background.PlayerService

object BassStrengthListener : (Float) -> Unit {

    override fun invoke(bassStrength: Float) {
        PlayerService.player!!.setBassStrength(Math.round(bassStrength * 1000))
    }
}
