/*
 * Shows the genres from MediaLibrary in an AlbumAdapter2 list and opens a MediaListFragment for
 * the genre tapped. initViews wires up the list and registers the receiver, then calls loadGenres,
 * whose BackgroundTask fetches in the background and hands the result to genres and the adapter
 * when it finishes. onItemClick and handleBack both set the host MediaMainActivity's title, so the
 * title matches the list on screen. The receiver redraws rows on a color change and reloads after
 * a delete success broadcast.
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
import com.lorbenor.play.music.adapter.AlbumAdapter2;
import com.lorbenor.play.music.model.Album;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class GenreListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private AlbumAdapter2 adapter;
	private TextView emptyView;
	private ProgressBar progressBar;
	private BackgroundTask loader;
	/**
	 * The same list the adapter holds after a load, so a tapped position indexes it directly; it
	 * is empty until the first load finishes.
	 */
	private ArrayList<Album> genres = new ArrayList<Album>();
	private FragmentTransactionHelper fragmentHelper;
	private MediaListFragment detailFragment;

	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}

	@Override
	protected void initViews(View rootView) {
		// Detail fragments are added to R.id.rootFragmentMain, not inside this fragment's own
		// view.
		fragmentHelper = new FragmentTransactionHelper(getActivity(),
				R.id.rootFragmentMain);

		adapter = new AlbumAdapter2(hostActivity);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyView = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyView.setText("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceiver();
		loadGenres();
	}

	private void loadGenres() {
		// genres keeps the rows shown until the new load finishes, so a tap meanwhile opens the row
		// tapped.
		if (loader != null) {
			loader.cancel();
		}
		loader = new BackgroundTask(hostActivity) {
			// Each task keeps its own result, and it is handed over only in onFinished.
			ArrayList<Album> loaded;

			@Override
			protected void doInBackground() {
				loaded = MediaLibrary.getGenres(hostActivity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				genres = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setItems(genres);
				// An empty result shows "No Genre", and any other result clears the message.
				if (genres.size() > 0)
					emptyView.setText("");
				else
					emptyView.setText("No Genre");
			}
		};
		loader.start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		long id = genres.get(pos).getId();
		String name = genres.get(pos).getName();
		// MediaListFragment gets the genre label and the genre's id, and the genre name becomes
		// the title.
		detailFragment = new MediaListFragment(MediaUtils.genreLabel, id);
		fragmentHelper.addFragment(detailFragment, true);
		((MediaMainActivity) hostActivity).setTitle(name);
	}

	/**
	 * Pops the detail fragment, restores the genre label as the title and returns false; returns
	 * true when no detail is visible.
	 */
	public boolean handleBack() {

		if (detailFragment != null && detailFragment.isVisible()) {
			fragmentHelper.popFragment();
			((MediaMainActivity) hostActivity).setTitle(MediaUtils.genreLabel);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A color change only redraws the rows, while a delete success refetches, since a deleted file
	 * may change or empty a genre.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.deleteAudioFileSuccessAction)) {
				loadGenres();
			}
		}
	};

	private void registerReceiver() {
		IntentFilter i = new IntentFilter(MediaUtils.rootIntentAction);
		i.addAction(MediaUtils.changeColorAction);
		i.addAction(MediaUtils.deleteAudioFileSuccessAction);
		hostActivity.registerReceiver(receiver, i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		hostActivity.unregisterReceiver(receiver);
	}
}
