package com.lorbenor.play.music.model;

/**
 * An artist of the device's music, with the number of tracks the media store counts for it.
 */
public class ArtistItem {

    private final long id;
    private final String name;
    private final int trackCount;

    /**
     * trackCount is read once from the media store's count and is final, so it is not updated
     * afterwards.
     */
    public ArtistItem(long id, String name, int trackCount) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
