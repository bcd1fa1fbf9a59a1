/*
 * Runs the full-screen video screen for a video opened from another app, or reattaches to a video
 * the shared player is already playing. onCreate picks the theme, attaches the shared player held
 * by PlayerService to this screen's PlayerView and starts that service. The player then calls back
 * through Player.PlayerEvents: ready fills the labels and seek bar, updateUI moves them, ended
 * applies the repeat mode and onSize can switch to landscape. Button handlers push the timeToHide
 * deadline forward, and a self-reposting check in hideController hides the controls once the
 * deadline passes. Flags shared between handlers (lock, equalizer open, pinch in progress,
 * left-half touch) gate what later touches and back presses do.
 */
package com.ab.videoplayer.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.ab.videoplayer.R
import com.ab.videoplayer.background.BackgroundPlayer
import com.ab.videoplayer.background.PlayerService
import com.ab.videoplayer.player.Player
import com.ab.videoplayer.utils.Helper
import com.ab.videoplayer.utils.VerticalSeekBar
import com.github.nisrulz.sensey.Sensey
import com.github.nisrulz.sensey.TouchTypeDetector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.pixplicity.easyprefs.library.Prefs
import com.tenclouds.gaugeseekbar.GaugeSeekBar

import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

class OutSidePlayerActivity : AppCompatActivity(), Player.PlayerEvents {
    /**
     * Volume kept as a percentage of the music stream's maximum, 0 to 100, not in stream steps;
     * for example 7 of 15 steps reads as about 46.7.
     */
    private var currentVolume = 0f
    private lateinit var audioManager: AudioManager
    private var scaleTypeInt = 0
    /**
     * Request code for the storage-write permission asked for by snapshot.
     */
    private val PERMISSION_CODE = 10
    /**
     * Request code for the overlay-permission settings screen opened by bgPlay.
     */
    private val PERMISSIONS_ON_SCREEN_PLAYER = 32
    /**
     * Window brightness applied by screenBrightness, where 1.0 is full brightness.
     */
    var currentBrightness = 1.0f
    /**
     * Milliseconds the controls stay up after the last interaction that sets timeToHide.
     */
    var hideTimeout: Long = 3000
    /**
     * Wall-clock deadline in milliseconds after which hideController may hide the controls; button
     * handlers and showController move it to now plus hideTimeout.
     */
    var timeToHide: Long = 0
    var isControllerShowing = false
    var isButton = false
    var isSheetOpen = false
    var isScreenLocked = false
    var isEqualizerOpen = false
    var isLeftTouch = false
    var isScaling = false
    private lateinit var videoSurfaceView: View
    private lateinit var mScaleGestureDetector: ScaleGestureDetector

    /**
     * Finishes this activity and every activity below it with the same affinity when the close-all
     * broadcast registered in onCreate arrives.
     */
    var stopAllReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            ActivityCompat.finishAffinity(this@OutSidePlayerActivity)
        }
    }
    /**
     * Built once with this activity and handed to Sensey in onCreate; dispatchTouchEvent feeds it
     * every touch.
     */
    private val touchTypListener: TouchTypeDetector.TouchTypListener = OutSidePlayerTouchListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored theme is applied before super.onCreate and setContentView, as it has to be
        // for the inflated views to use it; -1 means no theme was saved, so the default dark green
        // one is used.
        val theme = Prefs.getInt("theme", -1)
        if (theme == -1) {
            setTheme(R.style.AppTheme_No_DarkLightGreen)
        } else {
            setTheme(theme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Stops the floating background player service if it reports running, so only this screen
        // drives playback.
        if (BackgroundPlayer.isRunning){
            stopService(Intent(this,BackgroundPlayer::class.java))
        }
        // The shared activity_player layout is reused, so the playlist button is hidden and the
        // previous and next buttons are given rewind and forward icons.
        findViewById<ImageView>(R.id.playlistB).visibility = View.GONE
        findViewById<ImageView>(R.id.back).setImageResource(R.drawable.ic_rewind_b)
        findViewById<ImageView>(R.id.next).setImageResource(R.drawable.ic_forword_b)
        var intentFilter = IntentFilter()
        intentFilter.addAction("com.ab.hdvideoplayer.close.all")
        // Registered before any early finish below, so the unregister in onDestroy always has a
        // matching registration.
        registerReceiver(stopAllReceiver, intentFilter)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Converts the stream's current step into a percentage, e.g. step 9 of 15 gives 60.
        currentVolume =
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100

        var uri: Uri? = null
        try {
            uri = intent.data
        } catch (e: Exception) {
        }
        // Without a URI the screen can only reattach to a player that exists and is playing; in
        // every other case it shows a message and closes.
        if (uri == null) {
            if (PlayerService.player == null) {
                Toast.makeText(this, "Video Not Found", Toast.LENGTH_SHORT).show()
                finish()
                return
            } else if (!PlayerService.player!!.isPlaying()) {
                Toast.makeText(this, "Video Not Found", Toast.LENGTH_SHORT).show()
                finish()
                return
            } else {
                PlayerService.player!!.setPlayer(findViewById(R.id.playerView))
                ready(PlayerService.player!!.isPlaying())
            }
        } else {
            // With a URI the shared player is created on first use, or moved onto this screen's
            // view, and the URI is stored in the service before loading, because ready, ended and
            // the notification read it from there.
            if (PlayerService.player == null) {
                PlayerService.player = Player(this, findViewById(R.id.playerView))
            } else {
                PlayerService.player!!.setPlayer(findViewById(R.id.playerView))
            }
            PlayerService.videoUri = uri
            PlayerService.player!!.setVideo(PlayerService.videoUri!!)
        }
        // The service is started only now that there is a player for its notification, in the
        // foreground on O and later. On those versions a plain startService from a context that
        // may go to the background can be refused.
        if (!PlayerService.isRunning) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                startForegroundService(Intent(this, PlayerService::class.java))
            else
                startService(Intent(this, PlayerService::class.java))
        }
        // Routes the player's callbacks to this activity and marks the session as video opened
        // from outside.
        PlayerService.player!!.playerEvents = this
        PlayerService.audioVideo = false
        PlayerService.isOutSide = true
        // Kept so the pinch detector and the scale button can zoom the video surface itself, and
        // snapshot can read its pixels.
        videoSurfaceView = findViewById<PlayerView>(R.id.playerView).videoSurfaceView
        Sensey.getInstance().startTouchTypeDetection(this, touchTypListener)
        initGestures()
        setupEqualizerUI()
        // Repeat is reset to off on every launch and the repeat icon is set to match.
        PlayerService.isRepeat = PlayerService.REPEATOFF
        if (PlayerService.isRepeat == PlayerService.REPEATOFF) {
            (findViewById<LinearLayout>(R.id.repeat).getChildAt(0) as ImageView)
                .setImageResource(R.drawable.ic_repeat_disable)
        } else if (PlayerService.isRepeat == PlayerService.REPEATONE) {
            (findViewById<LinearLayout>(R.id.repeat).getChildAt(0) as ImageView)
                .setImageResource(R.drawable.ic_repeat_one)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(stopAllReceiver)
    }

    /**
     * Called by the player when media is ready; fills the title, duration and seek bar, sets the
     * play or pause icon and the animated icon, then starts the auto-hide check.
     */
    override fun ready(playWhenReady: Boolean) {
        try {
            try {
                // The title is the last path segment of the URI text, URL-decoded, so a URI ending
                // in My%20Clip.mp4 shows as My Clip.mp4; any decoding failure shows Unknown.
                val s: String? = URLDecoder.decode(File(PlayerService.videoUri.toString()).name, "UTF-8")
                if (s == null) {
                    findViewById<TextView>(R.id.mediaName).text = "Unknown"
                } else {
                    findViewById<TextView>(R.id.mediaName).text = s
                }
            } catch (e: Exception) {
                findViewById<TextView>(R.id.mediaName).text = "Unknown"
            }
            findViewById<TextView>(R.id.totalTime).text =
                milliToTime(PlayerService.player!!.totalDuration())
            findViewById<TextView>(R.id.infoText).visibility = View.GONE
            // The seek bar works in milliseconds: its maximum is the total duration and its
            // progress the current position.
            findViewById<SeekBar>(R.id.seekBar).max =
                PlayerService.player!!.totalDuration().toInt()
            findViewById<SeekBar>(R.id.seekBar).progress =
                PlayerService.player!!.currentPosition().toInt()
            findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only drags by the user seek; updateUI also sets progress, and without this
                    // check each of those updates would seek the player.
                    if (!fromUser) return
                    PlayerService.player!!.seekTo(findViewById<SeekBar>(R.id.seekBar).progress.toLong())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
            if (playWhenReady) {
                findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.ic_pause_b)
                (findViewById<LinearLayout>(R.id.animation).getChildAt(0) as GifImageView)
                    .setImageResource(R.drawable.bg_audio)
            } else {
                findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.ic_play_b)
                (findViewById<LinearLayout>(R.id.animation).getChildAt(0) as GifImageView)
                    .setImageResource(R.drawable.bg_audio_stop)
            }
            hideController()
        } catch (e: Exception) {
            Log.e("TAG", "j")
            e.printStackTrace()
        }
        // Sent whether or not the UI update above succeeded.
        sendBroadcast(Intent("Update_Notification"))
    }

    /**
     * Rebuilds the equalizer panel, since initEqualizer leaves it empty while the player's
     * equalizer or bass boost is still null.
     */
    override fun soundReady() {
        setupEqualizerUI()
    }

    override fun ended() {
        // REPEATONE replays the same URI. REPEATOFF ends playback and the service. Any other
        // value leaves the screen open and idle.
        if (PlayerService.isRepeat == PlayerService.REPEATONE) {
            PlayerService.player!!.setVideo(PlayerService.videoUri!!)
        } else if (PlayerService.isRepeat == PlayerService.REPEATOFF) {
            stopService(Intent(this, PlayerService::class.java))
            finish()
        }
    }

    /**
     * Only a landscape report changes anything: the screen is locked to sensor landscape, the
     * shared flag is set and the equalizer is rebuilt from its landscape layout.
     */
    override fun onSize(rotation: Int) {
        if (rotation == Player.LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            PlayerService.isLandScape = true
            setupEqualizerUI()
        }
    }

    /**
     * Copies the current position into the time label and seek bar; failures are ignored so a
     * missing view or player does not interrupt playback.
     */
    override fun updateUI() {
        try {
            findViewById<TextView>(R.id.currentTime).text =
                milliToTime(PlayerService.player!!.currentPosition())
            findViewById<SeekBar>(R.id.seekBar).progress =
                PlayerService.player!!.currentPosition().toInt()
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        // The back key first closes an open equalizer, then, while locked, only flashes a
        // one-second notice; otherwise it returns to MainActivity, reusing its instance if it
        // exists.
        if (isEqualizerOpen)
            hideEqualizer()
        else if (isScreenLocked) {
            findViewById<TextView>(R.id.infoText).text = "Unlock The Screen First"
            findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
            Handler().postDelayed({
                findViewById<TextView>(R.id.infoText).visibility = View.GONE
            }, 1000)
        } else {
            // The playback service keeps running only when something is playing and background
            // play is enabled; otherwise it is stopped as the screen closes.
            if (PlayerService.player!!.isPlaying() && Prefs.getBoolean("isBackgroundPlay", false)) {
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
                finish()
            } else {
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
                stopService(Intent(this, PlayerService::class.java))
                finish()
            }
        }

    }

    /**
     * Splits milliseconds into fields and drops the hour field when it is zero: 3725000 gives
     * 01:02:05, while 65000 gives 01:05. Hours are taken modulo 24.
     */
    fun milliToTime(millis: Long): String {
        var seconds: Long = millis / 1000
        val sec = seconds % 60
        seconds = millis / 60000
        val min = seconds % 60
        seconds = millis / 3600000
        val hour = seconds % 24
        return if (hour != 0L) {
            String.format("%02d:%02d:%02d", hour, min, sec)
        } else {
            String.format("%02d:%02d", min, sec)
        }
    }

    /**
     * Pinch zoom for the video surface; it sets the activity-wide isScaling flag while a pinch is
     * running.
     */
    private inner class ScaleListener(vsv: View) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var videoSurfaceView: View = vsv
        /**
         * Each pinch step scales the view's current zoom, which the scale button resets to 1x. The
         * clamp below keeps it between 0.1x and 10x, so for example 8x pinched by 1.5 is held at
         * 10x.
         */
        private var mScaleFactor = videoSurfaceView.getScaleX()

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            isScaling = true
            return super.onScaleBegin(detector)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            isScaling = false
            super.onScaleEnd(detector)
        }

        /**
         * Returning true makes the detector report each step's factor relative to the previous
         * event, which is why the factor is multiplied onto the current scaleX rather than onto
         * the value at pinch start. While locked or while isSheetOpen is set, the pinch is
         * consumed but the zoom does not change.
         */
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            isScaling = true
            if (!isScreenLocked&&!isSheetOpen) {
                mScaleFactor = videoSurfaceView.scaleX * scaleGestureDetector.getScaleFactor()
                // Don't let the object get too small or too large.
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f))
                videoSurfaceView.scaleX = mScaleFactor
                videoSurfaceView.scaleY = mScaleFactor
                return true
            }
            return true
        }
    }

    /**
     * Cycles through five resize modes, 0 to 4 and back to 0, resetting any pinch zoom to 1x each
     * time and flashing the name of the mode just applied for one second.
     */
    fun scale(view: View?) {
        isButton = true
        var message = "Fit"
        when (scaleTypeInt) {
            0 -> {
                (findViewById<PlayerView>(R.id.playerView)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                findViewById<ImageView>(R.id.scale).setImageResource(R.drawable.ic_crop)
                videoSurfaceView.scaleX = 1f
                videoSurfaceView.scaleY = 1f
                message = "FIT"
                scaleTypeInt += 1
            }
            1 -> {
                (findViewById<PlayerView>(R.id.playerView)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
                findViewById<ImageView>(R.id.scale).setImageResource(R.drawable.ic_stretch)
                videoSurfaceView.scaleX = 1f
                videoSurfaceView.scaleY = 1f
                message = "CROP"
                scaleTypeInt += 1

            }
            2 -> {
                (findViewById<PlayerView>(R.id.playerView)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
                findViewById<ImageView>(R.id.scale).setImageResource(R.drawable.ic_fix_height)
                videoSurfaceView.scaleX = 1f
                videoSurfaceView.scaleY = 1f
                message = "STRETCH"
                scaleTypeInt += 1

            }
            3 -> {
                (findViewById<PlayerView>(R.id.playerView)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT)
                findViewById<ImageView>(R.id.scale).setImageResource(R.drawable.ic_fix_width)
                videoSurfaceView.scaleX = 1f
                videoSurfaceView.scaleY = 1f
                message = "FIT HEIGHT"
                scaleTypeInt += 1
            }
            4 -> {
                (findViewById<PlayerView>(R.id.playerView)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
                findViewById<ImageView>(R.id.scale).setImageResource(R.drawable.ic_fit_screen)
                videoSurfaceView.scaleX = 1f
                videoSurfaceView.scaleY = 1f
                message = "FIT WIDTH"
                scaleTypeInt = 0
            }
        }
        findViewById<TextView>(R.id.infoText).text = message
        findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
        Handler().postDelayed({
            findViewById<TextView>(R.id.infoText).visibility = View.GONE
        }, 1000)
    }

    /**
     * Flips the stored background-play preference that onBackPressed reads, and shows the new
     * state for one second.
     */
    fun backgroundPlay(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        Prefs.putBoolean("isBackgroundPlay", !Prefs.getBoolean("isBackgroundPlay", false))
        timeToHide = System.currentTimeMillis() + hideTimeout
        findViewById<TextView>(R.id.infoText).text =
            if (Prefs.getBoolean("isBackgroundPlay", false)) {
                "Background Play Enabled"
            } else "Background Play Disabled"
        findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
        Handler().postDelayed({
            findViewById<TextView>(R.id.infoText).visibility = View.GONE
        }, 1000)
    }

    /**
     * Toggles playback and sets the icon from the player's state after the toggle.
     */
    fun playPause(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        PlayerService.player!!.playPause()
        if (PlayerService.player!!.isPlaying()) {
            findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.ic_pause_b)
        } else {
            findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.ic_play_b)
        }
    }

    /**
     * Skips forward and flashes the position reached after the skip, followed by the +10 label.
     */
    fun nextSong(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        PlayerService.player!!.forward()
        findViewById<TextView>(R.id.infoText).text =
            milliToTime(PlayerService.player!!.currentPosition()) + "[+10]"
        findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
        Handler().postDelayed({
            findViewById<TextView>(R.id.infoText).visibility = View.GONE
        }, 1000)
    }

    fun equalizer(view: View?) {
        isButton = true
        showEqualizer()
    }

    /**
     * Skips back and flashes the position reached after the skip, followed by the -10 label.
     */
    fun backSong(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        PlayerService.player!!.rewind()
        findViewById<TextView>(R.id.infoText).text =
            milliToTime(PlayerService.player!!.currentPosition()) + "[-10]"
        findViewById<TextView>(R.id.infoText).visibility = View.VISIBLE
        Handler().postDelayed({
            findViewById<TextView>(R.id.infoText).visibility = View.GONE
        }, 1000)
    }

    /**
     * While locked, the controls stay hidden except the unlock button, pinch zoom is ignored and
     * back is blocked; unlocking shows the controls and restarts the hide countdown.
     */
    fun lockScreen(view: View) {
        isButton = true
        isScreenLocked = !isScreenLocked
        if (isScreenLocked) {
            hideControllerInstantly()
        } else {
            showController()
        }
    }

    /**
     * Switches between sensor landscape and sensor portrait, records the choice in the shared flag
     * and rebuilds the equalizer from the layout for that orientation.
     */
    fun rotation(view: View) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        if (PlayerService.isLandScape) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            PlayerService.isLandScape = false
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            PlayerService.isLandScape = true
        }
        setupEqualizerUI()
    }

    fun onClickMenu(view: View) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        if (findViewById<LinearLayout>(R.id.menu).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.menu).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.menu).visibility = View.VISIBLE
        }
    }

    /**
     * On Android M and later the floating player needs the draw-over-apps permission; without it
     * only the settings screen is opened and no service starts. The activity closes in every case.
     */
    fun bgPlay(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ),
                    PERMISSIONS_ON_SCREEN_PLAYER
                )
            } else {
                startService(Intent(this, BackgroundPlayer::class.java))
            }
        } else {
            startService(Intent(this, BackgroundPlayer::class.java))
        }
        finish()
    }

    fun snapshot(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        // The yyyy_MM_dd_HH_mm_ss file name gives one name per second, so two captures in the same
        // second write to the same path.
        val currentDateTime = Date()
        val fileName =
            SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss",
                Locale.getDefault()
            ).format(currentDateTime)

        val imagePath: String
        try {
            imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + "/" + fileName + ".jpg"
            // Without storage permission this tap only requests it; nothing is captured until the
            // user taps again after granting.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_CODE
                )
            } else {
                // The cast needs the PlayerView surface to be a TextureView; any failure here,
                // including a failed cast or write, is only printed by the catch below.
                val bitmap: Bitmap = (videoSurfaceView as TextureView).bitmap
                val fileOutputStream = FileOutputStream(File(imagePath))
                // The stream is closed in finally so a failed compress or flush does not leave the
                // file open.
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                    fileOutputStream.flush()
                } finally {
                    fileOutputStream.close()
                }
                addImageToGallery(imagePath)
                Toast.makeText(this, "Captured", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toggles between the two repeat modes; any other mode value is left unchanged.
     */
    fun repeat(view: View) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        if (PlayerService.isRepeat == PlayerService.REPEATOFF) {
            PlayerService.isRepeat = PlayerService.REPEATONE
            (findViewById<LinearLayout>(R.id.repeat).getChildAt(0) as ImageView)
                .setImageResource(R.drawable.ic_repeat_one)
        } else if (PlayerService.isRepeat == PlayerService.REPEATONE) {
            PlayerService.isRepeat = PlayerService.REPEATOFF
            (findViewById<LinearLayout>(R.id.repeat).getChildAt(0) as ImageView)
                .setImageResource(R.drawable.ic_repeat_disable)
        }
    }

    /**
     * Moves the stored percentage by one point, clamps it to 0..100 and converts it to a stream
     * step, rounding down. With a maximum of 15 and 50 stored, a step up gives 51 percent and 51 /
     * 100 * 15 = 7.65, so step 7; the returned value is the percentage, 51.
     */
    fun volume(up: Boolean): Int {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        currentVolume += if (up) {
            1f
        } else -1f
        if (currentVolume > 100) {
            currentVolume = 100f
        } else if (currentVolume < 0) currentVolume = 0f
        val percentage = currentVolume / 100 * maxVolume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percentage.toInt(), 0)
        return currentVolume.toInt()
    }

    /**
     * Writes currentBrightness into this window's attributes, which affects only this window and
     * not the system setting.
     */
    fun screenBrightness() {
        val attributes: WindowManager.LayoutParams = window.attributes
        attributes.screenBrightness = currentBrightness
        window.attributes = attributes
    }

    // Tell the media scanner about the new file so that it is
    // immediately available to the user.
    private fun addImageToGallery(filePath: String) {
        // The row records the capture time, the JPEG type and the absolute path written by
        // snapshot.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.MediaColumns.DATA, filePath)
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Replaces the panel's content with a fresh equalizer view inflated for the current
     * orientation, then fills and wires it. It runs on create, on rotation and when sound is
     * ready.
     */
    private fun setupEqualizerUI() {
        val optionView: View
        if (PlayerService.isLandScape)
            optionView = View.inflate(this, R.layout.equalizer_view_land, null)
        else
            optionView = View.inflate(this, R.layout.equalizer_view_port, null)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        optionView.layoutParams = params
        findViewById<LinearLayout>(R.id.optionView).removeAllViews()
        findViewById<LinearLayout>(R.id.optionView).addView(optionView)
        findViewById<LinearLayout>(R.id.optionView)
            .setOnClickListener(EqualizerInitClickListener)
        initEqualizer(optionView)

    }

    /**
     * Makes the panel visible and grows it from zero to full size over 500 ms; it counts as open
     * from the start of the animation.
     */
    private fun showEqualizer() {
        findViewById<LinearLayout>(R.id.optionView).visibility = View.VISIBLE
        val animator = (ObjectAnimator.ofPropertyValuesHolder(
            findViewById<LinearLayout>(R.id.optionView),
            PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
            PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
        ))
        animator.duration = 500
        animator.start()
        isEqualizerOpen = true
    }

    /**
     * Shrinks the panel over 500 ms and hides it only when the animation ends, so isEqualizerOpen
     * stays true until then. The listener is added right after start and still fires, because the
     * end is reported later on the UI thread.
     */
    private fun hideEqualizer() {
        val animator = (ObjectAnimator.ofPropertyValuesHolder(
            findViewById<LinearLayout>(R.id.optionView),
            PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
            PropertyValuesHolder.ofFloat("scaleY", 1f, 0f)
        ))
        animator.duration = 500
        animator.start()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                findViewById<LinearLayout>(R.id.optionView).visibility = View.GONE
                isEqualizerOpen = false
            }
        })
    }

    /**
     * Does nothing until both the equalizer and the bass boost exist, so the panel stays unfilled
     * until soundReady rebuilds it. Bands 0 to 4 are mapped to the five labels and sliders.
     */
    private fun initEqualizer(view: View) {
        if (PlayerService.player!!.bassBoost == null || PlayerService.player!!.equalizer == null) {
            return
        }
        var frequency = PlayerService.player!!.equalizer!!.getBandFreqRange(0)
        view.findViewById<TextView>(R.id.text1).text =
            PlayerService.player!!.formatBandLabel(frequency)
        frequency = PlayerService.player!!.equalizer!!.getBandFreqRange(1)
        view.findViewById<TextView>(R.id.text2).text =
            PlayerService.player!!.formatBandLabel(frequency)
        frequency = PlayerService.player!!.equalizer!!.getBandFreqRange(2)
        view.findViewById<TextView>(R.id.text3).text =
            PlayerService.player!!.formatBandLabel(frequency)
        frequency = PlayerService.player!!.equalizer!!.getBandFreqRange(3)
        view.findViewById<TextView>(R.id.text4).text =
            PlayerService.player!!.formatBandLabel(frequency)
        frequency = PlayerService.player!!.equalizer!!.getBandFreqRange(4)
        view.findViewById<TextView>(R.id.text5).text =
            PlayerService.player!!.formatBandLabel(frequency)
        // Maps a band level onto 0..100 within the player's MIN..MAX range; if MIN were -1500 and
        // MAX 1500, a level of 0 would give (0 + 1500) * 100 / 3000 = 50.
        view.findViewById<VerticalSeekBar>(R.id.seek1).progress =
            (PlayerService.player!!.equalizer!!.getBandLevel(0) - PlayerService.player!!.MIN) * 100 /
                    (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        view.findViewById<VerticalSeekBar>(R.id.seek2).progress =
            (PlayerService.player!!.equalizer!!.getBandLevel(1) - PlayerService.player!!.MIN) * 100 /
                    (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        view.findViewById<VerticalSeekBar>(R.id.seek3).progress =
            (PlayerService.player!!.equalizer!!.getBandLevel(2) - PlayerService.player!!.MIN) * 100 /
                    (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        view.findViewById<VerticalSeekBar>(R.id.seek4).progress =
            (PlayerService.player!!.equalizer!!.getBandLevel(3) - PlayerService.player!!.MIN) * 100 /
                    (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        view.findViewById<VerticalSeekBar>(R.id.seek5).progress =
            (PlayerService.player!!.equalizer!!.getBandLevel(4) - PlayerService.player!!.MIN) * 100 /
                    (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        // Bass boost strength is scaled by 1000 for the gauge, so a strength of 500 shows as 0.5.
        view.findViewById<GaugeSeekBar>(R.id.seek6).setProgress(
            PlayerService.player!!.bassBoost!!.roundedStrength.toFloat() / 1000
        )
        val presetsLayout = view.findViewById<LinearLayout>(R.id.presetsLayout)
        // Each preset child gets a listener that knows its index and the panel view.
        for (i in 0 until presetsLayout.childCount) {
            presetsLayout.getChildAt(i).setOnClickListener(EqualizerPresetClickListener(i, view))
        }
        // One listener instance serves all five band sliders.
        val seekBarListener = EqualizerSeekChangeListener()
        view.findViewById<VerticalSeekBar>(R.id.seek1).setListner(seekBarListener)
        view.findViewById<VerticalSeekBar>(R.id.seek2).setListner(seekBarListener)
        view.findViewById<VerticalSeekBar>(R.id.seek3).setListner(seekBarListener)
        view.findViewById<VerticalSeekBar>(R.id.seek4).setListner(seekBarListener)
        view.findViewById<VerticalSeekBar>(R.id.seek5).setListner(seekBarListener)
        view.findViewById<GaugeSeekBar>(R.id.seek6).setProgressChangedCallback(BassStrengthListener)
    }

    /**
     * Shows the controls, plus the snapshot and background-play buttons for video sessions, and
     * starts a new hide check against a deadline set hideTimeout from now.
     */
    fun showController() {
        timeToHide = System.currentTimeMillis() + hideTimeout
        findViewById<ConstraintLayout>(R.id.controller).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.lockedBLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.topBar).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rotationB).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.floatingB).visibility = View.VISIBLE
        if (!PlayerService.audioVideo) {
            findViewById<ImageView>(R.id.snapshotB).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.backgroundPlayB).visibility = View.VISIBLE
        }
        isControllerShowing = true
        hideController()
    }

    /**
     * Checks once every hideTimeout and reposts itself while the deadline is still ahead, so each
     * button press keeps the controls up. Shown at 0 and pressed at 2000 ms, the deadline is 5000;
     * the check at 3000 finds 3050 below it and reposts, and the check at 6000 hides. The 50 ms
     * margin lets a check that lands just before the deadline still hide.
     */
    private fun hideController() {
        Handler().postDelayed({
            if (System.currentTimeMillis() + 50 >= timeToHide) {
                hideControllerInstantly()
            } else {
                hideController()
            }
        }, hideTimeout)
    }

    /**
     * Hides the controls, top bar, menu and side buttons; while locked, the unlock button is shown
     * so the screen can be unlocked.
     */
    fun hideControllerInstantly() {
        findViewById<ConstraintLayout>(R.id.controller).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.topBar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.menu).visibility = View.GONE
        findViewById<ImageView>(R.id.rotationB).visibility = View.GONE
        findViewById<ImageView>(R.id.snapshotB).visibility = View.GONE
        findViewById<ImageView>(R.id.floatingB).visibility = View.GONE
        if (isScreenLocked)
            findViewById<LinearLayout>(R.id.lockedBLayout).visibility = View.VISIBLE
        else
            findViewById<LinearLayout>(R.id.lockedBLayout).visibility = View.GONE
        isControllerShowing = false
    }

    /**
     * The gesture overlay passes every touch to the pinch detector and consumes it by returning
     * true.
     */
    private fun initGestures() {
        val mScaleListener: ScaleGestureDetector.OnScaleGestureListener = ScaleListener(videoSurfaceView)
        mScaleGestureDetector = ScaleGestureDetector(this, mScaleListener)
        findViewById<View>(R.id.gestureDetector).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                mScaleGestureDetector.onTouchEvent(event)
                return true
            }
        })
    }

    /**
     * Every touch goes to Sensey before normal dispatch, and isLeftTouch is updated from the x
     * position first. A touch exactly at 0, at half width or at full width or beyond keeps the
     * previous value.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        Sensey.getInstance().setupDispatchTouchEvent(event)
        val x = event.x.toInt()
        if (x > 0 && x < (Helper.getScreenWidth()/2)) {
            isLeftTouch = true
        } else if (x < (Helper.getScreenWidth()) && x > (Helper.getScreenWidth()/2)) {
            isLeftTouch = false
        }
        return super.dispatchTouchEvent(event)
    }
}
