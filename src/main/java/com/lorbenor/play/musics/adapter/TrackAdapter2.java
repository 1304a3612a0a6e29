/*
 * Binds a list of tracks to rows that show artwork, duration, uploader, title, play and like
 * counts, a gif marker and a download label. Each row has an options menu whose third item removes
 * the track from a playlist. Binding looks up the track's stored record in TrackStore and copies
 * its path and status onto the row's object; the menus read that status to choose and run the
 * download action. settings.getSaStatus() decides whether download labels and the download menu
 * appear at all. Playback, saver start and saver cancel go out as broadcasts, and
 * setDownloadProgress pushes a shared percentage into rows being downloaded.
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

public class TrackAdapter2 extends BaseAdapter {
    /**
     * Null until setTracks is called, and getCount then reports zero rows; there is no append
     * method here, so a new list replaces the old one.
     */
    private ArrayList<LorbenorTrackObject> tracks;
    private Context context;
    private ImageLoader imageLoader;
    LayoutInflater inflater;
    /**
     * Single progress percent shared by all rows; only rows whose stored status is 2 display it.
     */
    private int downloadProgress = 0;
    private AppPreferences settings;
    /**
     * Download records, read during binding and written by the download menu.
     */
    private TrackStore trackStore;

    public TrackAdapter2(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        inflater = LayoutInflater.from(context);
        settings = new AppPreferences(context);
        trackStore = new TrackStore(context);
    }

    public ArrayList<LorbenorTrackObject> getTracks() {
        return tracks;
    }

    /**
     * Stores the caller's list itself and redraws.
     */
    public void setTracks(ArrayList<LorbenorTrackObject> tracks) {
        this.tracks = tracks;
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
        TrackViewHolder viewHolder;
        if (convertView == null) {
            // A holder in the view tag spares recycled rows the nine findViewById lookups.
            convertView = inflater.inflate(R.layout.layout_item_track, null);
            viewHolder = new TrackViewHolder();
            viewHolder.statusText = ((TextView) convertView.findViewById(R.id.txt_scache));
            viewHolder.durationText = ((TextView) convertView.findViewById(R.id.txt_duration));
            viewHolder.usernameText = ((TextView) convertView.findViewById(R.id.txt_username));
            viewHolder.titleText = ((TextView) convertView.findViewById(R.id.txt_title));
            viewHolder.playbackCountText = ((TextView) convertView.findViewById(R.id.txt_playback_count));
            viewHolder.likeCountText = ((TextView) convertView.findViewById(R.id.txt_like_count));
            viewHolder.coverImage = ((ImageView) convertView.findViewById(R.id.imageview_cover));
            viewHolder.optionsButton = ((ImageView) convertView.findViewById(R.id.imageview_options));
            viewHolder.gifView = (GifImageView) convertView.findViewById(R.id.img_gif);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TrackViewHolder) convertView.getTag();
        }
        // Final so the click listener created below can capture it.
        final LorbenorTrackObject track = (LorbenorTrackObject) getTracks().get(position);
        this.imageLoader.displayImage(track.getArtworkUrl(), viewHolder.coverImage, 0);

        // Concatenating with "" hands setText a String for each field.
        viewHolder.durationText.setText("" + TimeFormatter.formatDuration(track.getDuration()));
        viewHolder.usernameText.setText("" + track.getUsername());
        viewHolder.titleText.setText("" + track.getTitle());
        viewHolder.playbackCountText.setText("" + AppUtils.formatCount(track.getPlaybackCount()));
        viewHolder.likeCountText.setText("" + AppUtils.formatCount(track.getLikesCount()));

        // Shows the gif only on the row whose id equals settings.getAudioPlay(); hiding it
        // otherwise undoes the state a recycled view brings along.
        if(settings.getAudioPlay() == track.getId()) {
            viewHolder.gifView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gifView.setVisibility(View.GONE);
        }

        // download status: 0 none, 1 waiting, 2 downloading, 3 downloaded, 4 failed
        LorbenorTrackObject mytrack = trackStore.getTrack(track.getId());
        // Label branches run only when the stored record's id matches and getSaStatus() is 1; the
        // final branch still syncs path and status while hiding the label. The synced status is
        // what showDownloadMenu tests.
        if (mytrack.getId() == track.getId() && mytrack.getStatus() == 3 && settings.getSaStatus() == 1) {
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Downloaded");
        } else if (mytrack.getId() == track.getId() && mytrack.getStatus() == 2 && settings.getSaStatus() == 1) {
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            viewHolder.statusText.setVisibility(View.VISIBLE);
            // Example: progress 75 reads "Download 75%", while 0 falls back to "Downloading".
            if (downloadProgress == 0) {
                viewHolder.statusText.setText("Downloading");
            } else {
                viewHolder.statusText.setText("Download " + downloadProgress + "%");
            }
        } else if (mytrack.getId() == track.getId() && mytrack.getStatus() == 1 && settings.getSaStatus() == 1) {
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Waiting");
        } else if (mytrack.getId() == track.getId() && mytrack.getStatus() == 4 && settings.getSaStatus() == 1) {
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Fail!");
        } else {
            track.setPath(mytrack.getPath());
            track.setStatus(mytrack.getStatus());
            viewHolder.statusText.setVisibility(View.GONE);
        }


        // Re-set on every bind, so a reused button refers to this row's track and position, not
        // the one it last showed.
        viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only saStatus 0 picks the plain menu; every other value picks the download menu.
                if (settings.getSaStatus() == 0) {
                    showPlayMenu(track, position);
                } else {
                    showDownloadMenu(track, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Plain menu: indexes 0 to 3 have cases, and index 4, Cancel, falls through to the dismiss.
     */
    public void showPlayMenu(final LorbenorTrackObject track, final int position) {
        final CharSequence[] items = {"Play", "Add to Favorite", "Remove from Playlist", "Download ringtone", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(track.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent itemclick = new Intent("a.intent.item.clickplay");
                        // Both the full list and the chosen index go out in the broadcast, not the
                        // single track alone.
                        itemclick.putParcelableArrayListExtra("trackLists", tracks);
                        itemclick.putExtra("position", position);
                        context.sendBroadcast(itemclick);
                        break;
                    case 1:
                        MediaDialogs.addToFavorites(context, track);
                        break;
                    case 2:
                        // Removal goes through MediaDialogs.confirmRemoveTrack; this adapter's
                        // list is not changed here.
                        MediaDialogs.confirmRemoveTrack(context, track);
                        break;
                    case 3:
                        // The ringtone item only calls AppUtils.openWebsite.
                        AppUtils.openWebsite(context);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The status synced in getView picks the label at index 3: 4 gives Download again, 3 Delete
     * file, 1 or 2 Cancel download, and 0 or any other value Download.
     */
    public void showDownloadMenu(final LorbenorTrackObject track, final int position) {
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
        // With the action at index 3, ringtone sits at 4 and Cancel at 5, which no case handles.
        final CharSequence[] items = {"Play", "Add to Favorite", "Remove from Playlist", ABC, "Download ringtone", "Cancel"};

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
                        MediaDialogs.confirmRemoveTrack(context, track);
                        break;
                    case 3:
                        // Failed track: when the network check passes, status returns to 1 in the
                        // store; otherwise a toast appears and nothing changes.
                        if (track.getStatus() == 4) {
                            boolean networkAvailable = AppUtils.isNetworkAvailable(context);
                            if (networkAvailable) {
                                track.setStatus(1);
                                trackStore.updateStatus(track);
                            } else {
                                Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (track.getStatus() == 3) {
                            // Downloaded track: status 0 is stored, the file at track.getPath() is
                            // deleted, and the list redraws without the label.
                            track.setStatus(0);
                            trackStore.updateStatus(track);
                            AppUtils.deleteFile(track.getPath());
                            notifyDataSetChanged();
                        } else if (track.getStatus() == 2 || track.getStatus() == 1) {
                            // Queued or in progress: status 0 is stored, the shared percent is
                            // cleared, and a cancel broadcast goes to the saver.
                            track.setStatus(0);
                            trackStore.updateStatus(track);
                            downloadProgress = 0;
                            context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
                            notifyDataSetChanged();
                        } else {
                            boolean networkAvailable = AppUtils.isNetworkAvailable(context);
                            if (networkAvailable) {
                                // New download: updates the record if the store has one, or adds
                                // the track, each time with status 1.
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
                        // This start broadcast goes out after each of the four branches, whatever
                        // the outcome above.
                        context.sendBroadcast(new Intent("a.intent.startfile.saver"));
                        break;
                    case 4:
                        AppUtils.openWebsite(context);
                        break;
                }
                // Every selection, handled or not, closes the dialog.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Updates the shared percent and redraws all rows; only rows labelled as downloading show it.
     */
    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
        notifyDataSetChanged();
    }

    /**
     * View references kept in a row's tag between binds.
     */
    public class TrackViewHolder {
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
