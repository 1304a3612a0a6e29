/*
 * Launches LorbenorActivity from the package's launch intent and checks which screen it hands over
 * to and what it does to stored downloads on the way. launch steps the main looper between 25 ms
 * sleeps for up to 400 rounds, about ten seconds, until the splash finishes, then returns the
 * activity it started. With no config answer it opens MediaMainActivity with the strVersionApp
 * extra and creates SCached; with setEnablePlay(1) it opens LorbenorMainActivity.
 */
package com.lorbenor.play.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lorbenor.play.music.MediaMainActivity;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.object.DatabaseManager;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The splash as the launcher starts it; the config service's address is hidden, so no config answer comes. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        DatabaseManager.getDatabase(app).close();
    }

    /** Starts the launcher's activity and returns the screen it opens once its work is done. */
    private Intent launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher is LorbenorActivity, so the test starts what a user
        // would.
        assertEquals(LorbenorActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(LorbenorActivity.class, launcher).setup().get();
        // Real sleeps give background work time to finish between looper idles; if the splash
        // never finishes, getNextStartedActivity may return null and the caller fails.
        for (int i = 0; i < 400 && !splash.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withNoConfigAnswerItOpensTheLocalPlayer() throws Exception {
        Intent next = launch();
        assertEquals(MediaMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("strVersionApp"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SCached").isDirectory());
    }

    @Test
    public void withTheOnlineSwitchOnItOpensTheOnlinePlayer() throws Exception {
        new AppPreferences(app).setEnablePlay(1);
        assertEquals(LorbenorMainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsReset() throws Exception {
        // A track at status 3 whose file under SCached was never written must come back at status
        // 0 with an empty path.
        TrackStore store = new TrackStore(app);
        LorbenorTrackObject track = new LorbenorTrackObject();
        track.setId(9);
        track.setTitle("Gone");
        track.setLinkStream("");
        track.setStatus(3);
        track.setPath(new File(Environment.getExternalStorageDirectory(), "SCached/9.mp3").getAbsolutePath());
        store.addTrack(track);
        launch();
        assertEquals(0, store.getTrack(9).getStatus());
        assertEquals("", store.getTrack(9).getPath());
    }
}
