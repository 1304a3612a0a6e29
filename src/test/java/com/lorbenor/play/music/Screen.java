package com.lorbenor.play.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** What a person does on the screens in the tests: waits, taps dialog items and buttons, types, drags. */
public final class Screen {

    private Screen() {
    }

    /** Lets worker threads finish and their results reach the screen. */
    public static void settle() throws Exception {
        // Thirty rounds of 25 ms give about 750 ms. Work that a worker thread posts after one idle
        // is still run by a later round.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the condition holds, for work that waits on a server; ten seconds at most. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so one that already holds costs no wait.
        // After 400 rounds of 25 ms (ten seconds) the loop ends without failing, and the caller's
        // assertions decide.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Settling after the condition holds lets the results it triggered reach the screen.
        settle();
    }

    /**
     * The cast fails if the latest dialog shown is not an AlertDialog.
     */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void chooseItem(int index) throws Exception {
        shadowOf(dialog()).clickOnItem(index);
        settle();
    }

    public static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        settle();
    }

    /**
     * The text goes into the first EditText found in the dialog, searched depth first.
     */
    public static void typeAndConfirm(String text) throws Exception {
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Depth-first and pre-order, so the view itself is tested before its children. Returns null
     * when nothing matches.
     */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger put down at x, fromY in the list, moved to toY and lifted. */
    public static void drag(ListView list, float x, float fromY, float toY) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Each row is a y and an action stored as a float. The middle move makes the list see
        // motion in two steps.
        float[][] points = {{fromY, MotionEvent.ACTION_DOWN}, {(fromY + toY) / 2, MotionEvent.ACTION_MOVE},
                {toY, MotionEvent.ACTION_MOVE}, {toY, MotionEvent.ACTION_UP}};
        for (float[] p : points) {
            MotionEvent e = MotionEvent.obtain(now, now, (int) p[1], x, p[0], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /** Lays a list out at a phone's size, so its rows can be touched. */
    public static void layOut(ListView list) {
        // Measures exactly 360 by 400 px. Without a layout the list has no child rows to touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 400);
    }
}
