/*
 * Loads every video in the device's external media store on a background task, builds one entry
 * per row with a small thumbnail, and shows them in a list. initViews builds the adapter and
 * views, registers the receiver and starts the first load. A delete-success broadcast starts the
 * same load again, cancelling any task still running, while a color change only redraws the rows.
 * Each task collects rows in its own list, which replaces videos and fills the adapter in
 * onFinished, where the empty message is also set. A tap marks the player as launched, broadcasts
 * the play-video action and opens the player activity with the list and the tapped index.
 */
package com.lorbenor.play.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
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
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class VideoListFragment extends BaseListFragment implements OnItemClickListener{
	
	/**
	 * Replaced by a fresh empty list when a load starts and by the loaded list when that load
	 * finishes.
	 */
	private ArrayList<MediaMusicEntry> videos;
	
	private ListView listView;

	private ProgressBar progressBar;
	
	/**
	 * The task now running or last run, kept so that a new load can cancel it before starting.
	 */
	private BackgroundTask loadTask;

	private VideoAdapter adapter;

	/**
	 * This class only ever sets it to true, once per tap; other code reads or resets it through
	 * the accessors.
	 */
	public boolean playerLaunched = false;
	
	private TextView noResultText;

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals(MediaUtils.deleteVideoFileSuccessAction)) {
				// Loading again from the media store makes the list match the store after a file
				// is removed.
				reloadVideos();
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.listview_fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setPlayerLaunched(true);
		hostActivity.sendBroadcast(new Intent(MediaUtils.playVideoAction));
		Intent intent = new Intent(getActivity(), MediaVideoPlayerActivity.class);
		// The adapter's items go to the player under listVideo, with the tapped row's index under
		// position.
		intent.putParcelableArrayListExtra("listVideo", adapter.getItems());
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	protected void initViews(View root) {
		adapter = new VideoAdapter(hostActivity);
		listView = (ListView) root.findViewById(R.id.listview);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		noResultText = (TextView) root.findViewById(R.id.txt_noresult);
		noResultText.setText("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceivers();
		// The load starts last because onFinished writes to the adapter, progress bar and text
		// view, which must exist by then.
		startVideoLoad();
	}
	
	private void startVideoLoad() {
		// Only this first load shows the progress bar; reloadVideos leaves it as it is, and both
		// hide it in onFinished.
		progressBar.setVisibility(View.VISIBLE);
		// Each task fills its own list, and videos takes it only in onFinished, so a task still
		// running adds nothing to the list that is shown.
		videos = new ArrayList<MediaMusicEntry>();
		// Cancelling the earlier task first keeps two loads from both handing their lists to the
		// adapter.
		if (loadTask != null)
			loadTask.cancel();
		loadTask = new BackgroundTask(hostActivity) {
			// Filled only in doInBackground and read only in onFinished, so each task's rows stay
			// apart from videos until it finishes.
			ArrayList<MediaMusicEntry> loaded = new ArrayList<MediaMusicEntry>();

			@Override
			protected void doInBackground() {
				Cursor cursor = queryVideos(hostActivity);
				// A null cursor or zero rows leaves loaded empty, so onFinished shows the "No
				// video" text.
				if (cursor != null && cursor.getCount() > 0) {
					// Moving to the first row before the do-while lets the first row be read
					// before moveToNext advances.
					cursor.moveToFirst();
					do {
						String title = cursor.getString(cursor
								.getColumnIndex(Media.TITLE));
						String absolutePath = cursor.getString(cursor
								.getColumnIndex(Media.DATA));
						int id = cursor.getInt(cursor
								.getColumnIndex(Media._ID));
						String duration = cursor.getString(cursor
								.getColumnIndex(Media.DURATION));
						String dateModify = cursor.getString(cursor
								.getColumnIndex(Media.DATE_MODIFIED));
						String bucketDisplayName = cursor.getString(cursor
								.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
						String size = cursor.getString(cursor
								.getColumnIndex(Media.SIZE));
						String resolution = cursor.getString(cursor
								.getColumnIndex(Media.RESOLUTION));
						Bitmap thumb = null;
						// The thumbnail is made from the file path at micro size; ThumbnailUtils
						// returns null when it cannot build one, and that null is stored as the
						// album art.
						thumb = ThumbnailUtils.createVideoThumbnail(
								absolutePath,
								MediaStore.Video.Thumbnails.MICRO_KIND);
						MediaMusicEntry video = new MediaMusicEntry();
						video.setMediaId(id);
						video.setTitle(title);
						// The subtitle carries the full file path, and setAudio(false) marks the
						// entry as a video.
						video.setSubtitle(absolutePath);
						video.setFolderName(bucketDisplayName);
						video.setDuration(duration);
						video.setDate(dateModify);
						video.setSize(size);
						video.setResolution(resolution);
						video.setAudio(false);
						video.setAlbumArt(thumb);
						loaded.add(video);
					} while (cursor.moveToNext());
				}
				// Closed after the loop, and also when the cursor had no rows.
				if (cursor != null) {
					cursor.close();
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				// The shown list changes only here, in one step, to everything this task loaded.
				videos = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setItems(videos);
				// For example, a store with zero videos gives an empty list, so the text reads "No
				// video" instead of staying blank.
				if(videos.size()>0){
					noResultText.setText("");
				}else{
					noResultText.setText("No video");
				}
			}

		};
		loadTask.start();
	}
	
	/**
	 * Runs the same load as startVideoLoad but leaves the progress bar as it is; it is started by
	 * the delete-success broadcast.
	 */
	private void reloadVideos() {
		videos = new ArrayList<MediaMusicEntry>();
		if (loadTask != null)
			loadTask.cancel();
		loadTask = new BackgroundTask(hostActivity) {
			ArrayList<MediaMusicEntry> loaded = new ArrayList<MediaMusicEntry>();

			@Override
			protected void doInBackground() {
				Cursor cursor = queryVideos(hostActivity);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String title = cursor.getString(cursor
								.getColumnIndex(Media.TITLE));
						String absolutePath = cursor.getString(cursor
								.getColumnIndex(Media.DATA));
						int id = cursor.getInt(cursor
								.getColumnIndex(Media._ID));
						String duration = cursor.getString(cursor
								.getColumnIndex(Media.DURATION));
						String dateModify = cursor.getString(cursor
								.getColumnIndex(Media.DATE_MODIFIED));
						String bucketDisplayName = cursor.getString(cursor
								.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
						String size = cursor.getString(cursor
								.getColumnIndex(Media.SIZE));
						String resolution = cursor.getString(cursor
								.getColumnIndex(Media.RESOLUTION));
						Bitmap thumb = null;
						thumb = ThumbnailUtils.createVideoThumbnail(
								absolutePath,
								MediaStore.Video.Thumbnails.MICRO_KIND);
						MediaMusicEntry video = new MediaMusicEntry();
						video.setMediaId(id);
						video.setTitle(title);
						video.setSubtitle(absolutePath);
						video.setFolderName(bucketDisplayName);
						video.setDuration(duration);
						video.setDate(dateModify);
						video.setSize(size);
						video.setResolution(resolution);
						video.setAudio(false);
						video.setAlbumArt(thumb);
						loaded.add(video);
					} while (cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				videos = loaded;
				progressBar.setVisibility(View.GONE);
				adapter.setItems(videos);
				if(videos.size()>0){
					noResultText.setText("");
				}else{
					noResultText.setText("No video");
				}
			}

		};
		loadTask.start();
	}

	public Cursor queryVideos(Context context) {
		final Uri uri = Media.EXTERNAL_CONTENT_URI;
		// "*" asks for every column; with no selection, arguments or sort order, every video in
		// the store comes back in the store's default order.
		final String[] columns = { "*" };
		return context.getContentResolver().query(uri, columns, null, null,
				null);
	}
	
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(MediaUtils.rootIntentAction);
		intentFilter.addAction(MediaUtils.changeColorAction);
		intentFilter.addAction(MediaUtils.deleteVideoFileSuccessAction);
		hostActivity.registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in initViews.
		hostActivity.unregisterReceiver(receiver);
	}

	public boolean isPlayerLaunched() {
		return playerLaunched;
	}

	public void setPlayerLaunched(boolean playerLaunched) {
		this.playerLaunched = playerLaunched;
	}

	/**
	 * Returns the list of the last finished load, or an empty one while a new load runs.
	 */
	public ArrayList<MediaMusicEntry> getVideos() {
		return videos;
	}

	
}
