/*
 * Robolectric tests that store tracks with addTrack and then change one column through a narrower
 * method: updateFavorite, updateHistory, markDownloaded or updateStatus. They then check which
 * lists each track shows up in and in what order. Each test closes the database afterwards.
 */
package com.lorbenor.play.musics.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The favourite, history and download rows as the screens and the downloader write and read them. */
@RunWith(RobolectricTestRunner.class)
public class TrackStoreTest {

    private final TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());

    /**
     * Sets the stream link to an empty string rather than leaving it unset.
     */
    static LorbenorTrackObject track(long id) {
        LorbenorTrackObject t = new LorbenorTrackObject();
        t.setId(id);
        t.setTitle("Track " + id);
        t.setLinkStream("");
        return t;
    }

    /**
     * Keeps the list order, so the array checks below test ordering as well as membership.
     */
    private static long[] ids(ArrayList<LorbenorTrackObject> tracks) {
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = tracks.get(i).getId();
        return ids;
    }

    @After
    public void closeDatabase() {
        DatabaseManager.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void favouritesAreListedNewestFirstAndClearedOneByOne() {
        LorbenorTrackObject first = track(1);
        first.setIdFavorite(1);
        store.addTrack(first);
        // A track stored by the history gets its favourite id through updateFavorite, as MediaDialogs does.
        LorbenorTrackObject second = track(2);
        second.setIdHistory(5);
        store.addTrack(second);
        second.setIdFavorite(2);
        store.updateFavorite(second);

        // Track 2 was both added later and given the larger favourite id, so this order alone does
        // not say which of the two the list sorts by.
        assertArrayEquals(new long[]{2, 1}, ids(store.getFavoriteTracks()));
        assertTrue(store.isFavorite(2));

        // A favourite id of 0 is expected to remove the favourite while leaving the history row
        // listed.
        second.setIdFavorite(0);
        store.updateFavorite(second);
        assertArrayEquals(new long[]{1}, ids(store.getFavoriteTracks()));
        assertFalse(store.isFavorite(2));
        assertArrayEquals(new long[]{2}, ids(store.getHistoryTracks()));
    }

    @Test
    public void historyIsListedByLastPlayAndKeepsOtherColumns() {
        LorbenorTrackObject a = track(10);
        a.setIdHistory(1);
        store.addTrack(a);
        LorbenorTrackObject b = track(11);
        b.setIdHistory(2);
        store.addTrack(b);
        // Playing a again: the player writes the new history id through updateHistory.
        a.setIdHistory(3);
        a.setIdFavorite(9);
        store.updateHistory(a);

        // The order 10, 11 matches the history ids 3 and 2 taken highest first.
        assertArrayEquals(new long[]{10, 11}, ids(store.getHistoryTracks()));
        assertFalse("updateHistory writes only the history", store.isFavorite(10));
        assertEquals("Track 10", store.getTrack(10).getTitle());
    }

    @Test
    public void downloadRowsFollowTheirStatus() {
        LorbenorTrackObject queued = track(20);
        queued.setStatus(1);
        store.addTrack(queued);
        LorbenorTrackObject done = track(21);
        done.setStatus(1);
        store.addTrack(done);
        LorbenorTrackObject failed = track(22);
        failed.setStatus(2);
        store.addTrack(failed);

        done.setStatus(3);
        done.setPath("/sdcard/SCached/21.mp3");
        store.markDownloaded(done);
        failed.setStatus(4);
        store.updateStatus(failed);

        // All three rows are expected, whatever their status, in the reverse of the order they
        // were added, which here is also descending id.
        assertArrayEquals(new long[]{22, 21, 20}, ids(store.getActiveTracks()));
        // Track 20 is the only one still at status 1; 22 moved from 2 to 4 and 21 from 1 to 3.
        assertArrayEquals(new long[]{20}, ids(store.getPendingTracks()));
        assertArrayEquals(new long[]{21}, ids(store.getDownloadedTracks()));
        assertEquals("/sdcard/SCached/21.mp3", store.getTrack(21).getPath());
        assertTrue(store.isActiveTrack(22));
        // Id 23 was never stored.
        assertFalse(store.isActiveTrack(23));
    }

    /**
     * Gives the long[] assertions an unqualified name, since assertArrayEquals is not among the
     * static imports.
     */
    private static void assertArrayEquals(long[] expected, long[] actual) {
        Assert.assertArrayEquals(expected, actual);
    }
}
