/*
 * Full-screen playback screen that drives a player object held in PlayerService's shared fields.
 * onCreate fills PlayerService.videos with audios or sorted videos and finds the index of the
 * requested id. It then attaches or creates the player on playerView and registers this activity
 * for its callbacks. The player calls back through ready, updateUI, ended, onSize and soundReady
 * to refresh the title, times, seek bar and equalizer. Next, previous and repeat all move
 * PlayerService.currentPosition and then load that item's data path with setVideo. Overlay
 * controls hide themselves once timeToHide passes, and a set of flags (isButton, isScaling,
 * isSheetOpen, isEqualizerOpen, isScreenLocked, isLeftTouch) decides whether a touch becomes a
 * tap, a volume scroll or a pinch zoom.
 */
package com.ab.videoplayer.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.ab.videoplayer.R
import com.ab.videoplayer.adapters.AudioAdapter
import com.ab.videoplayer.adapters.VideosAdapter
import com.ab.videoplayer.application.App
import com.ab.videoplayer.background.BackgroundPlayer
import com.ab.videoplayer.background.PlayerService
import com.ab.videoplayer.database.helper.MediaHelper
import com.ab.videoplayer.player.Player
import com.ab.videoplayer.receivers.MediaButtonReceivers
import com.ab.videoplayer.utils.Helper
import com.ab.videoplayer.utils.VerticalSeekBar
import com.github.nisrulz.sensey.Sensey
import com.github.nisrulz.sensey.TouchTypeDetector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.pixplicity.easyprefs.library.Prefs
import com.tenclouds.gaugeseekbar.GaugeSeekBar

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_player.*

import pl.droidsonroids.gif.GifImageView

/**
 * Implements Player.PlayerEvents so the shared player can push readiness, progress, end-of-item,
 * size and sound-ready events here; every handler dereferences PlayerService.player and
 * PlayerService.videos with !!, so both must already be set by onCreate.
 */
class PlayerActivity : AppCompatActivity(), Player.PlayerEvents {

    lateinit private var mediaHelper : MediaHelper
    /**
     * Set by dispatchTouchEvent from each touch's x position, true on the left half of the screen;
     * onScroll in touchTypListener returns early while it is true.
     */
    var isLeftTouch = false
    lateinit private var videoSurfaceView: View
    /**
     * True while a pinch is in progress (set in onScaleBegin and onScale, cleared in onScaleEnd);
     * taps and scrolls are ignored meanwhile so a pinch doesn't also toggle the controls or change
     * the volume.
     */
    var isScaling = false
    lateinit private var audioManager: AudioManager
    /**
     * Music-stream volume as a percentage from 0 to 100, kept as a float so the 3-point steps of
     * volume() add up across calls; e.g. stream level 7 of max 15 starts it at 46.67.
     */
    private var currentVolume = 0f
    /**
     * Brightness that screenBrightness() writes into this window's attributes; 1f is full
     * brightness on the 0..1 scale of WindowManager.LayoutParams.
     */
    var currentBrightness = 1f
    /**
     * Index 0..4 of the resize mode that the next scale() call applies; it advances by one on each
     * press and wraps from 4 back to 0.
     */
    private var scaleTypeInt = 0
    /**
     * Set by each button handler so that onSingleTap swallows the tap from the same touch once,
     * resetting the flag, instead of toggling the controls.
     */
    var isButton = false
    /**
     * Request code for the overlay-permission settings screen opened by bgPlay.
     */
    private val PERMISSIONS_ON_SCREEN_PLAYER = 21
    /**
     * Request code for the storage-permission prompt shown by snapshot.
     */
    private val PERMISSION_CODE = 10
    /**
     * Milliseconds the controls stay up after the last interaction; also the delay between
     * hideController's checks.
     */
    var hideTimeout : Long = 3000
    /**
     * Wall-clock time in milliseconds after which hideController may hide the controls;
     * showController and most buttons set it to now plus hideTimeout.
     */
    var timeToHide : Long = 0
    var isControllerShowing = false
    var isSheetOpen = false
    /**
     * Drives the playlist sheet; the state callback set in onCreate keeps isSheetOpen in step with
     * it.
     */
    lateinit private var bottomSheetBehaviour: BottomSheetBehavior<LinearLayout>
    /**
     * While true, a tap only hides the controls and shows the locked button layout, scrolls and
     * pinches are ignored, and a back press only shows a hint.
     */
    var isScreenLocked = false
    /**
     * Becomes true when showEqualizer starts and false only when the hide animation ends, so taps
     * during the closing animation are still ignored.
     */
    var isEqualizerOpen = false
    lateinit private var mScaleGestureDetector: ScaleGestureDetector


    /**
     * Closes this activity and all activities below it in the task when the close-all action
     * registered in onCreate is broadcast; onDestroy unregisters it.
     */
    var stopAllReceiver: BroadcastReceiver =  object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            ActivityCompat.finishAffinity(this@PlayerActivity)
        }
    }

    // Taps toggle the controls; vertical scrolls on the right half change the volume
    private val touchTypListener = object : TouchTypeDetector.TouchTypListener {
        // Checks run in order: a pending button press is consumed first, then pinches and open
        // overlays block the toggle; while locked, a tap always calls hideControllerInstantly,
        // which shows the unlock layout.
        override fun onSingleTap() {
            if (isButton) {
                isButton = false
                return
            }
            if (isScaling || isSheetOpen || isEqualizerOpen) return
            if (isControllerShowing || isScreenLocked) hideControllerInstantly()
            else showController()
        }

        // Each scroll event moves the volume by 3 percentage points through volume(); scrolls on
        // the left half, or while locked, pinching or with the sheet open, return early.
        override fun onScroll(scrollDirection: Int) {
            if (isScreenLocked || isScaling || isSheetOpen || isLeftTouch) return
            when (scrollDirection) {
                TouchTypeDetector.SCROLL_DIR_UP -> volume(true)
                TouchTypeDetector.SCROLL_DIR_DOWN -> volume(false)
            }
        }

        override fun onDoubleTap() {}

        override fun onLongPress() {}

        override fun onSwipe(swipeDirection: Int) {}

        override fun onThreeFingerSingleTap() {}

        override fun onTwoFingerSingleTap() {}
    }


    /**
     * Steps run in a fixed order: the theme is set before super.onCreate and setContentView so the
     * layout inflates with it, and each later step reads PlayerService.videos, currentPosition and
     * player as set by the earlier steps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // -1 is the default when no theme was saved and falls back to AppTheme_No_DarkLightGreen.
        val theme = Prefs.getInt("theme", -1)
        if (theme == -1)
            setTheme(R.style.AppTheme_No_DarkLightGreen)
        else
            setTheme(theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        mediaHelper = MediaHelper((application as App).daoSession)

        // Starts PlayerService only when it is not already running; on API 26 and above it has to
        // be started as a foreground service.
        if (!PlayerService.isRunning)
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(Intent(this, PlayerService::class.java))
            } else {
                startService(Intent(this, PlayerService::class.java))
            }

        // Listens for the close-all broadcast handled by stopAllReceiver.
        var filter = IntentFilter()
        filter.addAction("com.ab.hdvideoplayer.close.all")
        registerReceiver(stopAllReceiver, filter)



        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Seeds currentVolume from the real stream level as a percentage so the first scroll steps
        // from the current volume; e.g. level 10 of max 15 gives 66.67.
        val curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        currentVolume = curVol / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100


        val id = intent.getLongExtra("id", -1)
        val isAudio = intent.getBooleanExtra("audio", false)
        val isVideo = intent.getBooleanExtra("video", false)


        // With neither extra set, PlayerService.audioVideo keeps the value left by an earlier
        // launch, so the audio or video mode carries over.
        if (isAudio) {
            PlayerService.audioVideo = true
        } else if (isVideo) {
            PlayerService.audioVideo = false
        }

        // Videos follow the saved sort type and the saved "order" flag, falling back to
        // mediaHelper.videos for any other type; audios always come in mediaHelper's order.
        PlayerService.videos = when {

            PlayerService.audioVideo -> mediaHelper.audios
            else -> {
                when (Prefs.getInt("type", MediaHelper.TYPE_NULL)) {
                    MediaHelper.TYPE_NAME -> mediaHelper.getVideosOrderByName(Prefs.getBoolean("order", true))
                    MediaHelper.TYPE_DURATION -> mediaHelper.getVideosOrderByDuration(Prefs.getBoolean("order", true))
                    MediaHelper.TYPE_SIZE -> mediaHelper.getVideosOrderBySize(Prefs.getBoolean("order", true))
                    else -> mediaHelper.videos
                }
            }
        }

        // Linear search for the item whose id equals the extra; if none matches, currentPosition
        // keeps its previous value, and if ids repeat, the last match wins.
        for ((i, video) in PlayerService.videos!!.withIndex()){
            if (video.id != null) {
                if (video.id == id){
                    PlayerService.currentPosition = i
                }
            }
        }



        // The player lives in PlayerService and outlives this activity, so a new activity
        // reattaches the existing player to its own playerView instead of creating a second one.
        if (PlayerService.player == null) {
            PlayerService.player = Player(this, playerView)
        } else
                PlayerService.player!!.setPlayer(playerView)
            // Registering here makes ready(), ended() and the other callbacks of the player reach
            // this activity instance.
            PlayerService.player!!.playerEvents = this

            PlayerService.isOutSide = false
            // A real id loads that item from the start even if it is already playing; with -1 the
            // current item keeps playing and ready() redraws the screen for it.
            if (id != -1L) {
                PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))
            } else
                ready(PlayerService.player!!.isPlaying())


            // Must be assigned before initGestures, whose ScaleListener reads it in its init
            // block; scale() and pinch zoom set scaleX and scaleY directly on this surface.
            videoSurfaceView = playerView.videoSurfaceView


         // Sensey receives raw events from dispatchTouchEvent, which forwards every MotionEvent
         // before normal dispatch.
         Sensey.getInstance().startTouchTypeDetection(this, PlayerTouchListener(this))
        initGestures()

        bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet)
        // Scrolls the list to the playing item each time the sheet fully opens; intermediate
        // states such as dragging or settling leave isSheetOpen unchanged.
        bottomSheetBehaviour.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(p0: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        isSheetOpen = true
                        recycler.scrollToPosition(PlayerService.currentPosition)
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> isSheetOpen = false
                }

            }

            override fun onSlide(p0: View, p1: Float) {
            }

        })



        // The playlist sheet takes half the screen height.
        bottomSheet.layoutParams.height = Helper.getScreenHeight() / 2
        val adapter: RecyclerView.Adapter<*>

        // Video mode uses VideosAdapter in its bottom-sheet form and audio mode uses AudioAdapter;
        // both receive the same PlayerService.videos list chosen above.
        if (!PlayerService.audioVideo) {
                 adapter = VideosAdapter(this, mediaHelper)
        } else {
                adapter = AudioAdapter(this, mediaHelper)
        }

        if (!PlayerService.audioVideo) {
            (adapter as VideosAdapter).isBottomSheet = true
            adapter.setVideosNoAds(PlayerService.videos!!)
        } else
            (adapter as AudioAdapter).setAudiosNoAds(PlayerService.videos!!)

        recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        recycler.adapter = adapter

        // Snapshot and background-play buttons apply only to video, and showController leaves them
        // hidden in audio mode.
        if (PlayerService.audioVideo) {
            snapshotB.visibility = View.GONE
            backgroundPlayB.visibility = View.GONE
        }

        // Builds the equalizer panel now; if the player's sound effects are not ready yet,
        // initEqualizer returns early and soundReady rebuilds the panel later.
        setupEqualizerUI()

        // Shows the icon for the repeat mode kept in PlayerService, which persists across launches
        // of this screen.
        when (PlayerService.isRepeat) {
            PlayerService.REPEATOFF -> (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat_disable)
            PlayerService.REPEATON -> (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat)
            PlayerService.REPEATONE -> (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat_one)
        }

        // The animated background only shows in audio mode; ready() switches its image between
        // playing and stopped.
        if (PlayerService.audioVideo) animation.visibility = View.VISIBLE
        else
            animation.visibility = View.GONE

    }

    /**
     * Called by the player when an item is ready: fills in the title, total time and seek-bar
     * range from the current item, starts the auto-hide check, and sends the "Update_Notification"
     * broadcast even when the UI update throws and is swallowed.
     */
    override fun ready(playWhenReady: Boolean) {
        try {
        mediaName.text = PlayerService.videos!![PlayerService.currentPosition].name
        totalTime.text = milliToTime(PlayerService.player!!.totalDuration())
        infoText.visibility = View.GONE
        seekBar.max = PlayerService.player!!.totalDuration().toInt()
        seekBar.progress = PlayerService.player!!.currentPosition().toInt()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek; without this check every progress update from updateUI
                // would also trigger a seekTo.
                if (!fromUser) return
                PlayerService.player!!.seekTo(this@PlayerActivity.seekBar.progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        // playWhenReady decides both the play/pause icon and whether the audio background shows
        // its playing or stopped image.
        if (playWhenReady) {
            playPause.setImageResource(R.drawable.ic_pause_b)
            (animation.getChildAt(0) as GifImageView).setImageResource(R.drawable.bg_audio)
        } else {
            playPause.setImageResource(R.drawable.ic_play_b)
            (animation.getChildAt(0) as GifImageView).setImageResource(R.drawable.bg_audio_stop)
        }
        // Starts a hide check; the controls disappear once timeToHide has passed and the menu is
        // closed.
        hideController()

        } catch (ignored : Exception){}

        sendBroadcast(Intent("Update_Notification"))
    }

    /**
     * The player's sound effects now exist, so the equalizer panel is rebuilt with real band
     * ranges and levels.
     */
    override fun soundReady() {
        setupEqualizerUI()
    }

    /**
     * isRepeat: REPEATOFF stops the service and closes the player, REPEATON moves to the next item
     * and wraps to 0, REPEATONE replays the same item.
     */
    override fun ended() {
        when (PlayerService.isRepeat) {
            PlayerService.REPEATOFF -> {
                stopService(Intent(this, PlayerService::class.java))
                finish()
            }
            PlayerService.REPEATON -> {
                // e.g. with 5 items, index 4 becomes 5 and wraps back to 0.
                PlayerService.currentPosition++
                if (PlayerService.currentPosition >= PlayerService.videos!!.size) PlayerService.currentPosition = 0
                PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))
            }
            PlayerService.REPEATONE -> PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))
        }

    }

    /**
     * Only a LANDSCAPE report forces landscape; any other value leaves the orientation untouched.
     * The equalizer panel is rebuilt because landscape uses its own layout.
     */
    override fun onSize(rotation: Int) {

        if (rotation == Player.LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            PlayerService.isLandScape = true
            setupEqualizerUI()
        }
    }

    /**
     * Called by the player as playback advances to move the time label and seek bar; any exception
     * is swallowed so a failed refresh doesn't end the activity.
     */
    override fun updateUI() {
        try {
        var currentPosition = PlayerService.player!!.currentPosition()
        currentTime.text = milliToTime(currentPosition)
        seekBar.progress = currentPosition.toInt()
        } catch (ignored : Exception){}
    }

    /**
     * Back closes the topmost overlay first (equalizer, then playlist sheet) and only shows a
     * one-second hint while locked. Otherwise it returns to MainActivity and stops PlayerService
     * unless playback continues: audio that is playing, or video that is playing with background
     * play enabled.
     */
    override fun onBackPressed() {
        if (isEqualizerOpen) hideEqualizer()
        else if (isSheetOpen)
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        else if (isScreenLocked) {
            infoText.text = "Unlock The Screen First"
            infoText.visibility = View.VISIBLE
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    infoText.visibility = View.GONE
                }
            }, 1000)
        } else
            if (PlayerService.player!!.isPlaying() && PlayerService.audioVideo) {
                startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                finish()
            } else if (PlayerService.player!!.isPlaying() && !PlayerService.audioVideo && Prefs.getBoolean("isBackgroundPlay", false)) {
                startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                finish()
            } else {
                startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                stopService(Intent(this, PlayerService::class.java))
                finish()
            }


    }


    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(stopAllReceiver)

    }

    /**
     * Records which half of the screen the touch is on before Sensey sees it; x exactly 0, exactly
     * at the midpoint or at or past the screen width leaves the previous value.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        if (motionEvent.x.toInt() > 0 && motionEvent.x.toInt() < Helper.getScreenWidth() / 2) isLeftTouch = true else if (motionEvent.x.toInt() < Helper.getScreenWidth() && motionEvent.x.toInt() > Helper.getScreenWidth() / 2)isLeftTouch = false
        Sensey.getInstance().setupDispatchTouchEvent(motionEvent)
        return super.dispatchTouchEvent(motionEvent)
    }

    /**
     * Formats as HH:MM:SS when the hour part is non-zero, else MM:SS; e.g. 3,725,000 ms gives
     * 01:02:05 and 65,000 ms gives 01:05. Hours are taken modulo 24, so a 25-hour time shows 01
     * hours.
     */
    fun milliToTime(millis: Long): String {
        val seconds = (millis / 1000) % 60
        val minutes = (millis / (1000 * 60) % 60)
        val hours = (millis / (1000 * 60 * 60) % 24)

        return if (hours != 0L)
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        else
            String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Cycles FIT, CROP (zoom), STRETCH (fill), FIT HEIGHT and FIT WIDTH, then back to FIT; each
     * step resets any pinch zoom to 1 and shows the mode name for one second.
     */
    fun scale(view: View?) {
        isButton = true
        var message = "Fit"
        when (scaleTypeInt) {
            0 -> {
                playerView.      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                scale.setImageResource(R.drawable.ic_crop)
                videoSurfaceView.scaleX = 1F
                videoSurfaceView.scaleY = 1F
                message = "FIT"
                scaleTypeInt++
            }
            1 -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                scale.setImageResource(R.drawable.ic_stretch)
                videoSurfaceView.scaleX = 1F
                videoSurfaceView.scaleY = 1F
                message = "CROP"
                scaleTypeInt++
            }
            2 -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                scale.setImageResource( R.drawable.ic_fix_height)
                videoSurfaceView.scaleX = 1F
                videoSurfaceView .scaleY = 1F
                message = "STRETCH"
                scaleTypeInt++
            }
            3 -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                scale.setImageResource( R.drawable.ic_fix_width)
                videoSurfaceView.scaleX = 1F
                videoSurfaceView.scaleY = 1F
                message = "FIT HEIGHT"
                scaleTypeInt++
            }
            4 -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                scale.setImageResource( R.drawable.ic_fit_screen)
                videoSurfaceView.scaleX = 1F
                videoSurfaceView.scaleY = 1F
                message = "FIT WIDTH"
                scaleTypeInt = 0
            }
        }
        infoText.text = message
        infoText.visibility = View.VISIBLE
        Handler().postDelayed(object : Runnable {
            override fun run() {
                infoText.visibility = View.GONE
            }
        }, 1000)

    }

    /**
     * The icon is chosen from isPlaying() after the toggle, so it matches the player's resulting
     * state.
     */
    fun playPause(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        PlayerService.player!!.playPause()
        if (PlayerService.player!!.isPlaying()) playPause.setImageResource(R.drawable.ic_pause_b)
        else playPause.setImageResource(R.drawable.ic_play_b)
    }

    /**
     * Flips the saved "isBackgroundPlay" preference, which onBackPressed reads to decide whether
     * playing video keeps going after leaving this screen.
     */
    fun backgroundPlay(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        val isBackgroundEnable = !Prefs.getBoolean("isBackgroundPlay", false)
        Prefs.putBoolean("isBackgroundPlay", isBackgroundEnable)
        timeToHide = System.currentTimeMillis() + hideTimeout
        infoText.text = if (isBackgroundEnable) "Background Play Enabled" else "Background Play Disabled"
        infoText.setVisibility(View.VISIBLE)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                infoText.setVisibility(View.GONE)
            }
        }, 1000)
    }

    /**
     * More than 5 seconds into the item restarts it; otherwise steps to the previous item,
     * wrapping from the first to the last, e.g. index 0 of 5 items goes to 4.
     */
    fun backSong(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        if (PlayerService.player!!.currentPosition() > 5000) PlayerService.player!!.seekTo(0)
        else {

            PlayerService.currentPosition--
            if (PlayerService.currentPosition < 0) PlayerService.currentPosition = PlayerService.videos!!.size - 1
            PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))

        }
    }

    /**
     * Advances to the next item and wraps past the end to 0, then loads that item's data path.
     */
    fun nextSong(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout

        PlayerService.currentPosition++
        if (PlayerService.currentPosition >= PlayerService.videos!!.size) PlayerService.currentPosition = 0
        PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))

    }

    /**
     * Shows the new position for one second; the "[+10]" tag is fixed text and not computed from
     * the size of the jump.
     */
    fun forward(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        PlayerService.player!!.forward()
        infoText.text = milliToTime(PlayerService.player!!.currentPosition()) + "[+10]"
        infoText.visibility = View.VISIBLE
        Handler().postDelayed((object : Runnable {
            override fun run() {
                infoText.visibility = View.GONE
            }
        }), 1000)
    }
    /**
     * Opens the equalizer panel; isButton keeps the same touch from toggling the controls.
     */
    fun equalizer(view : View?){
        isButton = true
        showEqualizer()

    }

    /**
     * Shows the new position for one second; the "[-10]" tag is fixed text like the one in
     * forward.
     */
    fun rewind(view: View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        PlayerService.player!!.rewind()
        infoText.text = milliToTime(PlayerService.player!!.currentPosition()) + "[-10]"
        infoText.setVisibility(View.VISIBLE)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                infoText.setVisibility(View.GONE)
            }
        }, 1000)
    }

    /**
     * Locking hides every control and leaves only the locked button layout; unlocking shows the
     * controls and restarts the hide check.
     */
    fun lockScreen(view: View){
        isButton = true
        isScreenLocked = !isScreenLocked
        if (isScreenLocked) hideControllerInstantly()
        else showController()
    }

    /**
     * Toggles between sensor portrait and sensor landscape according to PlayerService.isLandScape,
     * then rebuilds the equalizer panel for the new layout.
     */
    fun rotation(view: View) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        when {
            PlayerService.isLandScape -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                PlayerService.isLandScape = false
            }
            else -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                PlayerService.isLandScape = true
            }
        }
        setupEqualizerUI()
    }

    /**
     * While the menu is visible, hideController keeps postponing the hide.
     */
    fun onClickMenu(view: View) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        if (menu.visibility == View.VISIBLE) menu.visibility = View.GONE
        else menu.visibility = View.VISIBLE
    }

    /**
     * On API 23 and above without overlay permission it opens the settings screen instead of
     * starting BackgroundPlayer; in every case this activity finishes right after.
     */
    fun bgPlay(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"))
                startActivityForResult(intent, PERMISSIONS_ON_SCREEN_PLAYER)
            } else startService(Intent(this, BackgroundPlayer::class.java))
        } else startService(Intent(this, BackgroundPlayer::class.java))

        finish()
    }


    /**
     * Saves the current video frame as a JPEG in the public DCIM folder and registers it with
     * MediaStore. Without storage permission it only asks for it, so the capture needs another
     * press once granted; any exception is printed and no toast is shown.
     */
    fun snapshot(view : View?) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        val date = Date()
        val formatter = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault())
        val formattedDate1 = formatter.format(date)
        try {
            // File names have one-second resolution, so two captures within the same second write
            // to the same file, which FileOutputStream overwrites.
            val mPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/" + formattedDate1 + ".jpg"
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_CODE) else {

                // Requires the player's rendering surface to be a TextureView; any other view type
                // fails the cast and ends in the catch below.
                val now = (videoSurfaceView as TextureView).getBitmap()
                val imageFile = File(mPath)

                if (!imageFile.exists()) imageFile.createNewFile()
                val outputStream = FileOutputStream(imageFile)
                try {
                    // 100 is the highest JPEG quality; the stream is closed in finally even if
                    // compression throws.
                    now.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.flush()
                } finally {
                    outputStream.close()
                }
                addImageToGallery(mPath)
                Toast.makeText(this, "Screenshot Captured", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Inserts a MediaStore image row pointing at the saved path with the current time and JPEG
     * type, so the snapshot shows up in MediaStore image queries.
     */
    private fun addImageToGallery(filePath: String) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.MediaColumns.DATA, filePath)
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }


    /**
     * Returns a new bitmap of bitmap1's size and config with overlayBitmap drawn centered on top;
     * e.g. 1920x1080 with a 200x100 overlay places it at (860, 490). A larger overlay gets
     * negative offsets and is clipped at the edges.
     */
    private fun bitmapOverlayToCenter(bitmap1 : Bitmap, overlayBitmap : Bitmap): Bitmap {
        val bitmap1Width = bitmap1.getWidth()
        val bitmap1Height = bitmap1.getHeight()
        val bitmap2Width = overlayBitmap.getWidth()
        val bitmap2Height = overlayBitmap.getHeight()

        val marginLeft = (0.5 * bitmap1Width - 0.5 * bitmap2Width).toFloat()
        val marginTop = (0.5 * bitmap1Height - 0.5 * bitmap2Height).toFloat()

        val finalBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig())
        val canvas = Canvas(finalBitmap)
        canvas.drawBitmap(bitmap1, Matrix(), null)
        canvas.drawBitmap(overlayBitmap, marginLeft, marginTop, null)
        return finalBitmap
    }

    /**
     * Advances the repeat mode stored in PlayerService, which ended() reads when an item finishes,
     * and sets the icon to match.
     */
    fun repeat(view: View) {
        isButton = true
        timeToHide = System.currentTimeMillis() + hideTimeout
        when (PlayerService.isRepeat) {
            PlayerService.REPEATOFF -> {
                PlayerService.isRepeat = PlayerService.REPEATON
                (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat)
            }
            PlayerService.REPEATON -> {
                PlayerService .isRepeat = PlayerService.REPEATONE
                (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat_one)
            }
            // In audio mode the cycle is REPEATON→REPEATONE→REPEATON, so "no repeat" cannot be
            // reached; in video mode it is REPEATOFF→REPEATON→REPEATONE→REPEATOFF.
            PlayerService.REPEATONE -> if (PlayerService.audioVideo) {
                PlayerService.isRepeat = PlayerService.REPEATON
                (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat)
            } else {
                PlayerService .isRepeat = PlayerService.REPEATOFF
                (repeat.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_repeat_disable)
            }
        }
    }

    /**
     * Toggles the playlist sheet; isSheetOpen then follows from the sheet's state callback rather
     * than being set here.
     */
    fun playlist(view: View?) {
        timeToHide = System.currentTimeMillis() + hideTimeout
        if (bottomSheetBehaviour.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        } else bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Moves the percentage by 3 points, clamps it to 0..100, and truncates it to the stream's
     * steps; e.g. with max 15, 46.67 + 3 = 49.67 gives 7.45, which sets level 7. Returns the
     * clamped percentage.
     */
    fun volume(up: Boolean): Int {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (up) currentVolume += 3F
        else currentVolume -= 3F
        if (currentVolume > 100) {
            currentVolume = 100F
        } else if (currentVolume < 0) {
            currentVolume = 0F
        }
        val volume = currentVolume / 100 * max
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume.toInt(), 0)

        return currentVolume.toInt()
    }

    /**
     * Applies currentBrightness to this window only; the system brightness setting is not changed.
     */
    fun screenBrightness() {
        val lp = window.attributes
        lp.screenBrightness = currentBrightness
        window.attributes = lp
    }

    /**
     * Replaces optionView's content with a freshly inflated portrait or landscape equalizer
     * layout, so it runs again whenever orientation or the player's sound effects change.
     */
    private fun setupEqualizerUI() {

        var optionLayout: View = when {
            PlayerService.isLandScape -> View.inflate(this, R.layout.equalizer_view_land, null)
            else -> View.inflate(this, R.layout.equalizer_view_port, null)
        }

        optionLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        optionView.removeAllViews()
        optionView.addView(optionLayout)
        // Consumes clicks so they don't reach the player underneath
        optionView.setOnClickListener(View.OnClickListener { })
        initEqualizer(optionLayout)
    }

    /**
     * Visibility is set before the 500 ms grow-from-zero animation so the growth can be seen.
     */
    private fun showEqualizer() {
        optionView.visibility = View.VISIBLE
        val propertyValuesHolder0 = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f)
        val propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
        val animator = ObjectAnimator.ofPropertyValuesHolder(optionView, propertyValuesHolder0, propertyValuesHolder1)
        animator.duration = 500
        animator.start()
        isEqualizerOpen = true
    }

    /**
     * optionView stays visible and isEqualizerOpen stays true until the 500 ms shrink finishes and
     * the listener runs.
     */
    private fun hideEqualizer() {
        val propertyValuesHolder0 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f)
        val propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f)
        val animator = ObjectAnimator.ofPropertyValuesHolder(optionView, propertyValuesHolder0, propertyValuesHolder1)
        animator.duration = 500
        animator.start()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                optionView.visibility = View.GONE
                isEqualizerOpen = false
            }
        })
    }

    /**
     * Does nothing until the player has both bass boost and equalizer; it then reads exactly five
     * bands, 0..4, into labels text1..text5 and sliders seek1..seek5.
     */
    private fun initEqualizer(view: View) {

        if (PlayerService.player!!.bassBoost == null || PlayerService.player!!.equalizer == null) return

        val freqRange = PlayerService.player!!.equalizer!!.getBandFreqRange(0)
        view.findViewById<TextView>(R.id.text1).text = PlayerService.player!!.formatBandLabel(freqRange)

        val freqRange1 = PlayerService.player!!.equalizer!!.getBandFreqRange(1)
        view.findViewById<TextView>(R.id.text2).text = PlayerService.player!!.formatBandLabel(freqRange1)

        val freqRange2 = PlayerService.player!!.equalizer!!.getBandFreqRange(2)
        view.findViewById<TextView>(R.id.text3).text = PlayerService.player!!.formatBandLabel(freqRange2)

        val freqRange3 = PlayerService.player!!.equalizer!!.getBandFreqRange(3)
        view.findViewById<TextView>(R.id.text4).text = PlayerService.player!!.formatBandLabel(freqRange3)

        val freqRange4 = PlayerService.player!!.equalizer!!.getBandFreqRange(4)
        view.findViewById<TextView>(R.id.text5).text = PlayerService.player!!.formatBandLabel(freqRange4)



        // Band level to slider percent is (level - MIN) * 100 / (MAX - MIN) in integer math; e.g.
        // with MIN -1500 and MAX 1500, level 0 gives 50.
        val progress1 = PlayerService.player!!.equalizer!!.getBandLevel(0) - PlayerService.player!!.MIN
        view.findViewById<VerticalSeekBar>(R.id.seek1).progress = progress1 * 100 / (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        val progress2 = PlayerService.player!!.equalizer!!.getBandLevel(1) - PlayerService.player!!.MIN
        view.findViewById<VerticalSeekBar>(R.id.seek2).progress = progress2 * 100 / (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        val progress3 = PlayerService.player!!.equalizer!!.getBandLevel(2) - PlayerService.player!!.MIN
        view.findViewById<VerticalSeekBar>(R.id.seek3).progress = progress3 * 100 / (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        val progress4 = PlayerService.player!!.equalizer!!.getBandLevel(3) - PlayerService.player!!.MIN
        view.findViewById<VerticalSeekBar>(R.id.seek4).progress = progress4 * 100 / (PlayerService.player!!.MAX - PlayerService.player!!.MIN)
        val progress5 = PlayerService.player!!.equalizer!!.getBandLevel(4) - PlayerService.player!!.MIN
        view.findViewById<VerticalSeekBar>(R.id.seek5).progress = progress5 * 100 / (PlayerService.player!!.MAX - PlayerService.player!!.MIN)

        // Bass-boost strength on its 0..1000 scale shows on the gauge as 0..1, e.g. 500 shows as
        // 0.5.
        view.findViewById<GaugeSeekBar>(R.id.seek6).progress = PlayerService.player!!.bassBoost!!.roundedStrength.toFloat() / 1000


        val presetsLayout = view.findViewById<LinearLayout>(R.id.presetsLayout)

        // Child i applies preset i, so the order of presetsLayout's children must match the
        // equalizer's preset numbering.
        for (i in 0 until presetsLayout.childCount) {
            // Applies the preset and moves the band sliders to its levels
            presetsLayout.getChildAt(i).setOnClickListener(View.OnClickListener {
                val player = PlayerService.player!!
                player.equalizer!!.usePreset(i.toShort())
                view.findViewById<VerticalSeekBar>(R.id.seek1).progress = (player.equalizer!!.getBandLevel(0) - player.MIN) * 100 / (player.MAX - player.MIN)
                view.findViewById<VerticalSeekBar>(R.id.seek2).progress = (player.equalizer!!.getBandLevel(1) - player.MIN) * 100 / (player.MAX - player.MIN)
                view.findViewById<VerticalSeekBar>(R.id.seek3).progress = (player.equalizer!!.getBandLevel(2) - player.MIN) * 100 / (player.MAX - player.MIN)
                view.findViewById<VerticalSeekBar>(R.id.seek4).progress = (player.equalizer!!.getBandLevel(3) - player.MIN) * 100 / (player.MAX - player.MIN)
                view.findViewById<VerticalSeekBar>(R.id.seek5).progress = (player.equalizer!!.getBandLevel(4) - player.MIN) * 100 / (player.MAX - player.MIN)
            })
        }

        // Maps a slider's 0..100 progress onto the equalizer's level range for its band
        val seekBarListner = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val band: Short = when (seekBar?.id) {
                    R.id.seek1 -> 0
                    R.id.seek2 -> 1
                    R.id.seek3 -> 2
                    R.id.seek4 -> 3
                    R.id.seek5 -> 4
                    else -> return
                }
                val player = PlayerService.player!!
                // Inverse of the display mapping: e.g. progress 50 with MIN -1500 and MAX 1500
                // sets -1500 + 50 * 3000 / 100 = 0.
                player.equalizer!!.setBandLevel(band, (player.MIN + progress * (player.MAX - player.MIN) / 100).toShort())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }

        // One shared listener serves all five sliders and tells them apart by view id.
        view.findViewById<VerticalSeekBar>(R.id.seek1).setListner(seekBarListner)
        view.findViewById<VerticalSeekBar>(R.id.seek2).setListner(seekBarListner)
        view.findViewById<VerticalSeekBar>(R.id.seek3).setListner(seekBarListner)
        view.findViewById<VerticalSeekBar>(R.id.seek4).setListner(seekBarListner)
        view.findViewById<VerticalSeekBar>(R.id.seek5).setListner(seekBarListner)

        // Maps gauge progress 0..1 back to strength 0..1000, truncating the fraction.
        view.findViewById<GaugeSeekBar>(R.id.seek6).progressChangedCallback = { progress ->
            PlayerService.player!!.bassBoost!!.setStrength((progress * 1000).toInt().toShort())
        }

    }


    /**
     * Builds an ongoing, silent notification for the current item with rewind, play/pause, forward
     * and open-player buttons, using the item's thumbnail file as the image or a default icon when
     * it has none; it returns early while no item is selected (currentPosition -1).
     */
    private fun createPlayBackControls() {
        if (PlayerService.currentPosition == -1 ) return
        val url = PlayerService.videos!![PlayerService.currentPosition].thumbnail
        val isPlaying = PlayerService.player!!.isPlaying()
        val playPauseButtonResId: Int = if (isPlaying) R.drawable.ic_pause_b else R.drawable.ic_play_b
        var intent = Intent(this, PlayerActivity::class.java)

      PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = Notification.Builder(this)
                .setTicker("Playing Video")
                .setSound(null)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)
                .setOngoing(true)

        if (Build.VERSION.SDK_INT >= 21) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
        // On API 26 and above a notification needs a channel; this one is silent and uses the
        // package name as its id, and creating an existing channel again does not duplicate it.
        if (Build.VERSION.SDK_INT >= 26) {
            val CHANNEL_ID = packageName
            val channel = NotificationChannel(CHANNEL_ID, "VIDEO PLAYER", NotificationManager.IMPORTANCE_DEFAULT)
            channel.setSound(null, null)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            notificationBuilder.setChannelId(CHANNEL_ID)
        }
        val remoteNotifLayout = RemoteViews(getPackageName(), R.layout.notification_layout)
        remoteNotifLayout.setImageViewResource(R.id.play_pause, playPauseButtonResId)
        if (url == null) remoteNotifLayout.setImageViewResource(R.id.image, R.drawable.ic_default_music) else remoteNotifLayout.setImageViewBitmap(R.id.image, BitmapFactory.decodeFile(url))
        remoteNotifLayout.setOnClickPendingIntent(R.id.rewind, generatePendingIntent(1, "rewind"))
        remoteNotifLayout.setOnClickPendingIntent(R.id.play_pause, generatePendingIntent(2, "play_pause"))
        remoteNotifLayout.setOnClickPendingIntent(R.id.forward, generatePendingIntent(3, "forward"))
        remoteNotifLayout.setOnClickPendingIntent(R.id.image, generatePendingIntent(4, "open_player"))
        notificationBuilder.setContent(remoteNotifLayout)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id of 0 means each call replaces the notification posted by the previous call.
        notificationManager.notify(0, notificationBuilder.build())
    }


    /**
     * Each button gets its own request code and action; on API 26 and above the intent names
     * MediaButtonReceivers explicitly, since implicit broadcasts no longer reach most
     * manifest-declared receivers there.
     */
    private fun generatePendingIntent(reqCode: Int, intentAction: String): PendingIntent {
        var intent = Intent()
        intent.action = intentAction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.setClass(this, MediaButtonReceivers::class.java)
        return PendingIntent.getBroadcast(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)


    }

    private fun getAlbumArtUri(albumID: Long): Uri {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID)
    }

    /**
     * Checks once every hideTimeout ms: it re-posts itself while the menu is open or timeToHide is
     * still more than 50 ms ahead, and hides the controls once it has passed. Each call starts its
     * own chain, which ends only after it hides the controls.
     */
    private fun hideController() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (menu.visibility == View.VISIBLE) hideController()
                else if (System.currentTimeMillis() + 50 >= timeToHide) hideControllerInstantly()
                else hideController()
            }

        }, hideTimeout)
    }

    /**
     * Pushes the hide deadline forward, shows the controls in place of the locked layout and
     * starts a hide check; snapshot and background-play buttons only come back in video mode.
     */
    public fun showController() {
        timeToHide = System.currentTimeMillis() + hideTimeout
        controller.visibility = View.VISIBLE
        lockedBLayout.visibility = View.GONE
        topBar.visibility = View.VISIBLE
        rotationB.visibility = View.VISIBLE
        floatingB.visibility = View.VISIBLE
        if (!PlayerService.audioVideo) {
            snapshotB.visibility = View.VISIBLE
            backgroundPlayB.visibility = View.VISIBLE
        }
        isControllerShowing = true
        hideController()
    }

     /**
      * Hides the controls at once; while the screen is locked it shows lockedBLayout in their
      * place so the user can still unlock.
      */
     fun hideControllerInstantly() {
        controller.setVisibility(View.GONE)
        topBar.setVisibility(View.GONE)
        menu.setVisibility(View.GONE)
        rotationB.setVisibility(View.GONE)
        snapshotB.setVisibility(View.GONE)
        floatingB.setVisibility(View.GONE)

        if (isScreenLocked) lockedBLayout.visibility = View.VISIBLE
        else lockedBLayout.visibility = View.GONE
        isControllerShowing = false
    }

    /**
     * Feeds every touch on the gestureDetector view to the pinch detector and consumes it; any
     * exception during setup is swallowed, leaving pinch zoom off.
     */
    private fun initGestures() {
        try {



        val mScaleListener = ScaleListener(videoSurfaceView)
        mScaleGestureDetector = ScaleGestureDetector(this, mScaleListener)
        gestureDetector.setOnTouchListener(object : View.OnTouchListener {
            override  fun onTouch(view : View, motionEvent : MotionEvent) : Boolean {
                mScaleGestureDetector.onTouchEvent(motionEvent)
                return true
            }

        })

        } catch (e : Exception){}
    }

    /**
     * Pinch handler that keeps isScaling up to date for the tap and scroll handlers and zooms the
     * video surface by the same factor on both axes.
     */
    private inner class ScaleListener(vsv: View) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        var mScaleFactor : Float
        var videoSurfaceView: View

        init {
            videoSurfaceView = vsv
            // Starts from the surface's current zoom, which scale() resets to 1 on each
            // resize-mode change.
            mScaleFactor = videoSurfaceView.scaleX
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            isScaling = true
            return super.onScaleBegin(detector)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            isScaling = false
            super.onScaleEnd(detector)
        }

        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            isScaling = true
            // A locked screen or open sheet consumes the pinch without zooming; isScaling is still
            // set and onScaleEnd clears it.
            if (isScreenLocked || isSheetOpen) return true
            // Pinch zoom multiplies the picture's current zoom (which the scale button resets to 1)
            // by each step's ratio, then clamps it to 0.1..10; e.g. 1.0 × 1.5 × 1.5 gives 2.25,
            // and repeated pinches past 10 stay at 10.
            mScaleFactor = videoSurfaceView.scaleX * scaleGestureDetector.getScaleFactor()
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f))
            videoSurfaceView.scaleX = mScaleFactor
            videoSurfaceView.scaleY = mScaleFactor
            return true
        }
    }
}
