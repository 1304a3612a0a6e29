package com.lorbenor.play.music.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorbenor.play.music.R;

/**
 * While shown, covers the video player so that its controls take no touch; touches go to the
 * activity's own onTouchEvent instead, and the lock button, when visible, stays reachable.
 */
public class ControlsOverlay {

    private View cover;

    public void show(final Activity activity) {
        // Removes any earlier cover first, so a second show never stacks two covers.
        hide();
        cover = new View(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                View lock = activity.findViewById(R.id.layout_lock_main);
                Rect bounds = new Rect();
                if (lock != null && lock.isShown() && lock.getGlobalVisibleRect(bounds)
                        && bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    // Returning false lets the touch pass down to the views beneath, so the lock
                    // button gets it.
                    return false;
                }
                // Every other touch goes to the activity and is consumed, so the player's controls
                // beneath never see it.
                activity.onTouchEvent(event);
                return true;
            }
        };
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(cover,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        // May be called any number of times, and before any show.
        if (cover != null && cover.getParent() != null) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
        cover = null;
    }
}
