/*
 * Robolectric tests that play fixture media through the player screens and check what a user sees
 * and hears. They cover gestures and buttons on the video screen, music mode, the equalizer and
 * bass panel, the floating window, repeat modes, previous and next, volume and brightness swipes,
 * clock text and band sliders. Each test builds a MediaFixture of files with lengths, opens a row
 * through Players.open and sometimes a file in OutSidePlayerActivity. It then advances the main
 * looper with idle, so playback positions move by exact amounts. Assertions read the screens'
 * views, the static player and repeat mode in PlayerService.Companion, and the system shadows.
 */
package com.ab.videoplayer;

import static com.ab.videoplayer.Players.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ab.videoplayer.activities.MainActivity;
import com.ab.videoplayer.activities.OutSidePlayerActivity;
import com.ab.videoplayer.activities.PlayerActivity;
import com.ab.videoplayer.background.BackgroundPlayer;
import com.ab.videoplayer.background.PlayerService;
import com.ab.videoplayer.host.MediaStoreProvider;
import com.ab.videoplayer.utils.Helper;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tenclouds.gaugeseekbar.GaugeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Runs both before and after each test, so every test starts from, and leaves behind, the
     * state that MediaFixture.resetPlayerState sets.
     */
    @Before
    @After
    public void reset() {
        MediaFixture.resetPlayerState();
    }

    /** J9: a video row opens the player in the foreground; buttons and touches drive it. */
    @Test
    public void videoRowPlaysWithControlsAndGestures() throws Exception {
        MediaFixture media = new MediaFixture();
        // The last argument is the length in milliseconds, as the total time of b.mp4 shows:
        // 60_000 is displayed as 01:00.
        media.add("Movies/a.mp4", 1000, 125_000);
        media.add("Movies/b.mp4", 1000, 60_000);
        // Row 1 of the video list is b.mp4. Open has already let 1000 ms play, and PlayerService
        // runs in the foreground with its notification showing the pause button because playback
        // is on.
        PlayerActivity a = open(false, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(R.drawable.ic_pause_b, icon(notification().findViewById(R.id.play_pause)));
        assertEquals("b.mp4", text(a, R.id.mediaName));
        assertEquals("01:00", text(a, R.id.totalTime));
        // 1000 ms from open plus these 3000 ms give 4 s played. The clock reads 00:04, and the
        // seek bar, whose progress counts milliseconds, sits near 4000.
        idle(3000);
        SeekBar bar = a.findViewById(R.id.seekBar);
        assertEquals("00:04", text(a, R.id.currentTime));
        assertEquals(4000, bar.getProgress(), 100);

        // After these seconds without a touch the controller is hidden. A double tap then toggles
        // playback instead of showing it, and the play icon replaces the pause icon.
        assertFalse(shown(a, R.id.controller));
        doubleTap(a, 200, 200);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_b, icon(a.findViewById(R.id.playPause)));
        // The 400 ms idle lets the tap's delayed handling run before the controller is checked.
        tap(a, 200, 200);
        idle(400);
        assertTrue(shown(a, R.id.controller));
        // Tapping the middle of the seek bar seeks to half of the 60_000 ms length, 30_000 ms.
        // Playback is still paused from the double tap, so the position stays exactly there.
        tap(bar, bar.getWidth() / 2f, 10);
        assertEquals(30_000, player().currentPosition());
        // A long press opens the sheet whose list holds both fixture videos.
        longPress(a, 200, 200);
        assertTrue(a.isSheetOpen());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        a.onBackPressed();
        idle(500);

        // Zoom is a scale on the video surface view. Spreading two fingers from 60 px to 300 px
        // enlarges it, the scale button puts it back to FIT at scale 1, and pinching in shrinks it
        // below 1.
        View picture = ((PlayerView) a.findViewById(R.id.playerView)).getVideoSurfaceView();
        pinch(a, 60, 300);
        assertTrue(picture.getScaleX() > 1);
        a.findViewById(R.id.scale).performClick();
        assertEquals("FIT", text(a, R.id.infoText));
        assertEquals(1f, picture.getScaleX(), 0);
        pinch(a, 300, 60);
        assertTrue(picture.getScaleX() < 1);
        // After FIT the scale button steps through five modes and comes back to FIT on the fifth
        // click, each named in the info text.
        for (String mode : new String[] {"CROP", "STRETCH", "FIT HEIGHT", "FIT WIDTH", "FIT"}) {
            a.findViewById(R.id.scale).performClick();
            assertEquals(mode, text(a, R.id.infoText));
        }
        // The rotation button asks for sensor landscape, not a fixed landscape.
        a.findViewById(R.id.rotationB).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());

        // A snapshot writes a non-empty JPEG into the public DCIM folder. It also inserts an image
        // row into MediaStore whose DATA column is the path of the first file listed there.
        a.findViewById(R.id.snapshotB).performClick();
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
        assertEquals(shots[0].getPath(), MediaStoreProvider.getInsertedImages().get(0).getAsString(MediaStore.MediaColumns.DATA));

        // Lock hides the controller, top bar and rotation button and leaves only the locked
        // layout, whose click brings the controller back.
        click(a, "Lock");
        assertFalse(shown(a, R.id.controller) || shown(a, R.id.topBar) || shown(a, R.id.rotationB));
        assertTrue(shown(a, R.id.lockedBLayout));
        a.findViewById(R.id.lockedBLayout).performClick();
        assertTrue(shown(a, R.id.controller));

        click(a, "Menu");
        assertTrue(shown(a, R.id.menu));
        // With background play on, resuming and pressing back returns to MainActivity while no
        // service stop is asked for and the player keeps playing.
        a.findViewById(R.id.backgroundPlayB).performClick();
        assertEquals("Background Play Enabled", text(a, R.id.infoText));
        a.findViewById(R.id.playPause).performClick();
        a.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStoppedService());
        assertTrue(player().isPlaying());
    }

    /** J10: an audio row opens the same screen in music mode. */
    @Test
    public void audioRowOpensMusicMode() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Music/a.mp3", 1000, 20_000);
        // In music mode the first child of the animation view shows bg_audio while playing and
        // bg_audio_stop once paused. The snapshot and background-play buttons stay hidden even
        // with the controller shown.
        PlayerActivity a = open(true, 0);
        assertEquals("a.mp3", text(a, R.id.mediaName));
        View animation = ((ViewGroup) a.findViewById(R.id.animation)).getChildAt(0);
        assertTrue(shown(a, R.id.animation));
        assertEquals(R.drawable.bg_audio, icon(animation));
        idle(3000);
        tap(a, 200, 200);
        idle(400);
        assertTrue(shown(a, R.id.controller));
        assertFalse(shown(a, R.id.snapshotB) || shown(a, R.id.backgroundPlayB));
        a.findViewById(R.id.playPause).performClick();
        idle(10);
        assertEquals(R.drawable.bg_audio_stop, icon(animation));
        // Audio keeps playing after back without the background-play switch ever being turned on.
        a.findViewById(R.id.playPause).performClick();
        a.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStoppedService());
        assertTrue(player().isPlaying());
    }

    /** J11: the equalizer panel of both player screens sets the bands and the bass. */
    @Test
    public void equalizerPanelSetsPresetsAndBass() throws Exception {
        MediaFixture media = new MediaFixture();
        File clip = media.add("Movies/a.mp4", 1000, 60_000);
        // Classical is preset 1 with band levels 500, 300, -200, 400 and 400 mB. Rock, picked on
        // the outside screen, is preset 9.
        checkEqualizer(open(false, 0), "Classical", 1, 500, 300, -200, 400, 400);
        // OutSidePlayerActivity plays a file Uri given by ACTION_VIEW; the 1000 ms idle lets it
        // start before its panel is used.
        Activity outside = Robolectric.buildActivity(OutSidePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        idle(1000);
        checkEqualizer(outside, "Rock", 9, 500, 300, -100, 300, 500);
    }

    /**
     * Opens the equalizer from the menu and checks the first and fifth band labels. It picks a
     * preset and compares the player's Equalizer with the expected preset number and five band
     * levels in millibels, then sets the bass boost from the gauge. The 600 ms idles give the
     * panel time to open and to close.
     */
    private static void checkEqualizer(Activity a, String preset, int number, int... levels) {
        click(a, "Menu");
        click(a, "Equalizer");
        idle(600);
        assertTrue(shown(a, R.id.optionView));
        assertEquals("30Hz to 120Hz", text(a, R.id.text1));
        assertEquals("7kHz to 20kHz", text(a, R.id.text5));
        click(a, preset);
        Equalizer equalizer = player().getEqualizer();
        assertEquals(number, equalizer.getCurrentPreset());
        for (short band = 0; band < 5; band++)
            assertEquals(levels[band], equalizer.getBandLevel(band));
        GaugeSeekBar gauge = a.findViewById(R.id.seek6);
        // A tap at half the gauge's width gives progress 0.5, and the bass boost strength follows
        // on its 0..1000 scale: 0.5 × 1000 = 500.
        tap(gauge, gauge.getWidth() / 2f, 0);
        assertEquals(0.5f, gauge.getProgress(), 0.001);
        assertEquals(500, player().getBassBoost().getRoundedStrength());
        // Turning bass off and on again must keep the strength of 500 rather than reset it.
        player().enableBass(false);
        player().enableBass(true);
        assertEquals(500, player().getBassBoost().getRoundedStrength());
        a.onBackPressed();
        idle(600);
        assertFalse(shown(a, R.id.optionView));
    }

    /** J13: the floating player asks for the overlay permission, then shows the video in a window. */
    @Test
    public void floatingPlayerNeedsOverlayPermission() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Movies/a.mp4", 1000, 60_000);
        PlayerActivity a = open(false, 0);
        // Without the overlay permission, the floating button only opens the system overlay
        // settings for this package.
        a.findViewById(R.id.floatingB).performClick();
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.ab.videoplayer", asked.getDataString());

        // Once the permission is granted, a second screen started without a row hands playback to
        // BackgroundPlayer and finishes itself.
        ShadowSettings.setCanDrawOverlays(true);
        PlayerActivity b = Robolectric.buildActivity(PlayerActivity.class, new Intent(app(), PlayerActivity.class)).setup().get();
        b.findViewById(R.id.floatingB).performClick();
        assertTrue(b.isFinishing());
        // The floating service is built from the intent b started, since Robolectric does not run
        // started services by itself.
        ServiceController<BackgroundPlayer> floating = Robolectric.buildService(BackgroundPlayer.class, shadowOf(b).getNextStartedService()).create().startCommand(0, 1);
        idle(1000);
        // The floating window is the last view added to the shadow window manager. It shares the
        // service's player object and is 260 dp wide.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        PlayerView window = (PlayerView) windows.get(windows.size() - 1);
        assertSame(player().getPlayer(), window.getPlayer());
        assertEquals(Helper.Companion.dpToPx(260), window.getLayoutParams().width);
        assertTrue(player().isPlaying());
        // 1000 ms from open and 1000 ms here make about 2000 ms played, so the hand-off did not
        // restart the video.
        assertEquals(2000, player().currentPosition(), 100);

        // The close-all broadcast makes the floating service stop itself, and destroying that
        // service removes its window.
        app().sendBroadcast(new Intent("com.ab.hdvideoplayer.close.all"));
        idle(10);
        assertTrue(shadowOf(floating.get()).isStoppedBySelf());
        floating.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews().contains(window));
    }

    /** Repeat cycles of each screen, and what the end of the media does in each mode. */
    @Test
    public void repeatModesCycleAndDecideTheEnd() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Movies/a.mp4", 1000, 20_000);
        File clip = media.add("Movies/b.mp4", 1000, 10_000);
        media.add("Music/s.mp3", 1000, 10_000);
        // b.mp4 is row 1. The video screen starts in mode 1, and its button steps 1 → 2 → 0 → 1
        // with the repeat-one, disabled and repeat icons.
        PlayerActivity a = open(false, 1);
        assertEquals(1, PlayerService.Companion.isRepeat());
        cycleRepeat(a, new int[] {2, 0, 1}, R.drawable.ic_repeat_one, R.drawable.ic_repeat_disable, R.drawable.ic_repeat);
        // In mode 1 the end of b.mp4, 9 s away after open's 1000 ms, moves on to a.mp4, wrapping
        // from the last video row to the first. 1 s of a.mp4 has played when the idle ends.
        idle(10_000);
        assertEquals("a.mp4", text(a, R.id.mediaName));
        cycleRepeat(a, new int[] {2}, R.drawable.ic_repeat_one);
        // In mode 2 a.mp4 reaches its 20 s end after 19 s and starts over, so the remaining 1 s
        // leaves it at 1000 ms.
        idle(20_000);
        assertEquals("a.mp4", text(a, R.id.mediaName));
        assertEquals(1000, player().currentPosition(), 100);
        cycleRepeat(a, new int[] {0}, R.drawable.ic_repeat_disable);
        // In mode 0 the end finishes the screen and asks for the service to stop; the test then
        // destroys the service itself.
        idle(20_000);
        assertTrue(a.isFinishing());
        assertNotNull(shadowOf(a).getNextStoppedService());
        service.destroy();

        // On the music screen these three clicks swap between modes 2 and 1 without reaching 0.
        cycleRepeat(open(true, 0), new int[] {2, 1, 2}, R.drawable.ic_repeat_one, R.drawable.ic_repeat, R.drawable.ic_repeat_one);
        service.destroy();

        // The outside screen swaps between modes 2 and 0. In mode 2 its 10 s clip loops, so 13 s
        // of play ends at 3000 ms with the screen still open. In mode 0 the end finishes it.
        Activity outside = Robolectric.buildActivity(OutSidePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        runStartedService();
        cycleRepeat(outside, new int[] {2, 0, 2}, R.drawable.ic_repeat_one, R.drawable.ic_repeat_disable, R.drawable.ic_repeat_one);
        idle(13_000);
        assertEquals(3000, player().currentPosition(), 100);
        assertFalse(outside.isFinishing());
        cycleRepeat(outside, new int[] {0}, R.drawable.ic_repeat_disable);
        idle(10_000);
        assertTrue(outside.isFinishing());
    }

    /**
     * Clicks the repeat button once per entry. Each click checks the static mode in
     * PlayerService.Companion and the icon drawn by the button's first child, with modes and icons
     * paired by index.
     */
    private static void cycleRepeat(Activity a, int[] modes, int... icons) {
        for (int k = 0; k < modes.length; k++) {
            a.findViewById(R.id.repeat).performClick();
            assertEquals(modes[k], PlayerService.Companion.isRepeat());
            assertEquals(icons[k], icon(((ViewGroup) a.findViewById(R.id.repeat)).getChildAt(0)));
        }
    }

    /** Next after the last item goes to the first, previous before the first to the last. */
    @Test
    public void previousAndNextWrapAround() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Movies/a.mp4", 1000, 60_000);
        media.add("Movies/b.mp4", 1000, 60_000);
        media.add("Movies/c.mp4", 1000, 60_000);
        // Opens c.mp4, the last of three. Every back here comes well under 5 s into its item, so
        // it moves to the previous row instead of restarting. Next wraps to a.mp4 and back wraps
        // to c.mp4, both on screen and through the notification's forward and rewind.
        PlayerActivity a = open(false, 2);
        a.findViewById(R.id.next).performClick();
        idle(100);
        assertEquals("a.mp4", text(a, R.id.mediaName));
        a.findViewById(R.id.back).performClick();
        idle(100);
        assertEquals("c.mp4", text(a, R.id.mediaName));
        press(R.id.forward);
        idle(100);
        assertEquals("a.mp4", text(a, R.id.mediaName));
        press(R.id.rewind);
        idle(100);
        assertEquals("c.mp4", text(a, R.id.mediaName));
        a.findViewById(R.id.back).performClick();
        idle(100);
        assertEquals("b.mp4", text(a, R.id.mediaName));
    }

    /** Previous restarts the item once more than 5 s have played, else it goes to the previous one. */
    @Test
    public void previousRestartsAfterFiveSeconds() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Movies/a.mp4", 1000, 60_000);
        media.add("Movies/b.mp4", 1000, 60_000);
        PlayerActivity a = open(false, 1);
        // 1000 ms from open plus 4100 ms give 5100 ms, past 5 s, so back restarts b.mp4, and 100
        // ms later it is near 100 ms.
        idle(4100);
        assertEquals(5100, player().currentPosition(), 50);
        a.findViewById(R.id.back).performClick();
        idle(100);
        assertEquals("b.mp4", text(a, R.id.mediaName));
        assertEquals(100, player().currentPosition(), 50);
        // At 4900 ms, under 5 s, back moves to a.mp4 instead.
        idle(4800);
        a.findViewById(R.id.back).performClick();
        idle(100);
        assertEquals("a.mp4", text(a, R.id.mediaName));
        // After 5100 ms more a.mp4 is past 5 s, so the notification's rewind restarts it and the
        // press's 10 ms idle leaves it near 10 ms. 4900 ms on it is under 5 s, and rewind wraps
        // from the first row to b.mp4.
        idle(5100);
        press(R.id.rewind);
        assertEquals("a.mp4", text(a, R.id.mediaName));
        assertEquals(10, player().currentPosition(), 50);
        idle(4900);
        press(R.id.rewind);
        idle(100);
        assertEquals("b.mp4", text(a, R.id.mediaName));
    }

    /** Scrolls on the right half move the volume, on the left half the brightness, each within its range. */
    @Test
    public void volumeAndBrightnessStayInRange() throws Exception {
        MediaFixture media = new MediaFixture();
        File clip = media.add("Movies/a.mp4", 1000, 60_000);
        // The video screen gets 60 steps of 3 px, 180 px per swipe; the outside screen gets 110
        // steps, 330 px.
        checkClamps(open(false, 0), 60);
        Activity outside = Robolectric.buildActivity(OutSidePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        idle(1000);
        checkClamps(outside, 110);
    }

    /**
     * Swipes at x = 250 change the music stream volume and at x = 50 the window brightness. Upward
     * moves raise and downward moves lower each one, ending at its limit. Volume 100 goes with
     * stream volume 15 and Brightness 100 with 1.0, while 0 goes with 0 for both.
     */
    private static void checkClamps(Activity a, int steps) {
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        scroll(a, 250, 400, 0, -3, steps);
        assertEquals("Volume 100", text(a, R.id.infoText));
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        scroll(a, 250, 100, 0, 3, steps);
        assertEquals("Volume 0", text(a, R.id.infoText));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        scroll(a, 50, 100, 0, 3, steps);
        assertEquals("Brightness 0", text(a, R.id.infoText));
        assertEquals(0f, a.getWindow().getAttributes().screenBrightness, 0);
        scroll(a, 50, 400, 0, -3, steps);
        assertEquals("Brightness 100", text(a, R.id.infoText));
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
    }

    /** Times show as mm:ss under an hour, hh:mm:ss from an hour, hours wrapping at a day. */
    @Test
    public void millisecondsShowAsClockTime() throws Exception {
        MediaFixture media = new MediaFixture();
        File clip = media.add("Movies/a.mp4", 1000, 60_000);
        PlayerActivity a = open(false, 0);
        OutSidePlayerActivity o = Robolectric.buildActivity(OutSidePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        // 59_999 ms truncates to 00:59. 3_723_000 ms is 1 h 2 min 3 s, shown as 01:02:03.
        // 90_000_000 ms is 25 h, shown as 01:00:00 since hours wrap at 24.
        long[] millis = {0, 59_999, 62_000, 3_723_000, 90_000_000};
        String[] shown = {"00:00", "00:59", "01:02", "01:02:03", "01:00:00"};
        for (int k = 0; k < millis.length; k++) {
            assertEquals(shown[k], a.milliToTime(millis[k]));
            assertEquals(shown[k], o.milliToTime(millis[k]));
        }
    }

    /** Band sliders run 0..100 over the equalizer's -1500..1500 mB, both ways, truncating. */
    @Test
    public void bandLevelsMapToSliders() throws Exception {
        MediaFixture media = new MediaFixture();
        File clip = media.add("Movies/a.mp4", 1000, 60_000);
        // A flat equalizer, 0 mB on every band, shows 50 on all five sliders.
        checkMapping(open(false, 0), 50, 50, 50, 50, 50);
        Activity outside = Robolectric.buildActivity(OutSidePlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        idle(1000);
        // The outside screen starts from the levels the first call left. The taps' 1500, -1500, 0
        // and 750 mB show as 100, 0, 50 and 75, and the fifth band's Classical 400 mB as 63.
        checkMapping(outside, 100, 0, 50, 75, 63);
    }

    /**
     * Slider progress is (level + 1500) × 100 / 3000, truncated: Classical's 500, 300, -200, 400
     * and 400 mB show as 66, 60, 43, 63 and 63, where 500 gives 66.67 and becomes 66.
     */
    private static void checkMapping(Activity a, int... shownFirst) {
        click(a, "Equalizer");
        idle(600);
        int[] seeks = {R.id.seek1, R.id.seek2, R.id.seek3, R.id.seek4, R.id.seek5};
        for (int k = 0; k < 5; k++)
            assertEquals(shownFirst[k], ((SeekBar) a.findViewById(seeks[k])).getProgress());
        click(a, "Classical");
        int[] classical = {66, 60, 43, 63, 63};
        for (int k = 0; k < 5; k++)
            assertEquals(classical[k], ((SeekBar) a.findViewById(seeks[k])).getProgress());
        Equalizer equalizer = player().getEqualizer();
        // Each tap lands at a fraction of the slider's height from its top, so the top is the
        // maximum. 0 gives 1500 mB, 1 gives -1500, 0.5 gives 0 and 0.25 gives 750, the inverse of
        // the progress formula.
        float[] heights = {0, 1, 0.5f, 0.25f};
        int[] levels = {1500, -1500, 0, 750};
        for (int k = 0; k < heights.length; k++) {
            SeekBar band = a.findViewById(seeks[k]);
            tap(band, band.getWidth() / 2f, band.getHeight() * heights[k]);
            assertEquals(levels[k], equalizer.getBandLevel((short) k));
        }
    }
}
