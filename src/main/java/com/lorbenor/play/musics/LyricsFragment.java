/*
 * Lets the user search lyrics by track name, pick a result and read its lyric, moving through
 * three screens held in state: 0 is the search box, 1 the result list and 2 the lyric text.
 * searchLyrics and fetchLyrics each run network work on a new thread. Each stores its outcome in a
 * shared field, lyricResults or lyricText, and posts code 11 or 12 to handler, which calls
 * showSearchResults or showLyrics. A search counter and a cancel flag on the fetch task keep stale
 * work from replacing newer results. handleBack steps back one screen, and a broadcast receiver
 * resets the fragment to the empty search box.
 */
package com.lorbenor.play.musics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.LyricsAdapter;
import com.lorbenor.play.musics.download.HttpFetcher;
import com.lorbenor.play.musics.download.LyricSearch;
import com.lorbenor.play.musics.download.ServiceUrls;
import com.lorbenor.play.musics.object.LyricResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LyricsFragment extends BaseFragment implements View.OnClickListener {

	public static String TAG = "MainActivity";

    /**
     * Results of the newest search. The search thread replaces the whole list rather than filling
     * it. showSearchResults and the item click listener read it, and a tapped position indexes
     * into it.
     */
    public List<LyricResult> lyricResults;

	/**
	 * Lyric of the last fetch that was not cancelled. It is written on the fetch thread just
	 * before message 12 is posted, and showLyrics reads it.
	 */
	String lyricText;
	// Counts the searches started; only the newest one's results are shown.
	private volatile int searchCount = 0;
	Thread fetchThread;
	/**
	 * Current lyric download. It is cancelled and cleared before a new search or fetch, on a reset
	 * broadcast and when backing out of the result list.
	 */
	LyricFetchTask fetchTask;

	private LinearLayout lyricsContainer;
	private LinearLayout searchBox;
	private EditText searchEditText;
	private TextView lyricsTextView;
	private TextView songTitleView;
	private TextView infoTextView;
	private RelativeLayout textLayout;
	private RelativeLayout resultsLayout;
	private RelativeLayout searchButtonLayout;

	private ProgressBar progressView;
	private Context context;
	private ListView resultsListView;
	public LyricsAdapter lyricsAdapter = null;
	/**
	 * Applied to the edit text once, in initViews.
	 */
	String searchHint = "";

	/**
	 * Bound to the looper of the thread that creates the fragment, so background threads reach the
	 * views only through it. Code 11 shows the search results and 12 shows the lyric; any other
	 * code is ignored.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			int messageCode = data.getInt("message1");
			if (messageCode == 11) {
				showSearchResults();
			} else if (messageCode == 12) {
				showLyrics();
			}
		}
	};

	/**
	 * Set at the end of initViews. showLyrics and showSearchResults return early until then, so a
	 * message that arrives before the views exist changes nothing.
	 */
	private boolean viewReady = false;
	private InputMethodManager inputMethodManager;

	String searchText = "";

	/**
	 * Puts the code in a Bundle under the key message1, which handleMessage reads back. It can be
	 * called from any thread because sendMessage only queues the message.
	 */
	public void postMessage(int message) {
		Message messageX = new Message();
		Bundle b = new Bundle();
		b.putInt("message1", message);
		messageX.setData(b);
		handler.sendMessage(messageX);
	}

	/**
	 * Finds the views and binds the adapter to a fresh, empty lyricResults list. It then wires
	 * both the search button and the keyboard action to searchLyrics. The lyric panel starts
	 * hidden. Receivers are registered here, and onDestroy unregisters them.
	 */
	@Override
	protected void initViews(View viewRootFragment) {
		context = getActivity();

		lyricsContainer = (LinearLayout) viewRootFragment
				.findViewById(R.id.layout_lyrics);
		searchBox = (LinearLayout) viewRootFragment
				.findViewById(R.id.layout_search_box);
		searchEditText = (EditText) viewRootFragment
				.findViewById(R.id.edittext_search_lyric);
		lyricsTextView = (TextView) viewRootFragment
				.findViewById(R.id.tv_lyrics);
		songTitleView = (TextView) viewRootFragment
				.findViewById(R.id.tv_song_lyric);
		infoTextView = (TextView) viewRootFragment
				.findViewById(R.id.tv_info_lyrics);
		textLayout = (RelativeLayout) viewRootFragment
				.findViewById(R.id.relay_textview_lyric);
		resultsLayout = (RelativeLayout) viewRootFragment
				.findViewById(R.id.relay_listview_lyric);
		searchButtonLayout = (RelativeLayout) viewRootFragment
				.findViewById(R.id.img_search_lyric);

		progressView = (ProgressBar) viewRootFragment
				.findViewById(R.id.pro_load_lyric);

		textLayout.setVisibility(View.GONE);

		searchButtonLayout.setOnClickListener(this);

		resultsListView = (ListView) viewRootFragment
				.findViewById(R.id.listview_lyrics);

		lyricResults = new ArrayList<LyricResult>();
		lyricsAdapter = new LyricsAdapter(context, lyricResults);
		resultsListView.setAdapter(lyricsAdapter);

		searchEditText.setHint(searchHint);

		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		registerReceivers();

		// Any editor action starts a search when the box has text, not only the search key. It
		// returns true, so the event counts as handled even when the box is empty.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				if (!TextUtils.isEmpty(searchEditText.getText().toString())) {

					searchLyrics(searchEditText.getText().toString());

					// The query becomes the hint, and the old lyric and title are cleared. The
					// spinner then shows until message 11 arrives.
					searchEditText.setHint(searchEditText.getText().toString());
					lyricsTextView.setText("");
					progressView.setVisibility(View.VISIBLE);
					songTitleView.setText("");
					textLayout.setVisibility(View.GONE);

					inputMethodManager.hideSoftInputFromWindow(
							searchEditText.getWindowToken(), 0);
				}
				return true;
			}
		});

		viewReady = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_lyrics_fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_search_lyric:
			if (!TextUtils.isEmpty(searchEditText.getText().toString())) {

				progressView.setVisibility(View.VISIBLE);
				songTitleView.setText("");
				lyricsTextView.setText("");
				textLayout.setVisibility(View.GONE);

				inputMethodManager.hideSoftInputFromWindow(
						searchEditText.getWindowToken(), 0);

				searchLyrics(searchEditText.getText().toString());

				searchEditText.setHint(searchEditText.getText().toString());

				lyricsContainer.setVisibility(View.VISIBLE);
				resultsLayout.setVisibility(View.VISIBLE);

			}
			break;
		}
	}

	/**
	 * Cancels any lyric fetch, empties the list on screen and runs LyricSearch.search on a new
	 * thread. Each call takes the next number from searchCount. For example, if searches 1 and 2
	 * start and search 1 finishes last, its check 1 == 2 fails and its results are dropped.
	 */
	public void searchLyrics(final String query) {
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		lyricsAdapter.setLyrics(new ArrayList<LyricResult>());
		final int search = ++searchCount;
		new Thread(new Runnable() {
			public void run() {
				List<LyricResult> results = LyricSearch.search(context, query);
				// A search that a newer one replaced shows nothing; the newest assigns the field,
				// which showSearchResults reads when message 11 arrives.
				if (search == searchCount) {
					lyricResults = results;
					postMessage(11);
				}
			}
		}).start();

	}

	/**
	 * Screen step: 0 is the search box, 1 the result list and 2 the lyric. showSearchResults sets
	 * 1, a result tap sets 2, and handleBack steps it back down.
	 */
	public int state = 0;

	/**
	 * Title and "artist on Album album" text of the tapped result. They are saved at click time
	 * and shown by showLyrics.
	 */
	String selectedTrackTitle = "";
	String selectedTrackInfo = "";

	public int getState() {
		return state;
	}

	/**
	 * Replaces any running fetch with a new LyricFetchTask for trackKey on a new thread. The old
	 * task only has its flag set, so its download still completes but it posts nothing.
	 */
	public void fetchLyrics(String trackKey) {
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		fetchTask = new LyricFetchTask(trackKey);
		fetchThread = new Thread(fetchTask);
		fetchThread.start();
	}

	/**
	 * Downloads one track's details and hands their lyric field to the fragment unless cancelled
	 * first. cancelled is volatile, so a flag set on another thread is seen by the fetch thread.
	 */
	private class LyricFetchTask implements Runnable {

		private volatile boolean cancelled = false;
		String trackKey = "";

		public LyricFetchTask(String trackKey) {
			this.trackKey = trackKey;

		}

		public void cancel(boolean b) {
			cancelled = b;
		}

		@Override
		public void run() {
			HttpFetcher httpLoader = new HttpFetcher();

			// The key is appended to ServiceUrls.detailUrl as it is, and the reply is parsed as a
			// JSON object.
			String detailString = httpLoader.fetch(ServiceUrls.detailUrl + trackKey);
			// An empty or unreadable answer, or one without a lyric, shows an empty lyric.
			String lyric = "";
			// parsing data from json
			if (!TextUtils.isEmpty(detailString)) {
				try {
					JSONObject detailJson = new JSONObject(detailString);
					// isNull is true both for a missing key and for a JSON null, so either case
					// keeps the empty string.
					if (!detailJson.isNull("lyric")) {
						lyric = detailJson.getString("lyric");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}

			}

			// Checked after the download, so a task cancelled mid-request neither sets the lyric
			// nor posts 12.
			if (!cancelled) {
				lyricText = lyric;
				postMessage(12);
			}
		}
	}

	/**
	 * Slides the lyric panel in from the right over 500 ms, then fills the title, info and lyric
	 * views. It also hides the spinner that hideResults showed.
	 */
	public void showLyrics() {
		if (!viewReady) {
			return;
		}

		textLayout.setVisibility(View.VISIBLE);

		// A failure to load or run the slide is only logged, so the text below is still set.
		try {
			Animation slide = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_in_right_to_left);
			slide.setDuration(500);
			textLayout.setAnimation(slide);
			textLayout.animate();
			slide.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		songTitleView.setText(selectedTrackTitle);
		infoTextView.setText(selectedTrackInfo + "\n");
		lyricsTextView.setText("\n" + lyricText);
		progressView.setVisibility(View.GONE);
	}

	/**
	 * Reads the lyricResults set by the search thread. With no results, it shows a centred
	 * no-result message in the lyric panel. Otherwise it hides that panel, slides the list in and
	 * hands the results to the adapter. state becomes 1 either way, so back then returns to the
	 * search box.
	 */
	public void showSearchResults() {

		if (!viewReady) {
			return;
		}

		progressView.setVisibility(View.GONE);

		state = 1;
		if (lyricResults.size() == 0) {
			textLayout.setVisibility(View.VISIBLE);

			try {
				Animation slide = AnimationUtils.loadAnimation(getActivity(),
						R.anim.animation_in_right_to_left);
				slide.setDuration(500);
				textLayout.setAnimation(slide);
				textLayout.animate();
				slide.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			songTitleView.setText("No result please try with other name");
			songTitleView.setGravity(Gravity.CENTER);
			infoTextView.setText("");
			lyricsTextView.setText("");
		} else {
			textLayout.setVisibility(View.GONE);
			resultsLayout.setVisibility(View.VISIBLE);
			try {
				Animation slide = AnimationUtils.loadAnimation(getActivity(),
						R.anim.animation_in_right_to_left);
				slide.setDuration(500);
				resultsLayout.setAnimation(slide);
				resultsLayout.animate();
				slide.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			lyricsAdapter.setLyrics(lyricResults);
			// The listener reads lyricResults at tap time, so position arg2 indexes the same list
			// the adapter was just given.
			resultsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {

							if (lyricResults.size() > 0) {

								fetchLyrics(lyricResults.get(arg2).getTrackKey());
								// Marks the lyric screen and hides the list behind the spinner
								// until message 12 is handled.
								state = 2;

								hideResults();

								selectedTrackTitle = lyricResults.get(arg2)
										.getTitle();
								selectedTrackInfo = lyricResults.get(arg2).getArtist()
										+ " on Album "
										+ lyricResults.get(arg2).getAlbum();
								searchEditText.setHint(selectedTrackTitle);

							}

						}
					});
		}
	}

	/**
	 * Slides the result list out and shows the spinner. showLyrics hides the spinner again once
	 * the lyric arrives.
	 */
	public void hideResults() {
		resultsLayout.setVisibility(View.GONE);
		try {
			Animation slide = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_out_right_to_left);
			slide.setDuration(500);
			resultsLayout.setAnimation(slide);
			resultsLayout.animate();
			slide.start();
		} catch (Exception e) {

			e.printStackTrace();
		}

		progressView.setVisibility(View.VISIBLE);

	}

	/**
	 * Listens on the activity for the two reset actions.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("a.intent.update.content.view");
		intentFilter.addAction("a.intent.reload.content.fragment");
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	/**
	 * Both actions reset the fragment the same way: cancel the fetch, clear the texts and the
	 * query, and restore the default hint. They then hide the spinner and the keyboard, and show
	 * the search box with an empty lyric panel.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("a.intent.update.content.view".equals(action)) {

				if (fetchTask != null) {
					fetchTask.cancel(true);
					fetchTask = null;
				}

				searchBox.setVisibility(View.VISIBLE);

				lyricsTextView.setText("");
				infoTextView.setText("");
				searchEditText.setText("");
				searchEditText.setHint("Search lyric for track here");
				searchEditText.clearFocus();

				progressView.setVisibility(View.GONE);

				songTitleView.setText("");

				textLayout.setVisibility(View.VISIBLE);

				inputMethodManager.hideSoftInputFromWindow(
						searchEditText.getWindowToken(), 0);

			} else if ("a.intent.reload.content.fragment".equals(action)) {

				if (fetchTask != null) {
					fetchTask.cancel(true);
					fetchTask = null;
				}

				searchBox.setVisibility(View.VISIBLE);

				lyricsTextView.setText("");
				infoTextView.setText("");
				searchEditText.setText("");
				searchEditText.setHint("Search lyric for track here");
				searchEditText.clearFocus();

				progressView.setVisibility(View.GONE);

				songTitleView.setText("");

				textLayout.setVisibility(View.VISIBLE);

				inputMethodManager.hideSoftInputFromWindow(
						searchEditText.getWindowToken(), 0);

			}
		}
	};

	/**
	 * unregisterReceiver throws if the receiver was never registered, for example when initViews
	 * did not run, so the call is guarded and failures are only logged.
	 */
	@Override
	public void onDestroy() {
		try {
			activity.unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();

	}

	/**
	 * Returns false when it consumed the back key by stepping back one screen. It returns true in
	 * state 0, so the caller handles the key.
	 */
	public boolean handleBack() {

		// lyrics shown: go back to the result list
		if (state == 2) {

			// From the lyric, the panel slides out to the right and the list slides back in from
			// the left.
			textLayout.setVisibility(View.GONE);
			resultsLayout.setVisibility(View.VISIBLE);
			try {
				Animation slide = AnimationUtils.loadAnimation(getActivity(),
						R.anim.animation_out_left_to_right);
				slide.setDuration(500);
				textLayout.setAnimation(slide);
				textLayout.animate();
				slide.start();

				Animation slideIn = AnimationUtils.loadAnimation(getActivity(),
						R.anim.animation_in_left_to_right);
				slideIn.setDuration(500);
				resultsLayout.setAnimation(slideIn);
				resultsLayout.animate();
				slideIn.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			state = 1;

			return false;

		} else if (state == 1) {

			// From the list, it cancels any fetch and does the same reset as the broadcast
			// receiver, then slides the list out.
			if (fetchTask != null) {
				fetchTask.cancel(true);
				fetchTask = null;
			}

			searchBox.setVisibility(View.VISIBLE);

			lyricsTextView.setText("");
			infoTextView.setText("");
			searchEditText.setText("");
			searchEditText.setHint("Search lyric for track here");
			searchEditText.clearFocus();

			progressView.setVisibility(View.GONE);

			songTitleView.setText("");

			textLayout.setVisibility(View.VISIBLE);
			resultsLayout.setVisibility(View.GONE);

			Animation slideIn = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_out_left_to_right);
			slideIn.setDuration(500);
			resultsLayout.setAnimation(slideIn);
			resultsLayout.animate();
			slideIn.start();

			inputMethodManager.hideSoftInputFromWindow(
					searchEditText.getWindowToken(), 0);

			state = 0;

			return false;
		}

		return true;
	}

}
