/*
 * Builds a temporary media library on disk for tests: each fixture first clears player state kept
 * in companion objects, then creates a fresh temp directory, points MediaStoreProvider at it and
 * registers that provider under its authority. Files made through add get the requested byte count
 * and are then registered with Robolectric's MediaMetadataRetriever and MediaPlayer shadows, so
 * duration, frame and playback queries succeed on zero-filled files. The static helpers grant
 * storage permissions, run the video scan service until it stops, and clear player state, and they
 * work without a fixture.
 */
package com.ab.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.ab.videoplayer.background.BackgroundPlayer;
import com.ab.videoplayer.background.PlayerService;
import com.ab.videoplayer.background.VideoFinderService;
import com.ab.videoplayer.host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Media files on disk served by the media-store stand-in, as a device would hold them. */
public final class MediaFixture {

    /**
     * A fresh directory per fixture, created under the system temp directory with the prefix
     * "media"; every path given to add is resolved against it.
     */
    public final File root;

    public MediaFixture() throws IOException {
        // Runs before the provider is set up, so a player left over from an earlier test in the
        // same sandbox is released first.
        resetPlayerState();
        root = Files.createTempDirectory("media").toFile();
        MediaStoreProvider.reset();
        MediaStoreProvider.setRoot(root);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }

    /** A media file of the given size and duration; videos also give a frame for thumbnails. */
    public File add(String relativePath, int bytes, long durationMs) throws IOException {
        File file = new File(root, relativePath);
        // Creates intermediate folders such as Download; the result of mkdirs is ignored, so a
        // failure surfaces as an IOException from the stream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The contents are all zeros and only the size matters; duration and frames come from
            // register, not from the bytes.
            out.write(new byte[bytes]);
        }
        register(file.getAbsolutePath(), durationMs);
        return file;
    }

    /** Gives the path a duration for MediaMetadataRetriever and MediaPlayer, and a video frame. */
    public static void register(String path, long durationMs) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        // Frame time is in microseconds at half the duration: 60_000 ms gives 30_000_000 µs, that
        // is 30 s.
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
        // The int cast wraps durations above Integer.MAX_VALUE ms; the second argument is a
        // preparation delay of 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        // Keyed three ways because the player may be opened by path or by either Uri form, and the
        // keys differ: Uri.parse keeps the space in "My Clip.mp4" raw, while Uri.fromFile encodes
        // it as %20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), info);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs VideoFinderService as the system would after startService, until it stops itself. */
    public static void scan() throws InterruptedException {
        // Start flags 0 and start id 1.
        ServiceController<VideoFinderService> controller = Robolectric.buildService(VideoFinderService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Polls the wall clock every 20 ms for stopSelf; after 20 s it gives up without failing,
        // so a scan that never stops shows up later as missing media.
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Runs the main-thread work the service posted before scan returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player state lives in companion objects, which outlive a test in the same sandbox. */
    public static void resetPlayerState() {
        // The old player is released before its reference is dropped, so its resources are not
        // left held.
        if (PlayerService.Companion.getPlayer() != null)
            PlayerService.Companion.getPlayer().release();
        PlayerService.Companion.setPlayer(null);
        PlayerService.Companion.setCurrentPosition(-1);
        PlayerService.Companion.setLandScape(false);
        PlayerService.Companion.setRunning(false);
        PlayerService.Companion.setVideoUri(null);
        PlayerService.Companion.setAudioVideo(true);
        PlayerService.Companion.setRepeat(1);
        PlayerService.Companion.setOutSide(false);
        PlayerService.Companion.setPauseFromCall(false);
        PlayerService.Companion.setVideos(null);
        BackgroundPlayer.Companion.setRunning(false);
    }
}
