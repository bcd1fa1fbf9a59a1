// Stand-in for Sensey's TouchTypeDetector: turns touch events into taps, double taps, long presses,
// scrolls, swipes and two- or three-finger taps for a TouchTypListener, using GestureDetector.
package com.github.nisrulz.sensey;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchTypeDetector {
    /** Finger moving up the screen. */
    public static final int SCROLL_DIR_UP = 1;
    /** Finger moving right. */
    public static final int SCROLL_DIR_RIGHT = 2;
    /** Finger moving down the screen. */
    public static final int SCROLL_DIR_DOWN = 3;
    /** Finger moving left. */
    public static final int SCROLL_DIR_LEFT = 4;

    /** Scroll and swipe directions are SCROLL_DIR_ values. */
    public interface TouchTypListener {
        void onDoubleTap();

        void onLongPress();

        void onScroll(int scrollDirection);

        void onSingleTap();

        void onSwipe(int swipeDirection);

        void onThreeFingerSingleTap();

        void onTwoFingerSingleTap();
    }

    private final TouchTypListener listener;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private int maxPointers;
    private boolean moved;
    private float downX;
    private float downY;

    TouchTypeDetector(Context context, TouchTypListener listener) {
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TouchTypeDetector.this.listener.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                TouchTypeDetector.this.listener.onDoubleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                TouchTypeDetector.this.listener.onLongPress();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX/Y are from the previous event to this one: positive when the finger
                // moves left or up.
                int direction = direction(-distanceX, -distanceY);
                if (direction != 0) {
                    TouchTypeDetector.this.listener.onScroll(direction);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int direction = direction(velocityX, velocityY);
                if (direction != 0) {
                    TouchTypeDetector.this.listener.onSwipe(direction);
                }
                return true;
            }
        });
    }

    /** The direction of a move of (dx, dy) in screen coordinates, by its larger axis; 0 if none. */
    private static int direction(float dx, float dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? SCROLL_DIR_RIGHT : SCROLL_DIR_LEFT;
        }
        return dy < 0 ? SCROLL_DIR_UP : SCROLL_DIR_DOWN;
    }

    void onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // GestureDetector knows one finger only; taps with more fingers are counted here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                maxPointers = 1;
                moved = false;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                maxPointers = Math.max(maxPointers, event.getPointerCount());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop
                        || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean quick = event.getEventTime() - event.getDownTime()
                        < ViewConfiguration.getLongPressTimeout();
                if (quick && !moved) {
                    if (maxPointers == 2) {
                        listener.onTwoFingerSingleTap();
                    } else if (maxPointers == 3) {
                        listener.onThreeFingerSingleTap();
                    }
                }
                break;
            default:
                break;
        }
    }
}
