package com.lorbenor.play.musics.object;

/**
 * One row of the SongAndPlaylist table. The empty entry holds -1 ids, which no stored pair has
 * (playlist id 0 is the real "Quick list").
 */
public class PlaylistEntry {

    /**
     * -1 marks the empty entry. 0 cannot serve as the marker because playlist id 0 is a real list.
     */
    private int playlistId = -1;
    private long songId = -1;

    public PlaylistEntry() {

    }

    public PlaylistEntry(int playlistId, long songId) {
        this.playlistId = playlistId;
        this.songId = songId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public long getSongId() {
        return songId;
    }
}
