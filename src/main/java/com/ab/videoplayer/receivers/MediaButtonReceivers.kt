/*
 * Turns action broadcasts into control of the player held in PlayerService's static fields, or
 * into activity launches and service shutdown. Each action string selects one branch. Rewind and
 * forward call the player's own rewind or forward when PlayerService.isOutSide is true; otherwise
 * they step PlayerService.currentPosition through PlayerService.videos with wrap-around and load
 * that entry's data as a Uri. Any exception, including one from a null player or list hit by !!,
 * is caught and only printed.
 */
package com.ab.videoplayer.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ab.videoplayer.activities.OutSidePlayerActivity
import com.ab.videoplayer.activities.PlayerActivity
import com.ab.videoplayer.background.PlayerService

class MediaButtonReceivers : BroadcastReceiver() {

    /**
     * Set on every onReceive call; being lateinit, reading it before the first broadcast throws.
     */
    lateinit var context: Context

    override fun onReceive(context: Context, intent: Intent?) {
        this.context = context
        if (intent == null) return
        try {
            if (intent.action == "com.ab.hdvideoplayer.background.rewind") {
                if (PlayerService.isOutSide){
                    PlayerService.player!!.rewind()
                }else  if( PlayerService.player!!.currentPosition() > 5000){
                    PlayerService.player!!.seekTo(0)
                }else {
                    PlayerService.currentPosition--
                    if (PlayerService.currentPosition < 0)
                        PlayerService.currentPosition = PlayerService.videos!!.size-1 // last video
                    // The broadcast goes out after the index changes but before the new video is
                    // set.
                    context.sendBroadcast(Intent("Update_Notification"))
                    PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))

                }
            } else if (intent.action == "com.ab.hdvideoplayer.background.play_pause") {
                context.sendBroadcast(Intent("Update_Notification"))
                PlayerService.player!!.playPause()
            } else if (intent.action == "com.ab.hdvideoplayer.background.forward") {
                if (PlayerService.isOutSide){
                    PlayerService.player!!.forward()
                }else {
                    PlayerService.currentPosition++
                    if (PlayerService.currentPosition >= PlayerService.videos!!.size)
                        PlayerService.currentPosition = 0
                    context.sendBroadcast(Intent("Update_Notification"))
                    PlayerService.player!!.setVideo(Uri.parse(PlayerService.videos!![PlayerService.currentPosition].data))
                }
            } else if(intent.action == "com.ab.hdvideoplayer.background.open_player"){
                if(PlayerService.isOutSide){
                    val outPlayer = Intent(context, OutSidePlayerActivity::class.java)
                    outPlayer.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                    outPlayer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    // A receiver's Context is not an Activity, so Android requires NEW_TASK to
                    // start an activity from it.
                    outPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(outPlayer)
                }else {
                    val inPlayer = Intent(context, PlayerActivity::class.java)
                    inPlayer.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                    inPlayer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    inPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(inPlayer)
                }
            } else if(intent.action == "com.ab.hdvideoplayer.background.close_player"){
                // The service is stopped first, then the close-all broadcast goes out.
                context.stopService(Intent(context, PlayerService::class.java ))
                context.sendBroadcast(Intent("com.ab.hdvideoplayer.close.all"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
