/*
 * Each test builds MainActivity through Robolectric and reads back what its lists show. A test
 * starts either on rows written straight to the database with store, or on files placed by
 * MediaFixture and then scanned. The helpers drive the screen by visible text and view ids: menus
 * through the latest popup, dialogs through the latest dialog, and lists by laying them out large
 * enough that every row is bound. The main looper is idled after each action, so posted work and
 * local broadcasts finish before the assertions.
 */
package com.ab.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.videoplayer.activities.MainActivity;
import com.ab.videoplayer.application.App;
import com.ab.videoplayer.background.VideoFinderService;
import com.ab.videoplayer.database.entities.Video;
import com.ab.videoplayer.database.helper.MediaHelper;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library screens (jobs J2 to J8) run as a user would, on media files in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /**
     * Kept as a constant because the row menu test both denies this permission and looks for it in
     * the request that follows.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Media files for the tests that go through a scan; root is the folder their relative paths
     * sit under.
     */
    private MediaFixture media;
    /**
     * Uses the same session as the screens, so stored rows show when a screen starts and screen
     * actions can be checked in the database.
     */
    private MediaHelper db;

    @Before
    public void setUp() throws Exception {
        // A fresh fixture for each test.
        media = new MediaFixture();
        db = new MediaHelper(((App) RuntimeEnvironment.getApplication()).getDaoSession());
    }

    // J2
    @Test
    public void scanAfterPermissionFillsTabsDenialShowsError() throws Exception {
        // clip.mp4 and song.mp3 exist only as files until the scan. gone.mp4 is a stored row with
        // no file, so it shows before the scan and is gone after it.
        media.add("Movies/clip.mp4", 2_000_000, 125_000);
        media.add("Music/song.mp3", 500_000, 60_000);
        store(media.root + "/Movies/gone.mp4", 1000, 10, MediaHelper.VIDEO);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Read storage is denied, so the screen asks for it as it starts.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(read), Arrays.asList(request.requestedPermissions));
        // Before any scan the videos tab shows only what is stored, with the ad row first.
        assertEquals(Arrays.asList("ad", "gone.mp4"), rows(list(activity, 2)));

        // A denial must show the permission error dialog and start no scan service.
        activity.onRequestPermissionsResult(request.requestCode, read, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(dialogText().startsWith("Permission Error|"));
        assertNull(app.getNextStartedService());

        // Robolectric only records the started service, so the fixture runs the scan before the
        // tabs are read.
        MediaFixture.grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(VideoFinderService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        MediaFixture.scan();
        // Folders group videos by parent folder name. Music holds only audio, so Movies is the
        // only folder row.
        assertEquals(Arrays.asList("ad", "Movies"), rows(list(activity, 0)));
        assertEquals(Arrays.asList("ad", "song.mp3"), rows(list(activity, 1)));
        assertEquals(Arrays.asList("ad", "clip.mp4"), rows(list(activity, 2)));
        List<Video> videos = db.getVideos();
        assertEquals(Integer.valueOf(MediaHelper.VIDEO), videos.get(0).type);
        // The scan also writes a thumbnail file for the video it stores.
        assertTrue(new File(videos.get(0).thumbnail).exists());
        assertEquals(Integer.valueOf(MediaHelper.AUDIO), db.getAudios().get(0).type);

        // With storage held, a start asks for the phone state, whose denial is no storage error.
        app.denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest phone = shadowOf(next).getLastRequestedPermission();
        next.onRequestPermissionsResult(phone.requestCode, phone.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(dialogText().contains("Phone State Permission"));
    }

    // J3
    @Test
    public void foldersGroupOpenSearchAndClose() throws Exception {
        // Two folders with files. Within Movies, name order (a_short before b_long) is the reverse
        // of the order in which the files are added.
        media.add("Movies/b_long.mp4", 3_145_728, 125_000);
        media.add("Movies/a_short.mp4", 1_048_576, 61_000);
        media.add("Camera/cam.mp4", 100_000, 5_000);
        MainActivity activity = scanned();
        RecyclerView folders = list(activity, 0);
        assertEquals(Arrays.asList("ad", "Camera", "Movies"), rows(folders));
        // Counts are per folder: Camera holds one video, Movies two.
        assertEquals("1", text(row(folders, 1), R.id.videosCount));
        assertEquals("2", text(row(folders, 2), R.id.videosCount));

        // Position 2 is Movies, after the ad row at 0 and Camera at 1.
        RecyclerView videos = openFolder(activity, 2);
        assertEquals(Arrays.asList("ad", "a_short.mp4", "b_long.mp4"), rows(videos));
        click(activity, "Search");
        // The search ignores case: LONG matches b_long.mp4.
        search(activity, 0, "LONG");
        assertEquals(Arrays.asList("ad", "b_long.mp4"), rows(videos));

        // Back hides the opened folder's list, and the same search field then filters folder
        // names.
        activity.onBackPressed();
        assertEquals(View.GONE, videos.getVisibility());
        search(activity, 0, "cam");
        assertEquals(Arrays.asList("ad", "Camera"), rows(folders));
    }

    // J4
    @Test
    public void videosShowRowsAndSearch() throws Exception {
        media.add("Movies/b_long.mp4", 3_145_728, 125_000);
        media.add("Movies/a_short.mp4", 1_048_576, 61_000);
        // raw.mp4 is 524288 zero bytes rather than a media file made by add. Its row shows 0 min 0
        // sec and the default music icon in place of a thumbnail.
        write(new File(media.root, "Movies/raw.mp4"), 524_288);
        MainActivity activity = scanned();
        RecyclerView videos = list(activity, 2);
        assertEquals(Arrays.asList("ad", "a_short.mp4", "b_long.mp4", "raw.mp4"), rows(videos));
        // Row 2 is b_long.mp4. 125000 ms is 2 min 5 sec, and 3145728 bytes is 3 × 1048576, which
        // shows as 3.00 MB.
        View row = row(videos, 2);
        assertEquals("2 min 5 sec", text(row, R.id.duration));
        assertEquals("3.00 MB", text(row, R.id.size));
        assertEquals(160, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imag)).getDrawable()).getBitmap().getWidth());
        row = row(videos, 3);
        assertEquals("0 min 0 sec", text(row, R.id.duration));
        assertEquals(R.drawable.ic_default_music, shadowOf(((ImageView) row.findViewById(R.id.imag)).getDrawable()).getCreatedFromResId());

        // The videos tab is selected first, and the search text then goes into that tab's page.
        activity.<TabLayout>findViewById(R.id.tabLayout).getTabAt(2).select();
        click(activity, "Search");
        search(activity, 2, "LONG");
        assertEquals(Arrays.asList("ad", "b_long.mp4"), rows(videos));
        // An empty search brings back every row.
        search(activity, 2, "");
        assertEquals(Arrays.asList("ad", "a_short.mp4", "b_long.mp4", "raw.mp4"), rows(videos));
    }

    // J5
    @Test
    public void audiosShowRowsAndSearch() throws Exception {
        media.add("Music/beta.mp3", 900_000, 30_000);
        media.add("Music/alpha.mp3", 100_000, 200_000);
        media.add("Music/gamma.m4a", 500_000, 90_000);
        MainActivity activity = scanned();
        RecyclerView audios = list(activity, 1);
        assertEquals(Arrays.asList("ad", "alpha.mp3", "beta.mp3", "gamma.m4a"), rows(audios));
        activity.<TabLayout>findViewById(R.id.tabLayout).getTabAt(1).select();
        click(activity, "Search");
        // MP3 matches the .mp3 names in either case and leaves out gamma.m4a.
        search(activity, 1, "MP3");
        assertEquals(Arrays.asList("ad", "alpha.mp3", "beta.mp3"), rows(audios));
        search(activity, 1, "");
        assertEquals(Arrays.asList("ad", "alpha.mp3", "beta.mp3", "gamma.m4a"), rows(audios));
    }

    // J6
    @Test
    public void rowMenuAsksForWriteThenRenamesDeletesAndShares() throws Exception {
        // Two videos in separate folders and two audios. add returns the file, so its removal can
        // be checked after a delete.
        File cam = media.add("Camera/cam.mp4", 1_000, 10_000);
        media.add("Movies/clip.mp4", 1_000, 10_000);
        File song = media.add("Music/song.mp3", 1_000, 10_000);
        media.add("Music/tune.mp3", 1_000, 10_000);
        MainActivity activity = scanned();
        RecyclerView videos = list(activity, 2), audios = list(activity, 1), camera = openFolder(activity, 1);
        // With write denied, Rename on each of the three lists must raise a write request and open
        // no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        for (RecyclerView list : new RecyclerView[]{videos, audios, camera}) {
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            rowMenu(list, 1, R.id.menuRename);
            // Compared with the request seen before the tap, so a new request is needed, not the
            // one left over from start.
            assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
            assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(WRITE));
        }
        assertNull(ShadowDialog.getLatestDialog());
        MediaFixture.grantStorage();

        // Row 2 of the videos list is clip.mp4; the field offers the name without its extension.
        rowMenu(videos, 2, R.id.menuRename);
        EditText field = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("clip", field.getText().toString());
        field.setText("movie");
        clickButton("SAVE");
        File movie = new File(media.root, "Movies/movie.mp4");
        assertTrue(movie.exists());
        assertEquals(Arrays.asList("ad", "cam.mp4", "movie.mp4"), rows(videos));
        // The stored row's path follows the file to its new name.
        assertEquals(movie.getPath(), db.getVideos().get(1).data);
        rowMenu(videos, 2, R.id.menuShare);
        // Share sends a media store content URI for the renamed file, not a file URI.
        assertEquals("content://media/external/video/media/2", sharedStream(activity));
        rowMenu(videos, 2, R.id.menuDelete);
        // The delete confirmation names the file in quotes.
        assertTrue(dialogText().contains("\"movie.mp4\""));
        clickButton("Delete");
        assertFalse(movie.exists());
        assertEquals(Arrays.asList("ad", "cam.mp4"), rows(videos));

        // The camera folder list shares and deletes too. Deleting its only video leaves just the
        // ad row and no video rows in the database.
        rowMenu(camera, 1, R.id.menuShare);
        assertEquals("content://media/external/video/media/1", sharedStream(activity));
        rowMenu(camera, 1, R.id.menuDelete);
        clickButton("Delete");
        assertFalse(cam.exists());
        assertEquals(Arrays.asList("ad"), rows(camera));
        assertEquals(0, db.getVideos().size());

        // Deleting song.mp3 from the audios list removes its file and its row. tune.mp3 moves to
        // row 1, and sharing it gives an audio content URI.
        rowMenu(audios, 1, R.id.menuDelete);
        clickButton("Delete");
        assertFalse(song.exists());
        assertEquals(Arrays.asList("ad", "tune.mp3"), rows(audios));
        assertEquals(1, db.getAudios().size());
        rowMenu(audios, 1, R.id.menuShare);
        assertEquals("content://media/external/audio/media/1", sharedStream(activity));
    }

    // J7
    @Test
    public void themeMenuKeepsChoiceAndRecreatedScreenUsesIt() throws Exception {
        MediaFixture.grantStorage();
        ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = old.get();
        RecyclerView oldVideos = list(activity, 2);
        // The theme dialog must show all eight choices.
        mainMenu(activity, R.id.menuTheme);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int id : new int[]{R.id.theme1, R.id.theme2, R.id.theme3, R.id.theme4, R.id.theme5, R.id.theme6, R.id.theme7, R.id.theme8})
            assertTrue(dialog.findViewById(id).isShown());
        // The third choice stores its style under the theme preference and finishes the screen,
        // which starts itself again with the intent read below.
        dialog.findViewById(R.id.theme3).performClick();
        idle();
        assertEquals(R.style.AppTheme_No_Yellow, Prefs.getInt("theme", -1));
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        // Once destroyed, the old screen no longer takes the data updates.
        old.destroy();
        // A row stored and DATA_UPDATED sent after the destroy must leave the old videos list at
        // one item, its ad row.
        store("/m/V/new.mp4", 1, 1, MediaHelper.VIDEO);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DATA_UPDATED"));
        idle();
        assertEquals(1, oldVideos.getAdapter().getItemCount());
        // The screen started from that intent colours its tab bar's parent with the yellow
        // primary.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        View bar = (View) recreated.findViewById(R.id.tabLayout).getParent();
        assertEquals(recreated.getResources().getColor(R.color.yellowPrimary), ((ColorDrawable) bar.getBackground()).getColor());
    }

    // J8
    @Test
    public void rateUsFromStarMenuAndBackUntilRated() throws Exception {
        // The star button and the Rate Us menu item open the same rating dialog.
        MainActivity activity = started();
        activity.findViewById(R.id.rateUsButton).performClick();
        idle();
        assertTrue(dialogText().contains("How would you rate Video Player?"));
        ShadowDialog.getLatestDialog().dismiss();
        mainMenu(activity, R.id.menuRateUs);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText().contains("How would you rate Video Player?"));

        // Back asks first until the user has rated: Cancel keeps the screen, and Exit finishes it.
        activity.onBackPressed();
        idle();
        assertEquals("Rate Us|Please rate us at PlayStore|Exit|Cancel|Rate|", dialogText());
        clickButton("Cancel");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickButton("Exit");
        assertTrue(activity.isFinishing());

        // On a new screen, Rate opens the rating dialog instead of leaving. After that, back
        // finishes at once, since the press is kept under App.rate.
        activity = started();
        activity.onBackPressed();
        idle();
        assertTrue(dialogText().startsWith("Rate Us|"));
        clickButton("Rate");
        assertTrue(dialogText().contains("How would you rate Video Player?"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Rule: the six Sort by choices order both tabs, and the choice outlives the screen.
    @Test
    public void sortChoicesOrderVideosAndAudiosUpAndDown() throws Exception {
        // For each type, b, c and a are stored with durations 300000, 100000, 200000 and sizes 10,
        // 30, 20.
        for (int type : new int[]{MediaHelper.VIDEO, MediaHelper.AUDIO}) {
            String ext = type == MediaHelper.VIDEO ? ".mp4" : ".mp3";
            store("/m/b" + ext, 300_000, 10, type);
            store("/m/c" + ext, 100_000, 30, type);
            store("/m/a" + ext, 200_000, 20, type);
        }
        MainActivity activity = started();
        // Each menu item pairs with the letter order at the same index. For example, durationAsc
        // gives cab, shortest first, and sizeAsc gives bac, smallest first.
        int[] items = {R.id.nameAsc, R.id.nameDes, R.id.durationAsc, R.id.durationDes, R.id.sizeAsc, R.id.sizeDes};
        String[] orders = {"abc", "cba", "cab", "bac", "bac", "cab"};
        for (int i = 0; i < items.length; i++) {
            // Sort by opens a second popup, so two items are passed.
            mainMenu(activity, R.id.menuSortBy, items[i]);
            assertEquals(named(orders[i], ".mp4"), rows(list(activity, 2)));
            assertEquals(named(orders[i], ".mp3"), rows(list(activity, 1)));
        }
        // A new screen keeps the last choice, sizeDes, so both tabs open as c, a, b.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(named("cab", ".mp4"), rows(list(next, 2)));
        assertEquals(named("cab", ".mp3"), rows(list(next, 1)));
    }

    // Rule: turning the device keeps the main screen and its tabs, so search and sort still reach them.
    @Test
    public void turnedMainScreenStillSearchesAndSorts() throws Exception {
        // b.mp4 is the larger file (20 against 10), so size descending puts it first, ahead of
        // a.mp4 as in neither name nor insertion order.
        store("/m/b.mp4", 100, 20, MediaHelper.VIDEO);
        store("/m/a.mp4", 200, 10, MediaHelper.VIDEO);
        MediaFixture.grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity returned after the change is the one used from here on.
        MainActivity activity = controller.configurationChange(turned).get();
        activity.<TabLayout>findViewById(R.id.tabLayout).getTabAt(2).select();
        click(activity, "Search");
        // B. matches b.mp4 only, not a.mp4.
        search(activity, 2, "B.");
        assertEquals(Arrays.asList("ad", "b.mp4"), rows(list(activity, 2)));
        search(activity, 2, "");
        mainMenu(activity, R.id.menuSortBy, R.id.sizeDes);
        assertEquals(Arrays.asList("ad", "b.mp4", "a.mp4"), rows(list(activity, 2)));
    }

    // Rule: videos group by their parent folder's name, in first-seen order, with counts.
    @Test
    public void foldersGroupVideosByParentNameWithCounts() throws Exception {
        // Two different A folders, under /x and /y, merge into one row by name. The audio in C
        // makes no folder row.
        store("/x/A/1.mp4", 1, 1, MediaHelper.VIDEO);
        store("/x/B/2.mp4", 1, 1, MediaHelper.VIDEO);
        store("/y/A/3.mp4", 1, 1, MediaHelper.VIDEO);
        store("/x/C/4.mp3", 1, 1, MediaHelper.AUDIO);
        store("/x/A/5.mp4", 1, 1, MediaHelper.VIDEO);
        MainActivity activity = started();
        RecyclerView folders = list(activity, 0);
        // A comes before B because /x/A/1.mp4 was stored first.
        assertEquals(Arrays.asList("ad", "A", "B"), rows(folders));
        assertEquals("3", text(row(folders, 1), R.id.videosCount));
        assertEquals("1", text(row(folders, 2), R.id.videosCount));
        // The A list holds 1, 3 and 5 from both parent paths, in the order they were stored.
        assertEquals(Arrays.asList("ad", "1.mp4", "3.mp4", "5.mp4"), rows(openFolder(activity, 1)));
    }

    // Rule: an ad row comes first and at every 16th row, in all four lists, and every row still shows.
    @Test
    public void adRowFirstAndEverySixteenth() throws Exception {
        // 31 videos in Many, 31 audios in Music and one video in each of F01 to F15. That makes 46
        // videos and 16 folder rows, Many included.
        for (int i = 0; i < 31; i++) {
            store(String.format("/m/Many/v%02d.mp4", i), 1, 1, MediaHelper.VIDEO);
            store(String.format("/m/Music/s%02d.mp3", i), 1, 1, MediaHelper.AUDIO);
            if (i > 0 && i < 16) store(String.format("/m/F%02d/f.mp4", i), 1, 1, MediaHelper.VIDEO);
        }
        MainActivity activity = started();
        // With an ad before each run of 15 rows, 46 videos need ads at 0, 16, 32 and 48: 15 + 15 +
        // 15 + 1.
        assertEquals(Arrays.asList(0, 16, 32, 48), ads(rows(list(activity, 2)), 46));
        assertEquals(Arrays.asList(0, 16, 32), ads(rows(list(activity, 1)), 31));
        assertEquals(Arrays.asList(0, 16), ads(rows(list(activity, 0)), 16));
        // Position 1 is Many, stored first; its 31 videos need ads at 0, 16 and 32.
        assertEquals(Arrays.asList(0, 16, 32), ads(rows(openFolder(activity, 1)), 31));
    }

    // Rule: durations read "N min M sec" and sizes "x.xx MB", in the Videos tab and a folder's list.
    @Test
    public void durationAndSizeFormats() throws Exception {
        // 59999 ms shows as 59 sec, so seconds are cut off, not rounded. 3600000 ms stays 60 min,
        // with no hours. 1572864 bytes is 1.5 × 1048576, and 1073741824 bytes is 1024 × 1048576.
        store("/m/V/a.mp4", 0, 0, MediaHelper.VIDEO);
        store("/m/V/b.mp4", 59_999, 1_572_864, MediaHelper.VIDEO);
        store("/m/V/c.mp4", 3_600_000, 1_073_741_824L, MediaHelper.VIDEO);
        MainActivity activity = started();
        for (RecyclerView list : new RecyclerView[]{list(activity, 2), openFolder(activity, 1)}) {
            // Lays the list out so the rows read below are bound.
            rows(list);
            List<String> shown = new ArrayList<>();
            for (int i = 1; i <= 3; i++)
                shown.add(text(row(list, i), R.id.duration) + ", " + text(row(list, i), R.id.size));
            // The same three rows are checked in the videos tab and in the folder list, at
            // positions 1 to 3 after the ad.
            assertEquals(Arrays.asList("0 min 0 sec, 0.00 MB", "0 min 59 sec, 1.50 MB", "60 min 0 sec, 1024.00 MB"), shown);
        }
    }

    // Rule: rename keeps the extension and refuses a name already taken.
    @Test
    public void renameKeepsExtensionAndRefusesTakenName() throws Exception {
        File clip = media.add("Movies/clip.mp4", 1_000, 10_000);
        File other = media.add("Movies/other.mp4", 1_000, 10_000);
        media.add("Music/song.mp3", 1_000, 10_000);
        MainActivity activity = scanned();
        // Renaming song.mp3 to ballad keeps .mp3 on the file, in the list and in the stored name.
        rename(list(activity, 1), 1, "ballad");
        assertTrue(new File(media.root, "Music/ballad.mp3").exists());
        assertEquals(Arrays.asList("ad", "ballad.mp3"), rows(list(activity, 1)));
        assertEquals("ballad.mp3", db.getAudios().get(0).name);

        for (RecyclerView list : new RecyclerView[]{list(activity, 2), openFolder(activity, 1)}) {
            // Renaming clip to other would clash with other.mp4, so both files stay and a toast
            // says why. This is checked in the videos tab and in the Movies folder list.
            rename(list, 1, "other");
            assertEquals("This Name Already Exists", ShadowToast.getTextOfLatestToast());
            assertTrue(clip.exists() && other.exists());
            assertEquals(Arrays.asList("ad", "clip.mp4", "other.mp4"), rows(list));
        }
        // Row 2 of the folder list is other.mp4, whose new name film is free.
        rename(openFolder(activity, 1), 2, "film");
        assertTrue(new File(media.root, "Movies/film.mp4").exists());
        assertEquals(Arrays.asList("ad", "clip.mp4", "film.mp4"), rows(openFolder(activity, 1)));

        // A name with no extension is offered whole, and the new name gets none either.
        for (String path : new String[]{"Music/chant", "Movies/reel", "Movies/roll"}) {
            write(new File(media.root, path), 10);
            store(media.root + "/" + path, 1, 10, path.startsWith("Music") ? MediaHelper.AUDIO : MediaHelper.VIDEO);
        }
        // The broadcast makes the screens reload the rows stored just above.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DATA_UPDATED"));
        // Each step gives the list (1 audios, 2 videos, 0 the opened folder), the name the row
        // shows and the path expected after the rename.
        for (String[] step : new String[][]{{"1", "chant", "Music/hymn"}, {"2", "reel", "Movies/take"}, {"0", "roll", "Movies/scene"}}) {
            RecyclerView list = step[0].equals("0") ? openFolder(activity, 1) : list(activity, Integer.parseInt(step[0]));
            // The row is found by name, since its position depends on what sorts before it.
            rowMenu(list, rows(list).indexOf(step[1]), R.id.menuRename);
            EditText field = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
            assertEquals(step[1], field.getText().toString());
            field.setText(new File(step[2]).getName());
            clickButton("SAVE");
            assertTrue(new File(media.root, step[2]).exists());
        }
    }

    // ---- helpers ----

    private void store(String path, long duration, long size, int type) {
        // Writes a row straight to the database, with no file on disk and a null thumbnail.
        db.insertIfNotExists(new Video(null, path, new File(path).getName(), duration, size, type, null, null, null, null));
    }

    /** The main screen on the stored rows, with storage permission (the scan it starts is not run). */
    private static MainActivity started() {
        // Granting before the build means the screen makes no storage request as it starts.
        MediaFixture.grantStorage();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen after the scan of the media folder. */
    private static MainActivity scanned() throws Exception {
        MainActivity activity = started();
        // The scan runs after the screen is up, so the lists show its rows only if the screen
        // reloads by itself.
        MediaFixture.scan();
        return activity;
    }

    private static void write(File file, int bytes) throws Exception {
        // Parent folders are made first, then this many zero bytes are written; used for files
        // that are not real media.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as posted list updates and local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of a tab: 0 folders, 1 audios, 2 videos. */
    private static RecyclerView list(MainActivity activity, int tab) {
        // Tab 0's page holds two lists: foldersContainer has the folder rows, while an opened
        // folder's videos are in videosContainer.
        return activity.getFragments()[tab].getView().findViewById(tab == 0 ? R.id.foldersContainer : R.id.recycler);
    }

    /** Taps the folder row at this position and returns the shown list of its videos. */
    private static RecyclerView openFolder(MainActivity activity, int position) {
        // Lays the folder list out first, so the row at this position has a bound view to click.
        rows(list(activity, 0));
        row(list(activity, 0), position).performClick();
        RecyclerView videos = activity.getFragments()[0].getView().findViewById(R.id.videosContainer);
        assertEquals(View.VISIBLE, videos.getVisibility());
        return videos;
    }

    /** The rows of a list laid out on a tall screen: each row's name, "ad" for an ad row. */
    private static List<String> rows(RecyclerView list) {
        // Idles first, so pending adapter changes are applied before the layout.
        idle();
        // An exact height of 100000 pixels lets every row be laid out at once, so none is left
        // unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100_000);
        // Sized by the adapter's count, so a row that was not laid out stays null and makes the
        // comparison fail.
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // A row with no name view counts as an ad row.
            rows[list.getChildAdapterPosition(list.getChildAt(i))] = name == null ? "ad" : name.getText().toString();
        }
        return Arrays.asList(rows);
    }

    /** Positions of the ad rows, after checking the list holds this many other rows. */
    private static List<Integer> ads(List<String> rows, int others) {
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) if ("ad".equals(rows.get(i))) ads.add(i);
        // Checks that no ordinary row went missing around the ads.
        assertEquals(others, rows.size() - ads.size());
        return ads;
    }

    /**
     * Builds the expected list for a letter order, ad row first; e.g. cab with .mp4 gives ad,
     * c.mp4, a.mp4, b.mp4.
     */
    private static List<String> named(String letters, String ext) {
        List<String> names = new ArrayList<>(Arrays.asList("ad"));
        for (char letter : letters.toCharArray()) names.add(letter + ext);
        return names;
    }

    private static View row(RecyclerView list, int position) {
        // Fails with a null holder if the row was not laid out, which is why callers call rows
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the main screen's view showing this text. */
    private static void click(MainActivity activity, String label) {
        // Finds the first view whose text equals the label exactly, searching depth first from the
        // window's root.
        findText(activity.getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static void search(MainActivity activity, int tab, String text) {
        View page = activity.getFragments()[tab].getView();
        // Fails unless the search bar is already open on that tab's page.
        assertEquals(View.VISIBLE, page.findViewById(R.id.searchLayout).getVisibility());
        ((EditText) page.findViewById(R.id.search)).setText(text);
        idle();
    }

    /** Main menu, then the given items in the popups that follow. */
    private static void mainMenu(MainActivity activity, int... items) {
        click(activity, "Menu");
        for (int item : items) {
            // Each item acts on the newest popup, so an item that opens a submenu is followed by
            // an item of that submenu.
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
            idle();
        }
    }

    /** A row's options button, then an item of its popup menu. */
    private static void rowMenu(RecyclerView list, int position, int item) {
        // Lays the list out first, so the holder at this position exists.
        rows(list);
        row(list, position).findViewById(R.id.options).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void rename(RecyclerView list, int position, String name) {
        rowMenu(list, position, R.id.menuRename);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(name);
        clickButton("SAVE");
    }

    /** The stream of the share intent inside the chooser the screen started. */
    private static String sharedStream(MainActivity activity) {
        // Takes the next started activity, so each share must be read before anything else is
        // started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    private static void clickButton(String label) {
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown, so text checks fail instead of throwing.
        return dialog == null ? "" : allText(dialog.getWindow().getDecorView());
    }

    private static String allText(View view) {
        // Joins the texts depth first with a bar after each, e.g. Rate Us|Please rate us at
        // PlayStore|Exit|Cancel|Rate| for the exit dialog.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(allText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    private static View findText(View view, String text) {
        // Buttons and EditTexts are TextViews too, so dialog buttons are found by their labels.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> kind) {
        // Returns the first view of this kind in depth-first order, the root included, or null if
        // there is none.
        if (kind.isInstance(view)) return kind.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }
}
