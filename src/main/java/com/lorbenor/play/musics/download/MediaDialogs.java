/*
 * Shows the dialogs for adding favorites and for creating, renaming, deleting and filling
 * playlists, then applies the user's choice to TrackStore, PlaylistManager and the playlist-song
 * DAO. New playlist and favorite ids come from the AppPreferences counters: the current value
 * becomes the id, then the counter goes up by one. After a change, broadcasts such as
 * a.intent.refresh.playlist let other screens reload. Choosing a playlist opens a confirm dialog
 * whose Cancel returns to the picker. An empty or duplicate name reopens the name dialog.
 */
package com.lorbenor.play.musics.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.object.DatabaseManager;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.Playlist;
import com.lorbenor.play.musics.object.PlaylistEntry;
import com.lorbenor.play.musics.object.PlaylistManager;
import com.lorbenor.play.musics.object.PlaylistSongDao;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.List;

public class MediaDialogs {

    public static void addToFavorites(final Context context,
                                      final LorbenorTrackObject track) {
        final TrackStore store = new TrackStore(context);

        final AppPreferences prefs = new AppPreferences(context);
        // A track that is already a favorite only gets a toast; otherwise the user is asked to
        // confirm first.
        if (store.isFavorite(track.getId())) {
            Toast.makeText(context, track.getTitle() + " existed in Favorite.",
                    Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable by Back or an outside touch, so only Ok or Cancel closes it.
            builder.setMessage(context.getResources().getString(R.string.dialog_save_bookmark) + " "
                    + track.getTitle() + "?").setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The bookmark counter gives the favorite id before the counter is
                            // raised, so favorites on a fresh install get ids 1, 2, 3 and so on.
                            track.setIdFavorite(prefs.getBookmarkCount());
                            // A track already in the store is updated with its new favorite id;
                            // otherwise it is inserted.
                            if (store.trackExists(track.getId()))
                                store.updateFavorite(track);
                            else
                                store.addTrack(track);
                            // The counter goes up only on Ok, so a cancelled dialog uses no id.
                            prefs.setBookmarkCount(prefs.getBookmarkCount() + 1);
                            // Tells listeners to reload the favorites.
                            context.sendBroadcast(new Intent("a.intent.refresh.bookmark"));

                            Toast.makeText(context, "Add " + track.getTitle() + " to Favorites successed",
                                    Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static void showAddToPlaylist(final Context context, final LorbenorTrackObject track, final TrackStore store) {
        final PlaylistManager manager = new PlaylistManager(context);
        final List<Playlist> playlists = manager.getAllPlaylists();
        // Names are copied in list order, so the click index which selects the matching Playlist
        // object. With no playlists the list is empty and only New Playlist and Cancel remain.
        String[] items = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            items[i] = playlists.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add to Playlist");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Playlist playlist = playlists.get(which);
                addTrackToPlaylist(context, track, manager, playlist, store);
            }
        });

        builder.setPositiveButton("New Playlist",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the name dialog, which creates a playlist and adds this track to
                        // it in one step.
                        createPlaylistAndAdd(context, track, manager, store);
                    }
                });
        // Cancel has an empty listener, so the dialog just closes.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void createPlaylistAndAdd(final Context context, final LorbenorTrackObject track, final PlaylistManager manager, final TrackStore store) {
        // The DAO writes playlist-to-track entries through the database from DatabaseManager.
        final PlaylistSongDao dao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the soft keyboard for the name field; 2 is InputMethodManager.SHOW_FORCED.
        inputMethodManager.toggleSoftInput(2, 0);
        final AppPreferences prefs = new AppPreferences(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Create new playlist").setMessage("Name playlist");
        final EditText input = new EditText(context);
        // Capitalizes the first letter of each sentence in the name.
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextColor(Color.BLACK);
        builder.setView(input);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so input with only spaces counts as empty.
                        String name = input.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(context,
                                    "Invalid playlist name", Toast.LENGTH_SHORT)
                                    .show();
                            // Ok has already closed this dialog, so invalid input opens a new copy
                            // of it with the same track.
                            createPlaylistAndAdd(context, track, manager, store);
                        } else if (!manager.playlistNameExists(name)) {
                            // The current playlist counter becomes the new playlist's id. The
                            // third argument is 1 here and 0 in createPlaylist, which adds no
                            // track.
                            manager.addPlaylist(new Playlist(prefs
                                    .getPlaylistCount(), name, 1));
                            inputMethodManager.hideSoftInputFromWindow(
                                    input.getWindowToken(), 0);
                            // Uses the counter value from before the increment below, so the entry
                            // points at the playlist just added. Raising the counter first would
                            // attach the track to an id that has no playlist.
                            dao.addSongToPlaylist(new PlaylistEntry(prefs.getPlaylistCount(), track.getId()));
                            // The track itself is also written to TrackStore.
                            store.addTrack(track);
                            // The counter goes up only after a successful create, so empty or
                            // duplicate names use no id.
                            prefs.setPlaylistCount(prefs.getPlaylistCount() + 1);

                            Toast.makeText(context, "Add " + track.getTitle() + " to Playlist " + name + " successed",
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("a.intent.refresh.playlist");
                            context.sendBroadcast(intent);
                            // Two broadcasts go out: a refresh of the playlist lists and a notice
                            // that a track was added.
                            context.sendBroadcast(new Intent("a.intent.added.playlist"));
                        } else {
                            Toast.makeText(context,
                                    "Playlist " + name + " is existed. Please try again", Toast.LENGTH_SHORT).show();
                            // A duplicate name reopens the dialog so another name can be entered.
                            createPlaylistAndAdd(context, track, manager, store);
                        }
                        // Runs after every branch, including the ones that reopen the dialog.
                        inputMethodManager.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                    }
                });
        // Cancel only hides the keyboard; nothing is saved and the counter does not change.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        inputMethodManager.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                    }
                });
        builder.show();
    }

    /**
     * Follows the same flow as createPlaylistAndAdd, but only creates the playlist and adds no
     * track.
     */
    public static void createPlaylist(final Context context, final PlaylistManager manager) {
        final AppPreferences prefs = new AppPreferences(context);
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(2, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Create new playlist").setMessage("Name playlist");
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextColor(Color.BLACK);
        builder.setView(input);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(context,
                                    "Invalid playlist name", Toast.LENGTH_SHORT)
                                    .show();
                            createPlaylist(context, manager);
                        } else if (!manager.playlistNameExists(name)) {
                            // The id is read before the increment further down, as in
                            // createPlaylistAndAdd.
                            manager.addPlaylist(new Playlist(prefs
                                    .getPlaylistCount(), name, 0));
                            inputMethodManager.hideSoftInputFromWindow(
                                    input.getWindowToken(), 0);

                            Toast.makeText(context, "Create playlist " + name + " successed", Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent("a.intent.refresh.playlist");
                            context.sendBroadcast(intent);
                            context.sendBroadcast(new Intent("a.intent.added.playlist"));
                            // Raised last, after the broadcasts, and only on the success branch.
                            prefs.setPlaylistCount(prefs.getPlaylistCount() + 1);
                        } else {
                            Toast.makeText(context,
                                    "Playlist " + name + " is existed. Please try again", Toast.LENGTH_SHORT).show();
                            // An existing name shows a toast and opens a fresh copy of this
                            // dialog.
                            createPlaylist(context, manager);
                        }
                        inputMethodManager.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        inputMethodManager.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                    }
                });
        builder.show();
    }

    public static void renamePlaylist(final Context context, final Playlist playlist) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(2, 0);
        // Rename works on the passed Playlist object and writes it through a new PlaylistManager.
        final PlaylistManager manager = new PlaylistManager(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rename playlist").setMessage("New name playlist");
        final EditText input = new EditText(context);
        // Pre-fills the current name and puts the cursor at its end.
        input.setText(playlist.getName() + "");
        input.setSelection(input.getText().length());
        input.setTextColor(Color.BLACK);
        builder.setView(input);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored exactly as typed, and the Playlist object passed in
                        // is changed in place before it is written.
                        String newName = input.getText().toString();
                        playlist.setName(newName);
                        manager.updatePlaylist(playlist);
                        inputMethodManager.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                        // The refresh broadcast goes out after the update, so receivers load the
                        // new name.
                        Intent intent = new Intent("a.intent.refresh.playlist");
                        context.sendBroadcast(intent);
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(
                        input.getWindowToken(), 0);
            }
        });
        builder.show();

    }

    public static void addTrackToPlaylist(final Context context, final LorbenorTrackObject track, final PlaylistManager manager, final Playlist playlist, final TrackStore store) {

        // Checks for duplicates and inserts the entry through this DAO.
        final PlaylistSongDao dao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the user must pick Ok or Cancel.
        builder.setMessage("Do you want add " + track.getTitle() + " to " + playlist.getName() + "?")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The count on the Playlist object goes up before the check;
                        // updateTrackCount stores it only on the branch that adds the track.
                        playlist.setTrackCount(playlist.getTrackCount() + 1);
                        // The check on playlist id and track id stops this dialog from adding the
                        // same track to a playlist twice.
                        if (!dao.isSongInPlaylist(playlist.getPlaylistId(), track.getId())) {
                            manager.updateTrackCount(playlist);
                            // Stores the count, then the playlist entry, then the track row.
                            dao.addSongToPlaylist(new PlaylistEntry(playlist.getPlaylistId(), track.getId()));
                            store.addTrack(track);

                            Toast.makeText(context, "Add " + track.getTitle() + " to Playlist " + playlist.getName() + " successed",
                                    Toast.LENGTH_SHORT).show();

                            // Both broadcasts are sent only when a track was really added.
                            context.sendBroadcast(new Intent("a.intent.added.playlist"));
                            context.sendBroadcast(new Intent("a.intent.refresh.playlist"));
                        } else {
                            // A duplicate only shows a toast; no broadcast is sent.
                            Toast.makeText(context, "This track is exits on Playlist " + playlist.getName(),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Cancel returns to the playlist picker and rebuilds it from the current
                // playlists.
                showAddToPlaylist(context, track, store);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void confirmDeletePlaylist(final Context context,
                                             final Playlist playlist) {
        final PlaylistManager manager = new PlaylistManager(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want delete " + playlist.getName() + "?")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes by id; the Playlist object still gives the name for the toast
                        // after removal.
                        manager.deletePlaylist(playlist.getPlaylistId());
                        Intent intent = new Intent("a.intent.refresh.playlist");
                        // The refresh broadcast lets playlist screens drop the deleted one.
                        context.sendBroadcast(intent);

                        Toast.makeText(context, "Delete " + playlist.getName() + " successed", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and changes nothing.
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void confirmRemoveTrack(final Context context,
                                          final LorbenorTrackObject track) {
        final PlaylistSongDao dao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        final PlaylistManager manager = new PlaylistManager(context);
        // The track's playlist position is used as a playlist id, both to load the playlist and to
        // build the entry that is removed.
        final Playlist playlist = manager.getPlaylistById(track.getPlaylistPosition());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want remove " + track.getTitle() + " from Playlist?")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the playlist entry is removed here; nothing is deleted from
                        // TrackStore.
                        dao.removeSongFromPlaylist(new PlaylistEntry(track.getPlaylistPosition(), track.getId()));

                        // The count cannot go below zero: 3 becomes 2, and 0 stays 0.
                        if (playlist.getTrackCount() > 0) {
                            playlist.setTrackCount(playlist.getTrackCount() - 1);
                        } else {
                            playlist.setTrackCount(0);
                        }
                        // The new count is written before the refresh broadcast, so receivers read
                        // the updated value.
                        manager.updateTrackCount(playlist);

                        Intent intent = new Intent("a.intent.refresh.playlist");
                        context.sendBroadcast(intent);
                        Toast.makeText(context, "Remove " + track.getTitle() + " from Playlist '" + playlist.getName() + "' successed",
                                Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and leaves the playlist unchanged.
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
