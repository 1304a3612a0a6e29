/*
 * Browses one directory on disk: a background scan lists its subdirectories and its audio and
 * video files, and tapping an entry either opens a subfolder, goes up, or plays the file. Each
 * FolderFragment holds one directory; opening a subfolder pushes a new FolderFragment for it, and
 * ".." pops the back stack. While scanning, loadFolder builds two lists: fileItems, shown by the
 * adapter with directories first and a ".." entry on top, and mediaEntries, one playback entry per
 * media file. playItem splits mediaEntries into audio and video and finds the tapped file's
 * position by matching its path.
 */
package com.lorbenor.play.music.fragment;

import android.annotation.SuppressLint;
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

/**
 * Suppresses Android lint's ValidFragment check, which flags the one-argument constructor below.
 */
@SuppressLint("ValidFragment")
public class FolderFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private FileAdapter adapter;
	private FolderFragment subFolder;
	private FragmentTransactionHelper navigator;
	private ProgressBar progressBar;
	/**
	 * Rows shown by the adapter: ".." first when present, then sorted directories, then sorted
	 * media files.
	 */
	List<FileItem> fileItems;

	/**
	 * Set by the constructor and listed by initViews; onItemClick overwrites it with the tapped
	 * directory before pushing the subfolder fragment.
	 */
	private File currentDir;
	private TextView emptyText;
	private BackgroundTask loader;
	/**
	 * One entry per audio or video file in listing order, unsorted; playItem reads it, not
	 * fileItems.
	 */
	private List<MediaMusicEntry> mediaEntries;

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

	@Override
	protected void initViews(View rootView) {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.rootFragment);
		listView = (ListView) rootView.findViewById(R.id.listview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyText = (TextView) rootView.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		progressBar.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		// Runs after progressBar is found, because loadFolder shows it at once.
		loadFolder(currentDir);
		registerReceiver();
	}
	
	private void loadFolder(final File folder){
		fileItems = new ArrayList<FileItem>();
		progressBar.setVisibility(View.VISIBLE);
		mediaEntries = new ArrayList<MediaMusicEntry>();
		
		loader = new BackgroundTask(hostActivity) {
			// listFiles runs when the task is constructed, on the calling thread, not in
			// doInBackground; if it returns null the loop below throws, and the catch leaves only
			// the ".." row.
			File[] fileArray = folder.listFiles();
			List<FileItem> items = new ArrayList<FileItem>();
			@Override
			protected void doInBackground() {
				try {
					for (File file : fileArray) {
						Date lastModDate = new Date(file.lastModified());
						DateFormat formater = DateFormat.getDateTimeInstance();
						String date_modify = formater.format(lastModDate);

						if (file.isDirectory()) {
							File[] files = file.listFiles();
							// listFiles on a subdirectory can return null, so a null result counts
							// as zero.
							int count = files != null ? files.length : 0;
							String numItem = String.valueOf(count);
							if (count > 1) {
								numItem += " items";
							} else {
								numItem += " item";
							}
							// Directory rows get type 0 and the "directory_icon" key that
							// onItemClick matches to open a subfolder.
							fileItems.add(new FileItem(file.getName(), file.getAbsolutePath(), "directory_icon", 0));
						} else {
							// audio files are listed with type 1, video files with type 2
							String[] EXT_AUDIO = { ".mp3", ".wav", ".flac", ".m4a", "aac", "wma" };
							// Compares the lowercased name's ending, so "Song.MP3" matches; break
							// stops at the first matching extension.
							for (int i = 0; i < EXT_AUDIO.length; i++) {
								if (file.getName().toLowerCase().endsWith(EXT_AUDIO[i])) {
									items.add(new FileItem(file.getName(), file.getAbsolutePath(), "default_img_audio", 1));
									// Audio entries are marked audio and videos not;
									// playItem later splits the lists on isAudio.
									MediaMusicEntry item = MediaLibrary.getEntryByPath(hostActivity, file.getAbsolutePath());
									item.setAudio(true);
									mediaEntries.add(item);
									
									break;
								}
							}

							String[] EXT_VIDEO = { ".avi", ".mp4", ".flv", ".mov", ".asf", ".webm", ".vob", ".mkv", ".wmv", ".mpg", ".mpeg" };
							for (int i = 0; i < EXT_VIDEO.length; i++) {
								if (file.getName().toLowerCase().endsWith(EXT_VIDEO[i])) {
									items.add(new FileItem(file.getName(), file.getAbsolutePath(), "default_img_audio", 2));
									// Video entries are built here with the file name as title and
									// the absolute path as subtitle; playItem finds the tapped
									// video by comparing that subtitle.
									MediaMusicEntry video = new MediaMusicEntry();
									video.setAudio(false);
									video.setTitle(file.getName());
									video.setSubtitle(file.getAbsolutePath());
									mediaEntries.add(video);
									
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Directories and files are each sorted by FileItem's own ordering, then the files
				// are appended after all directories.
				Collections.sort(fileItems);
				Collections.sort(items);
				fileItems.addAll(items);
				// The ".." row points at the parent path and goes to index 0; it is left out only
				// when the folder's name is "sdcard", compared case-insensitively.
				if (!folder.getName().equalsIgnoreCase("sdcard"))
					fileItems.add(0, new FileItem("..", folder.getParent(), "directory_up", 0));
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				// A new adapter is made for each scan, so the adapter field exists only after the
				// first scan finishes.
				adapter = new FileAdapter(getActivity(), R.layout.file_view, fileItems);
				listView.setAdapter(adapter);
				progressBar.setVisibility(View.GONE);
			}
		};
		loader.start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.listview_folder_fragment;
	}

	public FolderFragment(File containDirectory) {
		this.currentDir = containDirectory;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// index counts the ".." row, because the adapter holds fileItems after it was inserted.
		FileItem item = adapter.getFileItem(index);
		if (item.getIcon().equalsIgnoreCase("directory_icon")) {
			currentDir = new File(item.getPath());
			subFolder = new FolderFragment(currentDir);
			navigator.addFragment(subFolder, true);
		} else if (item.getIcon().equalsIgnoreCase("directory_up")) {
			File sdcardPath = Environment.getExternalStorageDirectory();
			if (item.getPath().equals(sdcardPath)) {
				return;
			}
			// Goes up by popping the back stack, which returns to the FolderFragment that pushed
			// this one.
			this.getFragmentManager().popBackStack();
		} else {
			playItem(item);
		}
	}
	
	private void playItem(FileItem item){
		// With no media entries the tap does nothing.
		if (mediaEntries.size() > 0) {
			String path = item.getPath();
			ArrayList<MediaMusicEntry> audioList = new ArrayList<MediaMusicEntry>();
			ArrayList<MediaMusicEntry> videoList = new ArrayList<MediaMusicEntry>();
			// Stays 0 when no entry's subtitle equals the tapped path; if several match, the last
			// one wins, e.g. a match at audio index 2 starts playback at 2.
			int position = 0;
			for(int i = 0; i< mediaEntries.size(); i++){
				MediaMusicEntry entry = mediaEntries.get(i);
				// Splits entries into audio and video lists by isAudio.
				if(entry.isAudio()){
					audioList.add(entry);
				}else if(!entry.isAudio()){
					videoList.add(entry);
				}
			}
			
			// Type 1 plays the folder's audio list from position; type 2 broadcasts
			// playVideoAction, then opens MediaVideoPlayerActivity with the video list and
			// position as extras.
			if(item.getType() == 1){
				for(int i = 0; i< audioList.size(); i++){
					if(path.equals(audioList.get(i).getSubtitle())){
						position = i;
					}
				}
				MediaUtils.playFromList(hostActivity, audioList, position);
			}else if(item.getType() == 2){
				for(int i = 0; i< videoList.size(); i++){
					if(path.equals(videoList.get(i).getSubtitle())){
						position = i;
					}
				}
				hostActivity.sendBroadcast((new Intent(MediaUtils.playVideoAction)));
				Intent intent = new Intent(getActivity(), MediaVideoPlayerActivity.class);
				intent.putParcelableArrayListExtra("listVideo", videoList);
				intent.putExtra("position", position);
				startActivity(intent);
			}
			return;
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a scan that is still running when the fragment is destroyed.
		if(loader != null){
			loader.cancel();
		}
		
		hostActivity.unregisterReceiver(receiver);
	}
	
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter(MediaUtils.rootIntentAction);
		filter.addAction(MediaUtils.changeColorAction);
		hostActivity.registerReceiver(receiver, filter);
	};
}
