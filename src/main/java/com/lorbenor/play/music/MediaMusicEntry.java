/*
 * Holds the metadata of one media item as getter/setter fields with non-null defaults, and lets it
 * travel between components as a Parcelable. writeToParcel and the private Parcel constructor must
 * list the same fields in the same order. CREATOR is the entry the Parcel machinery uses to
 * rebuild instances through that constructor.
 */
package com.lorbenor.play.music;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only mediaId, title, artist, genre, composer, duration, albumArtist, size, subtitle (the
 * media file's path) and the audio flag cross a Parcel; album, folder, filePath, lyrics, date,
 * year, position and albumArt fall back to their field defaults on the receiving side.
 */
public class MediaMusicEntry implements Parcelable
{

    /**
     * Text fields default to empty strings, so getters return non-null until a setter passes null.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private String genre = "";
    private String folder="";
    /**
     * resolution is also never written to the Parcel.
     */
    private String resolution = "";
    private String composer = "";
    private String subtitle = "";
    /**
     * Duration is kept as text, defaulting to "0".
     */
    private String duration = "0";
    private String albumArtist = "";
    private String size = "";
    private String date = "";
    private String filePath = "";
    private String lyrics = "";
    private int year = 2015;
    private boolean audio = true;
    private long mediaId=0;
    private Bitmap albumArt = null;
    /**
     * Set by callers and not parcelled.
     */
    private int position = 0;

    public MediaMusicEntry()
    {

    }
    /**
     * Reached only through CREATOR.
     */
    private MediaMusicEntry(Parcel in)
    {
        // This order must match the order in writeToParcel()
        try
        {
	        // mediaId comes first because writeToParcel writes it first; any mismatch in order
	        // would shift every later field.
	        mediaId=in.readLong();
            title = in.readString();
            artist = in.readString();
            genre = in.readString();
            composer = in.readString();
            duration = in.readString();
            albumArtist = in.readString();
            size = in.readString();
            subtitle = in.readString();

	        // The audio flag travels as one byte, where any nonzero value reads as true.
	        audio = (in.readByte() != 0);
        }
        catch(Exception e){
            // A failed read is only printed, and fields not yet read keep their defaults.
            e.printStackTrace();
        }
	}

    public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public int getYear()
    {
        return year;
    }

    public void setYear(int year)
    {
        this.year = year;
    }

    public long getMediaId()
    {
        return mediaId;
    }

    public void setMediaId(long mediaId)
    {
        this.mediaId = mediaId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAlbum()
    {
        return album;
    }

    public void setAlbum(String album)
    {
        this.album = album;
    }

    public String getGenre()
    {
        return genre;
    }

    public void setGenre(String genre)
    {
        this.genre = genre;
    }

    public String getComposer()
    {
        return composer;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getDuration()
    {
        return duration;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public boolean isAudio()
    {
        return audio;
    }

    public void setComposer(String composer)
    {
        this.composer = composer;
    }

    public String getAlbumArtist()
    {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist)
    {
        this.albumArtist = albumArtist;
    }

    public String getSize()
    {
        return size;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public Bitmap getAlbumArt()
    {
        return albumArt;
    }

    public void setAlbumArt(Bitmap albumArt)
    {
        this.albumArt = albumArt;
    }

    public String getArtist()
    {
        return artist;
    }

    public void setFolderName(String folder)
    {
        this.folder = folder;
    }

    public String getResolution()
    {
        return resolution;
    }

    public void setResolution(String resolution)
    {
        this.resolution = resolution;
    }

    public void setArtist(String artist)
    {
        this.artist = artist;
    }

	public String getLyrics()
	{
		return lyrics;
	}

	public void setLyrics(String lyrics)
	{
		this.lyrics = lyrics;
	}

	public void setAudio(boolean audio)
	{
		this.audio = audio;
	}

	// Parcelling part
	@Override
	public int describeContents()
	{
	    // 0 because no file descriptors are written.
	    return 0;
	}

	/**
	 * Writes ten values in the order the Parcel constructor reads them, so a new field must be
	 * added at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try{
		    dest.writeLong(mediaId);
		    dest.writeString(title);
		    dest.writeString(artist);
		    dest.writeString(genre);
		    dest.writeString(composer);
		    dest.writeString(duration);
		    dest.writeString(albumArtist);
		    dest.writeString(size);
		    dest.writeString(subtitle);
		    // Encodes the flag as 1 or 0.
		    dest.writeByte((byte) (audio ? 1 : 0));
		}
		catch(Exception e){
			// Errors are printed, and the partly written Parcel is left as it is.
			e.printStackTrace();
		}
	}

	/**
	 * Android finds this public static field by name when it unparcels instances.
	 */
	public static final Parcelable.Creator<MediaMusicEntry> CREATOR =
			new Parcelable.Creator<MediaMusicEntry>()
			{
				@Override
				public MediaMusicEntry createFromParcel(Parcel in)
				{
				    return new MediaMusicEntry(in);
				}
				@Override
				public MediaMusicEntry[] newArray(int size)
				{
				    // Returns an array of nulls for the framework to fill.
				    return new MediaMusicEntry[size];
				}
	};

}
