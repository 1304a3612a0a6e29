/*
 * Backs a reorderable list of tracks: the owner passes a list to setTracks, and getView draws each
 * row with cover, title and uploader, marking the track whose id equals settings.getAudioPlay().
 * removeTrack and moveTrack edit that same list in place and refresh the view, and indexOfTrackId
 * maps an id back to a row index. Tapping a row's spinner area opens one of two option dialogs,
 * chosen by settings.getSaStatus(). The actions in those dialogs go through MediaDialogs, AppUtils
 * and the adapter's TrackStore.
 */
package com.lorbenor.play.musics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.image.ImageLoader;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.MediaDialogs;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.music.widget.GifImageView;

import java.util.ArrayList;

public class DragTrackAdapter extends BaseAdapter{

	/**
	 * Stored by reference as passed to setTracks, so removeTrack and moveTrack also change the
	 * caller's list; it is null until setTracks is called.
	 */
	private ArrayList<LorbenorTrackObject> tracks;
	private ImageLoader imageLoader;
	LayoutInflater inflater;
	private Context context;
	private AppPreferences settings;
	/**
	 * A single store instance serves both menus, for the queue check, the existence check and the
	 * insert or status update.
	 */
	private TrackStore trackStore;

	public DragTrackAdapter(Context context){
		this.context = context;
		imageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(this.context);
		settings = new AppPreferences(context);
		trackStore = new TrackStore(context);
	}
	
	
	/**
	 * @return the tracks
	 */
	public ArrayList<LorbenorTrackObject> getTracks() {
		return tracks;
	}


	/**
	 * @param tracks the tracks to set
	 */
	public void setTracks(ArrayList<LorbenorTrackObject> tracks) {
		this.tracks = tracks;
		this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// A null list counts as empty so the view can be attached before setTracks; getTrack,
		// getView, moveTrack's callers and indexOfTrackId expect a list to be set.
		return getTracks() == null ? 0:getTracks().size();
	}

	@Override
	public Object getItem(int position) {
		return getTrack(position);
	}
	
	public LorbenorTrackObject getTrack(int i){
		return getTracks().get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DragTrackViewHolder holder = null;
		if(convertView == null){
			// Inflation and view lookup happen only for new rows; recycled rows get their holder
			// back from the tag set here.
			convertView = inflater.inflate(R.layout.layout_item_drag_track, null);
			holder = new DragTrackViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.txt_title);
			holder.username = (TextView)convertView.findViewById(R.id.txt_username);
			holder.cover = (ImageView)convertView.findViewById(R.id.img_cover);
			holder.gif = (GifImageView)convertView.findViewById(R.id.img_gif);
			holder.spinnerLayout = (RelativeLayout)convertView.findViewById(R.id.layout_spinner);
			convertView.setTag(holder);
		}else{
			holder = (DragTrackViewHolder)convertView.getTag();
		}
		final LorbenorTrackObject track = getTracks().get(position);
		imageLoader.displayImage(track.getArtworkUrl(), holder.cover, 0);
		holder.title.setText("" + track.getTitle());
		holder.username.setText("" + track.getUsername());

		// Both branches set the gif and both text colours because recycled rows keep whatever the
		// previous track left; without the else a row could stay red after scrolling.
		if(settings.getAudioPlay() == track.getId()) {
			holder.gif.setVisibility(View.VISIBLE);
			holder.title.setTextColor(Color.RED);
			holder.username.setTextColor(Color.RED);
		}else{
			holder.gif.setVisibility(View.GONE);
			holder.title.setTextColor(Color.WHITE);
			holder.username.setTextColor(Color.GRAY);
		}
		// The listener is replaced on every bind so the captured track and position match the row
		// now shown; status 0 opens the menu without a Download entry, any other value the one
		// with it.
		holder.spinnerLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(settings.getSaStatus() == 0)
					showDownloadedMenu(track, position);
				else
					showDownloadMenu(track, position);				
			}
		});
		return convertView;
	}
	public class DragTrackViewHolder{
		TextView title, username;
		ImageView cover;
		GifImageView gif;
		RelativeLayout spinnerLayout;
	}
	
	public void removeTrack(LorbenorTrackObject t){
		tracks.remove(t);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes by object and then reinserts at to, so to is an index into the shortened list:
	 * moving from 0 to 2 in [A,B,C,D] gives [B,C,D] and then [B,C,A,D]. Both indexes must be in
	 * range.
	 */
	public void moveTrack(int from, int to){
		if(tracks!=null&&tracks.size()>0){
			LorbenorTrackObject s = tracks.get(from);
			tracks.remove(s);
			tracks.add(to, s);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Linear scan by id; a miss also returns 0, so the result alone does not tell a miss from a
	 * match in the first row.
	 */
	public int indexOfTrackId(long id){
		for(int i=0; i < getTracks().size(); i++){
			if(getTracks().get(i).getId() == id)
				return i;
		}
		return 0;
	}

	
	public void showDownloadedMenu(final LorbenorTrackObject track, final int position){
		
		final CharSequence[] items = {"Add to Favorite", "Add to Playlists", "Download ringtone","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		// Cases follow the order of the items array, so reordering the labels needs the cases
		// renumbered; index 3, Cancel, falls to default and only dismisses.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemIndex){
				switch (itemIndex){
				case 0:
					MediaDialogs.addToFavorites(context, track);
					break;
				case 1:
					MediaDialogs.showAddToPlaylist(context, track, trackStore);
					break;
				case 2:
					AppUtils.openWebsite(context);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public void showDownloadMenu(final LorbenorTrackObject track, final int position){
		final CharSequence[] items = {"Add to Favorite", "Add to Playlists", "Download","Download ringtone","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemIndex){
				switch (itemIndex){
				case 0:
					MediaDialogs.addToFavorites(context, track);
					break;
				case 1:
					MediaDialogs.showAddToPlaylist(context, track, trackStore);
					break;
				case 2:
					// A track already active in the store's queue is not queued twice. Otherwise,
					// with a network, it is marked status 1 and saved, updating an existing record
					// or inserting a new one, then the start broadcast is sent; without a network
					// nothing is stored or sent.
					if(trackStore.isActiveTrack(track.getId())){
						Toast.makeText(context, track.getTitle()+" is existed in download queue!",Toast.LENGTH_SHORT).show();
					}else{
						if(AppUtils.isNetworkAvailable(context) ){
							if(trackStore.trackExists(track.getId())){
								track.setStatus(1);
								trackStore.updateStatus(track);
							}else{
								track.setStatus(1);
								trackStore.addTrack(track);
							}
							notifyDataSetChanged();
							context.sendBroadcast(new Intent("a.intent.startfile.saver"));
						}else{
							Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 3:
					AppUtils.openWebsite(context);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
