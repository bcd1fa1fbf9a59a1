package com.ab.videoplayer.background

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import com.ab.videoplayer.application.App
import com.ab.videoplayer.database.helper.AppDataHelper
import com.ab.videoplayer.utils.Helper
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Shows the video that PlayerService.player is playing in a small 16:9 window at the top start
 * corner of the screen, over other apps. The caller must hold the overlay permission. The window
 * takes no focus, so the app below keeps the keyboard. It cannot be bound.
 */
class BackgroundPlayer : Service() {

    private val closeReceiver = CloseAllReceiver()
    private var windowManager: WindowManager? = null
    private var playerView: PlayerView? = null

    override fun onCreate() {
        super.onCreate()
        // Set before showPlayer, which may stop the service at once; onDestroy sets it back to
        // false on every path.
        isRunning = true

        val filter = IntentFilter()
        // The same broadcast that closes every player screen also closes the floating window.
        filter.addAction("com.ab.hdvideoplayer.close.all")
        registerReceiver(closeReceiver, filter)

        showPlayer()
    }

    /**
     * A second start while the window is shown changes nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showPlayer()
        // Not restarted after being killed, since the shared player is gone by then.
        return START_NOT_STICKY
    }

    /**
     * Adds the window once. With no player to show, the service stops itself instead.
     */
    private fun showPlayer() {
        if (playerView != null) return

        if (PlayerService.player == null) {
            stopSelf()
            return
        }

        val view = PlayerView(this)
        PlayerService.player!!.setPlayer(view)

        // Width is the stored overlay size in dp (260 when none is stored); height keeps 16:9.
        val width = Helper.dpToPx(AppDataHelper((application as App).daoSession).overlaySize)
        // e.g. 260 dp at density 2.0 is 520 px wide and 520 * 9 / 16 = 292 px high; the integer
        // division drops the .5.
        val height = width * 9 / 16

        // From Oreo on, windows over other apps must use the application overlay type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        // FLAG_NOT_FOCUSABLE leaves key events and the keyboard to the app below.
        val params = WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.START

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager!!.addView(view, params)
        // Set only after addView returns, so onDestroy removes a view only if it was really added.
        playerView = view
    }

    /**
     * Unregistering is wrapped because it throws for a receiver that is not registered, and the
     * window must still be removed.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(closeReceiver)
        } catch (e: Exception) {
        }

        try {
            if (playerView != null)
                // Wrapped so a failed removal still lets isRunning go back to false.
                windowManager?.removeView(playerView)
        } catch (e: Exception) {
        }
        playerView = null
        isRunning = false

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private inner class CloseAllReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Stopping runs onDestroy, which takes the window off the screen.
            stopSelf()
        }
    }

    companion object {
        /**
         * True from onCreate to onDestroy, including the short stay of a service that stops itself
         * for want of a player.
         */
        var isRunning = false
    }
}
