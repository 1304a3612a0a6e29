package com.lorbenor.play.music.model;

/**
 * A genre of the device's music (the genre list shares the album row).
 */
public class Album {

    private final long id;
    private final String name;

    /**
     * getGenres fills this with a genre's id and name, the id getGenreTracks takes.
     */
    public Album(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
