/*
 * Shows a list of favourite tracks and binds each row to the track's artwork, counts, a
 * now-playing gif and a download status read from TrackStore. The caller supplies the list through
 * setTracks and pushes progress through setDownloadProgress, and both calls trigger a rebind. The
 * row's options button opens one of two menus depending on settings.getSaStatus(): a
 * favourites-only menu when it is 0, otherwise a menu that adds a download action. Menu actions
 * update tracks through TrackStore and send broadcast intents so that other receivers handle
 * playback, bookmark refresh and the file saver.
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

/**
 * Custom Base Adapter for displaying lists of track
 */
public class FavoriteTrackListAdapter extends BaseAdapter {
    // context
    private Context context;
    /**
     * A single loader is created per adapter and reused to fetch the cover art for every bound
     * row.
     */
    private ImageLoader imageLoader;

    /**
     * Holds the last value passed to setDownloadProgress. It is shared by every row whose stored
     * status is 2, so all such rows show the same percentage.
     */
    private int downloadProgress = 0;

    /**
     * Created once from the context and reused whenever a new row must be inflated.
     */
    LayoutInflater inflater;
    // list of tracks
    private ArrayList<LorbenorTrackObject> tracks;
    // database
    private TrackStore trackStore;
    // state
    private AppPreferences settings;

    // constructor
    public FavoriteTrackListAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.inflater = LayoutInflater.from(context);
        // TrackStore and AppPreferences are built from the same context. getView queries both each
        // time it binds a row.
        this.trackStore = new TrackStore(context);
        settings = new AppPreferences(context);
    }// end FavoriteTrackListAdapter

    public ArrayList<LorbenorTrackObject> getTracks() {
        return tracks;
    }// end getTracks

    public void setTracks(ArrayList<LorbenorTrackObject> tracks) {
        // Stores the caller's list by reference, so getTracks and the play broadcast work on this
        // same list.
        this.tracks = tracks;

        notifyDataSetChanged();
    }// end setTracks

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows before setTracks is called.
        return getTracks() == null ? 0 : getTracks().size();
    }// end getCount

    @Override
    public Object getItem(int i) {
        return getTracks().get(i);
    }// end getItem

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so they change whenever items are added or removed.
        return i;
    }// end getItemId

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        ViewHolder holder;

        if (view == null) {
            // Uses the ViewHolder pattern: findViewById runs only when a row is first inflated,
            // and recycled rows reuse the holder stored in their tag.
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

        // Every field is set on each bind because the view may have been recycled from another
        // track.
        imageLoader.displayImage(track.getArtworkUrl(), holder.coverImage, 0);
        holder.durationText.setText("" + TimeFormatter.formatDuration(track.getDuration()));
        holder.usernameText.setText("" + track.getUsername());
        holder.titleText.setText("" + track.getTitle());
        holder.playCountText.setText("" + AppUtils.formatCount(track.getPlaybackCount()));
        holder.likeCountText.setText("" + AppUtils.formatCount(track.getLikesCount()));
        // The gif is shown only on the row whose id equals the id stored by getAudioPlay. All
        // other rows hide it so a recycled row does not keep a stale indicator.
        if (settings.getAudioPlay() == track.getId()){
            holder.gifView.setVisibility(View.VISIBLE);
        }else {
            holder.gifView.setVisibility(View.GONE);
        }
        // The stored record is read on every bind. Each branch below copies its path and status
        // onto the list item, so later menu choices act on the stored state rather than the item's
        // original values.
        final LorbenorTrackObject tempTrack = this.trackStore.getTrack(track.getId());

        // download status: 1 waiting, 2 downloading, 3 downloaded, 4 failed
        if(tempTrack.getId() == track.getId() && tempTrack.getStatus() == 3 && this.settings.getSaStatus() == 1){
            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());

            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Downloaded");
        }else if (tempTrack.getId() == track.getId() && tempTrack.getStatus() == 2 && this.settings.getSaStatus() == 1){

            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());

            holder.statusText.setVisibility(View.VISIBLE);

            // A progress of 0 shows "Downloading"; a progress of 45 shows "Download 45%".
            if (this.downloadProgress == 0){
                holder.statusText.setText("Downloading");
            }else{
                holder.statusText.setText("Download " + this.downloadProgress +"%");
                if (this.downloadProgress == 100){
                    // Reaching 100 resets the shared field during binding, so the next rebind of
                    // any downloading row shows plain "Downloading" again.
                    this.downloadProgress = 0;
                }
            }
        }else if(tempTrack.getId() == track.getId() && tempTrack.getStatus() == 1 && this.settings.getSaStatus() == 1){

            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());

            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Waiting");
        }else if(tempTrack.getId() == track.getId() && tempTrack.getStatus() == 4 && this.settings.getSaStatus() == 1){
            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());

            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Fail!");
        }else{
            // Also reached when the stored record's id differs from the track's id. The path and
            // status are copied regardless of that mismatch.
            track.setPath(tempTrack.getPath());
            track.setStatus(tempTrack.getStatus());
            holder.statusText.setVisibility(View.GONE);
        }
       
        // A fresh listener is attached on each bind so that a recycled button acts on the current
        // track and position. The setting is read at click time, not bind time.
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(settings.getSaStatus() == 0){
                        showFavoriteMenu(track, position);
                    }else{
                        showDownloadMenu(track, position);
                    }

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
    public void showFavoriteMenu(final LorbenorTrackObject track, final int position) {
        // The array indices are the which values in the switch below. "Cancel" sits at index 4 and
        // reaches the default case.
        CharSequence[] items = {"Play", "Remove from Favorite", "Add to Playlists", "Download ringtone", "Cancel"};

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
                                // The whole list is sent with the clicked index, so the receiver
                                // gets both the queue and the starting track.
                                playIntent.putParcelableArrayListExtra("trackLists", tracks);
                                playIntent.putExtra("position", position);
                                // send intent
                                context.sendBroadcast(playIntent);
                                break;
                            case 1: // remove from favorites
                                // Setting the favourite id to 0 is persisted through
                                // updateFavorite. The bookmark broadcast tells other receivers to
                                // reload; this adapter's own list is left unchanged.
                                track.setIdFavorite(0);
                                trackStore.updateFavorite(track);

                                context.sendBroadcast(new Intent("a.intent.refresh.bookmark"));

                                Toast.makeText(context, "Remove " + track.getTitle() + " from Favorites successed", Toast.LENGTH_SHORT).show();
                                break;
                            case 2: // add to playlist
                            	// start media dialog
                        		MediaDialogs.showAddToPlaylist(context, track, trackStore);
                                break;
                            case 3: // download ringtone
                                AppUtils.openWebsite(context);
                                break;
                            default:
                                break;
                        }
                        // The dialog is dismissed for every choice, including the default case.
                        dialog.dismiss();
                }
            });
        dialogBuilder.show();
    }// end showFavoriteMenu

    public void showDownloadMenu(final LorbenorTrackObject track, final int position) {
        // The fourth label depends on the status: 4 gives "Download again", 3 gives "Delete file",
        // 2 or 1 gives "Cancel download", and anything else gives "Download". Case 3 branches in
        // the same order, so the label always matches the action taken.
        CharSequence[] items = {"Play", "Remove from Favorite", "Add to Playlists", track.getStatus() == 4? "Download again": track.getStatus() == 3?  "Delete file": track.getStatus() == 2 || track.getStatus() == 1? "Cancel download" : "Download", "Download ringtone", "Cancel"};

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
                                playIntent.putParcelableArrayListExtra("trackLists", tracks);
                                playIntent.putExtra("position", position);
                                // send intent
                                context.sendBroadcast(playIntent);
                                break;
                            case 1: // remove from favorites
                                track.setIdFavorite(0);
                                trackStore.updateFavorite(track);

                                context.sendBroadcast(new Intent("a.intent.refresh.bookmark"));

                                Toast.makeText(context, "Remove " + track.getTitle() + " from Favorites successed", Toast.LENGTH_SHORT).show();
                                break;
                            case 2: // add to playlist
                            	// start media dialog
                        		MediaDialogs.showAddToPlaylist(context, track, trackStore);
                                break;
                            case 3: // download, cancel download or delete file
                                // A failed download returns to status 1 only when the network is
                                // available. Otherwise a toast is shown and the status stays 4.
                                if (track.getStatus() == 4) {
                                    // check network
                                    if(AppUtils.isNetworkAvailable(context)){
                                        track.setStatus(1);
                                        trackStore.updateStatus(track);
                                    }else{
                                        Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                                    }
                                }else if (track.getStatus() == 3) {
                                    // Status 0 is persisted before the file at the copied path is
                                    // deleted. The rebind then hides the status text because
                                    // status 0 matches no display branch.
                                    track.setStatus(0);
                                    trackStore.updateStatus(track);

                                    AppUtils.deleteFile(track.getPath());

                                    notifyDataSetChanged();
                                }else if (track.getStatus() == 2 || track.getStatus() == 1){
                                    track.setStatus(0);
                                    trackStore.updateStatus(track);

                                    // Clears the shared progress so that no other row shows a
                                    // stale percentage after the cancel broadcast.
                                    downloadProgress = 0;

                                    context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
                                    notifyDataSetChanged();
                                }else {
                                    if(AppUtils.isNetworkAvailable(context)){
                                        // A track not yet in the store is inserted with status 1;
                                        // a track already stored only has its status updated.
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

                                // This broadcast is sent after every branch of case 3, including
                                // delete, cancel and the no-network toast paths.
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
    }// end showDownloadMenu
    
    /**
     * Caches a row's child views in the row's tag so that rebinding avoids repeated lookups.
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
     * Each call triggers a rebind, so every row whose stored status is 2 shows the new value.
     */
    public void setDownloadProgress(int value){
        this.downloadProgress = value;

        notifyDataSetChanged();
    }
}
