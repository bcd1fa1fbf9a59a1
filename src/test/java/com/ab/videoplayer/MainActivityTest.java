/*
 * Starts MainActivity under Robolectric and checks that its tab strip holds exactly three tabs, in
 * the order Folders, Audios, Videos.
 */
package com.ab.videoplayer;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import com.ab.videoplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreeTabs() {
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // and the tabs exist before they are counted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Folders", tabs.getTabAt(0).getText().toString());
        assertEquals("Audios", tabs.getTabAt(1).getText().toString());
        assertEquals("Videos", tabs.getTabAt(2).getText().toString());
    }
}
