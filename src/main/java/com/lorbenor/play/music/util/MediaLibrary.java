/*
 * Reads the media store through one query helper that never returns null, turning rows into
 * MediaMusicEntry lists and the small album, artist, genre and playlist models. Every track query
 * goes through queryTracks with TRACK_COLUMNS, so the column positions it reads must match that
 * array. The dialog helpers run on the caller's UI context: they write playlist membership through
 * the content resolver and announce play, queue and playlist changes by broadcasting MediaUtils
 * actions, with the chosen track as an extra where one is needed. Every method is static, and no
 * state is kept between calls.
 */
package com.lorbenor.play.music.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.model.Album;
import com.lorbenor.play.music.model.AlbumEntry;
import com.lorbenor.play.music.model.ArtistItem;
import com.lorbenor.play.music.model.Playlist;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's music as the media store holds it: tracks, albums, artists, genres and playlists,
 * and the option dialogs that act on a track.
 */
public class MediaLibrary {

    /**
     * The order is fixed: queryTracks reads these columns by index 0 to 5, so adding or moving a
     * column means updating those reads.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION};

    /** The media store's answer, or an empty cursor when it gives none. */
    private static Cursor query(Context context, Uri uri, String[] columns, String selection, String[] args,
                                String order) {
        Cursor cursor = context.getContentResolver().query(uri, columns, selection, args, order);
        // An empty MatrixCursor with the same columns lets callers loop and close without null
        // checks.
        return cursor != null ? cursor : new MatrixCursor(columns);
    }

    /**
     * Reads tracks in the column order of TRACK_COLUMNS; the path goes into the subtitle, the
     * duration is in ms, the artist also goes into the genre, and each is marked audio.
     */
    private static ArrayList<MediaMusicEntry> queryTracks(Context context, Uri uri, String selection, String[] args,
                                                          String order) {
        ArrayList<MediaMusicEntry> tracks = new ArrayList<MediaMusicEntry>();
        Cursor cursor = query(context, uri, TRACK_COLUMNS, selection, args, order);
        while (cursor.moveToNext()) {
            MediaMusicEntry entry = new MediaMusicEntry();
            entry.setMediaId(cursor.getLong(0));
            entry.setTitle(cursor.getString(1));
            entry.setArtist(cursor.getString(2));
            entry.setGenre(cursor.getString(2));
            entry.setAlbum(cursor.getString(3));
            entry.setSubtitle(cursor.getString(4));
            // Stored as the millisecond count in text form, so a 3:35 track holds "215000".
            entry.setDuration(String.valueOf(cursor.getLong(5)));
            entry.setAudio(true);
            tracks.add(entry);
        }
        cursor.close();
        return tracks;
    }

    private static ArrayList<MediaMusicEntry> queryMusic(Context context, String column, long id) {
        // Only music rows. The column name is built into the selection, while the id travels as a
        // bound argument; results are ordered by title.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + column + " = ?", new String[]{String.valueOf(id)},
                MediaStore.Audio.Media.TITLE);
    }

    public static ArrayList<MediaMusicEntry> getAllTracks(Context context) {
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
    }

    public static ArrayList<MediaMusicEntry> getAlbumTracks(Context context, long albumId) {
        return queryMusic(context, MediaStore.Audio.Media.ALBUM_ID, albumId);
    }

    public static ArrayList<MediaMusicEntry> getArtistTracks(Context context, long artistId) {
        return queryMusic(context, MediaStore.Audio.Media.ARTIST_ID, artistId);
    }

    public static ArrayList<MediaMusicEntry> getGenreTracks(Context context, long genreId) {
        // The genre members URI already limits rows to that genre, so no selection is added, and
        // unlike the other track lists this one does not filter on IS_MUSIC.
        return queryTracks(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), null, null,
                MediaStore.Audio.Media.TITLE);
    }

    public static ArrayList<MediaMusicEntry> getPlaylistTracks(Context context, long playlistId) {
        ArrayList<MediaMusicEntry> tracks = new ArrayList<MediaMusicEntry>();
        // Reads member audio ids in play order, then fetches each track by id with its own query;
        // a member whose track no longer exists yields nothing, and a track listed twice appears
        // twice.
        Cursor cursor = query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        while (cursor.moveToNext()) {
            tracks.addAll(queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media._ID + " = ?", new String[]{cursor.getString(0)}, null));
        }
        cursor.close();
        return tracks;
    }

    public static ArrayList<AlbumEntry> getAlbums(Context context) {
        ArrayList<AlbumEntry> albums = new ArrayList<AlbumEntry>();
        // Albums, artists, genres and playlists are each sorted by their name column, and a store
        // that answers nothing gives an empty list.
        Cursor cursor = query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM}, null, null, MediaStore.Audio.Albums.ALBUM);
        while (cursor.moveToNext()) {
            albums.add(new AlbumEntry(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return albums;
    }

    public static ArrayList<ArtistItem> getArtists(Context context) {
        ArrayList<ArtistItem> artists = new ArrayList<ArtistItem>();
        Cursor cursor = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS}, null, null, MediaStore.Audio.Artists.ARTIST);
        while (cursor.moveToNext()) {
            // The track count is the store's NUMBER_OF_TRACKS column, not a count of
            // getArtistTracks, which keeps only music rows.
            artists.add(new ArtistItem(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
        }
        cursor.close();
        return artists;
    }

    public static ArrayList<Album> getGenres(Context context) {
        ArrayList<Album> genres = new ArrayList<Album>();
        Cursor cursor = query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, MediaStore.Audio.Genres.NAME);
        while (cursor.moveToNext()) {
            // Genres are carried in the Album model as id and name.
            genres.add(new Album(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return genres;
    }

    public static ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        Cursor cursor = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        while (cursor.moveToNext()) {
            playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return playlists;
    }

    /**
     * The media store's track for a file, or, for a file it does not know, an entry holding just
     * the file's name and path.
     */
    public static MediaMusicEntry getEntryByPath(Context context, String path) {
        // Matches the stored file path exactly; if several rows share it, the first one is
        // returned.
        ArrayList<MediaMusicEntry> found = queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        if (found.size() > 0) {
            return found.get(0);
        }
        MediaMusicEntry entry = new MediaMusicEntry();
        // Only the title and subtitle are set here; the other fields keep whatever a new
        // MediaMusicEntry starts with.
        entry.setTitle(new File(path).getName());
        entry.setSubtitle(path);
        return entry;
    }

    /**
     * The picture embedded in a media file, or null when it has none.
     */
    public static Bitmap getArtwork(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path or an unreadable file throws here and is answered with null, just like a
            // file without a picture.
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is released whether the read succeeded,
                // returned null or threw.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tracks of an album, artist, genre or playlist, as the label names it.
     */
    public static ArrayList<MediaMusicEntry> loadEntries(Context context, long id, String label) {
        // Each label constant is compared with equals on the constant's side, so a null label is
        // allowed and, like an unknown one, gives an empty list.
        if (MediaUtils.albumLabel.equals(label)) {
            return getAlbumTracks(context, id);
        } else if (MediaUtils.artistLabel.equals(label)) {
            return getArtistTracks(context, id);
        } else if (MediaUtils.genreLabel.equals(label)) {
            return getGenreTracks(context, id);
        } else if (MediaUtils.playlistLabel.equals(label)) {
            return getPlaylistTracks(context, id);
        }
        return new ArrayList<MediaMusicEntry>();
    }

    /**
     * Lets the user pick a playlist, or name a new one, and adds the tracks to it.
     */
    public static void addToPlaylist(final Context context, final ArrayList<MediaMusicEntry> entries) {
        final ArrayList<Playlist> playlists = getPlaylists(context);
        // Names are in getPlaylists order, so the tapped index picks the matching Playlist from
        // the same list.
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(context).setTitle("Add to playlist")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The three-argument overload is the private one that writes the members.
                        addToPlaylist(context, playlists.get(which), entries);
                    }
                })
                .setPositiveButton("New playlist", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createPlaylist(context, entries);
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static void createPlaylist(final Context context, final ArrayList<MediaMusicEntry> entries) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new AlertDialog.Builder(context).setTitle("New playlist").setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or whitespace-only name is refused with a toast, and nothing is
                        // inserted.
                        String name = input.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, name);
                        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                values);
                        if (uri != null) {
                            // The inserted row's URI ends in the new playlist's id, which becomes
                            // the target for the tracks.
                            addToPlaylist(context, new Playlist(Long.parseLong(uri.getLastPathSegment()), name), entries);
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static void addToPlaylist(Context context, Playlist playlist, ArrayList<MediaMusicEntry> entries) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
        // New members are numbered after the current ones: with 3 tracks already there, they get
        // play orders 4, 5 and so on. The count comes from getPlaylistTracks, so it covers only
        // members whose track still exists.
        int order = getPlaylistTracks(context, playlist.getId()).size();
        for (MediaMusicEntry entry : entries) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, entry.getMediaId());
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, ++order);
            context.getContentResolver().insert(members, values);
        }
        // Sent once after all the inserts, not once per track.
        context.sendBroadcast(new Intent(MediaUtils.reloadPlaylistNewAction));
        // The toast reports how many entries were given, such as "2 added to Road", not how many
        // inserts returned a row.
        Toast.makeText(context, entries.size() + " added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
    }

    private static void sendEntry(Context context, String action, MediaMusicEntry entry) {
        Intent intent = new Intent(action);
        // The whole entry travels under thisAudioPositionExtra, which putExtra accepts because
        // MediaMusicEntry is Serializable or Parcelable.
        intent.putExtra(MediaUtils.thisAudioPositionExtra, entry);
        context.sendBroadcast(intent);
    }

    /**
     * The options of a track row: play it, play it next, queue it, add it to a playlist, share or
     * delete it.
     */
    public static void showEntryOptions(final Activity activity, final MediaMusicEntry entry) {
        // The row order here must match the index mapping in the click listener below.
        String[] items = {"Play", "Play next", "Add to queue", "Add to playlist", "Share", "Delete"};
        new AlertDialog.Builder(activity).setTitle(entry.getTitle())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first three rows map by index to the play, play next and queue
                        // broadcasts; rows 3 to 5 are shifted down by 3 so they share
                        // applyEntryOption with showEntrySettings.
                        if (which < 3) {
                            sendEntry(activity, new String[]{MediaUtils.playThisAudioPositionAction,
                                    MediaUtils.sendAudioToNextAction, MediaUtils.sendAudioToQueueAction}[which], entry);
                        } else {
                            applyEntryOption(activity, entry, which - 3);
                        }
                    }
                }).show();
    }

    /**
     * The options of a playlist's track row: play it, play it next, queue it or take it out of the
     * playlist.
     */
    public static void showPlaylistEntryOptions(final Activity activity, final MediaMusicEntry entry,
                                                final long playlistId) {
        String[] items = {"Play", "Play next", "Add to queue", "Remove from playlist"};
        new AlertDialog.Builder(activity).setTitle(entry.getTitle())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 3) {
                            sendEntry(activity, new String[]{MediaUtils.playThisAudioPositionAction,
                                    MediaUtils.sendAudioToNextAction, MediaUtils.sendAudioToQueueAction}[which], entry);
                        } else {
                            // Deletes every membership row of this audio id in the playlist, so a
                            // track listed twice is removed both times.
                            activity.getContentResolver().delete(
                                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                                    MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                                    new String[]{String.valueOf(entry.getMediaId())});
                            // Broadcast once the delete call returns, whatever row count it
                            // reports.
                            activity.sendBroadcast(new Intent(MediaUtils.audioRemoveFromPlaylistSuccessAction));
                        }
                    }
                }).show();
    }

    /**
     * The playing track's options in the player panel: add it to a playlist, share or delete it.
     */
    public static void showEntrySettings(final Activity activity, final MediaMusicEntry entry) {
        String[] items = {"Add to playlist", "Share", "Delete"};
        new AlertDialog.Builder(activity).setTitle(entry.getTitle())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This list has no play rows, so its index goes to applyEntryOption
                        // unchanged.
                        applyEntryOption(activity, entry, which);
                    }
                }).show();
    }

    private static void applyEntryOption(Activity activity, MediaMusicEntry entry, int which) {
        // 0 adds the single track through the playlist picker, 1 shares the file whose path is
        // held in the subtitle, and any other value deletes the track.
        if (which == 0) {
            ArrayList<MediaMusicEntry> entries = new ArrayList<MediaMusicEntry>();
            entries.add(entry);
            addToPlaylist(activity, entries);
        } else if (which == 1) {
            MediaUtils.shareAudio(activity, entry.getSubtitle());
        } else {
            MediaUtils.deleteAudio(activity, entry);
        }
    }
}
