/*
 * Wraps a SimpleExoPlayer bound to a PlayerView, adding BassBoost and Equalizer effects, seek and
 * volume helpers, and a PlayerEvents callback. The constructor builds the track selector and the
 * player, registers the listeners, and starts a once-a-second tick that calls updateUI. Each time
 * the player reports a new audio session id, the current bass strength and five band levels are
 * read from the live effects. The effects are then released, and new ones are built on the new
 * session and restored to those values. release() is the last call and stops the tick, the effects
 * and the player.
 */
package com.ab.videoplayer.player

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Handler
import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

/**
 * Must be constructed on a thread with a Looper, because the Handler created in the constructor
 * binds to the current thread.
 */
class Player(private val context: Context, playerView: PlayerView) {

    companion object {
        /**
         * Values passed to PlayerEvents.onSize: LANDSCAPE when the video is wider than it is tall,
         * PORTRATE otherwise.
         */
        var PORTRATE = 0
        var LANDSCAPE = 1
    }

    private val dataSourceFactory: DefaultDataSourceFactory
    /**
     * Remembered so that effects recreated for a new audio session come back enabled or disabled
     * as before.
     */
    var isBassEnable = true
    var isEqualizerEnable = true
    private val trackSelector: DefaultTrackSelector
    var player: SimpleExoPlayer
    var playerEvents: PlayerEvents? = null
    private var handler: Handler? = null
    var bassBoost: BassBoost? = null
    var equalizer: Equalizer? = null
    /**
     * Filled from the first Equalizer created and left at 0 until then; MIN and MAX are the band
     * level bounds in millibels.
     */
    var NO_OF_BANDS: Short = 0
    var MIN: Int = 0
    var MAX: Int = 0
    var BAND_RANGES: ShortArray? = null
    /**
     * Strength carried over to a new BassBoost; it starts at 0.
     */
    private var bassStrength: Short = 0
    /**
     * Saved levels for bands 0 to 4; Short.MIN_VALUE means nothing is saved, and enableEqualizer
     * skips such bands.
     */
    private var level1: Short = 0
    private var level2: Short = 0
    private var level3: Short = 0
    private var level4: Short = 0
    private var level5: Short = 0
    var preset:Short=0
    /**
     * The track selector must exist before the player, and the listeners and the tick are attached
     * only once the player is built. The first tick runs inside the constructor while playerEvents
     * is still null, so the first updateUI call comes a second later.
     */
    init {
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
        playerView.player = player
        dataSourceFactory = DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "VideoPlayer"), bandwidthMeter)
        events()
        positionEventBuilder()
        level1=Short.MIN_VALUE
        level2=Short.MIN_VALUE
        level3=Short.MIN_VALUE
        level4=Short.MIN_VALUE
        level5=Short.MIN_VALUE
    }


    private fun positionEventBuilder() {
        handler = Handler()
        updateProgress()
    }

    /**
     * Reschedules itself every 1000 ms on the handler's looper until release() removes it.
     */
    private fun updateProgress() {
        val delayMillis = 1000
        // Checked on each tick because the caller sets playerEvents after construction and
        // release() clears it.
        if (playerEvents != null)
            playerEvents!!.updateUI()
        handler!!.postDelayed({ updateProgress() }, delayMillis.toLong())
    }

    fun setPlayer(playerView: PlayerView) {
        playerView.player = player
    }

    fun setVideo(uri: Uri) {
        val audioSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        // Set before prepare so that playback starts as soon as the source is ready.
        player.playWhenReady = true
        player.prepare(audioSource)
    }

    // Disables the video renderer so only the audio is played
    fun playAudioOnly() {
        val rendererCount = player.rendererCount
        var videoIndex = -1
        // Takes the first renderer whose type is video.
        for (i in 0 until rendererCount) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                videoIndex = i
                break
            }
        }
        trackSelector.setRendererDisabled(videoIndex, true)
    }

    private fun events() {
        player.addListener(object : com.google.android.exoplayer2.Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
                Log.e("Timeline", "" + player.currentPosition)
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {

            }

            override fun onLoadingChanged(isLoading: Boolean) {

            }

            // Only the ended and ready states are forwarded; ready also passes whether playback
            // will start, so the UI can tell paused from playing.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    com.google.android.exoplayer2.Player.STATE_ENDED -> playerEvents?.ended()
                    com.google.android.exoplayer2.Player.STATE_READY -> playerEvents?.ready(playWhenReady)
                    com.google.android.exoplayer2.Player.STATE_BUFFERING -> {
                    }
                    com.google.android.exoplayer2.Player.STATE_IDLE -> {
                    }
                }

            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

            }

            override fun onPlayerError(error: ExoPlaybackException?) {

            }

            override fun onPositionDiscontinuity(reason: Int) {

            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {

            }

            override fun onSeekProcessed() {

            }
        })

        // Add Audio debugger
        player.setAudioDebugListener(object : AudioRendererEventListener {
            override fun onAudioEnabled(counters: DecoderCounters?) {

            }

            // The strength and levels must be read from the old effects before releaseSound()
            // drops them, since the new effects on the new session are restored from these saved
            // values. If the device has fewer than five bands, reading a missing band throws, and
            // the bands after it keep their earlier saved values.
            override fun onAudioSessionId(audioSessionId: Int) {
                try {
                    if (bassBoost != null) {
                        bassStrength = bassBoost!!.roundedStrength
                    }
                    if (equalizer != null) {
                        level1 = equalizer!!.getBandLevel(0.toShort())
                        level2 = equalizer!!.getBandLevel(1.toShort())
                        level3 = equalizer!!.getBandLevel(2.toShort())
                        level4 = equalizer!!.getBandLevel(3.toShort())
                        level5 = equalizer!!.getBandLevel(4.toShort())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                releaseSound()
                // Recreates both effects on the new session id with the enable flags that were in
                // force before the change.
                enableBass(isBassEnable)
                enableEqualizer(isEqualizerEnable)
                playerEvents?.soundReady()
            }

            override fun onAudioDecoderInitialized(decoderName: String?, initializedTimestampMs: Long, initializationDurationMs: Long) {

            }

            override fun onAudioInputFormatChanged(format: Format?) {

            }

            override fun onAudioSinkUnderrun(bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {

            }

            override fun onAudioDisabled(counters: DecoderCounters?) {

            }
        })

        // Add Video listener
        player.addVideoListener(object : VideoListener {
            override fun onRenderedFirstFrame() {

            }

            // Example: 1920x1080 gives LANDSCAPE, while 1080x1920 and square frames give PORTRATE;
            // unappliedRotationDegrees is not consulted.
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                if (width > height)
                    playerEvents?.onSize(Player.LANDSCAPE)
                else
                    playerEvents?.onSize(Player.PORTRATE)
            }

        })
    }

    fun playPause() {
        // Only toggles the intent to play; actual playback still depends on the player state.
        player.playWhenReady = !player.playWhenReady
    }

    fun play() {
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun volumeUp() {
        // Steps up by 0.01 per call while the volume is below 1, so about a hundred calls take it
        // from 0 to full.
        if (player.volume < 1)
            player.volume = player.volume + 0.01f
        Log.e("Volume ", "" + player.volume)
    }

    fun volumeDown() {
        // Example: 0.05 becomes 0.04, but 0.02 or lower is set straight to 0, so repeated steps
        // end exactly at silence.
        if (player.volume > 0.02f)
            player.volume = player.volume - 0.01f
        else
            player.volume = 0f
        Log.e("Volume ", "" + player.volume)
    }

    /**
     * Creates a BassBoost at priority 0 on the player's current audio session when none exists. If
     * creation fails, the field stays null and the method returns, which makes setBassStrength a
     * no-op. When strength control is unsupported, it returns before changing isBassEnable. Any
     * other exception is swallowed.
     */
    fun enableBass(enable: Boolean) {
        try {
            if (bassBoost == null) {
                try {
                    bassBoost = BassBoost(0, player.audioSessionId)
                    bassBoost!!.setStrength(0.toShort())
                } catch (e: Exception) {
                    bassBoost = null
                    return
                }
            } else {
                // An effect already in use keeps the strength it has now.
                bassStrength = bassBoost!!.roundedStrength
            }
            if (!bassBoost!!.strengthSupported) {
                return
            }
            isBassEnable = enable
            bassBoost!!.enabled = enable
            // Reapplies that strength, or on a new effect the one saved at the last session change
            // (0 before any change).
            bassBoost!!.setStrength(bassStrength)
        } catch (e: Exception) {

        }
    }

    /**
     * Creates the Equalizer on first use and records its band count and level range; if creation
     * fails, the field stays null and the method returns. Saved levels are then written to bands 0
     * to 4. If a band does not exist, the exception ends the method and the later bands stay
     * unset.
     */
    fun enableEqualizer(enable: Boolean) {
        try {
            if (equalizer == null) {
                try {
                    equalizer = Equalizer(0, player.audioSessionId)
                    NO_OF_BANDS = equalizer!!.numberOfBands
                    BAND_RANGES = equalizer!!.bandLevelRange
                    MIN = BAND_RANGES!![0].toInt()
                    MAX = BAND_RANGES!![1].toInt()
                } catch (e: Exception) {
                    equalizer = null
                    return
                }
            }

            isEqualizerEnable = enable
            equalizer!!.enabled = enable

            if (level1 > Short.MIN_VALUE) {
                equalizer!!.setBandLevel(0.toShort(), level1)
            }
            if (level2 > Short.MIN_VALUE) {
                equalizer!!.setBandLevel(1.toShort(), level2)
            }
            if (level3 > Short.MIN_VALUE) {
                equalizer!!.setBandLevel(2.toShort(), level3)
            }
            if (level4 > Short.MIN_VALUE) {
                equalizer!!.setBandLevel(3.toShort(), level4)
            }
            if (level5 > Short.MIN_VALUE) {
                equalizer!!.setBandLevel(4.toShort(), level5)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * No-op while no BassBoost exists. The value is not stored in bassStrength here, but
     * enableBass and onAudioSessionId read it back from the live effect.
     */
    fun setBassStrength(strength:Int){
        bassBoost?.setStrength(strength.toShort())
    }

    /**
     * No-op while no Equalizer exists; levels set here survive a session change because
     * onAudioSessionId reads them back from the effect.
     */
    fun setBandLevel(band: Short, level: Short) {
        equalizer?.setBandLevel(band, level)
    }

    /**
     * Frees both effects and nulls the fields, so the next enable call builds new ones.
     */
    fun releaseSound() {
        try {
            if (bassBoost != null) {
                bassBoost!!.release()
                bassBoost = null
            }
            if (equalizer != null) {
                equalizer!!.release()
                equalizer = null
            }
        } catch (e: Exception) {

        }
    }

    fun seekTo(time: Long) {
        try {
            // While the duration is unknown, ExoPlayer reports C.TIME_UNSET, a negative value, so
            // no seek happens; a time equal to the duration is also rejected.
            if (time >= 0 && time < player.duration)
                player.seekTo(time)
        } catch (e: Exception) {

        }
    }

    fun forward(duration: Long = 10000) {
        try {
            // Example with 10000 ms steps: at 45000 of 60000 it seeks to 55000, but at 52000 it
            // does nothing instead of jumping to the end.
            if (player.currentPosition < player.duration - duration)
                player.seekTo(player.currentPosition + duration)
            Log.e("Duration ", "" + player.currentPosition)
        } catch (e: Exception) {

        }
    }

    fun rewind(duration: Long = 10000) {
        try {
            // Example: at 25000 it seeks to 15000; at 8000 it stays put instead of going to 0.
            if (player.currentPosition > duration)
                player.seekTo(player.currentPosition - duration)
            Log.e("Duration ", "" + player.currentPosition)
        } catch (e: Exception) {

        }
    }

    fun currentPosition(): Long {
        return player.currentPosition
    }

    fun totalDuration(): Long {
        return player.duration
    }

    fun isPlaying(): Boolean {
        // Returns the play intent, so it stays true while buffering or after the end as long as
        // playWhenReady is set.
        return player.playWhenReady
    }

    fun getVolume(): Float {
        return player.volume
    }

    fun release() {
        // The effects are freed first, and playerEvents is cleared before the tick is removed, so
        // no further updateUI call reaches the caller; the player is released last.
        releaseSound()
        playerEvents = null
        handler?.removeCallbacksAndMessages(null)
        player.release()
    }

    /**
     * Expects the two-element frequency range from Equalizer.getBandFreqRange, in milliHertz; for
     * example, 60000 and 230000 give "60Hz to 230Hz".
     */
    fun formatBandLabel(band: IntArray): String {
        return milliHzToString(band[0]) + " to " + milliHzToString(band[1])
    }

    private fun milliHzToString(milliHz: Int): String {
        // Values under 1 Hz produce no text, values below 1 kHz show whole hertz, and higher
        // values show whole kilohertz, so 14000000 gives 14kHz and 1500000 gives 1kHz.
        return if (milliHz < 1000) "" else if (milliHz < 1000000)
            "" + milliHz / 1000 + "Hz"
        else
            "" + milliHz / 1000000 + "kHz"
    }

    /**
     * Callbacks to the UI: soundReady after the effects are rebuilt for a new audio session,
     * onSize with PORTRATE or LANDSCAPE, updateUI once a second, and ended and ready from state
     * changes.
     */
    interface PlayerEvents {
        fun soundReady()
        fun onSize(rotation: Int)
        fun updateUI()
        fun ended()
        fun ready(playWhenReady: Boolean)
    }
}
