/*
 * Runs a subclass's doInBackground on its own thread, then posts onFinished to the activity's UI
 * thread unless the task was cancelled. The flag is volatile because cancel is called from another
 * thread and the flag is read both here and on the UI thread.
 */
package com.lorbenor.play.musics.download;

import android.app.Activity;
import android.content.Context;

public abstract class BackgroundTask extends Thread {

	private volatile boolean cancelled = false;
	private Context context;

	public BackgroundTask(Activity context) {
		this.context = context;
		cancelled = false;
	}

	@Override
	public void run() {
		super.run();
		// Cancelling before the thread starts skips the work. Cancelling later, until onFinished
		// runs, only suppresses onFinished.
		if (!cancelled) {
			doInBackground();
		}
		if (!cancelled && context != null) {
			((Activity) context).runOnUiThread(new Runnable() {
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
		// The interrupt only stops work that checks it or that blocks in interruptible calls.
		interrupt();
	}

}
