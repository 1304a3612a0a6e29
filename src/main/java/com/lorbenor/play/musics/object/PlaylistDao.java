/*
 * Reads and writes the LocalPlaylist table through a handle the caller supplies, and clears a
 * playlist's SongAndPlaylist rows when the playlist is deleted. Reads map cursor columns by
 * position (0 id, 1 name, 2 trackCount), which must follow the column order in createTable.
 * deletePlaylist, getAllPlaylists and getPlaylistById swallow failures, so callers get nothing, an
 * empty list or a default Playlist. Insert and update errors reach the caller.
 */
package com.lorbenor.play.musics.object;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlaylistDao {

	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase database) {
		// id is a plain INTEGER with no key or unique constraint, so the table itself does not
		// stop two rows from sharing an id.
		database.execSQL("Create Table LocalPlaylist(id INTEGER,name text,trackCount integer)");
	}

	public PlaylistDao(SQLiteDatabase database) {
		this.database = database;
	}

	public void deletePlaylist(int id) {
		try {
			// The two deletes run outside a transaction; if the second throws, the playlist row is
			// already gone and the exception is dropped.
			database.delete("LocalPlaylist", "id = " + id, null);
			database.delete("SongAndPlaylist", "playlistId = " + id, null);
		} catch (Exception e) {
		}
	}

	public long insertPlaylist(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("id", playlist.getPlaylistId());
		values.put("name", playlist.getName());
		values.put("trackCount", playlist.getTrackCount());
		// The id comes from the caller; nothing here generates one.
		return database.insertWithOnConflict("LocalPlaylist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public ArrayList<Playlist> getAllPlaylists() {
		ArrayList<Playlist> playlists = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Highest id first, so rows with ids 3, 7 and 5 come back as 7, 5, 3.
			String query = "SELECT * FROM LocalPlaylist ORDER BY id DESC";
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					Playlist playlist = new Playlist();
					playlist.setPlaylistId(cursor.getInt(0));
					playlist.setName(cursor.getString(1));
					playlist.setTrackCount(cursor.getInt(2));
					playlists.add(playlist);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return playlists;
	}

	public int updatePlaylist(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("name", playlist.getName());
		values.put("trackCount", playlist.getTrackCount());
		// Matches on id and returns the number of rows changed, which is 0 when the id is missing;
		// it never adds a row.
		return database.update("LocalPlaylist", values, "id = ?", new String[] { String.valueOf(playlist.getPlaylistId()) });
	}

	public int updateTrackCount(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("trackCount", playlist.getTrackCount());
		return database.update("LocalPlaylist", values, "id = ?", new String[] { String.valueOf(playlist.getPlaylistId()) });
	}

	/**
	 * The LIKE finds names that contain this one, in any ASCII case; of those only an equal name,
	 * case aside, counts, so "Rock" does not match "Rock Classics".
	 */
	public boolean playlistNameExists(String name) {
		boolean exists = false;
		String query = "SELECT * FROM LocalPlaylist where name like ?";
		// The name is bound as an argument, so quotes in it cannot change the SQL, but any % or _
		// inside it still acts as a LIKE wildcard until the exact check below filters the results.
		Cursor cursor = database.rawQuery(query, new String[] { "%" + name + "%" });
		while (cursor != null && cursor.moveToNext()) {
			if (name.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
				exists = true;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	public Playlist getPlaylistById(int id) {
		Playlist playlist = new Playlist();
		Cursor cursor = null;
		try {
			// id is an int, so it is spliced into the SQL as a plain number.
			String query = "SELECT * FROM LocalPlaylist where id = " + id;
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				// If several rows share the id, only the first is used.
				playlist = new Playlist(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return playlist;
	}
}
