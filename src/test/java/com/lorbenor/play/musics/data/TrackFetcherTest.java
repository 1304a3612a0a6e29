/*
 * Exercises TrackFetcher against the local track service: paging through search results, field
 * mapping for tracks and playlists, and the result when nothing listens at the URL. A
 * SelectionState carries paging between calls, and isSelected tells whether another page exists.
 */
package com.lorbenor.play.musics.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorbenor.play.musics.TrackServiceStandIn;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.SelectionState;
import com.lorbenor.play.musics.object.TrackInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;

/** The track service client's paging and field mapping, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackFetcherTest {

    @Before
    public void pointAtTheStandIn() throws Exception {
        TrackFetcher.serviceUrl = TrackServiceStandIn.url();
    }

    @Test
    public void pagesUntilTheLastAndANewSearchStartsOver() {
        SelectionState paging = new SelectionState();
        // Pages of 3, 3 and 1 give 7 tracks; isSelected stays true while a further page exists and
        // turns false after the last.
        ArrayList<LorbenorTrackObject> all = TrackFetcher.searchTracks("r", paging);
        assertEquals(3, all.size());
        assertTrue(paging.isSelected());
        all.addAll(TrackFetcher.fetchNextTracks(paging));
        all.addAll(TrackFetcher.fetchNextTracks(paging));
        assertEquals(7, all.size());
        assertFalse("no page after the last", paging.isSelected());

        // A new search starts from the first page: "rain" fits in one page so isSelected stays
        // false, and "r" again begins with Summer Rain.
        assertEquals(3, TrackFetcher.searchTracks("rain", paging).size());
        assertFalse(paging.isSelected());
        assertEquals("Summer Rain", TrackFetcher.searchTracks("r", paging).get(0).getTitle());
    }

    @Test
    public void tracksAndPlaylistsCarryWhatTheRowsShow() {
        LorbenorTrackObject track = TrackFetcher.fetchCategoryTracks("jazzblues", new SelectionState()).get(0);
        assertEquals(103, track.getId());
        assertEquals("Blue River", track.getTitle());
        assertEquals("Ben Stone", track.getUsername());
        // Duration is in milliseconds; the stream and permalink URLs are built on the configured
        // serviceUrl.
        assertEquals(241000, track.getDuration());
        assertEquals(40, track.getLikesCount());
        assertEquals(900, track.getPlaybackCount());
        assertEquals(TrackFetcher.serviceUrl + "/tracks/103/stream", track.getLinkStream());
        assertEquals(TrackFetcher.serviceUrl + "/tracks/103", track.getPermalinkUrl());

        TrackInfo playlist = TrackFetcher.searchPlaylists("rainy", new SelectionState()).get(0);
        assertEquals("Rainy Day Mix", playlist.getTitle());
        assertEquals(3, playlist.getTrackCount());
        // The playlist's path is what fetchPlaylistTracks takes to list its tracks.
        ArrayList<LorbenorTrackObject> inside = TrackFetcher.fetchPlaylistTracks(playlist.getPath(), new SelectionState());
        assertEquals("Rain Dance", inside.get(1).getTitle());
    }

    @Test
    public void aServiceThatIsDownGivesAnEmptyListToAddTo() throws Exception {
        // Binding port 0 and closing the socket gives a local port nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            TrackFetcher.serviceUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        SelectionState paging = new SelectionState();
        // Starting with isSelected true shows that a failed call clears it.
        paging.setSelected(true);
        ArrayList<TrackInfo> none = TrackFetcher.searchPlaylists("road", paging);
        assertTrue(none.isEmpty());
        assertFalse(paging.isSelected());
        // Adding to the result shows the returned empty list can be added to.
        none.add(new TrackInfo());
    }
}
