/*
 * Keeps one writable handle to the SQLite file "soundcloud" at schema version 1 and shares it with
 * callers. A new helper is opened on the first call and after the handle is closed; its onCreate
 * builds the three tables when the file is first made.
 */
package com.lorbenor.play.musics.object;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static SQLiteDatabase database;
    private static SQLiteOpenHelper helper;

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            try {
                helper = new DatabaseHelper(context);
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                // If opening throws, the trace is printed and the previous value is returned,
                // which may be null or closed.
                e.printStackTrace();
            }
        }
        return database;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "soundcloud", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PlaylistDao.createTable(db);
            PlaylistSongDao.createTable(db);
            TrackDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
