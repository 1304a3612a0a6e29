/*
 * Lists saved playlists, loaded in the background from PlaylistManager, and opens a track list
 * fragment for the tapped one. Opening a playlist hides the menu items, locks the drawer, sets
 * backLocked and shows the playlist name as the title. handleBack undoes these steps and pops the
 * back stack. A refresh broadcast reloads the list without showing the spinner.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.LocalPlaylistAdapter;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.Playlist;
import com.lorbenor.play.musics.object.PlaylistManager;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private LocalPlaylistAdapter adapter;
	private FragmentTransactionHelper fragmentSwitcher;

	// Starts empty, so a call before the views are ready leaves an empty list instead of null.
	private ArrayList<Playlist> playlists = new ArrayList<Playlist>();

	private ListView listView;
	private TextView emptyText;

	private ProgressBar progressBar;

	private PlaylistManager playlistRepository;
	private BackgroundTask loadTask;
	/**
	 * The last track list opened. Its visibility decides both whether a tap opens a new one and
	 * whether back is consumed.
	 */
	private TrackListFragment subFragment;
	private boolean viewReady = false;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// While a track list is visible, a repeated tap adds no second fragment.
		if (subFragment == null || !subFragment.isVisible()) {

			Playlist s = playlists.get(position);

			subFragment = new TrackListFragment(s.getPlaylistId());

			fragmentSwitcher.addFragment(subFragment, true);

			((LorbenorMainActivity) getActivity()).setVisibleMenuItems(new Integer[0]);
			((LorbenorMainActivity) getActivity()).lockDrawer();
			((LorbenorMainActivity) activity).backLocked = true;

			((LorbenorMainActivity) activity).setTitle(s.getName());
		}

	}

	@Override
	protected void initViews(View viewRootFragment) {
		registerReceivers();
		adapter = new LocalPlaylistAdapter(activity);

		playlistRepository = new PlaylistManager(activity);

		fragmentSwitcher = new FragmentTransactionHelper(getActivity(),
				R.id.rootFragmentMain);

		listView = (ListView) viewRootFragment
				.findViewById(R.id.listview_music);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		emptyText = (TextView) viewRootFragment.findViewById(R.id.txt_noresult);
		emptyText.setText("");

		progressBar = (ProgressBar) viewRootFragment
				.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		// loadPlaylists does nothing until this flag is set, so the list loads here once the
		// views exist.
		viewReady = true;
		loadPlaylists(0);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}

	/**
	 * type 0 shows the spinner; any other value reloads quietly. An earlier task is cancelled
	 * before the new one starts. The loaded list replaces playlists, and the empty text reads "No
	 * playlist" when there are no items.
	 */
	public void loadPlaylists(int type) {

		if (!viewReady) {
			return;
		}

		if (type == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}

		if (loadTask != null)
			loadTask.cancel();

		loadTask = new BackgroundTask(activity) {
			ArrayList<Playlist> loaded;

			@Override
			protected void doInBackground() {

				// Only the repository read happens in this step; the fields and views are set in
				// onFinished.
				loaded = playlistRepository.getAllPlaylists();
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				playlists = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setPlaylists(playlists);

				if (playlists.size() > 0)
					emptyText.setText("");
				else
					emptyText.setText("No playlist");
			}
		};
		loadTask.start();
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String playlistId = intent.getAction();

			// A refresh reloads quietly with type 1.
			if (playlistId.equals("a.intent.refresh.playlist")) {
				loadPlaylists(1);
			}

		}

	};

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("a.intent.refresh.playlist");
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	/**
	 * Unregistering is guarded because it throws if the receiver is not registered.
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

	/**
	 * Returns false after closing an open track list, which also restores the actionNew item, the
	 * drawer and the title. It returns true when no track list is showing.
	 */
	public boolean handleBack() {

		// check if inside playlist
		if (subFragment != null && subFragment.isVisible()) {
			((LorbenorMainActivity) activity).setVisibleMenuItems(new Integer[] { R.id.actionNew });
			((LorbenorMainActivity) activity).unlockDrawer();
			((LorbenorMainActivity) activity).setTitle("Playlists");
			((LorbenorMainActivity) activity).backLocked = false;
			fragmentSwitcher.popBackStack();

			return false;
		}

		// let the caller handle the back key

		return true;
	}
}
