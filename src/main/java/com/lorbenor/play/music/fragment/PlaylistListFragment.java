/*
 * Lists the playlists from MediaLibrary and opens a TrackListFragment for the one tapped.
 * initViews sets up the list and registers the receiver, then calls loadPlaylists, whose
 * BackgroundTask fetches in the background and hands the result to playlists and the adapter in
 * onFinished. A tap pushes the track list onto the back stack, sets the title to the playlist name
 * and calls refreshProgress on the host MediaMainActivity, and handleBack undoes the push. The
 * receiver redraws rows on a color change and reloads on reloadPlaylistNewAction.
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
import com.lorbenor.play.music.adapter.PlaylistAdapter2;
import com.lorbenor.play.music.model.Playlist;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class PlaylistListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private PlaylistAdapter2 adapter;
	private TextView emptyView;
	private ProgressBar progressBar;
	private BackgroundTask loader;
	/**
	 * The same list the adapter holds after a load, so onItemClick indexes it by the tapped
	 * position; it is empty until the first load finishes.
	 */
	private ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	private FragmentTransactionHelper fragmentHelper;
	private TrackListFragment trackFragment;
	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}

	@Override
	protected void initViews(View rootView) {
		// Track lists are added to R.id.rootFragmentMain, not inside this fragment's view.
		fragmentHelper = new FragmentTransactionHelper(getActivity(),
				R.id.rootFragmentMain);
		adapter = new PlaylistAdapter2(hostActivity);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyView = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyView.setText("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceiver();
		loadPlaylists();
	}

	/**
	 * Any earlier load is cancelled first; playlists keeps the rows shown until the new load
	 * finishes.
	 */
	private void loadPlaylists() {
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {
			// Each task keeps its own result, so playlists changes only in onFinished.
			ArrayList<Playlist> loaded;

			@Override
			protected void doInBackground() {
				loaded = MediaLibrary.getPlaylists(hostActivity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				playlists = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setItems(playlists);
				// An empty result shows "No playlist", and any other result clears the message.
				if (playlists.size() > 0)
					emptyView.setText("");
				else
					emptyView.setText("No playlist");
			}

		};
		loader.start();
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		long id = playlists.get(pos).getId();
		String name = playlists.get(pos).getName();
		// The track list gets only the playlist id and loads its tracks itself.
		trackFragment = new TrackListFragment(id);
		fragmentHelper.addFragment(trackFragment, true);
		((MediaMainActivity)hostActivity).setTitle(name);
		((MediaMainActivity)hostActivity).refreshProgress();
	}

	/**
	 * After popping the track list, it restores the playlist title. Returns false when it handled
	 * back, true otherwise.
	 */
	public boolean handleBack() {
		if (trackFragment != null && trackFragment.isVisible()) {
			fragmentHelper.popFragment();
			((MediaMainActivity) hostActivity)
					.setTitle(MediaUtils.playlistLabel);
			return false;
		} else {
			return true;
		}

	}
	/**
	 * A color change only redraws the rows, while reloadPlaylistNewAction refetches the whole
	 * playlist list.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action
					.equals(MediaUtils.reloadPlaylistNewAction)) {
				loadPlaylists();
			}
		}
	};

	private void registerReceiver() {
		IntentFilter i = new IntentFilter(MediaUtils.rootIntentAction);
		i.addAction(MediaUtils.changeColorAction);
		i.addAction(MediaUtils.reloadPlaylistNewAction);
		hostActivity.registerReceiver(receiver, i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		hostActivity.unregisterReceiver(receiver);
	}
}
