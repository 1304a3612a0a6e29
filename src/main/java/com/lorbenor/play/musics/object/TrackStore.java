package com.lorbenor.play.musics.object;

import android.content.Context;

import java.util.ArrayList;

/**
 * Thin facade that opens a TrackDao on the shared database for every call and delegates to it. It
 * holds no state besides the Context.
 */
public class TrackStore {

	private Context context;

	public TrackStore(Context ctx) {
		this.context = ctx;
	}

	/*
	 * Add one track to database
	 */
	public void addTrack(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		dao.insertTrack(t);
	}

	public ArrayList<LorbenorTrackObject> getAllTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// Returns whatever TrackDao.getFavoriteTracks yields. The method name here does not change
		// the query used.
		return dao.getFavoriteTracks();
	}

	public ArrayList<LorbenorTrackObject> getFavoriteTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// Delegates to TrackDao.getHistoryTracks.
		return dao.getHistoryTracks();
	}

	/**
	 * Get custom playlist from db
	 */
	public ArrayList<LorbenorTrackObject> getTracksByPlaylist(int id) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.getTracksByPlaylistId(id);
	}

	/**
	 * Get latest listening tracks from db
	 */
	public ArrayList<LorbenorTrackObject> getRecentTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// Delegates to TrackDao.getPendingTracks.
		return dao.getPendingTracks();
	}

	/**
	 * Get frequently played tracks from db
	 */
	public ArrayList<LorbenorTrackObject> getMostPlayedTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// Delegates to TrackDao.getActiveTracks.
		return dao.getActiveTracks();
	}

	/**
	 * Get downloaded tracks
	 */
	public ArrayList<LorbenorTrackObject> getDownloadedTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// Delegates to TrackDao.getStatusThreeTracks.
		return dao.getStatusThreeTracks();
	}

	/**
	 * Get track by ID
	 */
	public LorbenorTrackObject getTrack(long id) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.getTrackById(id);
	}

	/**
	 * Check track favorite
	 */
	public boolean isFavorite(long id) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.isFavoriteTrack(id);
	}

	/**
	 * Check track downloaded
	 */
	public boolean isDownloaded(long id) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// "Downloaded" here means only that a row with this id exists in the track table, as
		// decided by TrackDao.trackExists.
		return dao.trackExists(id);
	}

	/**
	 * Update one track to listening history
	 */
	public void updateTrack(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		dao.updateHistory(t);
	}

	/**
	 * Delegates to TrackDao.updateFavorite. No row is deleted in this class.
	 */
	public void removeTrack(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		dao.updateFavorite(t);
	}
	
	/**
	 * Update one track to favorite
	 */
	public void markFavorite(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		// Delegates to TrackDao.updateStatus.
		dao.updateStatus(t);
	}


	/**
	 * Mark track downloaded
	 */
	public void markDownloaded(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		dao.updateStatusAndPath(t);
	}

	/**
	 * Delegates to TrackDao.isActiveTrack.
	 */
	public boolean isPlayedRecently(long id) {

		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.isActiveTrack(id);

	}



}
