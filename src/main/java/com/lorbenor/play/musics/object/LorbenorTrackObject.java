/*
 * Carries one track's metadata between the tracks table and Android components. TrackDao fills it
 * through the setters and reads it through the getters. The Parcelable half flattens it for
 * Intents and Bundles: writeToParcel writes fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. Only fourteen of the nineteen
 * fields make that trip: descriptionText, idHistory, idFavorite, offline and playlistPosition come
 * back as null, 0, 0, false and 0.
 */
package com.lorbenor.play.musics.object;

import android.os.Parcel;
import android.os.Parcelable;

public class LorbenorTrackObject implements Parcelable {

    private long id;
    private String title;
    private long userId;
    private String username;
    private String avatarUrl;
    private String artworkUrl;
    private String description;
    private long duration;
    private long likesCount;
    private String linkStream;
    private String permalinkUrl;
    private long playbackCount;
    private String descriptionText;
    /**
     * TrackDao treats any value above 0 as being in the history list, and idFavorite likewise for
     * favorites; both lists put larger values first, and 0 keeps a track out.
     */
    private int idHistory=0;
    private int idFavorite=0;
    private boolean offline;
    /**
     * TrackDao.getTracksByPlaylistId sets this from the joined playlist row; its other reads leave
     * it at 0.
     */
    private int playlistPosition=0;
    private String path="";
    /**
     * TrackDao's list queries select on this code (1 and 2, 1 to 4, or 3 alone), so 0 keeps a
     * track out of every one of them and out of isActiveTrack.
     */
    private int status=0;

    public LorbenorTrackObject() {
    }

    /**
     * Reads must match writeToParcel one for one in type and order, because a Parcel stores no
     * field names. If a string were written before path and not read here, path would take that
     * string and status would read the wrong bytes.
     */
    public LorbenorTrackObject(Parcel parcel) {
        this.id = parcel.readLong();
        this.title = parcel.readString();
        this.userId = parcel.readLong();
        this.username = parcel.readString();
        this.avatarUrl = parcel.readString();
        this.artworkUrl = parcel.readString();
        this.description = parcel.readString();
        this.duration = parcel.readLong();
        this.likesCount = parcel.readLong();
        this.linkStream = parcel.readString();
        this.permalinkUrl = parcel.readString();
        this.playbackCount = parcel.readLong();
        this.path = parcel.readString();
        this.status = parcel.readInt();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUserId() {
        return userId;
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

    /**
     * description has no getter, so its value leaves the object only through writeToParcel.
     * TrackDao stores descriptionText in the description column instead.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(long likesCount) {
        this.likesCount = likesCount;
    }

    public String getLinkStream() {
        return linkStream;
    }

    public void setLinkStream(String linkStream) {
        this.linkStream = linkStream;
    }

    public String getPermalinkUrl() {
        return permalinkUrl;
    }

    public void setPermalinkUrl(String permalinkUrl) {
        this.permalinkUrl = permalinkUrl;
    }

    public long getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(long playbackCount) {
        this.playbackCount = playbackCount;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the format the Parcel constructor reads back; flags are not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeLong(this.userId);
        dest.writeString(this.username);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.artworkUrl);
        dest.writeString(this.description);
        dest.writeLong(this.duration);
        dest.writeLong(this.likesCount);
        dest.writeString(this.linkStream);
        dest.writeString(this.permalinkUrl);
        dest.writeLong(this.playbackCount);
        dest.writeString(this.path);
        dest.writeInt(this.status);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild objects and arrays; the two
     * overrides only forward to createTrack and newTrackArray.
     */
    public static final Creator<LorbenorTrackObject> CREATOR = new Creator<LorbenorTrackObject>() {
        public LorbenorTrackObject createTrack(Parcel parcel) {
            return new LorbenorTrackObject(parcel);
        }

        public LorbenorTrackObject[] newTrackArray(int size) {
            return new LorbenorTrackObject[size];
        }

        @Override
        public LorbenorTrackObject createFromParcel(Parcel source) {
            return createTrack(source);
        }

        @Override
        public LorbenorTrackObject[] newArray(int size) {
            return newTrackArray(size);
        }
    };

    public int getIdHistory() {
        return idHistory;
    }

    public void setIdHistory(int idHistory) {
        this.idHistory = idHistory;
    }

    public int getIdFavorite() {
        return idFavorite;
    }

    public void setIdFavorite(int idFavorite) {
        this.idFavorite = idFavorite;
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public void setPlaylistPosition(int playlistPosition) {
        this.playlistPosition = playlistPosition;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
