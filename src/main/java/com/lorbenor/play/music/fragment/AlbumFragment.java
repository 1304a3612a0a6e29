/*
 * Shows the device's albums in a grid and opens a MediaListFragment with an album's tracks when
 * one is tapped. initViews wires the grid to an AlbumAdapter, registers the broadcast receiver and
 * starts the first load. loadAlbums queries MediaLibrary on a BackgroundTask and hands the result
 * to albums and the adapter only in onFinished, so both hold the same list. The receiver repaints
 * rows on a color change and reloads after an audio file is deleted. handleBackPressed pops the
 * track list and restores the title, and onDestroy unregisters the receiver registered in
 * initViews.
 */
package com.lorbenor.play.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lorbenor.play.music.MediaMainActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.adapter.AlbumAdapter;
import com.lorbenor.play.music.model.AlbumEntry;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class AlbumFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private GridView albumGrid;
	private AlbumAdapter adapter;
	BackgroundTask loader;
	// Starts empty so a click before the first load finishes indexes an empty list rather than null.
	private ArrayList<AlbumEntry> albums = new ArrayList<AlbumEntry>();
	private MediaListFragment detailFragment;
	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;

	/**
	 * Repaints rows on a color change and reloads the whole album list when an audio file was
	 * deleted, since its album may now be gone or smaller.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(MediaUtils.changeColorAction)){
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}else if(action.equals(MediaUtils.deleteAudioFileSuccessAction)){
				loadAlbums();
			}

		}
	};
	@Override
	protected void initViews(View rootView) {

		navigator = new FragmentTransactionHelper(getActivity(), R.id.rootFragmentMain);
		albumGrid = (GridView) rootView.findViewById(R.id.gridview);
		albumGrid.setOnItemClickListener(this);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		adapter = new AlbumAdapter(hostActivity);
		albumGrid.setAdapter(adapter);
		// Registered before the first load, so a deletion broadcast during that load starts a new
		// load that cancels this one.
		registerReceiver();
		loadAlbums();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.album_fragment;
	}
	private void loadAlbums() {
		// Cancels a still-running load so two tasks don't race to overwrite albums.
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {
			ArrayList<AlbumEntry> loaded;

			@Override
			protected void doInBackground() {
				// Loads into the task's own list; albums and the adapter only change in onFinished.
				loaded = MediaLibrary.getAlbums(hostActivity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				albums = loaded;
				adapter.setAlbums(albums);
				progressBar.setVisibility(View.GONE);
			}
		};
		loader.start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {

		// index is the grid position, which matches albums because onFinished gives the adapter
		// this same list.
		long itemId = albums.get(index).getId();
		String itemName = albums.get(index).getName();
		detailFragment = new MediaListFragment(MediaUtils.albumLabel, itemId);
		navigator.addFragment(detailFragment, true);
		((MediaMainActivity) hostActivity).setTitle(itemName);
	}

	// returns false when the back press closed the album's track list
	public boolean handleBackPressed() {
		boolean result = true;
		// isVisible guards the case where the track list was opened earlier but is no longer on
		// screen; then the press is left to the caller and true is returned.
		if (detailFragment != null && detailFragment.isVisible()) {
			navigator.popFragment();
			((MediaMainActivity) hostActivity).setTitle(MediaUtils.albumLabel);
			result = false;
			Log.e("AlbumFragment", "isBackStack()----> KEY_ALBUM: ");
		}
		return result;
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
		// Relies on initViews having registered the receiver; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		hostActivity.unregisterReceiver(receiver);
	}
}
