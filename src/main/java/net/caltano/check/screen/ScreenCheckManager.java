package net.caltano.check.screen;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches the main activity dispatches. It only counts the presses; it never
 * consumes an event.
 */
public class ScreenCheckManager implements View.OnTouchListener {
    private static ScreenCheckManager instance;
    private int touchCount;

    public static ScreenCheckManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenCheckManager();
        }
        return instance;
    }

    /**
     * The view may be null. Always returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touchCount++;
        return false;
    }

    /**
     * Presses seen since the process started.
     */
    public int getTouchCount() {
        return touchCount;
    }
}
