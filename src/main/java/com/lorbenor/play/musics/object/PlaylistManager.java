/*
 * Wraps PlaylistDao for callers that hold only a Context. Each method fetches the shared handle
 * from DatabaseManager, builds a fresh DAO on it and forwards the call. Nothing but the context is
 * kept between calls, and the row ids and counts that insert and update return are discarded.
 */
package com.lorbenor.play.musics.object;

import android.content.Context;

import java.util.ArrayList;

public class PlaylistManager {
    /**
     * Used only to look up the shared database on each call.
     */
    private Context context;

    public PlaylistManager(Context context){
        this.context = context;
    }

    public void deletePlaylist(int id){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.deletePlaylist(id);
    }

    public void addPlaylist(Playlist playlist){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        // The playlist's id must already be set by the caller; no id is assigned on this path.
        playlistDao.insertPlaylist(playlist);
    }

    public ArrayList<Playlist> getAllPlaylists(){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        return playlistDao.getAllPlaylists();
    }

    /**
     * Writes only trackCount.
     */
    public void updateTrackCount(Playlist playlist){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.updateTrackCount(playlist);
    }

    /**
     * Writes both name and trackCount.
     */
    public void updatePlaylist(Playlist playlist){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        playlistDao.updatePlaylist(playlist);
    }

    public boolean playlistNameExists(String playlistName){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        return playlistDao.playlistNameExists(playlistName);
    }

    public Playlist getPlaylistById(int id){
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        return playlistDao.getPlaylistById(id);
    }
}
