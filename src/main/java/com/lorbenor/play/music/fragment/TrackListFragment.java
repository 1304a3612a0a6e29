/*
 * Shows the tracks of one playlist, chosen by the id given to the constructor, and plays the list
 * starting from the tapped track. loadTracks fetches from MediaLibrary in a BackgroundTask and
 * passes the result, with the id, to PlaylistEntryAdapter. The receiver redraws rows on color or
 * playing broadcasts, and reloads after a file is deleted or removed from the playlist.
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
import com.lorbenor.play.music.adapter.PlaylistEntryAdapter;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class TrackListFragment extends BaseListFragment implements
	AdapterView.OnItemClickListener {

	private ListView listView;
	private PlaylistEntryAdapter adapter;
	private TextView emptyView;
	private ProgressBar progressBar;
	private BackgroundTask loader;
	/**
	 * The playlist id from the constructor; it is 0 until set.
	 */
	private long entityId = 0;
	private ArrayList<MediaMusicEntry> songs;

	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}

	@Override
	protected void initViews(View rootView) {
		adapter = new PlaylistEntryAdapter(hostActivity);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyView = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyView.setText("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceiver();
		loadTracks();
	}

	/**
	 * The id comes in through a constructor rather than the arguments, which the ValidFragment
	 * lint check flags; the annotation silences it.
	 */
	@SuppressLint("ValidFragment")
	public TrackListFragment(long entityId) {
		this.entityId = entityId;
	}

	private void loadTracks() {
		// songs is emptied before loading, so a tap during a reload finds no entries and plays
		// nothing.
		songs = new ArrayList<MediaMusicEntry>();
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {

			@Override
			protected void doInBackground() {
				// Assigned on the worker thread and read in onFinished.
				songs = MediaLibrary.getPlaylistTracks(hostActivity, entityId);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);
				// The adapter gets the playlist id along with the entries.
				adapter.setEntries(songs,entityId);
				if (songs.size() > 0)
					emptyView.setText("");
				else
					emptyView.setText("No track");
			}

		};
		loader.start();
	}

	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		// pos indexes songs, the same list given to the adapter, and serves as the start position.
		if (songs.size() > 0)
			MediaUtils.playFromList(getActivity(), songs, pos);
	}
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.audioIsPlayingAction)) {
				// A playing broadcast redraws the rows without refetching.
				adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.deleteAudioFileSuccessAction)) {
				// A deleted file or a removal from the playlist changes the track set, so both
				// refetch it.
				loadTracks();
			}else if(action.equals(MediaUtils.audioRemoveFromPlaylistSuccessAction)){
				loadTracks();
			}

		}
	};

	private void registerReceiver() {
		IntentFilter i = new IntentFilter(MediaUtils.rootIntentAction);
		i.addAction(MediaUtils.changeColorAction);
		i.addAction(MediaUtils.deleteAudioFileSuccessAction);
		i.addAction(MediaUtils.audioIsPlayingAction);
		i.addAction(MediaUtils.audioRemoveFromPlaylistSuccessAction);
		hostActivity.registerReceiver(receiver, i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		hostActivity.unregisterReceiver(receiver);
	}
}
