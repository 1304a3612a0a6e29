/*
 * One Robolectric test drives MediaDialogs through the Screen helpers step by step. After each
 * step it checks the result through PlaylistManager, TrackStore and PlaylistSongDao, which all use
 * the database of one activity. The steps depend on their order, because every later dialog acts
 * on the playlist that the first one creates.
 */
package com.lorbenor.play.musics.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lorbenor.play.music.Screen.chooseItem;
import static com.lorbenor.play.music.Screen.press;
import static com.lorbenor.play.music.Screen.typeAndConfirm;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorbenor.play.musics.object.DatabaseManager;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.Playlist;
import com.lorbenor.play.musics.object.PlaylistManager;
import com.lorbenor.play.musics.object.PlaylistSongDao;
import com.lorbenor.play.musics.object.TrackStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Local playlists made, filled, emptied, renamed and deleted through the app's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogsTest {

    /**
     * JUnit makes a new instance for each test, so the activity and these objects are built afresh
     * for every test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PlaylistManager manager = new PlaylistManager(activity);
    private final TrackStore store = new TrackStore(activity);
    private final PlaylistSongDao songs = new PlaylistSongDao(DatabaseManager.getDatabase(activity));

    private static LorbenorTrackObject track(long id) {
        LorbenorTrackObject t = new LorbenorTrackObject();
        t.setId(id);
        t.setTitle("Song " + id);
        return t;
    }

    @After
    public void closeDatabase() {
        DatabaseManager.getDatabase(activity).close();
    }

    @Test
    public void playlistLifecycle() throws Exception {
        assertFalse("an empty table holds no pair, not even playlist 0 with song 0", songs.isSongInPlaylist(0, 0));

        MediaDialogs.createPlaylistAndAdd(activity, track(7), manager, store);
        typeAndConfirm("Road");
        List<Playlist> all = manager.getAllPlaylists();
        // Expects the dialog to have created exactly one playlist, named as typed and holding
        // track 7.
        assertEquals(1, all.size());
        Playlist road = all.get(0);
        assertEquals("Road", road.getName());
        assertEquals(1, store.getTracksByPlaylist(road.getPlaylistId()).size());

        // Adding a second song, then the same one again: it is stored once.
        for (long id : new long[]{8, 8}) {
            MediaDialogs.showAddToPlaylist(activity, track(id), store);
            // Index 0 is taken to be Road, the only playlist there is.
            chooseItem(0);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        List<LorbenorTrackObject> inRoad = store.getTracksByPlaylist(road.getPlaylistId());
        // Two rows means track 7 and a single track 8.
        assertEquals(2, inRoad.size());
        assertTrue(songs.isSongInPlaylist(road.getPlaylistId(), 8));

        // Removes whichever track the store lists first; only the count is checked, so the order
        // that getTracksByPlaylist returns does not matter here.
        MediaDialogs.confirmRemoveTrack(activity, inRoad.get(0));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, store.getTracksByPlaylist(road.getPlaylistId()).size());

        MediaDialogs.renamePlaylist(activity, manager.getPlaylistById(road.getPlaylistId()));
        typeAndConfirm("Trip");
        assertEquals("Trip", manager.getPlaylistById(road.getPlaylistId()).getName());
        // playlistNameExists is expected to match whole names without regard to case.
        assertTrue(manager.playlistNameExists("trip"));
        assertFalse("a name that is only part of another is free", manager.playlistNameExists("Tri"));

        // road still carries the name from before the rename, yet the delete is expected to remove
        // the playlist.
        MediaDialogs.confirmDeletePlaylist(activity, road);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(manager.getAllPlaylists().isEmpty());
        // The playlist's track links are expected to go with it.
        assertTrue(store.getTracksByPlaylist(road.getPlaylistId()).isEmpty());
    }
}
