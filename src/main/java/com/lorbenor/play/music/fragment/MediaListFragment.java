/*
 * Lists the tracks of one album, artist, genre or playlist, chosen by the listType label and
 * itemId given to the constructor. loadTracks runs on a BackgroundTask and picks the MediaLibrary
 * query by matching listType against the MediaUtils labels; a label that matches none yields an
 * empty list and the "No track" text. Tapping a row plays the whole list from that row. The
 * receiver repaints rows on a color change or when playback state changes, and reloads after an
 * audio file is deleted.
 */
package com.lorbenor.play.music.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.adapter.MusicEntryAdapter;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

/**
 * Suppresses Android lint's ValidFragment check, which flags the two-argument constructor.
 */
@SuppressLint("ValidFragment")
public class MediaListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private MusicEntryAdapter adapter;
	private ListView listView;
	private ArrayList<MediaMusicEntry> tracks = new ArrayList<MediaMusicEntry>();
	private BackgroundTask loader;
	/**
	 * Defaults are replaced by the constructor; an empty listType matches no label in loadTracks.
	 */
	private long itemId = 0;
	private String listType = "";
	private ProgressBar progressBar;
	private TextView emptyText;

	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.audioIsPlayingAction)) {
				// Repaints rows when playback starts, so the adapter can redraw its row state.
				adapter.notifyDataSetChanged();
			}else if(action.equals(MediaUtils.deleteAudioFileSuccessAction)){
				// Reloads with the same listType and itemId, so a deleted track drops out of the
				// list.
				loadTracks();
			}

		}
	};

	@Override
	protected void initViews(View rootView) {
		adapter = new MusicEntryAdapter(hostActivity);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyText = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceiver();
		loadTracks();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}

	@SuppressLint("ValidFragment")
	public MediaListFragment(String listType, long itemId) {
		this.itemId = itemId;
		this.listType = listType;
	}

	private void loadTracks() {
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {
			// Starts empty so an unmatched listType leaves an empty list, not null, for
			// onFinished.
			ArrayList<MediaMusicEntry> loaded = new ArrayList<MediaMusicEntry>();

			@Override
			protected void doInBackground() {
				// The labels are compared in order, and at most one query runs per load.
				if (listType.equals(MediaUtils.albumLabel)) {
					loaded = MediaLibrary.getAlbumTracks(hostActivity, itemId);
				} else if (listType.equals(MediaUtils.artistLabel)) {
					loaded = MediaLibrary.getArtistTracks(hostActivity, itemId);
				} else if (listType.equals(MediaUtils.genreLabel)) {
					loaded = MediaLibrary.getGenreTracks(hostActivity, itemId);
				} else if (listType.equals(MediaUtils.playlistLabel)) {
					loaded = MediaLibrary.getPlaylistTracks(hostActivity, itemId);
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				tracks = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setEntries(tracks);
				// The label is reset on every load, e.g. a playlist whose last track was deleted
				// switches to "No track".
				if(tracks.size() > 0){
					emptyText.setText("");
				}else{
					emptyText.setText("No track");
				}
			}
		};
		loader.start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Ignores taps while tracks is still empty before the first load finishes.
		if (tracks.size() > 0) {
			// Passes the whole list with the tapped index, so playback starts at that track and
			// the rest of the list follows.
			MediaUtils.playFromList(getActivity(), tracks, index);
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(MediaUtils.rootIntentAction);
		filter.addAction(MediaUtils.changeColorAction);
		filter.addAction(MediaUtils.deleteAudioFileSuccessAction);
		filter.addAction(MediaUtils.audioIsPlayingAction);
		hostActivity.registerReceiver(receiver, filter);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.unregisterReceiver(receiver);
	}

}
