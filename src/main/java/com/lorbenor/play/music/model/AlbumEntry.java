/*
 * Holds an album's media store id and album name, as MediaLibrary.getAlbums reads them.
 */
package com.lorbenor.play.music.model;

/**
 * An album of the device's music.
 */
public class AlbumEntry {

    private final long id;
    private final String name;

    public AlbumEntry(long id, String name) {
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
