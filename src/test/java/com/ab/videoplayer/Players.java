/*
 * Static helpers the player tests share. They reach the application and the static player, advance
 * the paused main looper by exact milliseconds, and open a media row the way the list screens do.
 * They start whatever PlayerService that screen asked for and keep its controller in a static
 * field. They also read views, inflate the current notification and synthesize taps, presses,
 * scrolls and pinches. Tests call open first, which scans the fixture, builds PlayerActivity, runs
 * the requested service and lets 1000 ms play before returning.
 */
package com.ab.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.videoplayer.activities.PlayerActivity;
import com.ab.videoplayer.application.App;
import com.ab.videoplayer.background.PlayerService;
import com.ab.videoplayer.database.entities.Video;
import com.ab.videoplayer.database.helper.MediaHelper;
import com.ab.videoplayer.player.Player;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/** Drives the player screens, their service and the notification as the system and a user would. */
final class Players {
    /**
     * Controller of the last PlayerService started by runStartedService. It keeps its old value
     * when no start was pending, and tests destroy it themselves.
     */
    static ServiceController<PlayerService> service;

    private Players() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Player player() {
        return PlayerService.Companion.getPlayer();
    }

    /**
     * Runs every main-looper task due within the next ms milliseconds and moves the clock on by
     * that much, so playback positions in the tests grow by these exact amounts.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Scans the fixture's files, then opens row {@code index} as the audio or video list does. */
    static PlayerActivity open(boolean audio, int index) throws Exception {
        // Storage access and a scan come first, so the database holds the fixture's rows before
        // index counts into MediaHelper's audio or video list.
        MediaFixture.grantStorage();
        MediaFixture.scan();
        MediaHelper helper = new MediaHelper(((App) app()).getDaoSession());
        Video row = (audio ? helper.getAudios() : helper.getVideos()).get(index);
        Intent intent = new Intent(app(), PlayerActivity.class).putExtra("id", row.getId())
                .putExtra(audio ? "audio" : "video", true);
        // setup takes the screen through create, start and resume. The service it asks for is then
        // run, and the 1000 ms idle means one second has played when the activity is returned.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        runStartedService();
        idle(1000);
        return activity;
    }

    /** Creates and starts the PlayerService that was asked for, if any, as the system would. */
    static void runStartedService() {
        // getNextStartedService takes the intent off the queue, so each request is run once; start
        // flags 0 and start id 1 are passed.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent != null)
            service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The resource id the ImageView's drawable was created from, so tests compare it with
     * R.drawable values.
     */
    static int icon(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** The first clickable view showing {@code text}, e.g. the top bar's "Lock". */
    static View button(View root, String text) {
        // Searches depth-first in child order for a clickable TextView whose text equals text
        // exactly; returns null when there is none under root.
        if (root.isClickable() && root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(Activity a, String text) {
        button(a.getWindow().getDecorView(), text).performClick();
    }

    /** The ongoing notification's layout as the status bar would show it. */
    static View notification() {
        // Inflates the content view of the most recently posted notification into a new
        // FrameLayout on each call. A view read earlier never shows later changes, so callers
        // query again after each change.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.get(all.size() - 1).contentView.apply(app(), new FrameLayout(app()));
    }

    /** Presses a notification button: its PendingIntent's broadcast is delivered. */
    static void press(int id) {
        // The 10 ms idle lets the broadcast reach its receiver before the caller checks the
        // result.
        notification().findViewById(id).performClick();
        idle(10);
    }

    /** A touch event to an activity (the whole screen) or to one view. */
    static void touch(Object target, int action, long down, long at, float x, float y) {
        // Single-pointer event with meta state 0. An Activity target receives it through its
        // window as a touch anywhere on the screen.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        if (target instanceof Activity) ((Activity) target).dispatchTouchEvent(event);
        else ((View) target).dispatchTouchEvent(event);
    }

    /** A finger put down and lifted at one point. */
    static void tap(Object target, float x, float y) {
        // Down and up share one timestamp, a touch of zero length.
        long t = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(target, MotionEvent.ACTION_UP, t, t, x, y);
    }

    static void doubleTap(Activity a, float x, float y) {
        // The second tap follows 100 ms after the first; the 400 ms idle lets whatever the gesture
        // posted run.
        tap(a, x, y);
        idle(100);
        tap(a, x, y);
        idle(400);
    }

    static void longPress(Activity a, float x, float y) {
        // The finger stays down for 1000 ms of looper time, and the up is stamped 1000 ms after
        // the down, so long-press handling fires before the lift.
        long t = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, t, t, x, y);
        idle(1000);
        touch(a, MotionEvent.ACTION_UP, t, t + 1000, x, y);
        idle(500);
    }

    /** A finger moved by (dx, dy) per step over the screen. */
    static void scroll(Activity a, float x, float y, float dx, float dy, int steps) {
        // Step k sits at (x + dx·k, y + dy·k), 10 ms after the previous one, so dy = -3 over 60
        // steps ends 180 px higher. The up comes 10 ms after the last move, at the same point.
        long t = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, t, t, x, y);
        for (int k = 1; k <= steps; k++)
            touch(a, MotionEvent.ACTION_MOVE, t, t + 10 * k, x + dx * k, y + dy * k);
        touch(a, MotionEvent.ACTION_UP, t, t + 10 * steps + 10, x + dx * steps, y + dy * steps);
        idle(10);
    }

    /** Two fingers around the screen's centre, their distance going from {@code from} to {@code to} px. */
    static void pinch(Activity a, float from, float to) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        // Both pointers are fingers with ids 0 and 1 on the row y = 200, placed symmetrically
        // around x = 160.
        for (int k = 0; k < 2; k++) {
            props[k] = new MotionEvent.PointerProperties();
            props[k].id = k;
            props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].y = 200;
        }
        long t = SystemClock.uptimeMillis();
        // With from = 60 the fingers start at 130 and 190 px.
        coords[0].x = 160 - from / 2;
        coords[1].x = 160 + from / 2;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 shifted into the action tells POINTER_DOWN and POINTER_UP which finger
        // they concern.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Ten moves spread the distance linearly, 20 ms apart: going from 60 to 300, step 5 has d
        // = 180 and fingers at 70 and 250.
        for (int k = 1; k <= 10; k++) {
            float d = from + (to - from) * k / 10;
            coords[0].x = 160 - d / 2;
            coords[1].x = 160 + d / 2;
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 20 * k, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Finger 1 lifts first, then the final up ends the gesture; the 500 ms idle lets posted
        // work run.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_POINTER_UP | second, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(500);
    }
}
