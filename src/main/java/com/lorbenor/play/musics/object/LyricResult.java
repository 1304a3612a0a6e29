/*
 * Holds five text fields of a lyrics search hit, read only through getters; the class has no
 * setters.
 */
package com.lorbenor.play.musics.object;

/**
 * One lyrics search hit, filled by Gson from the lyrics service's answer.
 */
public class LyricResult {

    private String title;
    private String artist;
    private String album;
    private String snippet;
    private String trackKey;

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same title field as getTitle, just as getSinger returns the same artist field as
     * getArtist.
     */
    public String getSongName() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getSinger() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTrackKey() {
        return trackKey;
    }
}
