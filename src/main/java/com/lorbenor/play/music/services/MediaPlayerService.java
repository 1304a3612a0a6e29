/*
 * Runs local audio and video playback as an Android service. It keeps one MediaPlayer at a time, a
 * playlist with a current index, and a PlayerState that the player callbacks, the public controls
 * and a once-a-second progress chain all read and write. Bound clients get the service object
 * itself. Broadcast actions from other components reach the same next, previous, toggle, sleep and
 * delete handlers. Every change of track goes through playTrack, which picks the entry, rebuilds
 * and prepares the player, and broadcasts the change; play and pause then run start and pause on
 * worker threads. initialize must have run, through onBind or onStartCommand, before any method
 * that reads the settings.
 */
package com.lorbenor.play.music.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements every MediaPlayer listener interface so that prepareMediaPlayer can register this one
 * object for all player callbacks.
 */
public class MediaPlayerService extends Service implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener,
		OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener {

	/**
	 * The only live player. releasePlayer releases it and sets it to null, so callers check for
	 * null before using it.
	 */
	private MediaPlayer mediaPlayer;
	private ServiceBinder binder = new ServiceBinder();
	/**
	 * Held by reference: setPlaylist and replacePlaylist store the caller's list, and additions,
	 * removals and clear act on that same list object.
	 */
	private ArrayList<MediaMusicEntry> playlist = new ArrayList<MediaMusicEntry>();
	/**
	 * Index of the track that playTrack last started. playNext and playPrevious step from it, and
	 * playTrack wraps it back into range.
	 */
	private int currentIndex = 0;
	/**
	 * Starts at END. isActive and getDuration accept only PAUSED, PREPARED, STARTED and LOADING,
	 * and getPosition accepts the same states except PREPARED.
	 */
	private PlayerState state = PlayerState.END;
	private MediaNotifier notifier;
	private SurfaceHolder surfaceHolder;
	SleepTimer sleepTimer;
	private Thread sleepThread;
	private Random random = new Random();
	int counter = 0;
	private AppPreferences settings;
	/**
	 * Handles the actions registered in initialize by calling the same methods that a bound client
	 * would call.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(MediaUtils.playNextAction)) {
				playNext();
			} else if (action.equals(MediaUtils.playBackAction)) {
				playPrevious();
			} else if (action.equals(MediaUtils.notifyMediaPlayAction)) {
				togglePlayback();
			} else if (action.equals(MediaUtils.sleepEndAction)) {
				cancelSleepTimer();
			} else if (action.equals(MediaUtils.sleepStartAction)) {
				// Cancelling first means only the newest timer can close the player; an older
				// thread keeps sleeping but finds its cancelled flag set.
				cancelSleepTimer();
				startSleepTimer();
			} else if (action.equals(MediaUtils.deleteAudioFileSuccessAction)) {
				// Entries are matched on getSubtitle, which is the same value prepareMediaPlayer
				// passes to setDataSource.
				String deleteFile = intent.getStringExtra("audioDelete");
				ArrayList<MediaMusicEntry> removeMedia = new ArrayList<MediaMusicEntry>();
				int removedBefore = 0;
				boolean currentRemoved = false;
				// All counting happens in one pass over the unchanged list, so every index can
				// still be compared with currentIndex; removing inside this loop would shift the
				// indexes.
				for (int i = 0; i < playlist.size(); i++) {
					MediaMusicEntry item = playlist.get(i);
					if (item.getSubtitle().equals(deleteFile)) {
						removeMedia.add(item);
						if (i < currentIndex) {
							removedBefore++;
						} else if (i == currentIndex) {
							currentRemoved = true;
						}
					}
				}

				for (MediaMusicEntry removeItem : removeMedia) {
					if (removeItem.getSubtitle().equals(deleteFile)) {
						playlist.remove(removeItem);
					}
				}
				context.sendBroadcast(new Intent(MediaUtils.deleteAudioFileMainSuccessAction));
				// The index follows the playing entry past the removed ones before it. Only when
				// the playing entry itself was removed does it step back one, so that the
				// following playNext() lands on the entry that moved into the current slot; when
				// shuffle is on, playNext picks a random index instead.
				currentIndex = currentIndex - removedBefore;
				// Example: in [A,B,C,D] with C playing at 2, deleting the file of B and C gives
				// removedBefore 1, so the index becomes 1 and then 0, and playNext plays index 1,
				// which is now D. If the list ends up empty, playNext does nothing and
				// currentIndex stays at -1, which the add methods treat as a fresh start.
				if (currentRemoved) {
					currentIndex = currentIndex - 1;
					playNext();
				}
			}
		}
	};
	private boolean receiverRegistered = false;
	private MediaMusicEntry currentEntry = new MediaMusicEntry();
	/**
	 * Created on the looper of the thread that constructs the service, so progress ticks and the
	 * delayed skip in onError run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * startProgressUpdates checks this so that it never schedules a second chain; only
	 * stopProgressUpdates clears it.
	 */
	private boolean progressUpdating = false;
	/**
	 * Last known position in milliseconds, kept in step by the ticks and by seekTo.
	 */
	private int seekPosition = 0;
	/**
	 * Monitor shared by the display waiter in setSurfaceHolder and by wakeSurfaceWaiter.
	 */
	private Object lock = new Object();
	int spareCounter = 0;
	// Entries that failed to open one after another; onError stops skipping once all have.
	private int failedInARow = 0;
	/**
	 * Off until a client calls setNotificationEnabled(true); while it is false, updateNotification
	 * shows nothing.
	 */
	private boolean notificationEnabled = false;
	private boolean autoPlayEnabled = false;

	/**
	 * Binding also initializes the service, so a client that only binds, without starting the
	 * service, still gets settings and the receiver.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		initialize();
		return binder;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public enum PlayerState {
		IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING
	};

	/**
	 * creates the notifier and the settings and registers the broadcast
	 * receiver once
	 */
	private void initialize() {
		// A new notifier and a new settings object are made on every call; only the receiver
		// registration is guarded by the flag.
		notifier = new MediaNotifier(this);
		settings = new AppPreferences(getApplicationContext());
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(MediaUtils.playBackAction);
			filter.addAction(MediaUtils.playNextAction);
			filter.addAction(MediaUtils.notifyClosePlayAction);
			filter.addAction(MediaUtils.notifyMediaPlayAction);
			filter.addAction(MediaUtils.sleepStartAction);
			filter.addAction(MediaUtils.deleteAudioFileSuccessAction);
			filter.addAction(MediaUtils.sleepEndAction);
			registerReceiver(receiver, filter);
			receiverRegistered = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initialize();
		// START_STICKY asks Android to recreate the service after it has been killed, and
		// initialize then runs again through this method.
		return START_STICKY;

	}

	/**
	 * releases the player, cancels the notification and unregisters the broadcast receiver
	 */
	public void onDestroy() {
		super.onDestroy();
		releasePlayer();
		cancelNotification();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards the call.
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	public void stopPlayback() {
		releasePlayer();
		// stopSelf ends the started state. Android destroys the service only once no client is
		// bound, and onDestroy then cancels the notification.
		stopSelf();
	}

	// ///////////////////////PLAYBACK/////////////////////////////////
	/**
	 * releases the media player and cancels the notification
	 */
	public void stopAll() {
		releasePlayer();
		cancelNotification();
	}

	public void onBufferingUpdate(MediaPlayer paramMediaPlayer, int paramInt) {

	}

	public void onCompletion(MediaPlayer paramMediaPlayer) {
		state = PlayerState.STARTED;

		// Repeat value 1 replays the same index through playTrack, which builds a fresh player.
		// Any other value advances the way playNext does: shuffled, or wrapping to 0 after the
		// last entry.
		if (settings.getRepeat() == 1) {
			playTrack(currentIndex);
		} else {
			playNext();
		}
	}

	/**
	 * prepares media player for playback
	 */
	private void prepareMediaPlayer() {
		// Releasing first keeps at most one MediaPlayer alive. It also clears the stored audio id
		// and stops the progress ticks.
		releasePlayer();
		if (currentEntry != null) {
			if (TextUtils.isEmpty(currentEntry.getSubtitle())) {
				onError(mediaPlayer, 0, 0);
			} else {
				mediaPlayer = new MediaPlayer();
				state = PlayerState.IDLE;
				/*----- set looping -----*/
				if (settings.getRepeat() == 1 && !settings.isShuffle()) {
					// With shuffle on, repeat 1 is left to onCompletion, which replays the current
					// index through playTrack instead of looping here.
					mediaPlayer.setLooping(true);
				} else {
					mediaPlayer.setLooping(false);
				}
				// Every listener is this service, so all player events arrive in the callbacks
				// further down.
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				if (surfaceHolder != null) {
					// Display errors are only logged, so a bad surface does not stop the audio
					// from being prepared.
					try {
						surfaceHolder.setKeepScreenOn(true);
						mediaPlayer.setDisplay(surfaceHolder);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// prepare() blocks the calling thread until the source is ready. The state becomes
				// LOADING only if it returns without throwing.
				try {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// get track and set as data source
					String filePath = currentEntry.getSubtitle();
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.prepare();
					state = PlayerState.LOADING;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					// An IOException goes through onError as MEDIA_ERROR_IO and so reaches the
					// skip-or-close handling. The other exceptions are only logged and leave the
					// state at IDLE.
					onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * handles progressUpdates for the time slider
	 */
	private void scheduleProgressUpdate() {

		// Each tick reschedules itself only while STARTED and progressUpdating are both true. The
		// chain therefore ends by itself at the first tick after the state leaves STARTED.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getState() == PlayerState.STARTED && progressUpdating) {
					seekPosition = getPosition();
					scheduleProgressUpdate();
					sendBroadcast(new Intent(MediaUtils.updateSeekbarProgressAction));
					// A surface refresh is requested only while no holder is attached.
					if (surfaceHolder == null) {
						sendBroadcast(new Intent(MediaUtils.updateSurfaceAction));
					}
				}
			}
		}, 1000);
	}

	private void startProgressUpdates() {
		if (!progressUpdating) {
			progressUpdating = true;
			scheduleProgressUpdate();
		}
	}

	private void stopProgressUpdates() {
		// Passing null removes every pending runnable on this handler, not only progress ticks, so
		// it also drops a skip that onError has posted but not yet run.
		handler.removeCallbacksAndMessages(null);
		progressUpdating = false;
	}

	/**
	 * starts mediaplayback
	 */
	public boolean play() {
		boolean start = false;
		// Returns false when there is no player or the state is IDLE, END, ERROR or STOP. It
		// returns true even if the player was already playing.
		if (mediaPlayer != null && isActive()) {
			if (!mediaPlayer.isPlaying()) {
				// start() runs on a new thread, so the state and the return value are set before
				// playback has actually begun. The thread keeps this player: the field may be
				// cleared or replaced, and this player released, before it runs.
				final MediaPlayer player = mediaPlayer;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							player.start();
						} catch (IllegalStateException released) {
							return;
						}
						sendBroadcast(new Intent(MediaUtils.reloadButtonControlAction));
					}
				}).start();

			}
			if (surfaceHolder != null) {
				surfaceHolder.setKeepScreenOn(true);
			}
			state = PlayerState.STARTED;
			wakeSurfaceWaiter();
			startProgressUpdates();
			if (isCurrentAudio()) {
				updateNotification();
			} else {
				// Video entries only refresh the notification when auto-play is enabled; audio
				// entries always refresh it.
				if (!isCurrentAudio() && isAutoPlayEnabled()) {
					updateNotification();
				}
			}
			start = true;
		}
		return start;
	}

	/**
	 * pauses player
	 */
	public boolean pause() {
		// Progress ticks stop even when this call goes on to return false.
		stopProgressUpdates();
		boolean pause = false;
		// Only STARTED or LOADING can be paused; PAUSED, PREPARED and the inactive states return
		// false.
		if (state == PlayerState.STARTED || state == PlayerState.LOADING) {
			if (mediaPlayer != null) {
				state = PlayerState.PAUSED;
				wakeSurfaceWaiter();
				if (surfaceHolder != null) {
					surfaceHolder.setKeepScreenOn(false);
				}
				final MediaPlayer player = mediaPlayer;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							player.pause();
						} catch (IllegalStateException released) {
							return;
						}
						sendBroadcast(new Intent(MediaUtils.reloadButtonControlAction));
					}
				}).start();

				if (isCurrentAudio()) {
					updateNotification();
				} else {
					if (!isCurrentAudio() && isAutoPlayEnabled()) {
						updateNotification();
					}
				}
				pause = true;
			}
		}
		return pause;
	}

	/**
	 * toggles play/pause
	 */
	public void togglePlayback() {
		if (mediaPlayer != null && isActive()) {
			if (mediaPlayer.isPlaying()) {
				pause();
			} else {
				play();
			}
		}
	}

	/**
	 * stops and releases the media player
	 */
	public void releasePlayer() {
		// Runs even without a player: the stored audio id becomes -1 and listeners are told by
		// broadcast. Because it reads settings, initialize must have run first.
		settings.setAudioPlay(-1);
		sendBroadcast(new Intent(MediaUtils.audioIsPlayingAction));
		stopProgressUpdates();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			// END also ends the wait loop in setSurfaceHolder's thread, which then finds no player
			// and attaches nothing.
			state = PlayerState.END;
			wakeSurfaceWaiter();
		}
	}

	public void seekTo(final int position) {
		if (mediaPlayer != null && isActive()) {
			// seekPosition is updated on the caller's thread. If the player is rebuilt before the
			// seek finishes, onPreparedReady still seeks to this position.
			seekPosition = position;
			final MediaPlayer player = mediaPlayer;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// LOADING stops the progress chain; onSeekComplete puts the state back to
					// STARTED and restarts updates, so they stop before the seek starts.
					state = PlayerState.LOADING;
					stopProgressUpdates();
					try {
						player.seekTo(position);
					} catch (IllegalStateException released) {
					}
				}
			}).start();

		}
	}

	public int getDuration() {
		int duration = 0;
		if (mediaPlayer != null) {
			// PREPARED counts here but not in getPosition. Any other state, or no player at all,
			// gives 0.
			if (state == PlayerState.PAUSED || state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.LOADING) {
				duration = mediaPlayer.getDuration();
				// The stored duration is in milliseconds. If the player reports more than that
				// value plus 360000 ms (6 min), the stored value is used;
				// for example, a stored 200000 is returned when the player reports 600000. A
				// non-numeric value throws NumberFormatException.
				int storedDuration = Integer.parseInt(getCurrentEntry().getDuration());
				if (duration > storedDuration + 360000) {
					duration = storedDuration;
				}
			}
		}
		return duration;
	}

	public int getPosition() {
		int position = 0;
		if (mediaPlayer != null) {
			if (state == PlayerState.PAUSED || state == PlayerState.STARTED || state == PlayerState.LOADING) {
				position = mediaPlayer.getCurrentPosition();
			}
		}
		return position;
	}

	// /////////////////////////////PLAYLIST//////////////////////////////

	/**
	 * plays the selected track from the playlist and broadcasts the change
	 */
	public void playTrack(int position) {
		// The index wraps at both ends: past the end or equal to size goes to 0, and below 0 goes
		// to the last entry. An empty list has nothing to play.
		if (playlist.size() == 0) {
			return;
		} else if (position > playlist.size()) {
			// Example with 3 entries: playTrack(5) restarts at 0, playTrack(-1) plays index 2, and
			// playTrack(3) reaches 0 through the equal-to-size branch.
			currentIndex = 0;
			playTrack(currentIndex);
		} else if (position < 0) {
			currentIndex = playlist.size() - 1;
			playTrack(currentIndex);
		} else if (position == playlist.size()) {
			setCurrentIndex(0);
			playTrack(0);
		} else {
			currentEntry = playlist.get(position);
			currentIndex = position;
			stopProgressUpdates();
			// Cleared before preparing so that onPreparedReady does not seek the new track to the
			// old track's position.
			seekPosition = 0;
			state = PlayerState.IDLE;
			prepareMediaPlayer();
			sendBroadcast(new Intent(MediaUtils.playerLoadingAction));
			Intent i = new Intent(MediaUtils.playAudioVideoMediaAction);
			i.putExtra(MediaUtils.isAudioExtra, isCurrentAudio());
			sendBroadcast(i);
			// This must come after prepareMediaPlayer, because the releasePlayer call inside it
			// resets the stored audio id to -1.
			long audioPlayId = currentEntry.getMediaId();
			settings.setAudioPlay(audioPlayId);
			sendBroadcast(new Intent(MediaUtils.audioIsPlayingAction));
		}
	}

	public void playNext() {
		if (playlist != null && playlist.size() > 0) {
			if (settings.isShuffle()) {
				// Shuffle draws uniformly from 0 to size-1, so the same index can come up again.
				currentIndex = random.nextInt(playlist.size());
				playTrack(currentIndex);
			} else {
				// When currentIndex + 1 equals the size, playTrack wraps it to 0.
				playTrack(currentIndex + 1);
			}

		}
	}

	public void playPrevious() {
		if (playlist != null && playlist.size() > 0) {
			if (settings.isShuffle()) {
				currentIndex = random.nextInt(playlist.size());
				playTrack(currentIndex);

			} else {
				// From index 0 this asks for -1, which playTrack turns into the last index.
				playTrack(currentIndex - 1);
			}
		}
	}

	public ArrayList<MediaMusicEntry> getPlaylist() {
		return playlist;
	}

	public void setPlaylist(ArrayList<MediaMusicEntry> playlist) {
		// Only the reference changes. currentIndex and currentEntry keep their values, so
		// getCurrentEntry still returns the old entry while the index is in range.
		this.playlist = playlist;
	}

	public void replacePlaylist(ArrayList<MediaMusicEntry> playlist) {
		// Same effect as setPlaylist.
		this.playlist = playlist;

	}

	public void addSong(MediaMusicEntry entry) {
		// A negative index or an empty list starts playback at index 0, which holds the new entry
		// only when the list was empty. Otherwise the entry is just appended and the current track
		// goes on.
		if (currentIndex < 0 || !(playlist.size() > 0)) {
			playlist.add(entry);
			currentIndex = 0;
			playTrack(currentIndex);

		} else {
			playlist.add(entry);
		}
		Toast.makeText(getApplicationContext(), "1 song added", Toast.LENGTH_SHORT).show();
	}

	public void addSongs(ArrayList<MediaMusicEntry> mediaList) {
		if (currentIndex < 0 || !(playlist.size() > 0)) {
			playlist.addAll(mediaList);
			currentIndex = 0;
			playTrack(currentIndex);
		} else {
			playlist.addAll(mediaList);
		}
		Toast.makeText(getApplicationContext(), mediaList.size() + " songs added", Toast.LENGTH_SHORT).show();
	}

	public void addSongAfterCurrent(MediaMusicEntry entry) {
		if (currentIndex < 0 || !(playlist.size() > 0)) {
			playlist.add(entry);
			currentIndex = 0;
			playTrack(currentIndex);
		} else {
			// Inserting right after currentIndex makes this the next track in order, without
			// moving the current index.
			playlist.add(currentIndex + 1, entry);
		}
		Toast.makeText(getApplicationContext(), "1 song added", Toast.LENGTH_SHORT).show();
	}

	public void addSongsAfterCurrent(ArrayList<MediaMusicEntry> mediaList) {
		if (currentIndex < 0 || !(playlist.size() > 0)) {
			playlist.addAll(mediaList);
			currentIndex = 0;
			playTrack(currentIndex);
		} else {
			// The offsets keep the given order: with currentIndex 1 in [A,B,C], adding [X,Y] gives
			// [A,B,X,Y,C].
			for (int i = 0; i < mediaList.size(); i++) {
				MediaMusicEntry mediaMusicEntry = mediaList.get(i);
				playlist.add(currentIndex + i + 1, mediaMusicEntry);
			}
		}
		Toast.makeText(getApplicationContext(), mediaList.size() + " songs added", Toast.LENGTH_SHORT).show();
	}

	public void replaceAndPlay(MediaMusicEntry entry) {
		if (playlist.size() > 0) {
			// clear() empties the list object itself, so a list handed in through setPlaylist is
			// emptied for its owner as well.
			playlist.clear();
		}
		playlist.add(entry);
		playTrack(0);
	}

	// /////////////////////////GETTERS AND SETTERS//////////////////////

	public class ServiceBinder extends Binder {
		/**
		 * Clients in the same process cast the IBinder returned by onBind to this class and then
		 * call the service directly.
		 */
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	public MediaMusicEntry getCurrentEntry() {
		MediaMusicEntry mediaMusicEntry = new MediaMusicEntry();
		// Outside the playlist range a fresh empty entry is returned, so callers always get an
		// object. In range, it returns the entry playTrack last chose, which may no longer be at
		// currentIndex if the list has changed since.
		if (playlist != null && playlist.size() > 0 && currentIndex < playlist.size()) {
			mediaMusicEntry = currentEntry;
		}

		return mediaMusicEntry;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * play, togglePlayback and seekTo all require this before they touch the player.
	 */
	public boolean isActive() {
		if (state == PlayerState.PAUSED || state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.LOADING) {
			return true;
		} else {
			return false;
		}
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	public boolean setSurfaceHolder(final SurfaceHolder surfaceHolder) {
		boolean isSet = false;
		// The holder is stored even when there is no player, so the next prepareMediaPlayer
		// attaches it. A true result means a player existed.
		this.surfaceHolder = surfaceHolder;
		if (mediaPlayer != null) {
			isSet = true;
			// While LOADING, a worker thread waits on lock until loading ends before attaching the
			// display. The surface attached is the one in the field at wake-up time, not the one
			// passed in.
			if (state == PlayerState.LOADING) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						synchronized (lock) {
							sendBroadcast(new Intent(MediaUtils.playerLoadingAction));
							try {
								// Waiting inside a loop means a wake-up that comes while the state
								// is still LOADING just waits again.
								while (state == PlayerState.LOADING) {
									lock.wait();
								}
							} catch (InterruptedException e) {
							}
							if (mediaPlayer != null) {
								mediaPlayer.setDisplay(MediaPlayerService.this.surfaceHolder);
							}
						}

					}
				}).start();

			} else {
				mediaPlayer.setDisplay(surfaceHolder);
				if (surfaceHolder != null) {
					// A null or invalid surface rebuilds the player. The rebuild keeps
					// seekPosition, so onPreparedReady seeks the new player back to it.
					if (surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
						prepareMediaPlayer();
					}
				}
			}

		}
		return isSet;

	}

	// /////////////////////////////////
	// LIFECYCLE/////////////////////////

	public boolean onError(MediaPlayer player, int what, int extra) {
		// MEDIA_ERROR_IO falls through into the UNKNOWN and UNSUPPORTED cases, so all three codes
		// end in the same skip-or-close handling and IO logs all three tags. Any other code only
		// returns true.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e("Streaming Media", "MEDIA_ERROR_IO");
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e("Streaming Media", "MEDIA_ERROR_UNKNOWN");
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			Log.e("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
			// With play-on-app set, a failure skips ahead; without it, the close action is
			// broadcast instead.
			if (settings.isPlayOnApp()) {
				// Once every entry has failed in a row, no next track is tried.
				if (++failedInARow < playlist.size()) {
					Toast.makeText(getApplicationContext(), "Sorry!This player don'n support media type. Player will next.", Toast.LENGTH_SHORT)
							.show();
					// The next track starts 2 s later, so the toast can be seen first; it is
					// posted, so the calling thread is not blocked meanwhile.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							playNext();
						}
					}, 2000);
				}
			} else {
				Toast.makeText(getApplicationContext(), "Sorry!This player don'n support media type. Player will close.", Toast.LENGTH_SHORT)
						.show();
				sendBroadcast(new Intent(MediaUtils.notifyClosePlayAction));
			}
			break;
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
		// it.
		return true;
	}

	private void onPreparedReady() {
		sendBroadcast(new Intent(MediaUtils.readyPlayerAction));
		getCurrentEntry();

		// This restores the position saved before the player was rebuilt. After playTrack the
		// value is 0, so new tracks are not seeked.
		if (seekPosition > 0) {
			mediaPlayer.seekTo(seekPosition);
		}

	}

	public void onVideoSizeChanged(MediaPlayer paramMediaPlayer, int width, int height) {
		// Sends the size as both the full and the visible size, with a 1:1 sample aspect ratio.
		Intent i = new Intent(MediaUtils.setWhSurfaceAction);
		i.putExtra("width", width);
		i.putExtra("height", height);
		i.putExtra("visible_width", width);
		i.putExtra("visible_height", height);
		i.putExtra("sar_num", 1);
		i.putExtra("sar_den", 1);
		sendBroadcast(i);
		// A 0x0 size on a video entry is treated as an unknown error, so it goes through the
		// skip-or-close path.
		if (width == 0 && height == 0 && !isCurrentAudio()) {
			onError(paramMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		// While the state is still PREPARED, onPreparedReady runs here as well as in onPrepared,
		// so the ready broadcast and the seek may happen twice.
		if (state == PlayerState.PREPARED) {
			onPreparedReady();
		}
	}

	public void onPrepared(MediaPlayer paramMediaPlayer) {
		state = PlayerState.PREPARED;
		// A successful prepare resets the failure streak that onError counts.
		failedInARow = 0;
		onPreparedReady();

	}

	public void onSeekComplete(MediaPlayer paramMediaPlayer) {
		sendBroadcast(new Intent(MediaUtils.readyPlayerAction));
		// Ends the LOADING state that seekTo set and restarts the ticks that seekTo stopped.
		state = PlayerState.STARTED;
		wakeSurfaceWaiter();
		startProgressUpdates();

	}

	/**
	 * Wakes the thread that setSurfaceHolder left waiting for loading to end.
	 */
	private void wakeSurfaceWaiter() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public boolean onInfo(MediaPlayer paramMediaPlayer, int arg1, int arg2) {
		// Buffering start sets LOADING, which halts the tick chain at its next run. Buffering end
		// sets STARTED and wakes the display waiter.
		if (arg1 == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent(MediaUtils.playerLoadingAction));
			state = PlayerState.LOADING;
		} else if (arg1 == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendBroadcast(new Intent(MediaUtils.readyPlayerAction));
			state = PlayerState.STARTED;
			wakeSurfaceWaiter();
		}
		return true;

	}

	// /////////////////////////////////////////
	// NOTIFICATIONS
	// ///////////////////////////////////////

	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	public void cancelNotification() {
		if (notifier != null) {
			notifier.cancel();
			// Clearing the flag keeps later play or pause calls from showing the notification
			// again until a client re-enables it.
			setNotificationEnabled(false);
		}
	}

	public void updateNotification() {
		if (notificationEnabled) {
			// The flag passed to show is true in STARTED or LOADING and false in any other state.
			if (getState() == PlayerState.STARTED || getState() == PlayerState.LOADING) {
				notifier.show(getCurrentEntry(), true);
			} else {
				notifier.show(getCurrentEntry(), false);
			}
		}
	}

	public boolean isPlaying() {
		// Returns false once the player has been released.
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Runs on its own thread: it sleeps for the whole duration, then closes the player only if
	 * this timer was not cancelled and the sleep setting is still on.
	 */
	private class SleepTimer implements Runnable {

		private boolean cancelled = false;
		private long durationMillis;

		public SleepTimer(long durationMillis) {
			this.durationMillis = durationMillis;
		}

		/**
		 * Only sets the flag; the thread is not interrupted and keeps sleeping until its time is
		 * up.
		 */
		public void cancel(boolean cancel) {
			this.cancelled = cancel;

		}

		@Override
		public void run() {
			try {
				Thread.sleep(durationMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!cancelled && settings.isSleepEnabled()) {
				sendBroadcast(new Intent(MediaUtils.notifyClosePlayAction));
				// Clearing the setting means any other timer still sleeping finds it off and does
				// not fire.
				settings.setSleepEnabled(false);
			}

		}

	}

	public void cancelSleepTimer() {
		// Does nothing when there is no timer. Dropping the reference leaves the old thread to
		// finish its sleep and then find the flag set.
		if (sleepTimer != null) {
			sleepTimer.cancel(true);
			sleepTimer = null;
		}
	}

	private void startSleepTimer() {
		int duration = settings.getSleepTime();
		// The product is computed in int and only then widened to long, so it is exact only up to
		// 35791 minutes; 30 minutes gives 1800000 ms.
		long millis = duration * 60000;
		sleepTimer = new SleepTimer(millis);
		sleepThread = new Thread(sleepTimer);
		sleepThread.start();
	}

	public boolean isCurrentAudio() {
		// With an empty playlist, this reads the fresh empty entry that getCurrentEntry returns.
		return getCurrentEntry().isAudio();
	}

	public boolean isAutoPlayEnabled() {
		return autoPlayEnabled;
	}

	public void setAutoPlayEnabled(boolean autoPlayEnabled) {
		// play and pause read this to decide whether a video entry refreshes the notification.
		this.autoPlayEnabled = autoPlayEnabled;
	}

}
