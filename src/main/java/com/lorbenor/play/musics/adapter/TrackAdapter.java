/*
 * Binds a track list into rows showing artwork, duration, uploader, title, play and like counts,
 * plus a marker for the track id stored as playing in AppPreferences. For each row it reads that
 * track's record from TrackStore and copies the record's path and status onto the row's track.
 * When getSaStatus() is 1 it also shows a label for the download state. The options menu reads the
 * copied status to label and run its download entry, writes changes back to the store and signals
 * the download side by broadcast. setDownloadProgress supplies the percentage for rows that are
 * downloading.
 */
package com.lorbenor.play.musics.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.image.ImageLoader;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.MediaDialogs;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.download.TimeFormatter;
import com.lorbenor.play.music.widget.GifImageView;

import java.util.ArrayList;

/**
 * List adapter for tracks that shows cover, counts, a playing marker and per-track download
 * status, and opens an options menu whose entries depend on settings.getSaStatus().
 */
public class TrackAdapter extends BaseAdapter{

	private ArrayList<LorbenorTrackObject> tracks;
	private ImageLoader imageLoader;
	private Context context;
	LayoutInflater inflater ;
	/**
	 * One value for the whole adapter, not per track, so every row in status 2 shows the same
	 * percentage; 0 means no figure yet and shows "Downloading".
	 */
	private int downloadProgress = 0;
	private TrackStore trackStore;
	private AppPreferences settings;
	public TrackAdapter(Context context){
		this.context = context;
		imageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(this.context);
		trackStore = new TrackStore(context);
		settings = new AppPreferences(context);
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
		// A null list counts as empty, so the view can be attached before setTracks.
		return getTracks() == null ? 0:getTracks().size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		TrackViewHolder holder = null;
		if(convertView == null){
			// Views are looked up once per inflated row and kept in the tag holder for reuse.
			convertView = inflater.inflate(R.layout.layout_item_track, null);
			holder = new TrackViewHolder();
			holder.cacheStatus = (TextView)convertView.findViewById(R.id.txt_scache);
			holder.duration = (TextView)convertView.findViewById(R.id.txt_duration);
			holder.username = (TextView)convertView.findViewById(R.id.txt_username);
			holder.title = (TextView)convertView.findViewById(R.id.txt_title);
			holder.playbackCount = (TextView)convertView.findViewById(R.id.txt_playback_count);
			holder.likeCount = (TextView)convertView.findViewById(R.id.txt_like_count);
			holder.cover = (ImageView)convertView.findViewById(R.id.imageview_cover);
			holder.options = (ImageView)convertView.findViewById(R.id.imageview_options);
			holder.gif = (GifImageView)convertView.findViewById(R.id.img_gif);
			convertView.setTag(holder);
		}else{
			holder = (TrackViewHolder)convertView.getTag();
		}
		final LorbenorTrackObject track = getTracks().get(position);
		imageLoader.displayImage(track.getArtworkUrl(), holder.cover, 0);
		// Prefixing "" turns each value into a String, so a numeric result is shown as text rather
		// than passed to the setText overload that takes a resource id.
		holder.duration.setText("" + TimeFormatter.formatDuration(track.getDuration()));
		holder.username.setText("" + track.getUsername());
		holder.title.setText("" + track.getTitle());
		holder.playbackCount.setText("" + AppUtils.formatCount(track.getPlaybackCount()));
		holder.likeCount.setText("" + AppUtils.formatCount(track.getLikesCount()));
		
		// Visibility is set in both branches because a recycled row keeps the previous track's gif
		// state.
		if(settings.getAudioPlay() == track.getId()) {
			holder.gif.setVisibility(View.VISIBLE);
		}else{
			holder.gif.setVisibility(View.GONE);
		}
		
		// Every branch below copies the store's path and status onto the row's track, including
		// the final fallback, so the menu later sees the stored state. The label is shown only
		// when the record's id matches the row and getSaStatus() is 1; for example, stored status
		// 2 with downloadProgress 40 shows "Download 40%".
		LorbenorTrackObject ti = trackStore.getTrack(track.getId());
		
		// status: 1 waiting, 2 downloading, 3 downloaded, 4 failed
		if(ti.getId() == track.getId() && ti.getStatus() == 3 && settings.getSaStatus() == 1){
			track.setPath(ti.getPath());
			track.setStatus(ti.getStatus());
			holder.cacheStatus.setVisibility(View.VISIBLE);
			holder.cacheStatus.setText("Downloaded");
		}else if(ti.getId() == track.getId() && ti.getStatus() == 2 && settings.getSaStatus() == 1){
			holder.cacheStatus.setVisibility(View.VISIBLE);
			track.setPath(ti.getPath());
			track.setStatus(ti.getStatus());
			if(downloadProgress == 0){
				holder.cacheStatus.setText("Downloading");
			}else{
				holder.cacheStatus.setText("Download " + downloadProgress + "%");
			}
			
		}else if(ti.getId() == track.getId() && ti.getStatus() == 1 && settings.getSaStatus() == 1){
			track.setPath(ti.getPath());
			track.setStatus(ti.getStatus());
			holder.cacheStatus.setVisibility(View.VISIBLE);
			holder.cacheStatus.setText("Waiting");
		}else if(ti.getId() == track.getId() && ti.getStatus() == 4 && settings.getSaStatus() == 1){
			track.setPath(ti.getPath());
			track.setStatus(ti.getStatus());
			holder.cacheStatus.setVisibility(View.VISIBLE);
			holder.cacheStatus.setText("Fail!");
		}
		else{
			track.setPath(ti.getPath());
			track.setStatus(ti.getStatus());
			holder.cacheStatus.setVisibility(View.GONE);
		}
		// Status 0 from getSaStatus() gives the menu without a download entry; any other value
		// gives the one with it.
		holder.options.setOnClickListener(new OnClickListener() {
			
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
	
	public class TrackViewHolder{
		ImageView cover, options;
		TextView duration, username, title, playbackCount, likeCount, cacheStatus;
		GifImageView gif;
	}
	
	
	
	public void showDownloadedMenu(final LorbenorTrackObject track, final int position){
		
		final CharSequence[] items = {"Play","Add to Favorite", "Add to Playlists", "Remove from History","Download ringtone","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemIndex){
				switch (itemIndex){
				case 0:
					Intent intent = new Intent("a.intent.item.clickplay");
					// The whole current list is sent together with the tapped position;
					// putParcelableArrayListExtra requires the track type to be Parcelable.
					intent.putParcelableArrayListExtra("trackLists", tracks);
					intent.putExtra("position", position);
					context.sendBroadcast(intent);
					break;
				case 1:
					MediaDialogs.addToFavorites(context, track);
					break;
				case 2:
					MediaDialogs.showAddToPlaylist(context, track, trackStore);
					break;
				case 3:
					// Removal from history is a store update with the history id set to 0,
					// followed by the refresh-history broadcast; this adapter's own list is left
					// as it is.
					track.setIdHistory(0);
					trackStore.updateHistory(track);

					context.sendBroadcast(new Intent("a.intent.refresh.history"));
					Toast.makeText(context, "Remove "+track.getTitle()+" from History successed", Toast.LENGTH_SHORT).show();
					break;
				case 4:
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
		// The label at index 4 follows the status copied in getView: 4 gives "Download again", 3
		// "Delete file", 1 or 2 "Cancel download", anything else "Download". The case 4 handler
		// below branches on the same values, so the two must stay in step.
		final CharSequence[] items = {"Play","Add to Favorite", "Add to Playlists", "Remove from History",( track.getStatus()==4?"Download again":
			((track.getStatus()==3)?"Delete file":(track.getStatus()==2||track.getStatus()==1)?"Cancel download":"Download")),"Download ringtone","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemIndex){
				switch (itemIndex){
				case 0:
					Intent intent = new Intent("a.intent.item.clickplay");
					intent.putParcelableArrayListExtra("trackLists", tracks);
					intent.putExtra("position", position);
					context.sendBroadcast(intent);
					break;
				case 1:
					MediaDialogs.addToFavorites(context, track);
					break;
				case 2:
					MediaDialogs.showAddToPlaylist(context, track, trackStore);
					break;
				case 3:
					track.setIdHistory(0);
					trackStore.updateHistory(track);
					context.sendBroadcast(new Intent("a.intent.refresh.history"));
					Toast.makeText(context, "Remove "+track.getTitle()+" from History successed", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					// A retry only re-marks a failed track as waiting, status 1; without a network
					// its status stays 4.
					if(track.getStatus() == 4){
						if(AppUtils.isNetworkAvailable(context)){
							track.setStatus(1);					
							trackStore.updateStatus(track);
						}else{
							Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
						}
					}else if(track.getStatus() == 3){
						// Status is reset to 0 in the store before the file at the stored path is
						// deleted, and the redraw then rebuilds the row from the updated record.
						track.setStatus(0);
						trackStore.updateStatus(track);
						AppUtils.deleteFile(track.getPath());
						notifyDataSetChanged();						
					}else if(track.getStatus() == 2 || track.getStatus() == 1){
						// Cancelling also clears the shared progress, so the next download shows
						// "Downloading" instead of an old percentage.
						track.setStatus(0);
						trackStore.updateStatus(track);
						downloadProgress = 0;
						context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
						notifyDataSetChanged();
					}else{
						if(AppUtils.isNetworkAvailable(context)){
							if(trackStore.trackExists(track.getId())){
								track.setStatus(1);
								trackStore.updateStatus(track);
							}else{
								track.setStatus(1);
								trackStore.addTrack(track);
							}
						}else{
							Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
						}
					}
					// Sent after every branch of this case, including delete, cancel and the
					// no-network path.
					context.sendBroadcast(new Intent("a.intent.startfile.saver"));
					break;
				case 5:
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
	

	/**
	 * Each call redraws the whole list, because the one percentage is shared by all downloading
	 * rows.
	 */
	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
		notifyDataSetChanged();
	}
	
}
