package com.lorbenor.play.music.equalizer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger put down and lifted on a view, at a point given as fractions of its size. */
public final class Touch {

    private Touch() {
    }

    public static void tap(View view, float fx, float fy) {
        // For example, 0.5 and 0.9 on a 200 by 200 px view give the point (100, 180).
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point with no move between them, so the view sees a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
