/*
 * Shows the play history in a list and keeps it current through broadcasts. initViews registers
 * the receiver, creates the adapter and store, marks the views ready and starts the first load.
 * loadTracks fetches the history in a BackgroundTask and hands the result to the adapter and the
 * tracks field. The receiver reloads on "a.intent.refresh.history" and otherwise redraws rows or
 * passes download progress to the adapter. The clear-all dialog resets each row's history id in
 * the store, then asks for that reload by broadcast.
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
import com.lorbenor.play.musics.adapter.TrackAdapter;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.ArrayList;

/**
 * Track list from TrackStore.getHistoryTracks, with a clear-all action; reloads when
 * "a.intent.refresh.history" is received.
 */
public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Rows from the last finished load, read by item clicks and by the clear-all dialog.
	 */
	private ArrayList<LorbenorTrackObject> tracks = new ArrayList<LorbenorTrackObject>();
	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;
	private TrackAdapter adapter;
	private TrackStore trackStore;
	private BackgroundTask loadTask;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// Position and list together select the track to play. They agree with the rows because
		// onFinished gives the adapter this same list.
		AppUtils.sendPlayBroadcast(activity, pos, tracks);
	}

	@Override
	protected void initViews(View rootView) {
		// Registering first means broadcasts can arrive before the adapter exists, hence the null
		// checks in onReceive. A refresh arriving then is ignored because viewReady is still
		// false.
		registerReceivers();
		adapter = new TrackAdapter(activity);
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
	 * loadTracks runs only once this is true, after initViews has found the views it uses.
	 */
	private boolean viewReady = false;

	/**
	 * mode 0 shows the progress bar; other modes reload without it. tracks keeps the rows shown
	 * until onFinished runs.
	 */
	public void loadTracks(final int mode) {
		if (viewReady) {
			// mode 0 shows the progress bar while loading
			if (mode == 0) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// An unfinished earlier load is cancelled, so loadTask always holds the latest
			// request.
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				ArrayList<LorbenorTrackObject> loaded;

				@Override
				protected void doInBackground() {
					loaded = trackStore.getHistoryTracks();
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					// The field is replaced rather than filled, so tracks and the adapter share
					// one list.
					tracks = loaded;
					progressBar.setVisibility(View.GONE);
					adapter.setTracks(tracks);
					// Example: an empty history shows "No track"; five entries clear the text.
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
		// Built with Intent.ACTION_TIME_TICK, so each minute tick also reaches onReceive, where no
		// branch matches it and nothing happens.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		intentFilter.addAction("a.intent.refresh.history");
		intentFilter.addAction("a.intent.play.started");
		intentFilter.addAction("a.intent.track.current.play");
		intentFilter.addAction("a.intent.startfile.saver");
		intentFilter.addAction("intent.percent.update");
		intentFilter.addAction("intent.savefile.success");
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("a.intent.refresh.history")) {
				// Mode 1 refreshes without the progress bar, keeping the current rows until the
				// new list is ready.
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
					// With no "percent" extra the value is 0.
					adapter.setDownloadProgress(percent);
				}
			} else if (action.equals("intent.savefile.success")) {
				if (adapter != null) {
					// Resetting progress to 0 before redrawing clears the percentage left from the
					// finished save.
					adapter.setDownloadProgress(0);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A failure to unregister, such as a receiver that was never registered, is printed and
		// swallowed so onDestroy completes.
		try {
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showRemoveAllDialog() {
		// Does nothing when no rows are shown. Only the buttons can close the dialog.
		if (tracks.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getResources().getString(R.string.dialog_remove_all_history) + "?").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Each track's history id is set to 0 and written back with
							// updateHistory. The list refreshes through this fragment's own
							// receiver.
							for (LorbenorTrackObject item : tracks) {
								item.setIdHistory(0);
								trackStore.updateHistory(item);
							}
							activity.sendBroadcast(new Intent("a.intent.refresh.history"));
							Toast.makeText(activity, "Remove all track from History successed", Toast.LENGTH_SHORT).show();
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
