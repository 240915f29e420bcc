/*
 * Turns raw touches into left and right swipe callbacks that subclasses override. onTouch hands
 * each event to a GestureDetector, and its listener judges each fling by the distance between the
 * start and end events and by the horizontal speed.
 */
package com.obvetia.android.keycofinder.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings as swipes. Other touches are not consumed, so taps still reach the
 * view's own click handling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Minimum horizontal travel in pixels, measured between the down event and the final event of
     * the fling.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum horizontal fling speed in pixels per second, as GestureDetector reports velocityX.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With no start event no distance can be measured, so the fling is not treated as a
            // swipe.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Example: a fling from x=50,y=200 to x=300,y=240 at 800 px/s has diffX 250, which
            // beats diffY 40 and the 100 threshold, so it is a right swipe. A 90 px move is
            // ignored however fast it is.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                // True marks the fling as handled, and onTouch returns that result to the view.
                return true;
            }
            return false;
        }
    }
}
