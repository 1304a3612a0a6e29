/*
 * Bundles a track's title, uploader name, avatar and artwork URLs with a status code, a file path,
 * an offline flag and a track count; every field starts at its Java default.
 */
package com.lorbenor.play.musics.object;

/**
 * Slimmer track holder without a parcel form, used for an online playlist: its path is what
 * TrackFetcher.fetchPlaylistTracks takes. trackId and userId have setters only, so outside code
 * cannot read them back.
 */
public class TrackInfo {

    private long trackId;
    private String title;
    private long userId;
    private String username;
    private String avatarUrl;
    private String artworkUrl;
    private int status;
    /**
     * Starts as null, unlike LorbenorTrackObject's path, which has an initial value.
     */
    private String path;
    private boolean offline;
    /**
     * Held separately from Playlist.trackCount; nothing in this class keeps the two in step.
     */
    private int trackCount;

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
}
