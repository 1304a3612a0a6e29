/*
 * Shows the favourite tracks in a list and keeps it current through broadcasts. initViews
 * registers the receiver, builds the adapter and store, marks the views ready and starts the first
 * load. loadTracks fetches the list in a BackgroundTask and hands the result to both the adapter
 * and the tracks field, which clicks and the clear-all dialog then read. The receiver reloads on
 * the refresh action; for the other actions it only redraws rows or forwards download progress to
 * the adapter.
 */
package com.lorbenor.play.musics;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.FavoriteTrackListAdapter;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.ArrayList;

/**
 * Favorite tracks, from TrackStore.getFavoriteTracks, with a clear-all action; reloads when
 * "a.intent.refresh.bookmark" is received.
 */
public class BookmarkFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Rows delivered by the last finished load. Clicks and the clear-all dialog both read this
	 * list, so they act on what was last shown, not on what the store holds now.
	 */
	private ArrayList<LorbenorTrackObject> tracks = new ArrayList<LorbenorTrackObject>();
	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;
	private FavoriteTrackListAdapter adapter;
	private TrackStore trackStore;
	private BackgroundTask loadTask;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// The clicked position indexes into tracks and the whole list is sent along. This stays in
		// step with the rows because onFinished gives the adapter and this field the same list.
		AppUtils.sendPlayBroadcast(activity, pos, tracks);
	}

	@Override
	protected void initViews(View rootView) {
		// The receiver is registered before the adapter exists, which is why each receiver branch
		// checks adapter for null. A refresh that arrives this early is dropped, because viewReady
		// is still false.
		registerReceivers();
		adapter = new FavoriteTrackListAdapter(activity);
		trackStore = new TrackStore(activity);
		listView = (ListView) rootView.findViewById(R.id.listview_music);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		emptyText = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		// From here on loadTracks may touch the views; before this it does nothing.
		viewReady = true;
		loadTracks(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}

	private boolean viewReady = false;

	/**
	 * mode 0 shows the progress bar; mode 1 reloads without it. tracks keeps the rows shown until
	 * onFinished runs.
	 */
	public void loadTracks(final int mode) {
		if (viewReady) {
			// mode 0 shows the progress bar while loading
			if (mode == 0) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// Any load still held here is cancelled first, so only the newest task stays in
			// loadTask and a quick second call takes over from the first.
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				ArrayList<LorbenorTrackObject> loaded;

				@Override
				protected void doInBackground() {
					loaded = trackStore.getFavoriteTracks();
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					// The loaded list replaces the field as a whole, so the adapter and tracks
					// refer to the same list.
					tracks = loaded;
					progressBar.setVisibility(View.GONE);
					adapter.setTracks(tracks);
					// Example: zero favourites shows "No track"; three favourites clears that
					// text.
					if (tracks.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No track");
					}
				}
			};
			loadTask.start();
		}
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("a.intent.refresh.bookmark");
		intentFilter.addAction("a.intent.play.started");
		intentFilter.addAction("a.intent.track.current.play");
		intentFilter.addAction("a.intent.startfile.saver");
		intentFilter.addAction("intent.percent.update");
		intentFilter.addAction("intent.savefile.success");
		// Registered on the activity rather than the fragment, so onDestroy has to remove it from
		// there.
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A refresh uses mode 1, so the old rows stay on screen, with no progress bar, until
			// the new list arrives.
			if (action.equals("a.intent.refresh.bookmark")) {
				loadTracks(1);
			} else if (action.equals("a.intent.play.started")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("a.intent.track.current.play")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("a.intent.startfile.saver")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("intent.percent.update")) {
				if (adapter != null) {
					int percent = intent.getIntExtra("percent", 0);
					adapter.setDownloadProgress(percent);
				}
			} else if (action.equals("intent.savefile.success")) {
				if (adapter != null) {
					// Progress goes back to 0 before the redraw, so a finished save no longer
					// shows a percentage.
					adapter.setDownloadProgress(0);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering, such as a receiver that was never registered, is
		// printed and dropped so destroy still completes.
		try {
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showRemoveAllDialog() {
		// With no rows shown nothing happens. setCancelable(false) means only the two buttons
		// close the dialog.
		if (tracks.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getResources().getString(R.string.dialog_remove_all_bookmark) + "?").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Each track's favorite id is set to 0 before updateFavorite. The list is
							// then rebuilt by this fragment's own refresh broadcast, not reloaded
							// directly here.
							for (LorbenorTrackObject item : tracks) {
								item.setIdFavorite(0);
								trackStore.updateFavorite(item);
							}
							activity.sendBroadcast(new Intent("a.intent.refresh.bookmark"));
							Toast.makeText(activity, "Remove all track from Favorites successed", Toast.LENGTH_SHORT).show();
							dialog.cancel();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}

}
