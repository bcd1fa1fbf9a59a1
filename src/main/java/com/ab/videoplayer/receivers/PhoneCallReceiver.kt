/*
 * Pauses the player in PlayerService when a phone call starts and resumes it when the call ends,
 * by tracking call state across broadcasts. A phone-state broadcast's EXTRA_STATE string is mapped
 * to a TelephonyManager call-state int. onCallStateChanged then compares that int with lastState
 * to infer an incoming start, outgoing start, missed call or call end. Outgoing-call broadcasts
 * only record the number. The companion fields keep this state between broadcasts.
 * PlayerService.pauseFromCall links the start handlers to the end handlers, so only playback
 * paused here is resumed.
 */
package com.ab.videoplayer.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.ab.videoplayer.background.PlayerService
import java.util.Date

class PhoneCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.NEW_OUTGOING_CALL") {
            // This handler has no try block, so a broadcast without extras throws here.
            savedNumber = intent.extras!!.getString("android.intent.extra.PHONE_NUMBER")
        } else {
            val stateStr = intent.extras!!.getString(TelephonyManager.EXTRA_STATE)
            val number = intent.extras!!.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // A state string matching none of the three leaves CALL_STATE_IDLE.
            var state = TelephonyManager.CALL_STATE_IDLE
            if (stateStr == TelephonyManager.EXTRA_STATE_IDLE) {
                state = TelephonyManager.CALL_STATE_IDLE
            } else if (stateStr == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                state = TelephonyManager.CALL_STATE_OFFHOOK
            } else if (stateStr == TelephonyManager.EXTRA_STATE_RINGING) {
                state = TelephonyManager.CALL_STATE_RINGING
            }
            // The number may be null; it is only stored and passed on.
            onCallStateChanged(context, state, number)
        }
    }

    //Deals with actual events
    private fun onCallStateChanged(context: Context, state: Int, number: String?) {
        // Repeated broadcasts of the same state are ignored, so one call's two RINGING broadcasts
        // start it only once; the first IDLE also returns here, because lastState starts as IDLE.
        if (lastState == state) {
            return
        }
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                isIncoming = true
                callStartTime = Date()
                savedNumber = number
                onIncomingCallStarted(context, number, callStartTime!!)
            }
            TelephonyManager.CALL_STATE_OFFHOOK ->  //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false
                    callStartTime = Date()
                    onOutgoingCallStarted(context, savedNumber, callStartTime!!)
                }
            TelephonyManager.CALL_STATE_IDLE -> {
                // IDLE→RINGING→IDLE is a missed call; IDLE→RINGING→OFFHOOK→IDLE reaches the
                // isIncoming branch, because isIncoming stays true through the pickup.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime)
                } else if (isIncoming) {
                    onIncomingCallEnded(
                        context, savedNumber, callStartTime, Date()
                    )
                } else {
                    onOutgoingCallEnded(
                        context, savedNumber, callStartTime, Date()
                    )
                }
            }
        }
        // Updated only after the handlers run, so they still see the previous state.
        lastState = state
    }

    private fun onIncomingCallStarted(
        ctx: Context?,
        number: String?,
        start: Date?
    ) {
        try {
            // The pause happens only if the player is playing. The flag records it, so playback
            // the user had already paused is not restarted later.
            if (PlayerService.player != null && PlayerService.player!!.isPlaying()) {
                PlayerService.player!!.pause()
                PlayerService.pauseFromCall = true
            }
        }catch (e:Exception){

        }
            // Logged even when the pause threw and the exception was ignored.
            Log.e("Call", "Incoming Started")

    }

    private fun onOutgoingCallStarted(
        ctx: Context?,
        number: String?,
        start: Date?
    ) {
        try {
            // This uses the same pause-and-flag rule as an incoming call.
            if (PlayerService.player != null && PlayerService.player!!.isPlaying()) {
                PlayerService.player!!.pause()
                PlayerService.pauseFromCall = true
            }
        }catch (e:Exception){

        }
            Log.e("Call", "OutGoing Started")

    }

    private fun onIncomingCallEnded(
        ctx: Context?,
        number: String?,
        start: Date?,
        end: Date?
    ) {
        try {
            // Playback resumes only if a call start paused it, and the flag is cleared so a later
            // end event does not restart it.
            if (PlayerService.player != null && PlayerService.pauseFromCall) {
                PlayerService.player!!.play()
                PlayerService.pauseFromCall = false
            }
        }catch (e:Exception){

        }
            Log.e("Call", "Incoming Ended")
    }

    private fun onOutgoingCallEnded(
        ctx: Context?,
        number: String?,
        start: Date?,
        end: Date?
    ) {
        try {
            if (PlayerService.player != null && PlayerService.pauseFromCall) {
                PlayerService.player!!.play()
                PlayerService.pauseFromCall = false
            }
        }catch (e:Exception){}
            Log.e("Call", "OutGoing Ended")
    }

    private fun onMissedCall(
        ctx: Context?,
        number: String?,
        start: Date?
    ) {
        try {
            // Ringing may have paused playback, so a missed call resumes it the same way.
            if (PlayerService.player != null && PlayerService.pauseFromCall) {
                PlayerService.player!!.play()
                PlayerService.pauseFromCall = false
            }
        }catch (e:Exception){

        }
        Log.e("Call", "Missed")
    }

    companion object {
        private var lastState =
            TelephonyManager.CALL_STATE_IDLE
        /**
         * Set on RINGING or on an outgoing OFFHOOK; passed to the end handlers, which do not read
         * it.
         */
        private var callStartTime: Date? = null
        private var isIncoming = false
        private var savedNumber: String? =
            null
    }

}
