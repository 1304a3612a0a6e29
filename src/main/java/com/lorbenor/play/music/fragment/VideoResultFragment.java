/*
 * Shows video search results handed in through the constructor, narrows them as the search text
 * changes, and opens the video player on a tap. The entries wait in a field until initViews builds
 * the adapter and gives them to it. A tap broadcasts the play-video action and starts the player
 * activity with the adapter's list and the tapped index. A receiver registered in initViews and
 * removed in onDestroy redraws the rows on color and audio-playing broadcasts.
 */
package com.lorbenor.play.music.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.MediaVideoPlayerActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.adapter.VideoAdapter;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class VideoResultFragment extends BaseListFragment implements OnItemClickListener {

	/**
	 * Null until initViews runs, which is why filterEntries and the color branch of the receiver
	 * check it first.
	 */
	private VideoAdapter adapter;

	private ListView listView;

	private ProgressBar progressBar;

	private TextView noResultText;

	/**
	 * Holds the caller's list itself, not a copy, until initViews gives it to the adapter.
	 */
	private ArrayList<MediaMusicEntry> entries;

	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}

	@Override
	protected void initViews(View root) {
		adapter = new VideoAdapter(hostActivity);
		listView = (ListView) root.findViewById(R.id.listview);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		noResultText = (TextView) root.findViewById(R.id.txt_noresult);
		noResultText.setText("");
		// The results arrive already built, so nothing is loaded here and the progress bar stays
		// hidden.
		progressBar.setVisibility(View.GONE);
		listView.setAdapter(adapter);
		adapter.setItems(this.entries);
		listView.setOnItemClickListener(this);
		registerReceivers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap does anything only while the adapter holds at least one item.
		if (adapter.getItems().size() > 0) {
			// Plays the results as the Video tab plays its list.
			hostActivity.sendBroadcast(new Intent(MediaUtils.playVideoAction));
			Intent i = new Intent(hostActivity, MediaVideoPlayerActivity.class);
			// The adapter's items go to the player under listVideo, with the tapped row's index
			// under position.
			i.putParcelableArrayListExtra("listVideo", adapter.getItems());
			i.putExtra("position", position);
			startActivity(i);
		}
	}

	/**
	 * Lint's ValidFragment check asks for a public no-argument constructor; it is silenced so the
	 * results can be passed in directly.
	 */
	@SuppressLint("ValidFragment")
	public VideoResultFragment(ArrayList<MediaMusicEntry> entries) {
		setEntries(entries);
	}

	private void setEntries(ArrayList<MediaMusicEntry> entries) {
		this.entries = new ArrayList<MediaMusicEntry>();
		this.entries = entries;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in initViews, so it relies on initViews having run
		// first.
		hostActivity.unregisterReceiver(receiver);
	}

	public void filterEntries(String newText) {
		// An empty query filters too, and the filter then shows the full list again. The search
		// view sets an empty query while this screen is still being made, before it has an adapter.
		if (adapter != null)
			adapter.getFilter().filter(newText);
	}
	
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(MediaUtils.rootIntentAction);
		intentFilter.addAction(MediaUtils.changeColorAction);
		intentFilter.addAction(MediaUtils.audioIsPlayingAction);
		intentFilter.addAction(MediaUtils.deleteVideoFileSuccessAction);
		hostActivity.registerReceiver(receiver, intentFilter);
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the color and audio-playing actions reach a branch, and both just redraw the
			// rows; any other action is ignored.
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.audioIsPlayingAction)) {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
