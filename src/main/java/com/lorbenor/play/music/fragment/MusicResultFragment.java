/*
 * Shows a list of music entries handed in through the constructor, lets the search narrow it, and
 * on a tap sends the tapped entry's media id out in an audio search play broadcast. The entries
 * wait in a field until initViews builds the adapter and hands them over, and filterEntries
 * narrows what the adapter shows from then on. A receiver registered in initViews and removed in
 * onDestroy redraws the rows when the color changes or audio starts playing.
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
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.adapter.MusicEntryAdapter;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class MusicResultFragment extends BaseListFragment implements OnItemClickListener {

	/**
	 * Null until initViews runs, which is why filterEntries and the color branch of the receiver
	 * check it first.
	 */
	private MusicEntryAdapter adapter;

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
		adapter = new MusicEntryAdapter(hostActivity);
		listView = (ListView) root.findViewById(R.id.listview);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		noResultText = (TextView) root.findViewById(R.id.txt_noresult);
		noResultText.setText("");
		// The results arrive already built, so nothing is loaded here and the progress bar stays
		// hidden.
		progressBar.setVisibility(View.GONE);
		listView.setAdapter(adapter);
		adapter.setEntries(this.entries);
		listView.setOnItemClickListener(this);
		// onDestroy unregisters this receiver, so it relies on initViews having run first.
		registerReceivers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter.getEntries().size() > 0) {
			Intent i = new Intent(MediaUtils.audioSearchPlayAction);
			// The id is read from the adapter's list at the tapped position and sent under the key
			// audioId.
			i.putExtra("audioId", adapter.getEntries().get(position).getMediaId());
			hostActivity.sendBroadcast(i);
		}
	}

	/**
	 * Lint's ValidFragment check asks for a public no-argument constructor; it is silenced so the
	 * results can be passed in directly.
	 */
	@SuppressLint("ValidFragment")
	public MusicResultFragment(ArrayList<MediaMusicEntry> entries) {
		setEntries(entries);
	}

	private void setEntries(ArrayList<MediaMusicEntry> entries) {
		this.entries = new ArrayList<MediaMusicEntry>();
		this.entries = entries;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		hostActivity.registerReceiver(receiver, intentFilter);
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both handled actions only redraw the existing rows; the list itself is left
			// unchanged.
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.audioIsPlayingAction)) {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
