/*
 * Stores tracks in the tracks table and answers list and flag queries over it, through a handle
 * the caller supplies. Writers turn a LorbenorTrackObject into ContentValues. Readers run SELECT *
 * and copy columns back by position, so indexes 0 to 15 must follow the column order in
 * createTable; the playlist query also reads index 16 from the joined table. Every reader catches
 * its exceptions and returns what it has so far, while insert and the update methods let errors
 * reach the caller.
 */
package com.lorbenor.play.musics.object;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class TrackDao {

	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase database) {
		// This column order is the index map every reader uses: 0 id, 1 title, 6 description, 12
		// idfavorite, 13 idhistory, 14 path, 15 status. Inserting or moving a column shifts every
		// index after it.
		database.execSQL("Create Table tracks(id INTEGER PRIMARY KEY AUTOINCREMENT,title text,userId integer,username text,"
				+ "avatarUrl text,artworkUrl text,description text,duration integer,likesCount integer,linkStream text,permalinkUrl text,"
				+ "playbackCount integer,idfavorite integer,idhistory integer,path text,status integer)");
	}

	public TrackDao(SQLiteDatabase database) {
		this.database = database;
	}

	public long insertTrack(LorbenorTrackObject track) {
		ContentValues values = new ContentValues();
		// The id is taken from the track, so the row key is the track's own id rather than one
		// generated by AUTOINCREMENT.
		values.put("id", track.getId());
		values.put("title", track.getTitle());
		values.put("userId", track.getUserId());
		values.put("username", track.getUsername());
		values.put("avatarUrl", track.getAvatarUrl());
		values.put("artworkUrl", track.getArtworkUrl());
		// The description column receives descriptionText, and the readers put it back into
		// descriptionText.
		values.put("description", (track.getDescriptionText()));
		values.put("duration", track.getDuration());
		values.put("likesCount", track.getLikesCount());
		values.put("linkStream", track.getLinkStream());
		values.put("permalinkUrl", track.getPermalinkUrl());
		values.put("playbackCount", track.getPlaybackCount());
		values.put("idfavorite", track.getIdFavorite());
		values.put("idhistory", track.getIdHistory());
		values.put("path", track.getPath());
		values.put("status", track.getStatus());
		// Because id is the primary key, inserting a track whose id is already stored does
		// nothing. The existing row keeps its favorite, history, path and status; the update
		// methods change those.
		return database.insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public ArrayList<LorbenorTrackObject> getFavoriteTracks() {
		ArrayList<LorbenorTrackObject> arrayTracks = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Larger idfavorite first: rows with 9, 0 and 5 give the 9 track, then the 5 track,
			// and the 0 row is left out.
			String query = "SELECT * FROM tracks WHERE idfavorite > 0 ORDER BY idfavorite DESC";
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					LorbenorTrackObject track = new LorbenorTrackObject();
					track.setId(cursor.getLong(0));
					track.setTitle(cursor.getString(1));
					track.setUserId(cursor.getLong(2));
					track.setUsername(cursor.getString(3));
					track.setAvatarUrl(cursor.getString(4));
					track.setArtworkUrl(cursor.getString(5));
					track.setDescriptionText((cursor.getString(6)));
					track.setDuration(cursor.getLong(7));
					track.setLikesCount(cursor.getLong(8));
					track.setLinkStream(cursor.getString(9));
					track.setPermalinkUrl(cursor.getString(10));
					track.setPlaybackCount(cursor.getLong(11));
					track.setIdFavorite(cursor.getInt(12));
					track.setIdHistory(cursor.getInt(13));
					track.setPath(cursor.getString(14));
					track.setStatus(cursor.getInt(15));
					arrayTracks.add(track);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// If a row throws partway through the loop, the tracks already read are still returned.
		return arrayTracks;
	}

	public ArrayList<LorbenorTrackObject> getHistoryTracks() {
		ArrayList<LorbenorTrackObject> arrayTracks = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Same mapping as getFavoriteTracks, but filtered and ordered by idhistory.
			String query = "SELECT * FROM tracks WHERE idhistory > 0 ORDER BY idhistory DESC";
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					LorbenorTrackObject track = new LorbenorTrackObject();
					track.setId(cursor.getLong(0));
					track.setTitle(cursor.getString(1));
					track.setUserId(cursor.getLong(2));
					track.setUsername(cursor.getString(3));
					track.setAvatarUrl(cursor.getString(4));
					track.setArtworkUrl(cursor.getString(5));
					track.setDescriptionText((cursor.getString(6)));
					track.setDuration(cursor.getLong(7));
					track.setLikesCount(cursor.getLong(8));
					track.setLinkStream(cursor.getString(9));
					track.setPermalinkUrl(cursor.getString(10));
					track.setPlaybackCount(cursor.getLong(11));
					track.setIdFavorite(cursor.getInt(12));
					track.setIdHistory(cursor.getInt(13));
					track.setPath(cursor.getString(14));
					track.setStatus(cursor.getInt(15));
					arrayTracks.add(track);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayTracks;
	}

	public ArrayList<LorbenorTrackObject> getTracksByPlaylistId(int playlistId) {
		ArrayList<LorbenorTrackObject> arrayTracks = new ArrayList<>();
		Cursor cursor = null;
		try {
			// SELECT * over this join returns all sixteen tracks columns first and then the
			// SongAndPlaylist columns. The unqualified id and songId only resolve while each name
			// belongs to one table.
			String query = "SELECT * FROM tracks INNER JOIN SongAndPlaylist ON id = songId WHERE playlistId = " + playlistId;

			// The query and, below, the result size are logged at error level on every call.
			Log.e("TrackDao", "getTrackByPlaylistId()---->query : " + query);
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					LorbenorTrackObject track = new LorbenorTrackObject();
					track.setId(cursor.getLong(0));
					track.setTitle(cursor.getString(1));
					track.setUserId(cursor.getLong(2));
					track.setUsername(cursor.getString(3));
					track.setAvatarUrl(cursor.getString(4));
					track.setArtworkUrl(cursor.getString(5));
					track.setDescriptionText((cursor.getString(6)));
					track.setDuration(cursor.getLong(7));
					track.setLikesCount(cursor.getLong(8));
					track.setLinkStream(cursor.getString(9));
					track.setPermalinkUrl(cursor.getString(10));
					track.setPlaybackCount(cursor.getLong(11));
					track.setIdFavorite(cursor.getInt(12));
					track.setIdHistory(cursor.getInt(13));
					track.setPath(cursor.getString(14));
					track.setStatus(cursor.getInt(15));
					// Index 16 is the first SongAndPlaylist column in the joined row; changing
					// that table's column order changes what is stored as the position.
					track.setPlaylistPosition(cursor.getInt(16));
					arrayTracks.add(track);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.e("TrackDao", "getTrackByPlaylistId()---->arrayTracks : " + arrayTracks.size());

		return arrayTracks;
	}

	public LorbenorTrackObject getTrackById(long trackId) {
		Cursor cursor = null;
		// A blank track with id 0 is returned when no row has trackId or the query fails, so a
		// miss shows up as id 0.
		LorbenorTrackObject track = new LorbenorTrackObject();
		try {
			String query = "SELECT * FROM tracks WHERE id =" + trackId;
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				track.setId(cursor.getLong(0));
				track.setTitle(cursor.getString(1));
				track.setUserId(cursor.getLong(2));
				track.setUsername(cursor.getString(3));
				track.setAvatarUrl(cursor.getString(4));
				track.setArtworkUrl(cursor.getString(5));
				track.setDescriptionText((cursor.getString(6)));
				track.setDuration(cursor.getLong(7));
				track.setLikesCount(cursor.getLong(8));
				track.setLinkStream(cursor.getString(9));
				track.setPermalinkUrl(cursor.getString(10));
				track.setPlaybackCount(cursor.getLong(11));
				track.setIdFavorite(cursor.getInt(12));
				track.setIdHistory(cursor.getInt(13));
				track.setPath(cursor.getString(14));
				track.setStatus(cursor.getInt(15));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return track;
	}

	public boolean isFavoriteTrack(long trackId) {
		boolean exists = false;
		String query = "SELECT * FROM tracks WHERE id = " + trackId + " AND idfavorite >0";
		try {
			Cursor cursor = database.rawQuery(query, null);
			// Counts matching rows. A stored track whose idfavorite is 0 or below gives false, and
			// so does a query error.
			int count = cursor == null ? 0 : cursor.getCount();
			if (count > 0) {
				exists = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * Changes only idhistory on the row with the track's id and returns the number of rows
	 * updated; for a track never inserted that is 0, and no row is created.
	 */
	public int updateHistory(LorbenorTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("idhistory", track.getIdHistory());
		return database.update("tracks", values, "id = ?", new String[] { String.valueOf(track.getId()) });
	}

	/**
	 * Same as updateHistory but for idfavorite; setting it to 0 takes the track out of
	 * getFavoriteTracks.
	 */
	public int updateFavorite(LorbenorTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("idfavorite", track.getIdFavorite());
		return database.update("tracks", values, "id = ?", new String[] { String.valueOf(track.getId()) });
	}

	public int updateStatus(LorbenorTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("status", track.getStatus());
		return database.update("tracks", values, "id = ?", new String[] { String.valueOf(track.getId()) });
	}

	/**
	 * One UPDATE statement writes status and path together, so no reader sees one changed without
	 * the other.
	 */
	public int updateStatusAndPath(LorbenorTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("status", track.getStatus());
		values.put("path", track.getPath());
		return database.update("tracks", values, "id = ?", new String[] { String.valueOf(track.getId()) });
	}

	public boolean trackExists(long trackId) {
		boolean exists = false;
		// Checks only that the row exists, whatever its status or flags.
		String query = "SELECT * FROM tracks WHERE id = " + trackId;
		try {
			Cursor cursor = database.rawQuery(query, null);
			int count = cursor == null ? 0 : cursor.getCount();
			if (count > 0) {
				exists = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public ArrayList<LorbenorTrackObject> getPendingTracks() {
		ArrayList<LorbenorTrackObject> arrayTracks = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Status 1 or 2, with 2 first; order within the same status is left to SQLite.
			String query = "SELECT * FROM tracks WHERE status IN (1,2) ORDER BY status DESC";
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					LorbenorTrackObject track = new LorbenorTrackObject();
					track.setId(cursor.getLong(0));
					track.setTitle(cursor.getString(1));
					track.setUserId(cursor.getLong(2));
					track.setUsername(cursor.getString(3));
					track.setAvatarUrl(cursor.getString(4));
					track.setArtworkUrl(cursor.getString(5));
					track.setDescriptionText((cursor.getString(6)));
					track.setDuration(cursor.getLong(7));
					track.setLikesCount(cursor.getLong(8));
					track.setLinkStream(cursor.getString(9));
					track.setPermalinkUrl(cursor.getString(10));
					track.setPlaybackCount(cursor.getLong(11));
					track.setIdFavorite(cursor.getInt(12));
					track.setIdHistory(cursor.getInt(13));
					track.setPath(cursor.getString(14));
					track.setStatus(cursor.getInt(15));
					arrayTracks.add(track);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayTracks;
	}

	public ArrayList<LorbenorTrackObject> getActiveTracks() {
		ArrayList<LorbenorTrackObject> arrayTracks = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Statuses 1 to 4, highest first: tracks with statuses 1, 4 and 3 come back in the
			// order 4, 3, 1.
			String query = "SELECT * FROM tracks WHERE status IN (1,2,3,4) ORDER BY status DESC";
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					LorbenorTrackObject track = new LorbenorTrackObject();
					track.setId(cursor.getLong(0));
					track.setTitle(cursor.getString(1));
					track.setUserId(cursor.getLong(2));
					track.setUsername(cursor.getString(3));
					track.setAvatarUrl(cursor.getString(4));
					track.setArtworkUrl(cursor.getString(5));
					track.setDescriptionText((cursor.getString(6)));
					track.setDuration(cursor.getLong(7));
					track.setLikesCount(cursor.getLong(8));
					track.setLinkStream(cursor.getString(9));
					track.setPermalinkUrl(cursor.getString(10));
					track.setPlaybackCount(cursor.getLong(11));
					track.setIdFavorite(cursor.getInt(12));
					track.setIdHistory(cursor.getInt(13));
					track.setPath(cursor.getString(14));
					track.setStatus(cursor.getInt(15));
					arrayTracks.add(track);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayTracks;
	}

	public ArrayList<LorbenorTrackObject> getDownloadedTracks() {
		ArrayList<LorbenorTrackObject> arrayTracks = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Every row returned has status 3, so this ORDER BY sets no order among them.
			String query = "SELECT * FROM tracks WHERE status = 3 ORDER BY status DESC";
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					LorbenorTrackObject track = new LorbenorTrackObject();
					track.setId(cursor.getLong(0));
					track.setTitle(cursor.getString(1));
					track.setUserId(cursor.getLong(2));
					track.setUsername(cursor.getString(3));
					track.setAvatarUrl(cursor.getString(4));
					track.setArtworkUrl(cursor.getString(5));
					track.setDescriptionText((cursor.getString(6)));
					track.setDuration(cursor.getLong(7));
					track.setLikesCount(cursor.getLong(8));
					track.setLinkStream(cursor.getString(9));
					track.setPermalinkUrl(cursor.getString(10));
					track.setPlaybackCount(cursor.getLong(11));
					track.setIdFavorite(cursor.getInt(12));
					track.setIdHistory(cursor.getInt(13));
					track.setPath(cursor.getString(14));
					track.setStatus(cursor.getInt(15));
					arrayTracks.add(track);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayTracks;
	}

	public boolean isActiveTrack(long trackId) {
		boolean exists = false;
		// Matches any status above 0, so a status of 5 counts here even though getActiveTracks,
		// which lists only 1 to 4, would leave it out.
		String query = "SELECT * FROM tracks WHERE id = " + trackId + " AND status >0";
		try {
			Cursor cursor = database.rawQuery(query, null);
			int count = cursor == null ? 0 : cursor.getCount();
			if (count > 0) {
				exists = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
}
