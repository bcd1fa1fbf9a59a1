/*
 * Scans the device media store for videos and music, stores each entry through MediaHelper, then
 * makes thumbnails and deletes rows whose files are gone. A start command opens the database and
 * runs the whole pass on a new thread in a fixed order: video scan, audio scan, a DATA_UPDATED
 * broadcast, a load of stored rows, thumbnail creation with THUMBNAIL_UPDATED broadcasts, the file
 * check, a second DATA_UPDATED and then stopSelf. The scans and the thumbnail pass share the
 * mediaHelper field and report progress through LocalBroadcastManager, so listeners can refresh
 * while the work goes on.
 */
package com.ab.videoplayer.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.ab.videoplayer.activities.MainActivity;
import com.ab.videoplayer.database.SQLiteInit;
import com.ab.videoplayer.database.entities.DaoSession;
import com.ab.videoplayer.database.entities.Video;
import com.ab.videoplayer.database.helper.MediaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class VideoFinderService extends Service {

    public final static String DATA_UPDATED = "DATA_UPDATED";
    public final static String THUMBNAIL_UPDATED = "THUMBNAIL_UPDATED";
    private final static int NOTIFICATION_ID = 1;
    /**
     * Set on each start command and read by the worker thread; a later start replaces it with a
     * helper on a fresh session.
     */
    private MediaHelper mediaHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SQLiteInit sqLiteInit = new SQLiteInit();
        DaoSession db = sqLiteInit.getDb(this);
        mediaHelper = new MediaHelper(db);

        // The pass runs on its own thread, so onStartCommand returns at once while scanning
        // continues.
        new Thread(() -> {

            getVideoFiles();

            getAudioFiles();

            Intent dataUpdated = new Intent(DATA_UPDATED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dataUpdated.setClass(getApplicationContext(), MainActivity.class);
            }

            // This first refresh comes before the thumbnail work, and it also covers any rows left
            // over after the last 300-row batch of either scan.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dataUpdated);

            // The list comes from mediaHelper rather than from the scans, and both the thumbnail
            // pass and the file check use it.
            List<Video> videos = mediaHelper.getVideos();

            getThumbnails(videos);

            // Rows are checked for missing files only after thumbnails are tried, so a missing
            // file still gets a thumbnail attempt first.
            validateFiles(videos);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dataUpdated);

            // The service stops itself when the pass ends; START_STICKY only asks the system to
            // restart it if it is killed before then.
            stopSelf();

        }).start();

        return START_STICKY;
    }

    /**
     * Reads the duration, path, display name and size of each external video and passes each one
     * to insertIfNotExists as a row of type VIDEO.
     */
    private void getVideoFiles() {

        String[] projection = {MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE};

        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, null);

            try {

                // On an empty result moveToFirst fails and the reads throw; the catch swallows it
                // and the cursor is closed all the same.
                cursor.moveToFirst();
                int i = 0;

                do {

                    Video video = new Video();

                    video.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    video.data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    video.name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    video.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    video.type = MediaHelper.VIDEO;

                    mediaHelper.insertIfNotExists(video);

                    i++;

                    // A DATA_UPDATED broadcast goes out every 300 inserts and the count resets.
                    // With 650 rows, broadcasts follow rows 300 and 600, and the last 50 rows
                    // appear with the broadcast sent after both scans.
                    if (i >= 300) {
                        i = 0;

                        Intent intent = new Intent(DATA_UPDATED);

                        // From Android O on, the intent also names MainActivity as its explicit
                        // target.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setClass(getApplicationContext(), MainActivity.class);
                        }

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }

                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
    }

    /**
     * Follows the same loop as the video scan, but over audio rows whose IS_MUSIC flag is
     * non-zero, ordered by title. It also fills in the artist, album id and display name, and tags
     * each row AUDIO.
     */
    private void getAudioFiles() {

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE,
        };

        Uri sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cursor = getContentResolver().query(sourceUri, projection, selection, null, sortOrder);

            try {

                cursor.moveToFirst();
                int i = 0;

                do {

                    Video video = new Video();

                    video.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    video.data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    video.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    video.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

                    video.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    video.albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    video.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

                    video.type = MediaHelper.AUDIO;

                    mediaHelper.insertIfNotExists(video);

                    i++;

                    if (i >= 300) {
                        i = 0;

                        Intent intent = new Intent(DATA_UPDATED);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setClass(getApplicationContext(), MainActivity.class);
                        }

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }

                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
    }

    private void getThumbnails(List<Video> videos) {

        // Pacing uses this thread's CPU time, not wall-clock time.
        long startMillis = SystemClock.currentThreadTimeMillis();

        for (int i = 0; i < videos.size(); i++) {

            // Only rows without a thumbnail path are processed, so a rerun skips the ones already
            // done.
            if (videos.get(i).thumbnail == null || videos.get(i).thumbnail.equals("")) {

                // Takes a mini-kind frame from the file, then crops and scales it to 160 by 90.
                // The recycle option frees that intermediate frame.
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(videos.get(i).data, MediaStore.Video.Thumbnails.MINI_KIND),
                        160, 90,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                // A null bitmap leaves the thumbnail empty, so the row is tried again on the next
                // pass.
                if (bitmap != null) {

                    // The full path becomes a flat file name: /sdcard/Movies/a.mp4 gives
                    // _sdcard_Movies_a.mp4.
                    String data = videos.get(i).data.replaceAll("/", "_");

                    videos.get(i).thumbnail = saveThumbnail(this, bitmap, data);

                    mediaHelper.update(videos.get(i));

                    // Broadcasts once 500 ms of thread time have passed since the last broadcast,
                    // or at the final list entry. The final-entry case fires only if that entry
                    // produced a bitmap.
                    if (SystemClock.currentThreadTimeMillis() - startMillis >= 500 || i == videos.size() - 1) {
                        startMillis = SystemClock.currentThreadTimeMillis();
                        Intent intent = new Intent(THUMBNAIL_UPDATED);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setClass(this, MainActivity.class);
                        }

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Deletes the stored row for each entry whose data path no longer names an existing file.
     */
    private void validateFiles(List<Video> videos) {

        for (Video video : videos) {

            if (!new File(video.data).exists())
                mediaHelper.delete(video);
        }
    }

    /**
     * Writes the bitmap into the app's data directory under the given name and returns the
     * absolute path, which is then stored on the row.
     */
    private String saveThumbnail(Context context, Bitmap bitmap, String filename) {

        File file = new File(context.getApplicationInfo().dataDir, filename);

        saveBitmapToPNG(bitmap, file);

        return file.getAbsolutePath();
    }

    private void saveBitmapToPNG(Bitmap bitmap, File photo) {
        OutputStream stream = null;
        try {
            // The bitmap is drawn onto a new ARGB_8888 bitmap, and that copy is what gets
            // compressed to PNG.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            stream = new FileOutputStream(photo);
            newBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            stream.close();
        } catch (Exception e) {
            // A failure is only logged, and saveThumbnail still returns the path even if nothing
            // was written.
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }
}
