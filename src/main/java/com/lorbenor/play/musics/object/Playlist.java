/*
 * Plain holder for one LocalPlaylist row, with its id, name and stored track count, which
 * PlaylistDao reads and writes.
 */
package com.lorbenor.play.musics.object;

public class Playlist {

    /**
     * These defaults are also what PlaylistDao.getPlaylistById returns when no row matches or the
     * query fails.
     */
    private int playlistId=0;
    private String name="";
    private int trackCount=0;

    public Playlist() {

    }

    public Playlist(int playlistId, String name, int trackCount) {
        this.playlistId = playlistId;
        this.name = name;
        this.trackCount = trackCount;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
}
