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

	public ArrayList<LorbenorTrackObject> getFavoriteTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.getFavoriteTracks();
	}

	public ArrayList<LorbenorTrackObject> getHistoryTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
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
	 * Get the tracks waiting for or in download (status 1 or 2)
	 */
	public ArrayList<LorbenorTrackObject> getPendingTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.getPendingTracks();
	}

	/**
	 * Get the tracks of the download list (status 1 to 4)
	 */
	public ArrayList<LorbenorTrackObject> getActiveTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.getActiveTracks();
	}

	/**
	 * Get downloaded tracks
	 */
	public ArrayList<LorbenorTrackObject> getDownloadedTracks() {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.getDownloadedTracks();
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
	 * Check the track has a row in the track table
	 */
	public boolean trackExists(long id) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.trackExists(id);
	}

	/**
	 * Update one track to listening history
	 */
	public void updateHistory(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		dao.updateHistory(t);
	}

	/**
	 * Update one track's favorite id; 0 takes it out of the favorites
	 */
	public void updateFavorite(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		dao.updateFavorite(t);
	}
	
	/**
	 * Update one track's download status
	 */
	public void updateStatus(LorbenorTrackObject t) {
		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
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
	 * Check the track is in the download list (any status above 0)
	 */
	public boolean isActiveTrack(long id) {

		TrackDao dao = new TrackDao(DatabaseManager.getDatabase(context));
		return dao.isActiveTrack(id);

	}



}
