/*
 * Lists every track from MediaLibrary and plays the whole list from a tapped row. initViews wires
 * the list to a MusicEntryAdapter, registers the receiver and starts loadTracks. Unlike the other
 * list screens, the background task assigns the tracks field directly, and onFinished passes it to
 * the adapter and sets the empty text. The receiver repaints rows on a color change or when
 * playback state changes, and reloads after a deletion; getTracks exposes the current list.
 */
package com.lorbenor.play.music.fragment;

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

public class TrackFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Null until initViews calls loadTracks, then an empty list until the load finishes, then the
	 * loaded list.
	 */
	private ArrayList<MediaMusicEntry> tracks;
	private BackgroundTask loader;
	private MusicEntryAdapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView emptyText;
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(MediaUtils.changeColorAction)){
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}else if(action.equals(MediaUtils.deleteAudioFileSuccessAction)){
				loadTracks();
			}else if(action.equals(MediaUtils.audioIsPlayingAction)){
				adapter.notifyDataSetChanged();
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
	private void loadTracks() {
		// Reset first, so a tap during a load sees size 0 and is ignored.
		tracks = new ArrayList<MediaMusicEntry>();
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {
			@Override
			protected void doInBackground() {
				// The field itself is replaced here on the background thread; onFinished reads it
				// afterwards.
				tracks = MediaLibrary.getAllTracks(hostActivity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);
				adapter.setEntries(tracks);
				// The label is reset on each load, so it shows "No track" only for the latest
				// empty result.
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
		// Guards taps before the first load has filled tracks.
		if (tracks.size() > 0) {
			MediaUtils.playFromList(getActivity(), tracks, index);
		}
	}
	
	private void registerReceiver(){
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
	
	/**
	 * Returns the live field, which may be null before initViews or the empty placeholder while a
	 * load runs.
	 */
	public ArrayList<MediaMusicEntry> getTracks(){
		return tracks;
	}
}
