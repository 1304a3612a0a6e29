package com.lorbenor.play.music.model;

/**
 * A playlist of the device's media store.
 */
public class Playlist {

    private final long id;
    private final String name;

    /**
     * id is the media store's playlist id, used to build its members URI.
     */
    public Playlist(long id, String name) {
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
