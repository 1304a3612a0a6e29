/*
 * Shows saved playlists as rows with a name and a track count, and opens a Rename/Delete dialog
 * from each row's options icon. The list arrives through setPlaylists, and the rename and delete
 * actions are carried out by MediaDialogs.
 */
package com.lorbenor.play.musics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.object.Playlist;
import com.lorbenor.play.musics.download.MediaDialogs;

import java.util.ArrayList;

public class LocalPlaylistAdapter extends BaseAdapter{

	private ArrayList<Playlist> playlists;
	private Context context;
	LayoutInflater inflater;
	

	
	public LocalPlaylistAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}


	/**
	 * @return the playlists
	 */
	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}


	/**
	 * @param playlists the playlists to set
	 */
	public void setPlaylists(ArrayList<Playlist> playlists) {
		this.playlists = playlists;
		this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// A null list counts as empty; getItem and getView assume the list has been set.
		return getPlaylists() == null ? 0:getPlaylists().size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder = null;
		if(convertView == null){
			// Only new rows are inflated; recycled rows get their holder back from the tag.
			convertView = inflater.inflate(R.layout.layout_item_local_playlist, null);
			holder = new PlaylistViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.txt_title);
			holder.trackCount = (TextView)convertView.findViewById(R.id.txt_track_count);
			holder.options = (ImageView)convertView.findViewById(R.id.imageview_options);
			convertView.setTag(holder);
		}else
			holder = (PlaylistViewHolder)convertView.getTag();
		
		final Playlist p = getPlaylists().get(position);
		
		holder.title.setText(""+p.getName());
		
		// The plural is used only above one: 0 gives "0 track", 1 gives "1 track", 2 gives "2
		// tracks".
		if(p.getTrackCount() > 1){
			holder.trackCount.setText(p.getTrackCount()+" tracks");
		}else{
			holder.trackCount.setText(p.getTrackCount()+" track");
		}
		
		// Set again on each bind so a recycled row's icon acts on the playlist it now shows, not
		// the one it held before.
		holder.options.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPlaylistMenu(p, position);
			}
		});
		return convertView;
	}
	
	
	public class PlaylistViewHolder{
		ImageView options;
		TextView title, trackCount;
	}
	
	
	public void showPlaylistMenu(final Playlist playlist, final int position){
		final CharSequence[] items = {"Rename", "Delete","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(playlist.getName());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemIndex){
				// Cases follow the items array: 0 renames, 1 asks to confirm deletion, and 2,
				// Cancel, only dismisses. The adapter's own list is not changed here.
				switch (itemIndex){
				case 0:
					MediaDialogs.renamePlaylist(context, playlist);
					break;
				case 1:
					MediaDialogs.confirmDeletePlaylist(context, playlist);
					break;
				default:break;
				}

				dialog.dismiss();
			}
		});
		builder.show();
	}
}
