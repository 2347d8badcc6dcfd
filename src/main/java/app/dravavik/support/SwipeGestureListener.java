/*
 * Turns gesture callbacks into direction handlers. onFling measures how far the finger moved from
 * the down event to the move event and picks the dominant axis. It calls the right, left, down or
 * up handler only when both the distance and the velocity on that axis exceed 100. Single taps,
 * double taps and long presses call their own handlers before the default behaviour.
 */
package app.dravavik.support;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public void onSwipeRight() {
        throw null;
    }

    private void onSwipeDown() { }
    private void onSwipeUp() { }

    private void onSwipeLeft() { }
    private void handleSingleTap() { }
    private void handleDoubleTap() { }
    private void handleLongPress() { }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        handleSingleTap();
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        handleDoubleTap();
        return super.onDoubleTap(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        handleLongPress();
        super.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent,
                           float vX, float vY) {
        float diffY, diffX;
        try {
            diffY = moveEvent.getY() - downEvent.getY();
            diffX = moveEvent.getX() - downEvent.getX();

            Log.v("onFling", "diffY :: " + diffY);
            Log.v("onFling", "diffX :: " + diffX);
            // Swipe on Right/Left direction
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100 && Math.abs(vX) > 100) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                }
            } else {//Swipe on Up/Down direction
                if (Math.abs(diffY) > 100 && Math.abs(vY) > 100) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
            }
        } catch (Exception ignored) { }
        // Always returns false, so the fling is never reported as consumed.
        return false;
    }
}
