/*
 * Backs a list view of playlist entries held as TrackInfo objects: each row shows cover art loaded
 * by ImageLoader, the owner name, the title and a track count. Callers supply the list through
 * setPlaylists or extend it with addPlaylists, and each change triggers a redraw. Rows reuse their
 * views through a holder kept in the view tag, and the options button is hidden on every bind.
 */
package com.lorbenor.play.musics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.image.ImageLoader;
import com.lorbenor.play.musics.object.TrackInfo;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter {
    private ArrayList<TrackInfo> playlists;
    private Context context;
    private ImageLoader imageLoader;
    LayoutInflater inflater;

    public PlaylistAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        inflater = LayoutInflater.from(context);
    }

    public ArrayList<TrackInfo> getPlaylists() {
        return playlists;
    }

    /**
     * Keeps the given list itself and redraws; until this is called the list is null and getCount
     * reports zero rows.
     */
    public void setPlaylists(ArrayList<TrackInfo> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    /**
     * Appends in place to the list already set, so setPlaylists must have run first.
     */
    public void addPlaylists(ArrayList<TrackInfo> playlists) {
        this.playlists.addAll(playlists);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public Object getItem(int position) {
        return getPlaylists().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_item_playlist, null);
            viewHolder = new PlaylistViewHolder();
            viewHolder.usernameText = ((TextView) convertView.findViewById(R.id.txt_username));
            viewHolder.titleText = ((TextView) convertView.findViewById(R.id.txt_title));
            viewHolder.trackCountText = ((TextView) convertView.findViewById(R.id.txt_track_count));
            viewHolder.coverImage = ((ImageView) convertView.findViewById(R.id.imageview_cover));
            viewHolder.optionsButton = ((ImageView) convertView.findViewById(R.id.imageview_options));
            // The holder rides in the view's tag so recycled rows skip the findViewById calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaylistViewHolder) convertView.getTag();
        }
        TrackInfo playlist = (TrackInfo) getPlaylists().get(position);
        // Cover art is requested on every bind, so a recycled row asks for the new playlist's
        // image rather than keeping the old one.
        this.imageLoader.displayImage(playlist.getArtworkUrl(), viewHolder.coverImage, 0);

        viewHolder.usernameText.setText("" + playlist.getUsername());
        viewHolder.titleText.setText("" + playlist.getTitle());
        // Only counts above one take the plural: 1 gives "1 track", 5 gives "5 tracks".
        if (playlist.getTrackCount() > 1) {
            viewHolder.trackCountText.setText(playlist.getTrackCount() + " tracks");
        } else {
            viewHolder.trackCountText.setText(playlist.getTrackCount() + " track");
        }
        viewHolder.optionsButton.setVisibility(View.GONE);
        return convertView;
    }

    public class PlaylistViewHolder {
        TextView usernameText;
        TextView titleText;
        TextView trackCountText;
        ImageView coverImage;
        ImageView optionsButton;
    }
}
