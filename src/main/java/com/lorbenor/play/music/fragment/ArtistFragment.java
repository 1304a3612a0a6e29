/*
 * Lists the device's artists and opens a MediaListFragment with an artist's tracks when one is
 * tapped. initViews wires the list to a PlaylistAdapter, registers the receiver and starts
 * loadArtists, which queries MediaLibrary on a BackgroundTask. Results reach artists, the adapter
 * and the empty-state label together in onFinished. The receiver repaints on a color change and
 * reloads after a deletion. handleBackPressed pops the track list and restores the artist title.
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

import com.lorbenor.play.music.MediaMainActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.adapter.PlaylistAdapter;
import com.lorbenor.play.music.model.ArtistItem;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class ArtistFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private PlaylistAdapter adapter;
	private BackgroundTask loader;
	/**
	 * Starts empty so a tap before the first load finishes indexes an empty list rather than null.
	 */
	private ArrayList<ArtistItem> artists = new ArrayList<ArtistItem>();
	private MediaListFragment detailFragment;
	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;
	private TextView emptyText;
	
	/**
	 * Same handling as the album screen: color change repaints, a successful deletion reloads
	 * artists.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(MediaUtils.changeColorAction)){
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}else if(action.equals(MediaUtils.deleteAudioFileSuccessAction)){
				loadArtists();
			}
			
		}
	};
	
	@Override
	protected void initViews(View rootView) {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.rootFragmentMain);
		adapter = new PlaylistAdapter(hostActivity);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyText = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceiver();
		loadArtists();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}
	private void loadArtists() {
		// A still-running load is cancelled so an older result cannot overwrite a newer one.
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {
			ArrayList<ArtistItem> loaded;

			@Override
			protected void doInBackground() {
				// Fills the task's own list; the fragment's fields and views are changed only in
				// onFinished.
				loaded = MediaLibrary.getArtists(hostActivity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				artists = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setArtists(artists);
				// The label is cleared or set to "No artist" on every load, so it follows the
				// latest result, e.g. after deleting an artist's last track.
				if(artists.size() > 0){
					emptyText.setText("");
				}else{
					emptyText.setText("No artist");
				}
			}
		};
		loader.start();
	}
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(MediaUtils.rootIntentAction);
		filter.addAction(MediaUtils.changeColorAction);
		filter.addAction(MediaUtils.deleteAudioFileSuccessAction);
		hostActivity.registerReceiver(receiver, filter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.unregisterReceiver(receiver);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
		// index is the list row, which matches artists because the adapter was given this same
		// list.
		long itemId = artists.get(index).getId();
		String itemName = artists.get(index).getName();
		detailFragment = new MediaListFragment(MediaUtils.artistLabel, itemId);
		navigator.addFragment(detailFragment, true);
		((MediaMainActivity) hostActivity).setTitle(itemName);
	}

	// returns false when the back press closed the artist's track list
	public boolean handleBackPressed() {
		boolean result = true;
		// Returns false only when the visible track list was popped; otherwise true leaves the
		// back press to the caller.
		if (detailFragment != null && detailFragment.isVisible()) {
			navigator.popFragment();
			((MediaMainActivity) hostActivity).setTitle(MediaUtils.artistLabel);
			result = false;
		}
		return result;
	}
}
