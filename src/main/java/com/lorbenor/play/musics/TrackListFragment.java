/*
 * Lists the tracks of one playlist, loaded in the background from TrackStore by playlist id. A tap
 * sends a play broadcast with the tapped position and the whole list. Broadcasts reload the list,
 * redraw the rows for the current track and for started or finished saves, and pass download
 * progress to the adapter. The playlist id comes from the constructor or, after recreation, from
 * the arguments.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.TrackAdapter2;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.ArrayList;

public class TrackListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private TrackAdapter2 adapter;

	private ListView trackListView;
	private TextView emptyText;
	private ProgressBar progressBar;

	private BackgroundTask loadTask;
	private boolean viewReady = false;

	private ArrayList<LorbenorTrackObject> tracks;
	private TrackStore trackStore;

	/**
	 * Stays 0 when neither the constructor nor the arguments supply an id.
	 */
	private int playlistId = 0;

	/**
	 * A no-argument constructor lets the framework recreate the fragment; initViews then reads
	 * playlistId from the arguments.
	 */
	public TrackListFragment() {
	}

	public TrackListFragment(int playlistId) {
		this.playlistId = playlistId;
		// Kept in the arguments too, so a fragment the system recreates lists the same playlist.
		Bundle arguments = new Bundle();
		arguments.putInt("playlistId", playlistId);
		setArguments(arguments);
	}

	/**
	 * The id is read from the arguments before the first load. Receivers are registered after that
	 * load starts, so a refresh sent before then is not received.
	 */
	@Override
	protected void initViews(View viewRootFragment) {

		adapter = new TrackAdapter2(activity);
		trackStore = new TrackStore(activity);

		trackListView = (ListView) viewRootFragment
				.findViewById(R.id.listview_music);
		trackListView.setOnItemClickListener(this);
		trackListView.setAdapter(adapter);

		emptyText = (TextView) viewRootFragment.findViewById(R.id.txt_noresult);
		emptyText.setText("");

		progressBar = (ProgressBar) viewRootFragment
				.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		viewReady = true;

		if (getArguments() != null) {
			playlistId = getArguments().getInt("playlistId");
		}
		loadTracks(0, playlistId);

		registerReceivers();
	}

	/**
	 * type 0 shows the spinner; other values reload quietly. The adapter first gets a new empty
	 * list, so the old rows disappear while loading. A running load is cancelled before the new
	 * one starts.
	 */
	public void loadTracks(int type, final int listId) {
		if (!viewReady)
			return;

		if (type == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
		emptyText.setText("");

		if (loadTask != null)
			loadTask.cancel();

		tracks = new ArrayList<LorbenorTrackObject>();
		adapter.setTracks(tracks);

		loadTask = new BackgroundTask(activity) {
			ArrayList<LorbenorTrackObject> loaded;

			@Override
			protected void doInBackground() {
				// Runs in the background into the task's own list; onFinished then puts it in
				// the field and shows it.
				loaded = trackStore.getTracksByPlaylist(listId);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				tracks = loaded;
				adapter.setTracks(tracks);
				progressBar.setVisibility(View.GONE);
				if (tracks.size() > 0)
					emptyText.setText("");
				else
					emptyText.setText("No track");
			}
		};
		loadTask.start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {

		// position indexes tracks, the list the adapter shows; that list is empty until a load
		// finishes.
		AppUtils.sendPlayBroadcast(activity, position, tracks);

	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("a.intent.track.current.play");
		intentFilter.addAction("a.intent.refresh.playlist");
		intentFilter.addAction("a.intent.startfile.saver");
		intentFilter.addAction("intent.percent.update");
		intentFilter.addAction("intent.savefile.success");
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("a.intent.refresh.playlist")) {
				loadTracks(1, playlistId);
			} else if (action.equals("a.intent.startfile.saver")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals("intent.percent.update")) {

				if (adapter != null) {
					// A missing percent extra reads as 0.
					int percent = intent.getIntExtra("percent", 0);

					adapter.setDownloadProgress(percent);

				}
			} else if (action.equals("intent.savefile.success")) {

				if (adapter != null) {

					// A finished save sets the progress back to 0 and redraws the rows.
					adapter.setDownloadProgress(0);

					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("a.intent.track.current.play")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

		}

	};

	/**
	 * Unregistering is guarded because it throws if registerReceivers never ran.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
