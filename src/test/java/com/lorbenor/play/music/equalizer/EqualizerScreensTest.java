/*
 * Runs one script of touches against both equalizer screens, then checks that each screen wrote
 * the result to its own preference store. The DeviceEqualizer shadow gives five bands with a -1500
 * to 1500 level range, so band levels can be asserted as numbers. Private fields are read by
 * reflection to reach the Equalizer and BassBoost the screens hold.
 */
package com.lorbenor.play.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.lorbenor.play.music.MediaEqualizerFragmentActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.musics.LorbenorEqualizerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Both equalizer screens, driven through their own views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public class EqualizerScreensTest {

    /**
     * getDeclaredField looks only at the runtime class, not its superclasses, so the named field
     * must be declared on the screen class itself.
     */
    private static Object field(Activity activity, String name) throws Exception {
        Field f = activity.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /**
     * Runs tasks posted to the main looper; spinner selection and some click handlers deliver
     * their effects this way.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Returns the screen after: band 0 dragged to the top, Rock picked, reset, bass and volume dials turned. */
    private static Activity drive(Class<? extends Activity> screen) throws Exception {
        // Both screens are started with the audioSessionId extra set to 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("audioSessionId", 0);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((ToggleButton) activity.findViewById(R.id.equalizer_button)).setChecked(true);
        Equalizer equalizer = (Equalizer) field(activity, "equalizer");
        short[] range = equalizer.getBandLevelRange();

        // A tap at the top edge of band 0's bar sets the highest level, range[1], which is 1500
        // with the shadow's range.
        Touch.tap(activity.findViewById(R.id.equalizer_seek0), 0.5f, 0f);
        assertEquals(range[1], equalizer.getBandLevel((short) 0));

        ((Spinner) activity.findViewById(R.id.equalizer_presets)).setSelection(3);
        idle();
        // Preset position 3 puts band 0 at 500 and band 2 at -100; min keeps the check valid if
        // the range's top were below 500.
        assertEquals(Math.min(range[1], 500), equalizer.getBandLevel((short) 0));
        assertEquals(-100, equalizer.getBandLevel((short) 2));

        activity.findViewById(R.id.btn_reset).performClick();
        idle();
        // Reset must flatten every band the equalizer reports, not only the two touched above.
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            assertEquals(0, equalizer.getBandLevel(band));
        }

        // The right-hand point of the bass dial's ring is a quarter turn: 25 of 100.
        CircularSeekBar bass = activity.findViewById(R.id.seekBarBass);
        Touch.tap(bass, 0.9f, 0.5f);
        assertEquals(25, bass.getProgress());
        // The dial's progress of 25 becomes a bass strength of 250, ten times the progress.
        assertEquals(250, ((BassBoost) field(activity, "bassBoost")).getRoundedStrength());

        CircularSeekBar volume = activity.findViewById(R.id.seek_volume);
        // Bottom-centre of the volume dial is half a turn, so the volume becomes half the stream
        // maximum rounded; with a maximum of 15 that is 7.5, rounded to 8.
        Touch.tap(volume, 0.5f, 0.9f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        return activity;
    }

    @Test
    public void localEqualizerScreen() throws Exception {
        drive(MediaEqualizerFragmentActivity.class);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // After the reset the stored preset is 9, and the bass position is the dial's last
        // progress of 25.
        assertEquals(9, prefs.getPreset());
        assertEquals(25, prefs.getBassPosition());
    }

    @Test
    public void onlineEqualizerScreen() throws Exception {
        drive(LorbenorEqualizerActivity.class);
        com.lorbenor.play.musics.download.AppPreferences prefs =
                new com.lorbenor.play.musics.download.AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals(9, prefs.getPresetPos());
        assertEquals(25, prefs.getBassPosition());
    }
}
