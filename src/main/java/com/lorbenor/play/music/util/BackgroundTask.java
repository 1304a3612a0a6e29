/*
 * Runs doInBackground on its own thread and then posts onFinished to the UI thread of the Activity
 * it was built with. cancel() sets a volatile flag and interrupts the thread. The flag is checked
 * before the work, before posting, and again on the UI thread, so a late cancel still suppresses
 * onFinished. Callers must call start(), not run(), for the work to leave the calling thread.
 */
package com.lorbenor.play.music.util;

import android.app.Activity;
import android.content.Context;

public abstract class BackgroundTask extends Thread {

    /**
     * Kept as a Context but always cast back to Activity to reach runOnUiThread.
     */
    private Context activity;
    private volatile boolean cancelled = false;

    public BackgroundTask(Activity a) {
        activity = a;
        cancelled = false;
    }

    @Override
    public void run() {
        // The thread is created without a Runnable, so Thread.run does nothing here.
        super.run();

        if (!cancelled) {
            doInBackground();
        }

        if (!cancelled && activity != null) {
            ((Activity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        onFinished();
                    }
                }
            });
        }
    }

    protected void onFinished() {

    }

    protected abstract void doInBackground();

    public void cancel() {
        cancelled = true;
        interrupt();
    }
}
