/*
 * Keeps playlist membership as playlist-id and song-id pairs in the SongAndPlaylist table;
 * createTable must run once before the methods that add, delete or look up a pair.
 */
package com.lorbenor.play.musics.object;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistSongDao {
	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase database) {
		String createSQL = "Create Table SongAndPlaylist(playlistId integer,songId integer)";
		database.execSQL(createSQL);
	}

	public PlaylistSongDao(SQLiteDatabase database) {
		this.database = database;
	}

	public void addSongToPlaylist(PlaylistEntry entry) {
		// WHERE NOT EXISTS inserts the pair only when it is absent, so adding the same entry twice
		// leaves one row.
		String sql = "INSERT INTO SongAndPlaylist SELECT " + entry.getPlaylistId() + ","
				+ entry.getSongId() + " WHERE NOT EXISTS(SELECT * FROM SongAndPlaylist WHERE playlistId = "
				+ entry.getPlaylistId() + " AND songId = " + entry.getSongId() + ")";
		database.execSQL(sql);
	}

	public void removeSongFromPlaylist(PlaylistEntry entry) {
		try {
			database.delete("SongAndPlaylist", "playlistId = " + entry.getPlaylistId()
					+ " AND songId = " + entry.getSongId(), null);
		} catch (Exception e) {
		}
	}

	public boolean isSongInPlaylist(int playlistId, long songId) {
		PlaylistEntry entry = new PlaylistEntry();
		String sql = "SELECT * FROM SongAndPlaylist WHERE playlistId = "
				+ playlistId + " AND songId = " + songId;
		Cursor cursor = database.rawQuery(sql, null);
		// A matching row rebuilds the entry from columns 0 and 1, which makes the comparison below
		// true; with no row, the default-constructed entry is compared instead.
		if (cursor.moveToFirst()) {
			entry = new PlaylistEntry(cursor.getInt(0), cursor.getLong(1));
		}
		cursor.close();
		boolean result = (entry.getPlaylistId() == playlistId && entry.getSongId() == songId);
		return result;
	}

}
