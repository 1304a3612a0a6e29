/*
 * Shows the player's playlist in a drag-sort list, where rows are reordered by their drag handle
 * and tapped to play. The list is filled only from broadcasts. A set-data action copies
 * player.getPlaylist() into the adapter, and a current-track action redraws the rows. After a
 * drop, the reordered list is pushed back to the player and the current index is found again by
 * track id.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.DragTrackAdapter;
import com.lorbenor.play.musics.dragdrop.DragSortController;
import com.lorbenor.play.musics.dragdrop.DragSortListView;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.services.LorbenorMusicPlayer;

import java.util.ArrayList;

public class PlayerListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private LorbenorMusicPlayer player;
	private DragSortListView listView;
	private ArrayList<LorbenorTrackObject> tracks;
	private DragTrackAdapter adapter;
	private boolean viewReady = false;

	private DragSortController floatViewManager;

	/**
	 * Keeps the player used by taps, drops and the set-data broadcast. The drop and set-data paths
	 * skip their player calls when it is null.
	 */
	public PlayerListFragment(LorbenorMusicPlayer player) {
		super();
		this.player = player;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row position goes straight to the player, since the adapter holds the player's
		// playlist in the same order.
		player.playAt(position);
	}

	/**
	 * createFloatViewManager reads the option fields declared at the end of the class. Instance
	 * fields are initialised during construction, before any method runs, so those values are in
	 * place here.
	 */
	@Override
	protected void initViews(View viewRootFragment) {
		registerReceivers();
		adapter = new DragTrackAdapter(activity);
		listView = (DragSortListView) viewRootFragment
				.findViewById(R.id.listview);

		floatViewManager = createFloatViewManager(listView);
		listView.setFloatViewManager(floatViewManager);
		listView.setOnTouchListener(floatViewManager);
		listView.setDragEnabled(dragEnabled);
		listView.setDropListener(dropListener);
		listView.setDragScrollProfile(dragScrollProfile);
		listView.setRemoveListener(removeListener);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		viewReady = true;
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String playlistId = intent.getAction();

			if (playlistId.equals("a.intent.set.data.listview.player")) {
				if (player != null) {
					tracks = player.getPlaylist();
					adapter.setTracks(tracks);
				}
			} else if (playlistId.equals("a.intent.track.current.play")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

		}

	};

	@Override
	protected int getLayoutId() {
		return R.layout.layout_player_main_fragment;
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("a.intent.set.data.listview.player");
		intentFilter.addAction("a.intent.track.current.play");
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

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
	 * Equal from and to positions do nothing. The current track is found again by its id in the
	 * new order rather than kept as an index, because a move can shift its position.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				DragTrackAdapter adapter = PlayerListFragment.this.adapter;
				adapter.moveTrack(from, to);

				if (player != null) {
					player.setPlaylistSilently(adapter.getTracks());
					player.setCurrentIndex(adapter.indexOfTrackId(player
							.getCurrentTrack().getId()));
				}
			}
		}
	};

	/**
	 * Looks up the track at position which and removes it from the adapter.
	 */
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			DragTrackAdapter adapter = PlayerListFragment.this.adapter;
			adapter.removeTrack(adapter.getTrack(which));
		}
	};

	/**
	 * Below 80% the speed is 10 times frac, so frac 0.5 gives 5.0. Above 80% it is the row count
	 * times 1000, so 20 rows give 20000 and an empty list gives 0.
	 */
	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float frac, long duration) {
			float factor;

			// Slow linear speed up to 80% of the page, then a steep jump
			if (frac > 0.8f) {
				factor = adapter.getCount() / (0.001f);
			} else {
				factor = 10.0f * frac;
			}
			return factor;
		}
	};

	/**
	 * Builds the controller that serves as both the float view manager and the touch listener.
	 * Dragging starts from the drag_handle view, and removal is tied to click_remove and the fling
	 * mode.
	 */
	public DragSortController createFloatViewManager(DragSortListView view) {
		DragSortController controller = new DragSortController(view);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragInitMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}

	public int dragInitMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;

	public int removeMode = DragSortController.FLING_REMOVE;

	public boolean sortEnabled = true;

	public boolean dragEnabled = true;

}
