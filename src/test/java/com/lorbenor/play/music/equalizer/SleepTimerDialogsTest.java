/*
 * Shows each sleep-timer dialog fragment on a plain FragmentActivity, taps its dial at the bottom
 * centre, presses OK, and returns the action of the last broadcast. Each test then checks the
 * action and what the dialog stored in its own preference store.
 */
package com.lorbenor.play.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lorbenor.play.music.R;
import com.lorbenor.play.music.fragment.SleepTimerDialog;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;
import com.lorbenor.play.musics.SleepTimerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Both sleep-timer dialogs: the dial at half a turn is 60 minutes, and OK starts the timer. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogsTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity and an
     * empty broadcast record.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private String setSixtyMinutes(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "sleep");
        // show commits a fragment transaction; the looper must run before the dialog exists to be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The tap at the bottom centre of the dial is half a turn, which the dialogs read as 60
        // minutes.
        Touch.tap(alert.findViewById(R.id.seek_timer), 0.5f, 0.9f);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast is the one OK sent, since OK is the final action taken.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void localSleepTimer() {
        assertEquals(MediaUtils.sleepStartAction, setSixtyMinutes(new SleepTimerDialog()));
        AppPreferences prefs = new AppPreferences(activity);
        assertEquals(60, prefs.getSleepTime());
        assertTrue(prefs.isSleepEnabled());
    }

    @Test
    public void onlineSleepTimer() {
        assertEquals("a.intent.sleep.started", setSixtyMinutes(new SleepTimerDialogFragment()));
        com.lorbenor.play.musics.download.AppPreferences prefs = new com.lorbenor.play.musics.download.AppPreferences(activity);
        assertEquals(60, prefs.getSleepTime());
        assertTrue(prefs.isEnableSleep());
    }
}
