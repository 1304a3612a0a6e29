/*
 * Lists the tracks returned by TrackStore.getActiveTracks, shows download progress on them and can
 * delete every downloaded file. initViews registers the receiver, sets up the adapter and store,
 * then starts the first load. loadTracks fetches the list in a BackgroundTask and publishes it to
 * the adapter and the tracks field. A "a.intent.startfile.saver" broadcast triggers a quiet reload
 * and progress broadcasts go to the adapter. The clear-all dialog deletes the files, resets each
 * row in the store and reloads.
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
import com.lorbenor.play.musics.adapter.TrackListAdapter;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.ArrayList;

/**
 * List of tracks from TrackStore.getActiveTracks, with a download progress display and a
 * clear-all action.
 */
public class DownloadFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * List delivered by the last finished load. Clicks and deleteDownloadedFiles both read it.
	 */
	private ArrayList<LorbenorTrackObject> tracks = new ArrayList<LorbenorTrackObject>();
	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;
	private TrackListAdapter adapter;
	private TrackStore trackStore;
	private BackgroundTask loadTask;
	/**
	 * Set only in initViews after every view is found. loadTracks does nothing while it is false,
	 * for example when a broadcast arrives right after registerReceivers.
	 */
	private boolean viewReady = false;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		AppUtils.sendPlayBroadcast(activity, pos, tracks);
	}

	@Override
	protected void initViews(View rootView) {
		registerReceivers();
		adapter = new TrackListAdapter(activity);
		trackStore = new TrackStore(activity);
		listView = (ListView) rootView.findViewById(R.id.listview_music);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		emptyText = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		viewReady = true;
		loadTracks(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}

	/**
	 * mode 0 shows the progress bar; any other mode refreshes quietly. tracks keeps the rows shown
	 * until the load finishes.
	 */
	public void loadTracks(final int mode) {
		if (viewReady) {
			// mode 0 shows the progress bar while loading
			if (mode == 0) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (loadTask != null) {
				// Cancelling the previous task keeps a single load in loadTask, so a later reload
				// supersedes an earlier one.
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				ArrayList<LorbenorTrackObject> loaded;

				@Override
				protected void doInBackground() {
					loaded = trackStore.getActiveTracks();
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					// The loaded list becomes both the field and the adapter's data, so click
					// positions match the rows shown.
					tracks = loaded;
					progressBar.setVisibility(View.GONE);
					adapter.setTracks(tracks);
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
		intentFilter.addAction("a.intent.track.current.play");
		intentFilter.addAction("a.intent.startfile.saver");
		intentFilter.addAction("intent.percent.update");
		intentFilter.addAction("intent.savefile.success");
		// Registered on the activity, which is why onDestroy unregisters it there.
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("a.intent.track.current.play")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("a.intent.startfile.saver")) {
				// adapter is null only before initViews has run, so this check also skips the
				// reload while the fragment is being set up.
				if (adapter != null) {
					loadTracks(1);
				}
			} else if (action.equals("intent.percent.update")) {
				if (adapter != null) {
					// A broadcast without a "percent" extra reads as 0, which looks the same as a
					// reset.
					int percent = intent.getIntExtra("percent", 0);
					adapter.setDownloadProgress(percent);
				}
			} else if (action.equals("intent.savefile.success")) {
				if (adapter != null) {
					adapter.setDownloadProgress(0);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions from unregistering, such as a receiver that was never registered, are
			// printed and ignored so destroy finishes.
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showRemoveAllDialog() {
		// An empty list makes this a no-op. The dialog can only be closed with its buttons.
		if (tracks.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getResources().getString(R.string.dialog_remove_all_download) + "?").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The files go first, while the rows still hold their paths.
							deleteDownloadedFiles();
							// This loop walks adapter.getTracks(), not tracks. Each row gets
							// status 0 and an empty path and is written back with markDownloaded.
							for (LorbenorTrackObject item : adapter.getTracks()) {
								item.setStatus(0);
								item.setPath("");
								trackStore.markDownloaded(item);
							}
							// Mode 1 reloads without the progress bar, leaving the old rows
							// visible until the new list arrives.
							loadTracks(1);
							Toast.makeText(activity, "Remove all track from download folder successed!", Toast.LENGTH_SHORT).show();
							// This broadcast also reaches this fragment's own receiver, which
							// calls loadTracks(1) again and so cancels the reload started just
							// above.
							activity.sendBroadcast(new Intent("a.intent.startfile.saver"));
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

	public void deleteDownloadedFiles() {
		// The paths are read now, before anything resets the rows.
		final ArrayList<String> paths = new ArrayList<String>();
		for (LorbenorTrackObject item : tracks) {
			paths.add(item.getPath());
		}
		// Each copied path goes to AppUtils.deleteFile inside the task. An empty tracks list gives
		// no paths and deletes nothing. onFinished only calls the base, so no view changes when
		// deleting ends.
		BackgroundTask task = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				for (String path : paths) {
					AppUtils.deleteFile(path);
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
			}
		};
		task.start();
	}
}
