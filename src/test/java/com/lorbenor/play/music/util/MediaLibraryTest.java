/*
 * Reads the media library that Device.install puts in place and checks the entries each query
 * builds. titles joins entries as Title; so that both contents and order are checked in one
 * equality. The playlist test drives the dialogs addToPlaylist opens through the Screen helpers.
 */
package com.lorbenor.play.music.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorbenor.play.music.Device;
import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Each test installs the device media again and gets a fresh plain Activity as its context.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    private Activity context;

    @Before
    public void setUp() {
        Device.install();
        context = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String titles(ArrayList<MediaMusicEntry> entries) {
        StringBuilder out = new StringBuilder();
        // Each title ends with a semicolon, so an empty list gives an empty string and two lists
        // match only in the same order.
        for (MediaMusicEntry e : entries) out.append(e.getTitle()).append(';');
        return out.toString();
    }

    @Test
    public void tracksCarryWhatTheirReadersShow() {
        MediaMusicEntry beta = MediaLibrary.getAllTracks(context).get(1);
        // The subtitle holds the file's absolute path.
        assertEquals(Device.file("Music/beta.mp3").getAbsolutePath(), beta.getSubtitle());
        assertEquals("210000", beta.getDuration());
        assertEquals("Ann", beta.getArtist());
        assertEquals("Ann", beta.getGenre());
        assertEquals(2, beta.getMediaId());
        assertTrue("audio is flagged as audio", beta.isAudio());
    }

    @Test
    public void eachCollectionGivesItsOwnTracks() {
        assertEquals("Alpha Song;Beta Song;", titles(MediaLibrary.loadEntries(context, 1, MediaUtils.albumLabel)));
        assertEquals("Gamma Song;", titles(MediaLibrary.loadEntries(context, 2, MediaUtils.artistLabel)));
        assertEquals("Alpha Song;Gamma Song;", titles(MediaLibrary.loadEntries(context, 1, MediaUtils.genreLabel)));
        // Playlist 1 lists Gamma before Beta, its stored play order, not track or id order.
        assertEquals("in play order", "Gamma Song;Beta Song;", titles(MediaLibrary.loadEntries(context, 1, MediaUtils.playlistLabel)));
        // Collection 1 of the video kind holds nothing, so the query gives an empty list.
        assertTrue(MediaLibrary.loadEntries(context, 1, MediaUtils.videoLabel).isEmpty());
        assertEquals(2, MediaLibrary.getArtists(context).get(0).getTrackCount());
    }

    @Test
    public void aFileOutsideTheStoreStillPlaysByItsPath() {
        assertEquals(1, MediaLibrary.getEntryByPath(context, Device.file("Music/alpha.mp3").getAbsolutePath()).getMediaId());
        // A path missing from the store still gets an entry, titled by its file name with the path
        // as subtitle.
        MediaMusicEntry loose = MediaLibrary.getEntryByPath(context, "/sdcard/Download/new.mp3");
        assertEquals("new.mp3", loose.getTitle());
        assertEquals("/sdcard/Download/new.mp3", loose.getSubtitle());
    }

    @Test
    public void addsTracksToANewPlaylistAfterTheOldOnes() throws Exception {
        ArrayList<MediaMusicEntry> two = MediaLibrary.getAlbumTracks(context, 1);
        MediaLibrary.addToPlaylist(context, two);
        // The first dialog's positive button leads to a text field; typing Fresh and confirming
        // creates the new playlist with the two album tracks.
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        Screen.typeAndConfirm("Fresh");
        assertEquals("Fresh", MediaLibrary.getPlaylists(context).get(0).getName());
        assertEquals("Alpha Song;Beta Song;", titles(MediaLibrary.getPlaylistTracks(context, MediaLibrary.getPlaylists(context).get(0).getId())));

        MediaLibrary.addToPlaylist(context, MediaLibrary.getArtistTracks(context, 2));
        // Item 1 in the chooser is playlist 1, and Gamma Song goes after its old Gamma Song;Beta
        // Song; entries.
        Screen.chooseItem(1);
        assertEquals("Gamma Song;Beta Song;Gamma Song;", titles(MediaLibrary.getPlaylistTracks(context, 1)));
    }
}
