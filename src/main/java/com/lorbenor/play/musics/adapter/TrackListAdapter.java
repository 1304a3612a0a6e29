/*
 * Lists tracks with the same row binding as the favourites list: artwork, counts, a now-playing
 * gif and a download status read from TrackStore and gated on settings.getSaStatus(). The options
 * button always opens one menu, which offers play, add to favourites, add to playlist, a
 * status-dependent download action and a ringtone link. Unlike the favourites list, deleting a
 * downloaded file or cancelling a download also removes the track from this adapter's list.
 * Progress pushed through setDownloadProgress keeps its value until the next call.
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
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.MediaDialogs;
import com.lorbenor.play.musics.download.TimeFormatter;
import com.lorbenor.play.music.widget.GifImageView;

import java.util.ArrayList;

public class TrackListAdapter extends BaseAdapter {
    // context
    private Context context;
    /**
     * A single loader is created per adapter and used for every row's cover image.
     */
    private ImageLoader imageLoader;

    /**
     * Shared by every row whose stored status is 2. Unlike the favourites adapter, it is never
     * reset here, so the last percentage stays shown until setDownloadProgress changes it.
     */
    private int downloadProgress = 0;

    LayoutInflater inflater;
    // list of tracks
    private ArrayList<LorbenorTrackObject> tracks;
    // database
    private TrackStore trackStore;
    // state
    private AppPreferences settings;

    // constructor
    public TrackListAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        inflater = LayoutInflater.from(context);
        trackStore = new TrackStore(context);
        // getView reads playback and download state from these two objects on every bind.
        settings = new AppPreferences(context);
    }// end TrackListAdapter

    public ArrayList<LorbenorTrackObject> getTracks() {
        return tracks;
    }// end getTracks

    public void setTracks(ArrayList<LorbenorTrackObject> tracks) {
        // Keeps the caller's list by reference. Removals made by the menu therefore change the
        // caller's list too.
        this.tracks = tracks;
        notifyDataSetChanged();
    }// end setTracks

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter shows nothing until setTracks is called.
        return getTracks() == null ? 0 : getTracks().size();
    }// end getCount

    @Override
    public Object getItem(int i) {
        return getTracks().get(i);
    }// end getItem

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so they shift after the menu removes a track.
        return i;
    }// end getItemId

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        ViewHolder holder;
        // New rows are inflated and their views are cached in a ViewHolder tag. Recycled rows
        // reuse that cached holder.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_item_track, null);
            holder = new ViewHolder();
            holder.statusText = (TextView) view.findViewById(R.id.txt_scache);
            holder.durationText = (TextView) view.findViewById(R.id.txt_duration);
            holder.usernameText = (TextView) view.findViewById(R.id.txt_username);
            holder.titleText = (TextView) view.findViewById(R.id.txt_title);
            holder.playCountText = (TextView) view.findViewById(R.id.txt_playback_count);
            holder.likeCountText = (TextView) view.findViewById(R.id.txt_like_count);
            holder.coverImage = (ImageView) view.findViewById(R.id.imageview_cover);
            holder.optionsButton = (ImageView) view.findViewById(R.id.imageview_options);
            holder.gifView = (GifImageView) view.findViewById(R.id.img_gif);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final LorbenorTrackObject track = getTracks().get(position);

        imageLoader.displayImage(track.getArtworkUrl(), holder.coverImage, 0);
        holder.durationText.setText("" + TimeFormatter.formatDuration(track.getDuration()));
        holder.usernameText.setText("" + track.getUsername());
        holder.titleText.setText("" + track.getTitle());
        holder.playCountText.setText("" + AppUtils.formatCount(track.getPlaybackCount()));
        holder.likeCountText.setText("" + AppUtils.formatCount(track.getLikesCount()));
        // Every row is reset to either shown or hidden, so a recycled view never keeps another
        // track's playing gif.
        if (settings.getAudioPlay() == track.getId()){
            holder.gifView.setVisibility(View.VISIBLE);
        }else {
            holder.gifView.setVisibility(View.GONE);
        }
        // The stored record is fetched per bind. Its path and status overwrite the item's own
        // values in every branch, and showOptionsMenu later relies on those values.
        final LorbenorTrackObject tempTrack = this.trackStore.getTrack(track.getId());

        // download status: 1 waiting, 2 downloading, 3 downloaded, 4 failed
        if(tempTrack.getId() == track.getId() && tempTrack.getStatus() == 3 && this.settings.getSaStatus() == 1){
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Downloaded");

            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());
        }else if (tempTrack.getId() == track.getId() && tempTrack.getStatus() == 2 && this.settings.getSaStatus() == 1){
            holder.statusText.setVisibility(View.VISIBLE);
            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());

            // A progress of 0 shows "Downloading"; a progress of 30 shows "Download 30%".
            if (this.downloadProgress == 0){
                holder.statusText.setText("Downloading");
            }else{
                holder.statusText.setText("Download " + this.downloadProgress +"%");
            }
        }else if(tempTrack.getId() == track.getId() && tempTrack.getStatus() == 1 && this.settings.getSaStatus() == 1){
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Waiting");

            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());
        }else if(tempTrack.getId() == track.getId() && tempTrack.getStatus() == 4 && this.settings.getSaStatus() == 1){
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Fail!");
            
            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());
        }else{
            // Even on an id mismatch, the stored path and status are copied before the text is
            // hidden.
            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());

            holder.statusText.setVisibility(View.GONE);
        }
       
        // A new listener is attached per bind so that the captured track and position match the
        // current row after recycling.
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptionsMenu(track, position);
                }
            });

        return view;
    }// end getView

    /**
     * Shows a menu containing options that user can do on track
     * 
     * @param track the selected track
     * @param position position of the track in the list
     */
    public void showOptionsMenu(final LorbenorTrackObject track, final int position) {
        // The fourth label follows the same status order that case 3 checks, so "Delete file"
        // appears only for status 3 and "Cancel download" only for statuses 2 and 1.
        CharSequence[] items = {"Play", "Add to Favorite", "Add to Playlists", track.getStatus() == 4? "Download again": track.getStatus() == 3?  "Delete file": track.getStatus() == 2 || track.getStatus() == 1? "Cancel download" : "Download", "Download ringtone", "Cancel"};

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(track.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // play track
                                // create intent
                                Intent playIntent = new Intent("a.intent.item.clickplay");
                                // Sends the full list and the clicked index so the receiver can
                                // play from this position.
                                playIntent.putParcelableArrayListExtra("trackLists", tracks);
                                playIntent.putExtra("position", position);
                                // send intent
                                context.sendBroadcast(playIntent);
                                break;
                            case 1: // add to favorites
                            	// Adding to favourites is delegated to MediaDialogs with just the
                            	// context and the track.
                            	MediaDialogs.addToFavorites(context, track);
                                break;
                            case 2: // add to playlist
                            	// start media dialog
                        		MediaDialogs.showAddToPlaylist(context, track, trackStore);
                                break;
                            case 3: // download, cancel download or delete file
                                // A failed track is requeued as status 1 only when a network is
                                // available; otherwise it stays at status 4 and a toast is shown.
                                if (track.getStatus()== 4) {
                                    // check network
                                    if(AppUtils.isNetworkAvailable(context)){
                                        track.setStatus(1);
                                        trackStore.updateStatus(track);
                                    }else{
                                        Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                                    }
                                }else if (track.getStatus() == 3) {

                                    // Status 0 is persisted first, and then the file at the copied
                                    // path is deleted.
                                    track.setStatus(0);
                                    trackStore.updateStatus(track);

                                    AppUtils.deleteFile(track.getPath());

                                    // Removes the track from the shared list, which removes it
                                    // from the caller's list too. The rebind then drops the row.
                                    getTracks().remove(track);

                                    notifyDataSetChanged();
                                }else if (track.getStatus() == 2 || track.getStatus() == 1){
                                    track.setStatus(0);
                                    trackStore.updateStatus(track);

                                    context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));

                                    // After the cancel broadcast the row is removed from the list,
                                    // as in the delete branch.
                                    getTracks().remove(track);

                                    notifyDataSetChanged();
                                }else {

                                    if(AppUtils.isNetworkAvailable(context)){
                                        // A new track is inserted with status 1; a track that
                                        // already exists only has its status updated.
                                        if (!trackStore.trackExists(track.getId())) {
                                            track.setStatus(1);
                                            trackStore.addTrack(track);

                                        }else {
                                            track.setStatus(1);
                                            trackStore.updateStatus(track);
                                        }

                                    }else{
                                        Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                                    }

                                }
                                 
                                // Sent after every branch of case 3, including delete, cancel and
                                // the no-network paths.
                                context.sendBroadcast(new Intent("a.intent.startfile.saver"));

                                break;
                            case 4: // download ringtone
                            	AppUtils.openWebsite(context);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                }
            });
        dialogBuilder.show();
    }// end showOptionsMenu
    
    /**
     * Caches a row's child views in the row's tag so that rebinding skips findViewById.
     */
    public class ViewHolder {
        // the status text
        TextView statusText;
        // the duration text on a sound page
        TextView durationText;
        // the username
        TextView usernameText;
        // the artwork
        ImageView coverImage;
        // the title
        TextView titleText;
        // the options button
        ImageView optionsButton;
        // the playback count text on a sound page
        TextView playCountText;
        // the like count text on a sound page
        TextView likeCountText;
        // the gif view
        GifImageView gifView;
    }// end ViewHolder
    
    /**
     * Stores the value and rebinds, so every row whose stored status is 2 shows it.
     */
    public void setDownloadProgress(int value){
        this.downloadProgress = value;

        notifyDataSetChanged();
    }
}
