/*
 * Each test takes the session that App opened at start-up, writes through MediaHelper or
 * AppDataHelper and checks what later reads return. The tests expect empty tables at their start,
 * as the defaults test shows. The migration test writes an older VIDEO table by hand instead. It
 * then reopens the file through SQLiteInit, so the stored table must be brought in line as the
 * database opens.
 */
package com.ab.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ab.videoplayer.application.App;
import com.ab.videoplayer.database.SQLiteInit;
import com.ab.videoplayer.database.entities.DaoMaster;
import com.ab.videoplayer.database.entities.DaoSession;
import com.ab.videoplayer.database.entities.Video;
import com.ab.videoplayer.database.helper.AppDataHelper;
import com.ab.videoplayer.database.helper.MediaHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The database layer on Robolectric's SQLite: MediaHelper, AppDataHelper and MigrationHelper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The application's own session, so rows written here are the ones App and the helpers read.
     */
    private DaoSession session;
    private MediaHelper media;
    private File dir;

    /**
     * App.onCreate has already opened the database before each test, so the session is taken from
     * it rather than created here.
     */
    @Before
    public void setUp() {
        session = ((App) RuntimeEnvironment.getApplication()).getDaoSession();
        media = new MediaHelper(session);
        // A real folder in the test run, used where a test needs a file that exists on disk.
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Builds an unsaved row. The null id lets the database assign one, and the name is the last
     * part of the path. Thumbnail, artist, albumId and displayName stay null.
     */
    private static Video video(String path, long duration, long size, int type) {
        return new Video(null, path, new File(path).getName(), duration, size, type, null, null, null, null);
    }

    /**
     * Reduces rows to their names, so a whole order is compared in one assertion.
     */
    private static List<String> names(List<Video> videos) {
        List<String> names = new ArrayList<>();
        for (Video video : videos) names.add(video.name);
        return names;
    }

    /**
     * Every insert here returns true, but a repeated path keeps its first stored row. The
     * exception is a path with no file behind it, whose row is dropped instead.
     */
    @Test
    public void insertIfNotExistsKeepsOnePerPathAndDropsRowOfGoneFile() throws Exception {
        File kept = new File(dir, "kept.mp4");
        assertTrue(kept.createNewFile());
        String gone = new File(dir, "gone.mp4").getPath();
        assertTrue(media.insertIfNotExists(video(kept.getPath(), 1, 1, MediaHelper.VIDEO)));
        assertTrue(media.insertIfNotExists(video(gone, 1, 1, MediaHelper.VIDEO)));
        // Same path as the first insert: the stored row stays, so the duration read below is still
        // 1 and not 2.
        assertTrue(media.insertIfNotExists(video(kept.getPath(), 2, 2, MediaHelper.VIDEO)));
        // Same path as a row already stored, but no file exists there, so the row is removed and
        // gone.mp4 is missing from the list below.
        assertTrue(media.insertIfNotExists(video(gone, 2, 2, MediaHelper.VIDEO)));
        List<Video> videos = media.getVideos();
        assertEquals(Arrays.asList("kept.mp4"), names(videos));
        assertEquals(1L, (long) videos.get(0).duration);
        // With no row left for this path, this insert stores a new one, which lists after kept.mp4
        // as the newer row.
        media.insertIfNotExists(video(gone, 3, 3, MediaHelper.VIDEO));
        assertEquals(Arrays.asList("kept.mp4", "gone.mp4"), names(media.getVideos()));
    }

    /**
     * Each type is inserted in the order b, c, a, with durations 300, 100, 200 and sizes 10, 30,
     * 20. Every ordering therefore gives a different sequence; duration ascending, for example, is
     * c(100), a(200), b(300).
     */
    @Test
    public void queriesSplitAudioFromVideoAndOrderBothWays() {
        for (int type : new int[]{MediaHelper.VIDEO, MediaHelper.AUDIO}) {
            String ext = type == MediaHelper.VIDEO ? ".mp4" : ".mp3";
            media.insertIfNotExists(video("/m/b" + ext, 300, 10, type));
            media.insertIfNotExists(video("/m/c" + ext, 100, 30, type));
            media.insertIfNotExists(video("/m/a" + ext, 200, 20, type));
        }
        // The plain getters keep insertion order and return only their own type.
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), names(media.getVideos()));
        assertEquals(Arrays.asList("b.mp3", "c.mp3", "a.mp3"), names(media.getAudios()));
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), names(media.getVideosOrderByName(true)));
        assertEquals(Arrays.asList("c.mp4", "b.mp4", "a.mp4"), names(media.getVideosOrderByName(false)));
        assertEquals(Arrays.asList("c.mp4", "a.mp4", "b.mp4"), names(media.getVideosOrderByDuration(true)));
        assertEquals(Arrays.asList("b.mp4", "a.mp4", "c.mp4"), names(media.getVideosOrderByDuration(false)));
        // Sizes 10, 20, 30 belong to b, a and c, so size ascending gives the same order as
        // duration descending.
        assertEquals(Arrays.asList("b.mp4", "a.mp4", "c.mp4"), names(media.getVideosOrderBySize(true)));
        assertEquals(Arrays.asList("c.mp4", "a.mp4", "b.mp4"), names(media.getVideosOrderBySize(false)));
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), names(media.getAudiosOrderByName(true)));
        assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3"), names(media.getAudiosOrderByName(false)));
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), names(media.getAudiosOrderByDuration(true)));
        assertEquals(Arrays.asList("b.mp3", "a.mp3", "c.mp3"), names(media.getAudiosOrderByDuration(false)));
        assertEquals(Arrays.asList("b.mp3", "a.mp3", "c.mp3"), names(media.getAudiosOrderBySize(true)));
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), names(media.getAudiosOrderBySize(false)));
    }

    /**
     * The edited row is one read back from the database, so it carries the id its update needs.
     */
    @Test
    public void updateAndDeleteChangeTheStoredRow() {
        media.insertIfNotExists(video("/m/a.mp4", 1, 1, MediaHelper.VIDEO));
        media.insertIfNotExists(video("/m/b.mp4", 1, 1, MediaHelper.VIDEO));
        Video first = media.getVideos().get(0);
        first.name = "renamed.mp4";
        first.thumbnail = "/t/a.png";
        assertTrue(media.update(first));
        assertEquals(Arrays.asList("renamed.mp4", "b.mp4"), names(media.getVideos()));
        assertEquals("/t/a.png", media.getVideos().get(0).thumbnail);
        // Row 1 is b.mp4, so only the renamed row is left.
        assertTrue(media.delete(media.getVideos().get(1)));
        assertEquals(Arrays.asList("renamed.mp4"), names(media.getVideos()));
    }

    /**
     * Each value type is stored in its own column. A second write to the same key replaces that
     * key's row, so four keys leave exactly four rows.
     */
    @Test
    public void appDataInsertsThenUpdatesOneRowPerKey() {
        AppDataHelper data = new AppDataHelper(session);
        assertTrue(data.insertOrUpdate("OVERLAY_SIZE", 300));
        assertTrue(data.insertOrUpdate("REPEAT", true));
        // The cast passes a short, the type that getBassStrength returns.
        assertTrue(data.insertOrUpdate("BASS_STRENGTH", (short) 500));
        assertTrue(data.insertOrUpdate("DEVICE_ID", "first"));
        assertEquals(300, (int) data.getOverlaySize());
        assertTrue(data.getRepeat());
        assertEquals(500, (short) data.getBassStrength());
        assertEquals("first", data.getDeviceId());
        assertTrue(data.insertOrUpdate("OVERLAY_SIZE", 320));
        assertTrue(data.insertOrUpdate("REPEAT", false));
        assertTrue(data.insertOrUpdate("BASS_STRENGTH", (short) 700));
        assertTrue(data.insertOrUpdate("DEVICE_ID", "second"));
        assertEquals(320, (int) data.getOverlaySize());
        assertTrue(!data.getRepeat());
        assertEquals(700, (short) data.getBassStrength());
        assertEquals("second", data.getDeviceId());
        // Counting rows rather than keys shows that the updates replaced rows instead of adding
        // new ones.
        assertEquals(4, session.getAppDataDao().count());
    }

    /**
     * With no rows stored, each getter falls back to its default. Overlay 260 is the width in dp
     * that BackgroundPlayer uses when none is stored.
     */
    @Test
    public void appDataGettersGiveDefaultsOnAnEmptyTable() {
        AppDataHelper data = new AppDataHelper(session);
        assertTrue(data.getBackgroundPlay());
        assertTrue(!data.getRepeat());
        assertEquals(260, (int) data.getOverlaySize());
        assertEquals(1000, (short) data.getBassStrength());
        assertEquals("", data.getDeviceId());
    }

    /**
     * Only the BASS_ENABLED and BASS_STRENGTH writes reach the listener, each once and in call
     * order. The REPEAT and OVERLAY_SIZE writes must add no calls.
     */
    @Test
    public void appDataTellsItsListenerOfBassChangesOnly() {
        AppDataHelper data = new AppDataHelper(session);
        final List<String> calls = new ArrayList<>();
        data.setListener(new AppDataHelper.AppDataUpdateListener() {
            @Override
            public void bassStrengthChanges(short s) {
                calls.add("strength " + s);
            }

            @Override
            public void bassEnabled(boolean s) {
                calls.add("enabled " + s);
            }
        });
        data.insertOrUpdate("BASS_ENABLED", true);
        data.insertOrUpdate("BASS_STRENGTH", (short) 600);
        data.insertOrUpdate("BASS_ENABLED", false);
        data.insertOrUpdate("REPEAT", true);
        data.insertOrUpdate("OVERLAY_SIZE", 600);
        assertEquals(Arrays.asList("enabled true", "strength 600", "enabled false"), calls);
    }

    /**
     * The version is set to the current schema, so the test checks that the missing column is
     * added on open without any version change.
     */
    @Test
    public void migrationKeepsRowsOfVideoTableWithoutNewerColumn() {
        Application app = RuntimeEnvironment.getApplication();
        // Removes the database App already created, so the hand-made table is the only one in the
        // file.
        app.deleteDatabase("videoplayer-db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("videoplayer-db"), null);
        // This table has every VIDEO column except DISPLAY_NAME. Its column set differs from the
        // DAO's, so MigrationHelper rebuilds the table.
        old.execSQL("CREATE TABLE \"VIDEO\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"DATA\" TEXT, \"NAME\" TEXT,"
                + " \"DURATION\" INTEGER, \"SIZE\" INTEGER, \"TYPE\" INTEGER, \"THUMBNAIL\" TEXT, \"ARTIST\" TEXT, \"ALBUM_ID\" TEXT)");
        old.execSQL("INSERT INTO VIDEO (DATA, NAME, DURATION, SIZE, TYPE, ARTIST) VALUES ('/m/a.mp3', 'a.mp3', 5, 6, 0, 'Band')");
        old.execSQL("INSERT INTO VIDEO (DATA, NAME, DURATION, SIZE, TYPE) VALUES ('/m/b.mp4', 'b.mp4', 7, 8, 1)");
        old.setVersion(DaoMaster.SCHEMA_VERSION);
        // Closed so that SQLiteInit opens the file afresh.
        old.close();

        MediaHelper migrated = new MediaHelper(new SQLiteInit().getDb(app));
        Video audio = migrated.getAudios().get(0);
        // Columns that both tables have keep their values through the rebuild; ARTIST was set only
        // on this row.
        assertEquals("a.mp3 5 6 Band", audio.name + " " + audio.duration + " " + audio.size + " " + audio.artist);
        // The added column starts out null.
        assertNull(audio.displayName);
        assertEquals(Arrays.asList("b.mp4"), names(migrated.getVideos()));
        audio.displayName = "A";
        // Writing the added column shows that the rebuilt table really has it.
        assertTrue(migrated.update(audio));
        assertEquals("A", migrated.getAudios().get(0).displayName);
    }
}
