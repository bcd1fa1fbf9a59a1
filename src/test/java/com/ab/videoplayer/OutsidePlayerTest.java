/*
 * Drives OutSidePlayerActivity the way another app's VIEW intent would, using the Players helpers
 * to run the started service, advance time and inject clicks, taps and pinches. Player state is
 * reset before and after each test because it lives in companion objects shared across tests. The
 * first test covers intent resolution, the title and duration shown, seek feedback, gestures and
 * opening with no URI; the second fixes the edges of the 10 s forward and rewind steps.
 */
package com.ab.videoplayer;

import static com.ab.videoplayer.Players.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.ab.videoplayer.activities.OutSidePlayerActivity;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutsidePlayerTest {

    @Before
    @After
    public void reset() {
        MediaFixture.resetPlayerState();
    }

    /**
     * setup() brings the activity to resumed with the given intent; the service it started is then
     * run, and idle(1000) lets playback get under way before any assertion.
     */
    private static OutSidePlayerActivity view(Intent intent) {
        OutSidePlayerActivity activity = Robolectric.buildActivity(OutSidePlayerActivity.class, intent).setup().get();
        runStartedService();
        idle(1000);
        return activity;
    }

    /** J12: another app's VIEW intent plays the video; next/back seek, touches; no URI and nothing playing closes. */
    @Test
    public void viewIntentPlaysVideoFromAnotherApp() throws Exception {
        File clip = new MediaFixture().add("Download/My Clip.mp4", 1000, 60_000);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4");
        List<ResolveInfo> handlers = app().getPackageManager().queryIntentActivities(intent, 0);
        // Index 0 of the resolved handlers must be this activity, so its intent filter matches a
        // file Uri of type video/mp4.
        assertEquals(OutSidePlayerActivity.class.getName(), handlers.get(0).activityInfo.name);
        OutSidePlayerActivity o = view(intent);
        assertEquals("My Clip.mp4", text(o, R.id.mediaName));
        assertEquals("01:00", text(o, R.id.totalTime));
        assertTrue(player().isPlaying());
        assertFalse(shown(o, R.id.playlistB));
        // The view already idled 1000, so playback sits near 15 s: next shows 00:25[+10], back
        // returns to 00:15[-10], and the player is at 15_000 within 50 ms.
        idle(14_000);
        o.findViewById(R.id.next).performClick();
        assertEquals("00:25[+10]", text(o, R.id.infoText));
        o.findViewById(R.id.back).performClick();
        assertEquals("00:15[-10]", text(o, R.id.infoText));
        assertEquals(15_000, player().currentPosition(), 50);
        // A double tap pauses; a single tap then needs the 400 idle before the controller shows.
        doubleTap(o, 200, 200);
        assertFalse(player().isPlaying());
        tap(o, 200, 200);
        idle(400);
        assertTrue(shown(o, R.id.controller));
        View picture = ((PlayerView) o.findViewById(R.id.playerView)).getVideoSurfaceView();
        // Spread from 60 to 300, toggle scale, then pinch from 300 to 60; the video surface must
        // end scaled below 1.
        pinch(o, 60, 300);
        o.findViewById(R.id.scale).performClick();
        pinch(o, 300, 60);
        assertTrue(picture.getScaleX() < 1);
        o.findViewById(R.id.playPause).performClick();

        // An empty intent while a player is still loaded keeps the activity open on the same clip.
        OutSidePlayerActivity again = view(new Intent());
        assertFalse(again.isFinishing());
        assertEquals("My Clip.mp4", text(again, R.id.mediaName));

        MediaFixture.resetPlayerState();
        // With state cleared and no URI, the activity shows "Video Not Found" and finishes.
        OutSidePlayerActivity none = view(new Intent());
        assertEquals("Video Not Found", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    /** Forward and rewind move 10 s only when a whole step fits, from the screen and the notification. */
    @Test
    public void forwardAndRewindStayWithinTheMedia() throws Exception {
        File clip = new MediaFixture().add("Download/clip.mp4", 1000, 60_000);
        OutSidePlayerActivity o = view(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
        // Pauses playback so that time passing does not move the seeks below.
        o.findViewById(R.id.playPause).performClick();
        player().seekTo(10_000);
        idle(10);
        // At exactly 10_000 a back step would land on 0, and the position stays put, both from the
        // button and from press.
        o.findViewById(R.id.back).performClick();
        assertEquals(10_000, player().currentPosition());
        press(R.id.rewind);
        assertEquals(10_000, player().currentPosition());
        // From 10_000, two forward steps reach 30_000 and one rewind brings it back to 20_000.
        o.findViewById(R.id.next).performClick();
        press(R.id.forward);
        assertEquals(30_000, player().currentPosition());
        press(R.id.rewind);
        assertEquals(20_000, player().currentPosition());
        player().seekTo(49_999);
        idle(10);
        // 49_999 + 10_000 = 59_999 stays under the 60_000 duration and moves; from 50_000 both
        // steps would reach 60_000 and leave the position unchanged.
        o.findViewById(R.id.next).performClick();
        assertEquals(59_999, player().currentPosition());
        player().seekTo(50_000);
        idle(10);
        o.findViewById(R.id.next).performClick();
        press(R.id.forward);
        assertEquals(50_000, player().currentPosition());
    }
}
