/*
 * Drives a list of tracks inside a playlist. Each row shows cover art, duration, uploader, title,
 * play and like counts, a gif marker for the track whose id matches settings.getAudioPlay(), and a
 * download label. While binding a row it reads the stored record from TrackStore and copies that
 * record's path and status onto the row's track object, which the options menu then reads to pick
 * the download action. The options button opens one of two menus depending on
 * settings.getSaStatus(). Menu choices broadcast intents for playback and for starting or
 * cancelling the file saver, and setDownloadProgress feeds a percentage into rows being
 * downloaded.
 */
package com.lorbenor.play.musics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.image.ImageLoader;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.MediaDialogs;
import com.lorbenor.play.musics.download.TimeFormatter;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.music.widget.GifImageView;

import java.util.ArrayList;

public class PlaylistTrackAdapter extends BaseAdapter {
    /**
     * Null until setTracks runs; getCount treats null as an empty list.
     */
    private ArrayList<LorbenorTrackObject> tracks;
    private Context context;
    private ImageLoader imageLoader;
    LayoutInflater inflater;
    /**
     * Shared store of download records: binding reads from it and the download menu writes to it.
     */
    private TrackStore trackStore;
    private AppPreferences settings;
    /**
     * One progress value for the whole adapter, shown on any row whose stored status is 2; 0 shows
     * the plain Downloading label.
     */
    private int downloadProgress = 0;

    public PlaylistTrackAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        inflater = LayoutInflater.from(context);
        trackStore = new TrackStore(context);
        settings = new AppPreferences(context);
    }

    public ArrayList<LorbenorTrackObject> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<LorbenorTrackObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    /**
     * Appends in place, so setTracks must have supplied a list first.
     */
    public void addTracks(ArrayList<LorbenorTrackObject> tracks) {
        this.tracks.addAll(tracks);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getTracks() == null ? 0 : getTracks().size();
    }

    @Override
    public Object getItem(int position) {
        return getTracks().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistTrackViewHolder viewHolder;
        if (convertView == null) {
            // A holder cached in the view tag lets a recycled row skip the nine findViewById
            // calls.
            convertView = inflater.inflate(R.layout.layout_item_track, null);
            viewHolder = new PlaylistTrackViewHolder();
            viewHolder.durationText = ((TextView) convertView.findViewById(R.id.txt_duration));
            viewHolder.usernameText = ((TextView) convertView.findViewById(R.id.txt_username));
            viewHolder.titleText = ((TextView) convertView.findViewById(R.id.txt_title));
            viewHolder.playbackCountText = ((TextView) convertView.findViewById(R.id.txt_playback_count));
            viewHolder.likeCountText = ((TextView) convertView.findViewById(R.id.txt_like_count));
            viewHolder.statusText = ((TextView) convertView.findViewById(R.id.txt_scache));
            viewHolder.coverImage = ((ImageView) convertView.findViewById(R.id.imageview_cover));
            viewHolder.optionsButton = ((ImageView) convertView.findViewById(R.id.imageview_options));
            viewHolder.gifView = (GifImageView) convertView.findViewById(R.id.img_gif);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaylistTrackViewHolder) convertView.getTag();
        }
        // Declared final because the options click listener below captures it.
        final LorbenorTrackObject track = (LorbenorTrackObject) getTracks().get(position);
        this.imageLoader.displayImage(track.getArtworkUrl(), viewHolder.coverImage, 0);

        // The empty-string prefix turns each formatted value into a String, so setText receives
        // text.
        viewHolder.durationText.setText("" + TimeFormatter.formatDuration(track.getDuration()));
        viewHolder.usernameText.setText("" + track.getUsername());
        viewHolder.titleText.setText("" + track.getTitle());
        viewHolder.playbackCountText.setText("" + AppUtils.formatCount(track.getPlaybackCount()));
        viewHolder.likeCountText.setText("" + AppUtils.formatCount(track.getLikesCount()));

        // Only the row whose id equals the stored audio-play id shows the gif; the else branch
        // hides it again on recycled rows.
        if(settings.getAudioPlay() == track.getId()) {
            viewHolder.gifView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gifView.setVisibility(View.GONE);
        }

        // download status: 0 none, 1 waiting, 2 downloading, 3 downloaded, 4 failed
        LorbenorTrackObject mytrack = trackStore.getTrack(track.getId());
        // Each labelled branch needs the stored id to match this track and getSaStatus() to be 1;
        // when either fails, the last branch still copies path and status but hides the label. The
        // copied status is what the download menu later reads through track.getStatus().
        if (mytrack.getId() == track.getId() && mytrack.getStatus() == 3 && settings.getSaStatus() == 1) {
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Downloaded");
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
        } else if(mytrack.getId() == track.getId() && mytrack.getStatus() == 2 && settings.getSaStatus() == 1){
            viewHolder.statusText.setVisibility(View.VISIBLE);
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            // Example: with downloadProgress 42 the label reads "Download 42%"; at 0 it reads
            // "Downloading".
            if(downloadProgress == 0) {
                viewHolder.statusText.setText("Downloading");
            } else {
                viewHolder.statusText.setText("Download " + downloadProgress + "%");
            }
        } else if(mytrack.getId() == track.getId() && mytrack.getStatus() == 1 && settings.getSaStatus() == 1){
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Waiting");
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
        } else if(mytrack.getId() == track.getId() && mytrack.getStatus() == 4 && settings.getSaStatus() == 1){
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Fail!");
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
        } else {
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            viewHolder.statusText.setVisibility(View.GONE);
        }

        // A fresh listener is set on every bind, so a recycled button acts on the current track
        // and position.
        viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saStatus 0 gives the menu without download actions; any other value gives the
                // download menu.
                if (settings.getSaStatus() == 0) {
                    showPlaylistMenu(track, position);
                } else {
                    showPlaylistDownloadMenu(track, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Menu used when saStatus is 0; item indexes map to the cases below, and Cancel at index 4 has
     * no case, so it only dismisses.
     */
    public void showPlaylistMenu(final LorbenorTrackObject track, final int position) {
        final CharSequence[] items = {"Play", "Add to Favorite", "Add to Playlists", "Download ringtone", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(track.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // The broadcast carries the whole current list, not just this track, plus
                        // the tapped row's index.
                        Intent itemclick = new Intent("a.intent.item.clickplay");
                        itemclick.putParcelableArrayListExtra("trackLists", tracks);
                        itemclick.putExtra("position", position);
                        context.sendBroadcast(itemclick);
                        break;
                    case 1:
                        MediaDialogs.addToFavorites(context, track);
                        break;
                    case 2:
                        MediaDialogs.showAddToPlaylist(context, track, trackStore);
                        break;
                    case 3:
                        // The ringtone item calls AppUtils.openWebsite; nothing is downloaded in
                        // this method.
                        AppUtils.openWebsite(context);
                        break;
                }
                // Dismissed after every choice, including indexes with no case.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The fourth item's label follows the status that getView copied from the store: 4 gives
     * Download again, 3 Delete file, 1 or 2 Cancel download, anything else Download.
     */
    public void showPlaylistDownloadMenu(final LorbenorTrackObject track, final int position) {
        String ABC;
        if (track.getStatus() == 4) {
            ABC = "Download again";
        } else {
            if (track.getStatus() == 3) {
                ABC = "Delete file";
            } else {
                if (track.getStatus() == 2 || track.getStatus() == 1) {
                    ABC = "Cancel download";
                } else {
                    ABC = "Download";
                }
            }
        }

        // Inserting the status action at index 3 shifts ringtone to 4 and Cancel to 5, which has
        // no case.
        final CharSequence[] items = {"Play", "Add to Favorite", "Add to Playlists", ABC, "Download ringtone", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(track.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent itemclick = new Intent("a.intent.item.clickplay");
                        itemclick.putParcelableArrayListExtra("trackLists", tracks);
                        itemclick.putExtra("position", position);
                        context.sendBroadcast(itemclick);
                        break;
                    case 1:
                        MediaDialogs.addToFavorites(context, track);
                        break;
                    case 2:
                        MediaDialogs.showAddToPlaylist(context, track, trackStore);
                        break;
                    case 3:
                        // Failed: with a network, the record goes back to status 1 in the store;
                        // without one, only a toast is shown.
                        if (track.getStatus() == 4) {
                            boolean networkAvailable = AppUtils.isNetworkAvailable(context);
                            if (networkAvailable) {
                                track.setStatus(1);
                                trackStore.updateStatus(track);
                            } else {
                                Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (track.getStatus() == 3) {
                            // Downloaded: the record is reset to 0 and stored, the file at the
                            // track's path is deleted, then rows are redrawn so the label
                            // disappears.
                            track.setStatus(0);
                            trackStore.updateStatus(track);
                            AppUtils.deleteFile(track.getPath());
                            notifyDataSetChanged();
                        } else if (track.getStatus() == 2 || track.getStatus() == 1) {
                            // Waiting or downloading: status drops to 0, the shared progress
                            // resets so no stale percent shows, and the saver is told to cancel.
                            track.setStatus(0);
                            trackStore.updateStatus(track);
                            downloadProgress = 0;
                            context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
                            notifyDataSetChanged();
                        } else {
                            boolean networkAvailable = AppUtils.isNetworkAvailable(context);
                            if (networkAvailable) {
                                // Status 0: an existing store record is updated, otherwise the
                                // track is inserted, in both cases with status 1.
                                boolean downloaded = trackStore.trackExists(track.getId());
                                if (downloaded) {
                                    track.setStatus(1);
                                    trackStore.updateStatus(track);
                                } else {
                                    track.setStatus(1);
                                    trackStore.addTrack(track);
                                }
                            } else {
                                Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Sent whichever branch above ran, including after a delete, a cancel or a
                        // missing network.
                        context.sendBroadcast(new Intent("a.intent.startfile.saver"));
                        break;
                    case 4:
                        AppUtils.openWebsite(context);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Called with a percent from outside; it redraws every row, and only rows with stored status 2
     * show the value.
     */
    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
        notifyDataSetChanged();
    }

    public class PlaylistTrackViewHolder {
        TextView statusText;
        TextView durationText;
        TextView usernameText;
        TextView titleText;
        TextView playbackCountText;
        TextView likeCountText;
        ImageView coverImage;
        ImageView optionsButton;
        GifImageView gifView;
    }
}
