/*
 * Acts as the media store for tests: an in-memory SQLite database behind the content authority
 * "media", filled in onCreate with fixed rows and one-byte files on external storage. install must
 * run before the code under test queries the store, and it also makes every media player source
 * report a three-minute duration. table maps each request URI to a table name and an optional id
 * from its path, and query, insert and delete use that id to scope playlist and genre member rows.
 * runService creates a service and registers its binder, apart from the store.
 */
package com.lorbenor.play.music;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The device for the tests: a media store (the provider of the authority "media") holding three
 * songs in two albums, by two artists, in one genre and one playlist, and two videos; their files
 * on external storage; and a media player that plays any file for three minutes.
 */
public class Device extends ContentProvider {

    /**
     * Titles are in audio _id order, so SONGS[i] is the song with _id i + 1; tests index this
     * array to name the expected track.
     */
    public static final String[] SONGS = {"Alpha Song", "Beta Song", "Gamma Song"};
    /**
     * In video _id order, so VIDEOS[1] is the video with _id 2.
     */
    public static final String[] VIDEOS = {"Holiday Clip", "Ski Clip"};
    /**
     * Made in onCreate with a null path, which SQLite keeps in memory, so each install starts from
     * the same rows.
     */
    private SQLiteDatabase db;

    public static Device install() {
        // MediaInfo(180000, 0) gives every source a duration of 180000 ms and no preparation
        // delay, whatever duration the audio row stores.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Registers this provider under "media" and runs its onCreate, so the tables and files
        // exist before install returns.
        return Robolectric.setupContentProvider(Device.class, "media");
    }

    /** Starts the service as the system would, and hands it to whoever binds to it. */
    public static <T extends Service> T runService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // create runs only the service's onCreate; one onBind with a plain intent yields the
        // binder that every later bindService to this component receives.
        T service = Robolectric.buildService(type).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /**
     * Relative paths resolve under the external storage root, so tests can compare them with the
     * _data paths stored below.
     */
    public static File file(String relative) {
        return new File(Environment.getExternalStorageDirectory(), relative);
    }

    /**
     * Makes the parent folders and a one-byte file, overwriting any file already there, and
     * returns the absolute path that goes into _data. The IOException is rethrown unchecked
     * because onCreate cannot declare it.
     */
    private static String touch(String relative) {
        File f = file(relative);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f.getAbsolutePath();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Columns declared without a type accept any value; is_music is 1 for every row inserted
        // below.
        db.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY, title, artist, album, album_id INTEGER, artist_id INTEGER, _data, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE albums(_id INTEGER PRIMARY KEY, album)");
        db.execSQL("CREATE TABLE artists(_id INTEGER PRIMARY KEY, artist, number_of_tracks INTEGER)");
        db.execSQL("CREATE TABLE genres(_id INTEGER PRIMARY KEY, name)");
        db.execSQL("CREATE TABLE genre_members(genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY, name)");
        db.execSQL("CREATE TABLE playlist_members(_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE video(_id INTEGER PRIMARY KEY, title, _data, duration INTEGER, date_modified INTEGER, bucket_display_name, _size INTEGER, resolution)");
        db.execSQL("INSERT INTO albums VALUES (1, 'First Album'), (2, 'Second Album')");
        db.execSQL("INSERT INTO artists VALUES (1, 'Ann', 2), (2, 'Bob', 1)");
        // Each row gives _id, title, artist, album, album_id, artist_id, _data and duration in ms.
        // touch runs while the array is built, so each file exists before its row.
        Object[][] songs = {{1, SONGS[0], "Ann", "First Album", 1, 1, touch("Music/alpha.mp3"), 200000},
                {2, SONGS[1], "Ann", "First Album", 1, 1, touch("Music/beta.mp3"), 210000},
                {3, SONGS[2], "Bob", "Second Album", 2, 2, touch("Music/gamma.mp3"), 220000}};
        for (Object[] song : songs) {
            // The eight bound values fill the first eight columns, and the literal 1 fills
            // is_music.
            db.execSQL("INSERT INTO audio VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)", song);
        }
        db.execSQL("INSERT INTO genres VALUES (1, 'Rock')");
        // Rock holds songs 1 and 3 (Alpha and Gamma), not Beta.
        db.execSQL("INSERT INTO genre_members VALUES (1, 1), (1, 3)");
        db.execSQL("INSERT INTO playlists VALUES (1, 'Road')");
        // SQLite assigns _id; play_order puts song 3 first and song 2 second in Road.
        db.execSQL("INSERT INTO playlist_members(playlist_id, audio_id, play_order) VALUES (1, 3, 1), (1, 2, 2)");
        // Both videos are in the Movies bucket; the sizes are 1048576 bytes (1 MiB) and, below,
        // 2097152 bytes (2 MiB).
        db.execSQL("INSERT INTO video VALUES (1, ?, ?, 60000, 1700000000, 'Movies', 1048576, '640x480')",
                new Object[]{VIDEOS[0], touch("Movies/holiday.mp4")});
        db.execSQL("INSERT INTO video VALUES (2, ?, ?, 90000, 1700000100, 'Movies', 2097152, '1280x720')",
                new Object[]{VIDEOS[1], touch("Movies/ski.mp4")});
        return true;
    }

    /** The table a media store URI names, and the id in its path where it has one. */
    private String[] table(Uri uri) {
        // Segment 0 is skipped; segments 1 and 2 form the kind, so a URI with fewer than three
        // path segments throws.
        List<String> p = uri.getPathSegments();
        String kind = p.get(1) + "/" + p.get(2);
        switch (kind) {
            case "audio/media":
                return new String[]{"audio", null};
            case "video/media":
                return new String[]{"video", null};
            case "audio/albums":
            case "audio/artists":
                return new String[]{p.get(2), null};
            default:
                // For audio/playlists/1/members the result is playlist_members with id "1": the
                // trailing "s" of "playlists" is dropped and "_members" added, and genres turns
                // into genre_members the same way. For audio/playlists/1 it is playlists with id
                // "1", and for a bare audio/playlists the id is null.
                boolean members = p.size() > 4 && p.get(4).equals("members");
                String base = p.get(2);
                return new String[]{members ? base.substring(0, base.length() - 1) + "_members" : base, p.size() > 3 ? p.get(3) : null};
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] t = table(uri);
        // Genre members are returned as audio rows whose _id is in the genre, so projection and
        // order name audio columns, and the caller's selection and args are dropped.
        if (t[0].equals("genre_members")) {
            return db.query("audio", projection, "_id IN (SELECT audio_id FROM genre_members WHERE genre_id = " + t[1] + ")",
                    null, null, null, order);
        }
        if (t[0].equals("playlist_members")) {
            // The path's playlist id is put in front of any caller selection as SQL text; with a
            // null id the condition reads playlist_id = null, which matches no row.
            selection = "playlist_id = " + t[1] + (selection == null ? "" : " AND " + selection);
        }
        return db.query(t[0], projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = table(uri);
        if (t[0].equals("playlist_members")) {
            // The path's id becomes the row's playlist_id, replacing any value the caller put in;
            // the caller's ContentValues object is changed in place.
            values.put("playlist_id", t[1]);
        }
        // The new row id is appended to the request URI; a failed insert appends -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(t[0], null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = table(uri);
        // A URI naming one playlist deletes only that playlist row and ignores the caller's
        // selection; its member rows stay in playlist_members.
        if (t[0].equals("playlists") && t[1] != null) {
            return db.delete("playlists", "_id = " + t[1], null);
        }
        if (t[0].equals("playlist_members")) {
            selection = "playlist_id = " + t[1] + (selection == null ? "" : " AND " + selection);
        }
        // Elsewhere the caller's selection picks the rows, and a null selection deletes every row
        // of the table.
        return db.delete(t[0], selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The path's id is ignored here; only the caller's selection limits the update.
        return db.update(table(uri)[0], values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
