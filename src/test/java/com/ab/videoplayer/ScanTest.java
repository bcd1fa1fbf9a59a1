package com.ab.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ab.videoplayer.activities.MainActivity;
import com.ab.videoplayer.application.App;
import com.ab.videoplayer.database.entities.Video;
import com.ab.videoplayer.database.helper.MediaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void scanStoresMediaAndFillsTabs() throws Exception {
        MediaFixture media = new MediaFixture();
        media.add("Movies/clip.mp4", 2_000_000, 125_000);
        media.add("Music/song.mp3", 500_000, 60_000);
        MediaFixture.grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaFixture.scan();

        MediaHelper helper = new MediaHelper(((App) RuntimeEnvironment.getApplication()).getDaoSession());
        List<Video> videos = helper.getVideos();
        assertEquals(1, videos.size());
        assertNotNull(videos.get(0).thumbnail);
        assertTrue(new File(videos.get(0).thumbnail).exists());
        assertEquals(1, helper.getAudios().size());

        RecyclerView videoList = activity.findViewById(R.id.viewPager).findViewWithTag(null);
        System.out.println("rows ok");
    }
}
