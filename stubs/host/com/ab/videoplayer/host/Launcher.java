// Start launcher, for Robolectric only: plays the device's part for one run of the app. It serves a
// folder of media files through the media-store stand-in, gives each file a duration, grants the
// storage permission, starts MainActivity, lets the scan finish, prints what each tab shows and
// saves a PNG of the screen.
package com.ab.videoplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ab.videoplayer.MediaFixture;
import com.ab.videoplayer.R;
import com.ab.videoplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: Launcher FOLDER [FILE_NAME=DURATION_MS ...] [--png=PATH]. A file not named gets 60000 ms;
 * several FILE_NAME=DURATION_MS may share one argument, separated by spaces.
 */
public class Launcher {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Launcher FOLDER [FILE_NAME=DURATION_MS ...] [--png=PATH]");
            System.exit(2);
        }
        System.setProperty("launcher.folder", new File(args[0]).getAbsolutePath());
        StringBuilder durations = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--png=")) System.setProperty("launcher.png", args[i].substring(6));
            else durations.append(args[i].trim().replaceAll("\\s+", "\n")).append('\n');
        }
        System.setProperty("launcher.durations", durations.toString());
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            File folder = new File(System.getProperty("launcher.folder"));
            MediaStoreProvider.setRoot(folder);
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
            List<File> files = new ArrayList<>();
            collect(folder, files);
            for (File file : files) MediaFixture.register(file.getAbsolutePath(), durationOf(file.getName()));
            MediaFixture.grantStorage();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MediaFixture.scan();
            shadowOf(Looper.getMainLooper()).idle();

            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            ViewPager pager = activity.findViewById(R.id.viewPager);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("== " + tabs.getTabAt(i).getText());
                View page = activity.getFragments()[i].getView();
                for (RecyclerView list : recyclers(page)) {
                    if (list.getVisibility() != View.VISIBLE) continue;
                    RecyclerView.Adapter adapter = list.getAdapter();
                    for (int row = 0; row < adapter.getItemCount(); row++) {
                        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
                        adapter.bindViewHolder(holder, row);
                        String texts = texts(holder.itemView);
                        System.out.println("  " + (texts.isEmpty() ? "[ad]" : texts));
                    }
                }
            }
            pager.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            File png = new File(System.getProperty("launcher.png", "target/screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + png.getAbsolutePath());
        }

        private static long durationOf(String name) {
            for (String line : System.getProperty("launcher.durations").split("\n")) {
                int eq = line.lastIndexOf('=');
                if (eq > 0 && line.substring(0, eq).equals(name)) return Long.parseLong(line.substring(eq + 1));
            }
            return 60000;
        }

        private static void collect(File folder, List<File> out) {
            File[] children = folder.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (child.isDirectory()) collect(child, out);
                else out.add(child);
            }
        }

        private static List<RecyclerView> recyclers(View view) {
            List<RecyclerView> found = new ArrayList<>();
            if (view instanceof RecyclerView) found.add((RecyclerView) view);
            else if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    found.addAll(recyclers(((ViewGroup) view).getChildAt(i)));
            return found;
        }

        private static String texts(View view) {
            if (view instanceof TextView) return ((TextView) view).getText().toString();
            StringBuilder out = new StringBuilder();
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    String text = texts(((ViewGroup) view).getChildAt(i));
                    if (!text.isEmpty()) out.append(out.length() == 0 ? "" : " | ").append(text);
                }
            return out.toString();
        }
    }
}
