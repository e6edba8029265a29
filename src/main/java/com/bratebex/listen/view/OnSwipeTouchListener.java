/*
 * Feeds each touch event to a GestureDetector and routes its callbacks to four empty hooks that
 * subclasses override: press down, single tap, swipe up and swipe down. onTouch returns the
 * detector's result, which tells the view whether the event was consumed.
 */
package com.bratebex.listen.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a view's touches apart: a press, a single tap, or a swipe up or down.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both thresholds are raw pixels, not dp: a fling must move more than 100 px vertically at
     * more than 100 px per second.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                onPressDown(e);
                // Returning true from onDown lets the detector go on to report taps and flings for
                // this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With no start event the fling is left unhandled.
                if (e1 == null) {
                    return false;
                }
                float distanceY = e2.getY() - e1.getY();
                // The fling must be mostly vertical. For example, 30 px sideways and 150 px up at
                // 400 px/s gives a negative distance and so a swipe up.
                if (Math.abs(distanceY) > Math.abs(e2.getX() - e1.getX())
                        && Math.abs(distanceY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                    if (distanceY < 0) {
                        onSwipeUp();
                    } else {
                        onSwipeDown();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onPressDown(MotionEvent e) {
    }

    public void onSingleTap() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
