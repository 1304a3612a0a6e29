/*
 * Checks that MediaUtils.playFromList sends the player a broadcast whose list and position extras
 * survive being written to a Parcel and read back, and that it stores the audio-play preference.
 * The test takes the latest broadcast Robolectric recorded, flattens the Intent into a Parcel,
 * rewinds it and rebuilds it through Intent.CREATOR, as a receiver would get it.
 */
package com.lorbenor.play.music.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.lorbenor.play.music.MediaMusicEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void aListSentToThePlayerKeepsItsPaths() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<MediaMusicEntry> list = new ArrayList<>();
        // Entries get ids 1 and 2, so the position 1 passed below points at the second entry,
        // "Song 2".
        for (int i = 1; i <= 2; i++) {
            MediaMusicEntry entry = new MediaMusicEntry();
            entry.setMediaId(i);
            entry.setTitle("Song " + i);
            entry.setSubtitle("/sdcard/Music/song" + i + ".mp3");
            list.add(entry);
        }
        MediaUtils.playFromList(context, list, 1);

        List<Intent> sent = Shadows.shadowOf((Application) context).getBroadcastIntents();
        // The last recorded broadcast is the one playFromList sent most recently.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(MediaUtils.sendAllListMediaAction, intent.getAction());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start from offset 0; without the rewind, createFromParcel would begin
        // where writing ended.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The class loader lets the unparcelled Bundle rebuild MediaMusicEntry objects; without it
        // the extras could not find that Parcelable class.
        received.setExtrasClassLoader(MediaMusicEntry.class.getClassLoader());

        ArrayList<MediaMusicEntry> arrived = received.getParcelableArrayListExtra(MediaUtils.listMediaExtra);
        assertEquals("/sdcard/Music/song2.mp3", arrived.get(1).getSubtitle());
        assertEquals("Song 2", arrived.get(1).getTitle());
        assertEquals(1, received.getIntExtra(MediaUtils.positionExtra, -1));
        // After the call the stored audio-play value is 2, and the test pins that number.
        assertEquals(2, new AppPreferences(context).getAudioPlay());
    }
}
