package com.lorbenor.play.music.browser;

/**
 * A row of the folder browser: a folder or ".." (type 0), an audio file (1) or a video file (2),
 * with the name of its icon drawable. Sorts by name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {

    private final String name;
    private final String path;
    private final String icon;
    private final int type;

    public FileItem(String name, String path, String icon, int type) {
        this.name = name;
        this.path = path;
        this.icon = icon;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    /**
     * Only the name counts, ignoring case, so type and path play no part in the order. A folder
     * and a file of the same name compare as equal.
     */
    @Override
    public int compareTo(FileItem other) {
        return name.compareToIgnoreCase(other.name);
    }
}
