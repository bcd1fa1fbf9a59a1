/*
 * A foreground service keeps playback alive in the background and shows a custom notification
 * whose buttons send broadcasts. All playback state sits in the companion object, shared with
 * other classes. onStartCommand registers the headset and refresh receivers and posts the
 * notification. onDestroy and onTaskRemoved release the player and reset that state. Building the
 * notification dereferences player, so it must be set before the service starts.
 */
package com.ab.videoplayer.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import com.ab.videoplayer.R
import com.ab.videoplayer.database.entities.Video
import com.ab.videoplayer.player.Player
import com.ab.videoplayer.receivers.MediaButtonReceivers

class PlayerService : Service() {

    private val musicReceiver = MusicIntentReceiver()
    private val updateReceiver = UpdateNotificationReceiver()

    override fun onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws, for example after
            // onTaskRemoved has already done it, so each call is wrapped on its own.
            this.unregisterReceiver(musicReceiver)
        } catch (e: Exception) {
        }

        try {
            this.unregisterReceiver(updateReceiver)
        } catch (e: Exception) {
        }

        try {
            // Each field goes back to its companion default so the next start begins clean; if
            // player is null, the dereference throws first and no field is reset.
            player!!.release()
            player = null
            currentPosition = -1
            isLandScape = false
            isRunning = false
            videoUri = null
            audioVideo = true
            isRepeat = REPEATON
            isOutSide = false
            pauseFromCall = false
            videos = null
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Headset plug is a sticky broadcast, so registering delivers the current state at once,
        // which MusicIntentReceiver ignores.
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        // Other code can broadcast this action to redraw the notification after the play state or
        // track changes.
        val updateFilter = IntentFilter("Update_Notification")
        registerReceiver(musicReceiver, filter)
        registerReceiver(updateReceiver, updateFilter)


        // Uses the same id as every later notify call, so updates replace this notification
        // instead of adding new ones.
        startForeground(ON_GOING, createPlayBackControls())
        isRunning = true

        // The system will not recreate the service after killing it, so stale shared state is
        // never picked up by a fresh start.
        return START_NOT_STICKY
    }


    /**
     * Runs when the app is swiped away: stops BackgroundPlayer if it runs, does the same cleanup
     * as onDestroy, and also pauses and removes the notification.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        try {
            if (BackgroundPlayer.isRunning)
                stopService(Intent(this.applicationContext, BackgroundPlayer::class.java))
        } catch (e: Exception) {
        }

        try {
            this.unregisterReceiver(musicReceiver)
        } catch (e: Exception) {
        }

        try {
            this.unregisterReceiver(updateReceiver)
        } catch (e: Exception) {
        }

        try {
            if (player!!.isPlaying()) player!!.pause()
            player!!.release()
            player = null
            currentPosition = -1
            isLandScape = false
            isRunning = false
            videoUri = null
            audioVideo = true
            isRepeat = REPEATON
            isOutSide = false
            pauseFromCall = false
            videos = null
            stopForeground(true)
        } catch (e: Exception) {
            Log.e("", "")
        }

        super.onTaskRemoved(rootIntent)

    }

    private fun createPlayBackControls(): Notification {
        // An outside video or position -1 uses the default image; otherwise, for example at
        // position 2, the thumbnail path of videos[2] is decoded.
        val imagePath: String? = if (isOutSide || currentPosition == -1) null
        else videos!![currentPosition].thumbnail

        val NOTIFICATION_CHANNEL_ID = this.packageName
        val builder = Notification.Builder(this)
                .setTicker("Playing Video")
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setCategory(Notification.CATEGORY_CALL)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)

        // Recreating an existing channel is allowed, so this can run on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "VIDEO PLAYER", NotificationManager.IMPORTANCE_DEFAULT)
            channel.setSound(null, null)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId(NOTIFICATION_CHANNEL_ID)
        }


        val remoteView = RemoteViews(packageName, R.layout.notification_layout)
        // The notification is ongoing only while playing, so a paused notification can be swiped
        // away.
        if (player!!.isPlaying()) {
            builder.setOngoing(true)
            remoteView.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_b)
        } else {
            builder.setOngoing(false)
            remoteView.setImageViewResource(R.id.play_pause, R.drawable.ic_play_b)
        }

        if (imagePath == null)
            remoteView.setImageViewResource(R.id.image, R.drawable.ic_default_music)
        else {
            remoteView.setImageViewBitmap(R.id.image, BitmapFactory.decodeFile(imagePath))
        }

        // Each button gets its own request code and action, and MediaButtonReceivers tells the
        // actions apart.
        remoteView.setOnClickPendingIntent(R.id.rewind, generatePendingIntent(1, "com.ab.hdvideoplayer.background.rewind"))
        remoteView.setOnClickPendingIntent(R.id.play_pause, generatePendingIntent(2, "com.ab.hdvideoplayer.background.play_pause"))
        remoteView.setOnClickPendingIntent(R.id.forward, generatePendingIntent(3, "com.ab.hdvideoplayer.background.forward"))
        remoteView.setOnClickPendingIntent(R.id.image, generatePendingIntent(4, "com.ab.hdvideoplayer.background.open_player"))
        remoteView.setOnClickPendingIntent(R.id.close, generatePendingIntent(5, "com.ab.hdvideoplayer.background.close_player"))


        builder.setContent(remoteView)
        return builder.build()
    }

    private fun generatePendingIntent(reqCode: Int, intentAction: String): PendingIntent {
        val intent = Intent()
        intent.action = intentAction
        // From O on, most implicit broadcasts do not reach manifest receivers, so the intent names
        // its target class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.setClass(this, MediaButtonReceivers::class.java)
        return PendingIntent.getBroadcast(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private inner class MusicIntentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // The sticky broadcast delivered on registration is the state at that time, not an
            // unplug, so it leaves playback alone.
            if (intent.action == Intent.ACTION_HEADSET_PLUG && !isInitialStickyBroadcast) {
                // 0 means unplugged, 1 plugged, and -1 marks a missing extra.
                when (intent.getIntExtra("state", -1)) {
                    0 -> try {
                        if (player != null) {
                            if (player!!.isPlaying()) {
                                player!!.pause()
                                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                // Re-posting swaps the button icon to play after the pause.
                                notificationManager.notify(ON_GOING, createPlayBackControls())
                            }
                        }
                    } catch (e: Exception) {
                    }

                    1 -> Log.d("TAG", "Headset is plugged")
                    else -> Log.d("TAG", "I have no idea what the headset state is")
                }
            }

        }
    }

    private inner class UpdateNotificationReceiver : BroadcastReceiver() {
        /**
         * Rebuilds the notification from the current player state on each refresh broadcast.
         */
        override fun onReceive(context: Context, intent: Intent) {
            Log.e("Update Arrived", "Update")
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(ON_GOING, createPlayBackControls())
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        var player: Player? = null
        /**
         * -1 means no item in videos is selected.
         */
        var currentPosition = -1
        var isLandScape = false
        var isRunning = false
        var videoUri: Uri? = null
        var audioVideo = true
        val ON_GOING = 1001
        var isRepeat = 1       //Value 1 for Repeat Mode, 2 for Repeat One and 0 for NO Repeat Mode
        var isOutSide = false   //Is Video is Loading from Outside of App
        /**
         * Indexed by currentPosition to get the notification thumbnail.
         */
        var videos: List<Video>? = null
        var pauseFromCall = false
        const val REPEATOFF = 0
        const val REPEATON = 1
        const val REPEATONE = 2

    }


}
