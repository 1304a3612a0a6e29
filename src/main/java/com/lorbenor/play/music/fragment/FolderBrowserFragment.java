/*
 * Lists one storage directory as rows of folders and media files, starting at the external storage
 * root. initViews starts a BackgroundTask whose worker scans the folder into folderItems and
 * mediaEntries and whose finish step builds a FileAdapter over folderItems. Tapping a folder row
 * pushes a FolderFragment for that path onto the back stack, and tapping a media row plays it from
 * the audio or video entries the scan collected. handleBack pops that pushed fragment, and a
 * receiver registered in initViews and unregistered in onDestroy redraws the rows on a color
 * change broadcast.
 */
package com.lorbenor.play.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.MediaVideoPlayerActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.browser.FileAdapter;
import com.lorbenor.play.music.browser.FileItem;
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FolderBrowserFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private ProgressBar progressBar;
	private TextView emptyView;
	private FragmentTransactionHelper fragmentHelper;
	private BackgroundTask loader;
	private File currentDir;
	private FileAdapter adapter;
	/**
	 * Written by scanFolder on the worker thread and read in onFinished to build the adapter; each
	 * scan replaces it.
	 */
	List<FileItem> folderItems;
	/**
	 * Playable entries from the last scan in listing order, audio and video mixed; playEntry
	 * splits them by isAudio.
	 */
	private ArrayList<MediaMusicEntry> mediaEntries;
	/**
	 * The last folder fragment pushed by onItemClick; handleBack checks whether it is visible.
	 */
	private FolderFragment browserFragment;

	@Override
	protected int getLayoutId() {
		return R.layout.listview_folder_fragment;
	}

	@Override
	protected void initViews(View rootView) {
		// Pushed folder fragments go into R.id.rootFragment.
		fragmentHelper = new FragmentTransactionHelper(getActivity(),
				R.id.rootFragment);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyView = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyView.setText("");
		progressBar.setVisibility(View.GONE);

		listView.setOnItemClickListener(this);
		// Browsing starts at the storage root, the one path for which scanFolder adds no up row.
		currentDir = Environment.getExternalStorageDirectory();
		loadFolder(currentDir);
		registerReceiver();
	}

	/**
	 * The scan runs in doInBackground off the main thread, and the adapter is created only in
	 * onFinished, so the list stays empty until the scan ends.
	 */
	private void loadFolder(final File folder) {
		loader = new BackgroundTask(hostActivity) {
			@Override
			protected void doInBackground() {
				scanFolder(folder);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				adapter = new FileAdapter(
						getActivity(), R.layout.file_view, folderItems);
				listView.setAdapter(adapter);
			}
		};
		loader.start();

	}

	// Item types: 0 folder, 1 audio, 2 video
	private void scanFolder(File folder) {
		// Both result lists are replaced at the start, so one scan never mixes with the results of
		// an earlier one.
		mediaEntries = new ArrayList<MediaMusicEntry>();
		String index = null;
		File[] files = folder.listFiles();
		folderItems = new ArrayList<FileItem>();

		List<FileItem> files_audio = new ArrayList<FileItem>();

		// If listFiles returned null, the loop throws and the catch leaves both lists empty; the
		// sorting and up-row steps after the try still run.
		try {
			for (File f : files) {
				Date lastModDate = new Date(f.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modify = formater.format(lastModDate);
				if (f.isDirectory()) {
					File[] files_item = f.listFiles();
					if (files_item != null) {
						int buf = files_item.length;
						index = String.valueOf(buf);
						if (buf > 1) {
							index += " items";
						} else
							index += " item";
					}
					folderItems.add(new FileItem(f.getName(),
							f.getAbsolutePath(), "directory_icon",
							0));
				} else {
					// Matching uses the lowercased name suffix, so "Song.MP3" counts as audio; the
					// break adds a file at most once per extension list.
					String[] audioExtensions = { ".mp3", ".wav", ".flac",
							".m4a", "aac", "wma" };
					if (audioExtensions != null) {
						for (int i = 0; i < audioExtensions.length; i++) {
							if (f.getName().toLowerCase()
									.endsWith(audioExtensions[i])) {
								files_audio
										.add(new FileItem(
												f.getName(),
												f.getAbsolutePath(),
												"default_img_audio",
												1));

								// Audio entries are looked up in MediaLibrary by path and flagged
								// as audio, which playEntry uses to split them from video.
								MediaMusicEntry entry = MediaLibrary.getEntryByPath(hostActivity,
										f.getAbsolutePath());
								entry.setAudio(true);
								mediaEntries.add(entry);
								break;
							}
						}
					}

					String[] videoExtensions = { ".avi", ".mp4", ".flv",
							".mov", ".asf", ".webm", ".vob", ".mkv", ".wmv",
							".mpg", ".mpeg" };
					if (videoExtensions != null) {
						for (int i = 0; i < videoExtensions.length; i++) {
							if (f.getName().toLowerCase()
									.endsWith(videoExtensions[i])) {
								// Video rows share the files_audio list with type 2, so after
								// sorting they sit among the audio rows, below every folder.
								files_audio
										.add(new FileItem(
												f.getName(),
												f.getAbsolutePath(),
												"default_img_audio",
												2));

								// Video entries are built here, and the subtitle holds the
								// absolute path, which playEntry compares with the tapped row's
								// path.
								MediaMusicEntry entry = new MediaMusicEntry();
								entry.setAudio(false);
								entry.setTitle(f.getName());
								entry.setSubtitle(f.getAbsolutePath());
								mediaEntries.add(entry);
								break;
							}
						}
					}

				}
			}
		} catch (Exception r) {
		}
		// Folders and media are each sorted by FileItem's natural order, then media is appended,
		// so every folder precedes every file.
		Collections.sort(folderItems);
		Collections.sort(files_audio);
		folderItems.addAll(files_audio);
		// Below the root, a ".." row pointing at the parent goes to position 0; for example
		// scanning root/Music puts ".." to root first.
		if (!folder.getAbsolutePath().equalsIgnoreCase(
				Environment.getExternalStorageDirectory().getAbsolutePath())) {
			folderItems.add(0, new FileItem("..", folder.getParent(),
					"directory_up", 0));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		// Rows are told apart by icon name: the folder and up icons both navigate, and any other
		// row is treated as media.
		FileItem v = adapter.getFileItem(pos);
		if (v.getIcon().equalsIgnoreCase("directory_icon")
				|| (v.getIcon().equalsIgnoreCase("directory_up"))) {
			currentDir = new File(v.getPath());
			// Navigating pushes a new FolderFragment rather than rescanning in place; currentDir
			// records the target.
			browserFragment = new FolderFragment(currentDir);
			fragmentHelper.addFragment(browserFragment, true);
		} else {
			playEntry(v);
		}
	}

	private void playEntry(FileItem v) {
		// Nothing plays when the scan found no media entries.
		if (mediaEntries.size() > 0) {
			String path = v.getPath();
			int indexMusic = 0;
			int indexVideo = 0;
			ArrayList<MediaMusicEntry> listMusic = new ArrayList<MediaMusicEntry>();
			ArrayList<MediaMusicEntry> listVideo = new ArrayList<MediaMusicEntry>();
			// Splitting by kind while keeping scan order makes the tapped file's index its
			// position among files of the same kind.
			for (int i = 0; i < mediaEntries.size(); i++) {
				MediaMusicEntry entry = mediaEntries.get(i);
				if (entry.isAudio()) {
					listMusic.add(entry);
				} else if (!entry.isAudio()) {
					listVideo.add(entry);
				}
			}
			if (v.getType() == 1) {
				// Picks the last entry whose subtitle equals the tapped path, or 0 if none
				// matches; with audio a, b, c and c tapped, indexMusic is 2.
				for (int i = 0; i < listMusic.size(); i++) {
					if (path.equals(listMusic.get(i).getSubtitle()))
						indexMusic = i;
				}
				MediaUtils.playFromList(hostActivity, listMusic,
						indexMusic);
			} else if (v.getType() == 2) {
				for (int i = 0; i < listVideo.size(); i++) {
					if (path.equals(listVideo.get(i).getSubtitle()))
						indexVideo = i;
				}

				hostActivity.sendBroadcast(new Intent(MediaUtils.playVideoAction));
				Intent intent = new Intent(getActivity(),
						MediaVideoPlayerActivity.class);
				// The player gets the whole video list and the start index as the extras
				// "listVideo" and "position".
				intent.putParcelableArrayListExtra("listVideo", listVideo);
				intent.putExtra("position", indexVideo);
				startActivity(intent);
			}
		}
	}

	/**
	 * Returns false after popping the pushed folder fragment, and true when none is visible, which
	 * leaves back handling to the caller.
	 */
	public boolean handleBack() {
		if (browserFragment != null && browserFragment.isVisible()) {
			fragmentHelper.popFragment();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only changeColorAction has an effect here, even though rootIntentAction is in the filter;
	 * adapter is null until the first scan finishes, hence the check.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MediaUtils.changeColorAction)) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	private void registerReceiver() {
		IntentFilter i = new IntentFilter(MediaUtils.rootIntentAction);
		i.addAction(MediaUtils.changeColorAction);
		hostActivity.registerReceiver(receiver, i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		hostActivity.unregisterReceiver(receiver);
	}
}
