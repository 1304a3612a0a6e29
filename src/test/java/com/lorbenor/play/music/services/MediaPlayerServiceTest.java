/*
 * Checks the service's queue rules by calling it directly, with the three tracks of Device.SONGS
 * loaded as the playlist before each test. Tests change AppPreferences between calls and watch how
 * the next track, the queue and the player state respond. Looper idling delivers broadcasts and
 * runs delayed retries; a latch detects when a surface is attached.
 */
package com.lorbenor.play.music.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Surface;

import com.lorbenor.play.music.Device;
import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The queue rules the player panel, the notification and the row menus rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private MediaPlayerService service;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        Device.install();
        service = Device.runService(MediaPlayerService.class);
        prefs = new AppPreferences(service);
        service.setPlaylist(MediaLibrary.getAllTracks(service));
    }

    private String current() {
        return service.getCurrentEntry().getTitle();
    }

    @Test
    public void nextAndPreviousWrapAroundTheQueue() {
        // From the last index, 2, next wraps to 0 and previous wraps back to 2.
        service.playTrack(2);
        service.playNext();
        assertEquals(Device.SONGS[0], current());
        service.playPrevious();
        assertEquals(Device.SONGS[2], current());
    }

    @Test
    public void repeatOneReplaysAndShuffleStaysInTheQueue() {
        service.playTrack(1);
        prefs.setRepeat(1);
        // onCompletion with null stands for the end of a track: repeat 1 plays index 1 again,
        // repeat 0 moves on to index 2.
        service.onCompletion(null);
        assertEquals(Device.SONGS[1], current());
        prefs.setRepeat(0);
        service.onCompletion(null);
        assertEquals(Device.SONGS[2], current());

        prefs.setShuffle(true);
        // With three entries every shuffled next must land on index 0, 1 or 2.
        for (int i = 0; i < 10; i++) {
            service.playNext();
            assertTrue(service.getCurrentIndex() >= 0 && service.getCurrentIndex() < 3);
        }
    }

    @Test
    public void queueEditsKeepTheirOrder() {
        service.playTrack(0);
        ArrayList<MediaMusicEntry> album = MediaLibrary.getArtistTracks(service, 2);
        album.addAll(MediaLibrary.getArtistTracks(service, 1));
        // The three added tracks go in at index 1 in list order, pushing the original next track
        // to index 2; 3 queued plus 3 added gives 6.
        service.addSongsAfterCurrent(album);
        assertEquals(Device.SONGS[2], service.getPlaylist().get(1).getTitle());
        assertEquals(Device.SONGS[0], service.getPlaylist().get(2).getTitle());
        assertEquals(6, service.getPlaylist().size());

        // Replacing drops the whole queue, leaving only the given entry, which becomes current.
        service.replaceAndPlay(album.get(0));
        assertEquals(1, service.getPlaylist().size());
        assertEquals(Device.SONGS[2], current());
    }

    @Test
    public void aDeletedFileLeavesTheQueueAndTheNextOnePlays() {
        service.playTrack(1);
        Intent deleted = new Intent(MediaUtils.deleteAudioFileSuccessAction)
                .putExtra("audioDelete", service.getCurrentEntry().getSubtitle());
        service.sendBroadcast(deleted);
        ShadowLooper.idleMainLooper();
        // The deleted current track leaves, 3 becomes 2, and the track after it plays.
        assertEquals(2, service.getPlaylist().size());
        assertEquals(Device.SONGS[2], current());
    }

    @Test
    public void aDeletedFileOtherThanThePlayingOneLeavesItPlaying() {
        service.playTrack(1);
        ShadowLooper.idleMainLooper();
        // play makes the state STARTED, so the later checks can tell a restart from a track left
        // running.
        service.play();
        // Both paths are taken before any delete, since each removal shifts the indexes.
        String after = service.getPlaylist().get(2).getSubtitle();
        String before = service.getPlaylist().get(0).getSubtitle();
        for (String deleted : new String[]{after, before}) {
            service.sendBroadcast(new Intent(MediaUtils.deleteAudioFileSuccessAction).putExtra("audioDelete", deleted));
            ShadowLooper.idleMainLooper();
            assertEquals(Device.SONGS[1], current());
            assertEquals("the playing track is not started again", MediaPlayerService.PlayerState.STARTED, service.getState());
        }
        // With the entries on both sides gone, the playing track is alone at index 0.
        assertEquals(0, service.getCurrentIndex());
        assertEquals(1, service.getPlaylist().size());
    }

    @Test
    public void whenEveryFileFailsItStopsSkipping() {
        for (MediaMusicEntry entry : service.getPlaylist()) {
            // Every path throws on setDataSource, so each attempt fails.
            ShadowMediaPlayer.addException(
                    DataSource.toDataSource(entry.getSubtitle()), new IOException("unreadable"));
        }
        prefs.setPlayOnApp(true);
        service.playTrack(0);
        for (int next = 1; next < 3; next++) {
            // Each two-second idle lets one failure move on to the next index, 1 then 2.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(next, service.getCurrentIndex());
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten more seconds bring no wrap back to index 0.
        assertEquals("after every entry failed none is tried again", 2, service.getCurrentIndex());

        service.setPlaylist(new ArrayList<MediaMusicEntry>());
        service.playTrack(0);
        // Playing index 0 of an empty queue leaves the service inactive.
        assertFalse(service.isActive());
    }

    @Test
    public void anEmptyQueueStartsPlayingWhatIsAdded() {
        service.setPlaylist(new ArrayList<MediaMusicEntry>());
        // Adding to an empty queue starts that track at once.
        service.addSong(MediaLibrary.getAllTracks(service).get(2));
        assertEquals(Device.SONGS[2], current());
        assertTrue(service.isActive());
    }

    @Test
    public void aSurfaceGivenWhileLoadingIsAttachedWhenPlaybackStarts() throws Exception {
        service.playTrack(0);
        assertEquals(MediaPlayerService.PlayerState.LOADING, service.getState());
        final CountDownLatch attached = new CountDownLatch(1);
        // getSurface counting down the latch marks the moment the service attaches the surface.
        service.setSurfaceHolder(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                attached.countDown();
                return null;
            }
        });
        // While the state is LOADING, nothing attaches within 200 ms; only play wakes the waiting
        // thread.
        assertFalse(attached.await(200, TimeUnit.MILLISECONDS));
        service.play();
        assertTrue("the waiting thread is woken and attaches the surface",
                attached.await(2, TimeUnit.SECONDS));
    }
}
