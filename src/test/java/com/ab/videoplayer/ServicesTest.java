/*
 * Robolectric tests for what reaches the player from outside its screen: the notification's
 * buttons, headset unplugs, phone state changes and the main screen's current-play button. Each
 * test adds fixture media and opens a row with Players.open. It then sends broadcasts or presses
 * notification buttons and idles the looper briefly before reading the static player, the
 * notification's play/pause icon and the screens.
 */
package com.ab.videoplayer;

import static com.ab.videoplayer.Players.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ab.videoplayer.activities.MainActivity;
import com.ab.videoplayer.activities.OutSidePlayerActivity;
import com.ab.videoplayer.activities.PlayerActivity;
import com.ab.videoplayer.background.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The same reset at both ends of each test.
     */
    @Before
    @After
    public void reset() {
        MediaFixture.resetPlayerState();
    }

    /**
     * Inflates the notification afresh on each call, so the icon reflects its latest state.
     */
    private static int playPauseIcon() {
        return icon(notification().findViewById(R.id.play_pause));
    }

    /** J14: the notification's buttons reach the player; unplugging a headset pauses. */
    @Test
    public void notificationButtonsDrivePlayback() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Movies/a.mp4", 1000, 60_000);
        media.add("Movies/b.mp4", 1000, 60_000);
        // The headset state the system keeps (none plugged) is no unplug: playback starts.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Playback starts and the notification shows the pause button.
        PlayerActivity a = open(false, 0);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_b, playPauseIcon());
        press(R.id.play_pause);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_b, playPauseIcon());
        // Forward moves to b.mp4 and plays it, even from the pause set just before.
        press(R.id.forward);
        idle(100);
        assertEquals("b.mp4", text(a, R.id.mediaName));
        assertEquals(R.drawable.ic_pause_b, playPauseIcon());
        // The notification's picture opens PlayerActivity.
        press(R.id.image);
        assertEquals(PlayerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // A headset broadcast with state 0 during playback counts as an unplug and pauses.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(10);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_b, playPauseIcon());
        // After play, the Update_Notification broadcast brings the pause icon back.
        player().play();
        app().sendBroadcast(new Intent("Update_Notification"));
        idle(10);
        assertEquals(R.drawable.ic_pause_b, playPauseIcon());

        // The player's private handler is read by reflection now, because after close
        // PlayerService.Companion.getPlayer returns null.
        Field progress = com.ab.videoplayer.player.Player.class.getDeclaredField("handler");
        progress.setAccessible(true);
        Handler handler = (Handler) progress.get(player());
        // Close asks PlayerService to stop. Destroying its controller then finishes the screen and
        // clears the static player.
        press(R.id.close);
        assertEquals(PlayerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(a.isFinishing());
        assertNull(PlayerService.Companion.getPlayer());
        // The released player's once-a-second progress update is not posted again.
        assertFalse(handler.hasMessages(0));
    }

    /**
     * Sends a phone-state broadcast with the given state and lets its receivers run.
     */
    private static void phone(String state) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(10);
    }

    /** J15: a ringing phone pauses the video, which goes on once the call is over. */
    @Test
    public void phoneCallPausesPlayback() throws Exception {
        new MediaFixture().add("Movies/a.mp4", 1000, 60_000);
        PlayerActivity a = open(false, 0);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_b, icon(a.findViewById(R.id.playPause)));
        // While the phone rings, the position stays exactly where it paused for 2000 ms.
        long paused = player().currentPosition();
        idle(2000);
        assertEquals(paused, player().currentPosition());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_b, icon(a.findViewById(R.id.playPause)));
    }

    /** Answered and outgoing calls pause until they end; media the user paused stays paused. */
    @Test
    public void callStatesPauseAndResume() throws Exception {
        new MediaFixture().add("Movies/a.mp4", 1000, 60_000);
        PlayerActivity a = open(false, 0);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Answering keeps playback paused until the state returns to idle.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player().isPlaying());

        // An outgoing call followed by off-hook pauses playback. A repeated off-hook keeps it
        // paused, and idle resumes it.
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555"));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player().isPlaying());

        // Paused by the user before the ring, playback stays paused when the call ends.
        a.findViewById(R.id.playPause).performClick();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(player().isPlaying());
    }

    /** J16: the main screen's current-play button shows while something plays and opens its player. */
    @Test
    public void currentPlayButtonOpensThePlayingScreen() throws Exception {
        File clip = new MediaFixture().add("Download/a.mp4", 1000, 60_000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View button = main.get().findViewById(R.id.currentPlay);
        // With nothing played yet, the main screen's button stays hidden.
        idle(500);
        assertFalse(button.isShown());

        open(false, 0);
        // After a pause and resume of the main screen, the button shows and opens PlayerActivity.
        main.pause().resume();
        idle(500);
        assertTrue(button.isShown());
        button.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Once the outside screen has been opened, the same button opens OutSidePlayerActivity
        // instead.
        Robolectric.buildActivity(OutSidePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup();
        button.performClick();
        assertEquals(OutSidePlayerActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // The close-all broadcast finishes the main screen too.
        app().sendBroadcast(new Intent("com.ab.hdvideoplayer.close.all"));
        idle(10);
        assertTrue(main.get().isFinishing());
    }
}
