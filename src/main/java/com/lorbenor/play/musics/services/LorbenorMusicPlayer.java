/*
 * Plays an in-memory playlist as an Android service built around one MediaPlayer, and the state
 * field tracks that player's lifecycle as a PlayerState. initialize runs from onBind or
 * onStartCommand and must come before playback, because it creates the TrackStore, preferences and
 * NotificationHelper that playAt, addToHistory and the notification methods use. playAt picks a
 * track, prepareMediaPlayer opens it asynchronously, and the MediaPlayer callbacks then move the
 * state on; on completion, playback advances according to the repeat and shuffle preferences.
 * Notification buttons and other components drive the service through broadcasts that the receiver
 * handles, and the service reports progress and track changes by broadcast as well.
 */
package com.lorbenor.play.musics.services;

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
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class LorbenorMusicPlayer extends Service implements
        OnBufferingUpdateListener, OnCompletionListener,
        OnErrorListener, OnInfoListener, OnPreparedListener,
        OnSeekCompleteListener {
    /**
     * Null whenever no track is loaded; releasePlayer clears it and prepareMediaPlayer replaces
     * it, so each playAt works on a fresh instance.
     */
    private MediaPlayer mediaPlayer;
    private LocalBinder binder = new LocalBinder();
    private ArrayList<LorbenorTrackObject> playlist = new ArrayList<LorbenorTrackObject>();
    /**
     * Index into playlist of the track that playAt last chose; nothing here checks it against the
     * list size, and getCurrentTrack returns an empty track when it is out of range.
     */
    private int currentIndex = 0;
    /**
     * Starts as END, the same value releasePlayer sets; only PAUSED, PREPARED, STARTED and
     * LOADING_MORE count as playable.
     */
    private PlayerState state = PlayerState.END;
    private Random random = new Random();
    /**
     * Turns broadcasts, such as those from the notification buttons, into player calls; progress
     * ticks stop before next or back so that no tick reports the old track.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("a.intent.play.next".equals(action)) {
                stopProgressUpdates();
                playNext();
            } else if ("a.intent.play.back".equals(action)) {
                stopProgressUpdates();
                playPrevious();
            } else if ("intent.show.message".equals(action)) {
                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                Toast.makeText(getApplicationContext(),
                        show + " " + name, Toast.LENGTH_SHORT).show();
            } else if (action.equals("a.intent.send.pause.play")) {
                togglePlayPause();
            } else if (action.equals("a.intent.sleep.end")) {
                cancelSleepTimer();
            } else if (action.equals("a.intent.sleep.started")) {
                // The sleep start and end broadcasts restart or cancel the single SleepTimer.
                startSleepTimer();
            }
        }
    };
    /**
     * Guards registration, because initialize runs on every bind and every start command and the
     * receiver must not be registered twice; onDestroy resets it after unregistering.
     */
    private boolean receiverRegistered = false;
    private TrackStore trackStore;
    private LorbenorTrackObject currentTrack = new LorbenorTrackObject();
    /**
     * Bound to the looper of the thread that creates the service, so the progress ticks posted to
     * it run there.
     */
    private Handler handler = new Handler();
    private boolean progressUpdating = false;
    /**
     * Last known playback position in milliseconds: progress ticks refresh it, seekTo sets it,
     * playAt resets it to 0, and onMediaReady seeks to it when it is above 0.
     */
    private int seekPosition = 0;
    private AppPreferences preferences;

    private void initialize() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("a.intent.play.next");
            filter.addAction("a.intent.play.back");
            filter.addAction("intent.savefile.success");
            filter.addAction("intent.show.message");
            filter.addAction("a.intent.startfile.saver");
            filter.addAction("a.intent.send.pause.play");
            filter.addAction("a.intent.sleep.end");
            filter.addAction("a.intent.sleep.started");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        // These objects are rebuilt on every call, so each bind or start command replaces them
        // with fresh instances.
        trackStore = new TrackStore(getApplicationContext());
        preferences = new AppPreferences(getApplicationContext());
        notificationHelper = new NotificationHelper(getApplicationContext());
    }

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

    @Override
    public int onStartCommand(Intent intent, int p1, int p2) {
        initialize();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        // Replaces the current track id, which prepareMediaPlayer stored, with -1 and broadcasts
        // the change so listeners can see it.
        preferences.setAudioPlay(-1L);
        sendBroadcast(new Intent("a.intent.track.current.play"));
        hideNotification();
    }

    /**
     * Releases the player before asking the system to stop the service; onDestroy, when the system
     * calls it, does the rest of the cleanup.
     */
    public void stopService() {
        releasePlayer();
        stopSelf();
    }

    /**
     * Remove current data
     */
    public void clearCurrent() {
        // Keeps the service and the playlist; only the player and the stored current id are
        // dropped.
        releasePlayer();
        preferences.setAudioPlay(-1L);
        sendBroadcast(new Intent("a.intent.track.current.play"));
    }

    /**
     * Prepare music player to play track
     */
    private void prepareMediaPlayer() {
        // Releasing first keeps at most one MediaPlayer alive and resets the state to END before
        // the new instance sets IDLE.
        releasePlayer();
        if (currentTrack == null) {
            return;
        }
        String streamUrl = currentTrack.getLinkStream();
        if (TextUtils.isEmpty(streamUrl)) {
            // mediaPlayer is null at this point after releasePlayer; this call moves the state to
            // ERROR and stops progress updates, and onError does not read the player argument.
            onError(mediaPlayer, 0, 0);
            Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The id is stored and broadcast before the player is created, so listeners learn of the
        // new track even if preparing fails.
        preferences.setAudioPlay(currentTrack.getId());
        sendBroadcast(new Intent("a.intent.track.current.play"));

        mediaPlayer = new MediaPlayer();
        state = PlayerState.IDLE;
        // This service implements all six listener interfaces, so every event from the new player
        // comes back to the callback methods below.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            String path = currentTrack.getPath();
            // A local file is used only when its path contains /SCached/ and the file exists on
            // disk; any other track streams from its link.
            if (path.contains("/SCached/") && isFileExists(path)) {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
            } else {
                // The client_id query parameter is appended to the stream link; the request goes
                // ahead even when the network check below fails, which only shows a toast.
                String mediaUrl = currentTrack.getLinkStream()
                        + String.format("?client_id=%1$s", "YOUR_CLIENT_ID");
                mediaPlayer.setDataSource(mediaUrl);
                mediaPlayer.prepareAsync();
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(),
                            "You don't internet connection. Please check internet connection!",
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Any exception skips this broadcast and leaves the state IDLE, so play refuses to
            // start until another playAt.
            sendBroadcast(new Intent("a.intent.play.loading"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isFileExists(String fileName) {
        return new File(fileName).exists();
    }

    /**
     * Posts one tick 1000 ms later; each tick stores the position, posts the next tick and
     * broadcasts a seekbar update, so the chain runs once per second while the state is STARTED or
     * LOADING_MORE and progressUpdating is true. A tick that finds any other state ends the chain
     * without posting another.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getState() == PlayerState.STARTED
                        || getState() == PlayerState.LOADING_MORE) {
                    if (progressUpdating) {
                        seekPosition = getCurrentPosition();
                        scheduleProgressUpdate();
                        sendBroadcast(new Intent("a.intent.update.seekbar"));
                    }
                }
            }
        }, 1000);
    }

    private void startProgressUpdates() {
        // The flag stops a second chain of ticks from starting while one is already pending.
        if (!progressUpdating) {
            progressUpdating = true;
            scheduleProgressUpdate();
        }
    }

    private void stopProgressUpdates() {
        // Passing null removes every pending callback and message on this handler, which in this
        // class means the pending progress tick.
        handler.removeCallbacksAndMessages(null);
        progressUpdating = false;
    }

    /**
     * Playing music
     *
     * @return true if success, false is uncompleted
     */
    public boolean play() {
        // Returns false when there is no player or the player is not yet prepared, for example
        // right after playAt while the state is still IDLE.
        if (mediaPlayer != null && isPlayable()) {
            if (!mediaPlayer.isPlaying()) {
                // start runs on a new thread. The state becomes STARTED immediately, before the
                // player has actually started. The thread keeps this player: the field may be
                // cleared or replaced, and this player released, before it runs.
                final MediaPlayer player = mediaPlayer;
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            player.start();
                        } catch (IllegalStateException released) {
                            return;
                        }
                        sendBroadcast(new Intent("a.intent.reload.control"));
                    }
                });
                thread.start();
            }
            // Set even when the player is already playing; in that case only the progress ticks,
            // if they were stopped, and the notification are refreshed.
            state = PlayerState.STARTED;
            startProgressUpdates();
            updateNotification();
            return true;
        }

        return false;
    }

    public boolean pause() {
        // Progress updates stop even when the method then returns false.
        stopProgressUpdates();
        // Only a started or buffering player can pause; a PREPARED or PAUSED state returns false.
        if (state != PlayerState.STARTED && state != PlayerState.LOADING_MORE) {
            return false;
        }
        if (mediaPlayer != null) {
            state = PlayerState.PAUSED;
            final MediaPlayer player = mediaPlayer;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.pause();
                    } catch (IllegalStateException released) {
                        return;
                    }
                    sendBroadcast(new Intent("a.intent.reload.control"));
                }
            });
            thread.start();
            updateNotification();
            return true;
        }
        return false;
    }

    /**
     * Toggle between play and pause, or retry the current track after an error
     */
    public void togglePlayPause() {
        // With a playable player, this chooses between pause and play by MediaPlayer.isPlaying
        // rather than by the state field.
        if (mediaPlayer != null && isPlayable()) {
            if (mediaPlayer.isPlaying())
                pause();
            else
                play();
        } else if (mediaPlayer != null
                && getCurrentTrack().getLinkStream().length() > 10
                && getState() == PlayerState.ERROR) {
            // After an error, with a player still present and a link longer than 10 characters,
            // the whole track is loaded again through playAt at the same index.
            playAt(getCurrentIndex());
        }
    }

    public void releasePlayer() {
        // Ticks stop first so that none reads the player after it is released.
        stopProgressUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            state = PlayerState.END;
        }
    }

    /**
     * Returns at once; the seek runs on a worker thread, and the call does nothing if the player
     * is not playable.
     */
    public void seekTo(final int position) {
        if (mediaPlayer != null && isPlayable()) {
            seekPosition = position;
            final MediaPlayer player = mediaPlayer;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The state is set on the worker thread. onSeekComplete later moves it back to
                    // STARTED and restarts progress updates, so they stop before the seek starts.
                    state = PlayerState.LOADING_MORE;
                    stopProgressUpdates();
                    try {
                        player.seekTo(position);
                    } catch (IllegalStateException released) {
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns -1 when there is no player or it is not yet prepared; otherwise returns the player's
     * duration in milliseconds.
     */
    public int getDuration() {
        int duration = -1;
        if (mediaPlayer != null
                && (state == PlayerState.PAUSED || state == PlayerState.PREPARED
                || state == PlayerState.STARTED || state == PlayerState.LOADING_MORE)) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Returns 0 in the same cases and also for PREPARED, so a prepared but unstarted track reports
     * position 0.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (mediaPlayer != null
                && (state == PlayerState.PAUSED
                || state == PlayerState.STARTED || state == PlayerState.LOADING_MORE)) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    /**
     * Play a specific media by position
     *
     * @param index the position of track
     */
    public void playAt(int index) {

        // Out-of-range indices wrap around. For example, with 5 tracks, index 5 or more goes to 0
        // and -1 goes to 4. An empty playlist has nothing to play.
        if (playlist.size() == 0) {
            return;
        } else if (index > playlist.size()) {
            currentIndex = 0;
            playAt(currentIndex);
        } else if (index < 0) {
            currentIndex = playlist.size() - 1;
            playAt(currentIndex);
        } else if (index == playlist.size()) {
            setCurrentIndex(0);
            playAt(0);
        } else {
            // When the track has a database row, the playlist entry is swapped for that row, so
            // stored fields such as the path that markDownloaded writes take effect.
            currentTrack = playlist.get(index);
            if (trackStore.trackExists(currentTrack.getId())) {
                currentTrack = trackStore.getTrack(currentTrack.getId());
            }
            this.currentIndex = index;
            // Ticks stop and seekPosition resets before preparing, so onMediaReady does not seek
            // the new track to the old track's position.
            stopProgressUpdates();
            seekPosition = 0;
            state = PlayerState.IDLE;
            sendBroadcast(new Intent("a.intent.update.content.view"));
            sendBroadcast(new Intent("a.intent.play.loading"));
            prepareMediaPlayer();
            // The track is written to history right after preparing starts, including when
            // prepareMediaPlayer returned early because of an empty link.
            addToHistory(currentTrack);
            Log.e("MusicPlayer", "playMediaAtPosition : ");
        }
    }

    public void playNext() {
        if (playlist != null && playlist.size() > 0) {
            // Shuffle picks any index, the current one included; for example, with 3 tracks each
            // pick has a one-in-three chance of replaying the same track.
            if (preferences.isShuffle()) {
                currentIndex = random.nextInt(playlist.size());
                playAt(currentIndex);
            } else {
                // Without shuffle, stepping past the last track goes back to index 0 through
                // playAt.
                playAt(currentIndex + 1);
            }
        }
    }

    public void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            if (preferences.isShuffle()) {
                currentIndex = random.nextInt(playlist.size());
                playAt(currentIndex);
            } else {
                // From index 0 this asks for -1, which playAt wraps to the last track.
                playAt(currentIndex - 1);
            }
        }
    }

    public ArrayList<LorbenorTrackObject> getPlaylist() {
        return playlist;
    }

    /**
     * Set play list and notify listeners
     */
    public void setPlaylist(ArrayList<LorbenorTrackObject> playlist) {
        // The list is kept by reference, so later changes the caller makes to it change the
        // playlist; currentIndex is not reset.
        this.playlist = playlist;
        sendBroadcast(new Intent("a.intent.set.data.listview.player"));
    }

    public LorbenorTrackObject getCurrentTrack() {
        // An empty playlist, or an index at or past the end of the list, yields a new empty track
        // instead of the stored one.
        if (playlist != null && playlist.size() > 0 && currentIndex < playlist.size()) {
            return currentTrack;
        }
        return new LorbenorTrackObject();
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlayable() {
        if (state == PlayerState.PAUSED || state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.LOADING_MORE) {
            return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A repeat value of 1 replays the same index; any other value moves on through playNext,
        // which wraps or shuffles. The STARTED set here is replaced by IDLE once playAt loads a
        // track.
        state = PlayerState.STARTED;
        if (preferences.getRepeat() == 1) {
            playAt(currentIndex);
        } else {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.ERROR;
        stopProgressUpdates();
        // Codes -1004 and -1007 get a connectivity toast; every error, whatever its code, leaves
        // the state at ERROR.
        switch (what) {
            case -1004:
            case -1007:
                Toast.makeText(getApplicationContext(),
                        "Please check internet connection!", Toast.LENGTH_SHORT).show();
                break;
            default:
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void onMediaReady() {
        sendBroadcast(new Intent("a.intent.ready.play"));
        LorbenorTrackObject track = getCurrentTrack();

        // A stored position above 0 is applied to the freshly prepared player; the seek ends in
        // onSeekComplete, which sets STARTED.
        if (seekPosition > 0)
            mediaPlayer.seekTo(seekPosition);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // PREPARED makes the player playable; playback itself begins only when play is called.
        state = PlayerState.PREPARED;
        onMediaReady();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only percentages from 1 to 100 are forwarded, in the percent extra.
        if (percent > 0 && percent <= 100) {
            Intent intent = new Intent("a.intent.buffer.update");
            intent.putExtra("percent", percent);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Setting STARTED here also ends the LOADING_MORE state that seekTo set, and progress
        // ticks resume from the new position.
        sendBroadcast(new Intent("a.intent.ready.play"));
        state = PlayerState.STARTED;
        startProgressUpdates();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // 701 and 702 are MediaPlayer's buffering start and end info codes; during buffering the
        // state is LOADING_MORE, which still counts as playable and keeps the progress ticks
        // running.
        if (what == 701) {
            sendBroadcast(new Intent("a.intent.play.loading"));
            state = PlayerState.LOADING_MORE;
        } else if (what == 702) {
            sendBroadcast(new Intent("a.intent.ready.play"));
            state = PlayerState.STARTED;
        }
        return true;
    }

    public int getAudioSessionId() {
        // Audio session ids need API 9 or later; -1 is returned on older systems or when no player
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (mediaPlayer != null)
                return mediaPlayer.getAudioSessionId();
        }
        return -1;
    }

    public boolean isPlayingNow() {
        // True only when all three hold: the player exists, it reports playing, and the state is
        // playable.
        return mediaPlayer != null && mediaPlayer.isPlaying() && isPlayable();
    }

    private void addToHistory(LorbenorTrackObject t) {
        // Each play takes the next value of a counter kept in preferences: with the counter at 7,
        // the track gets history id 7 and the counter becomes 8. The track's row is updated if it
        // exists and inserted otherwise.
        t.setIdHistory(preferences.getHistoryCount());
        if (trackStore.trackExists(t.getId())) {
            trackStore.updateHistory(t);
        } else {
            trackStore.addTrack(t);
        }
        preferences.setHistoryCount(preferences.getHistoryCount() + 1);
    }

    public enum PlayerState {
        IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE
    }

    public class LocalBinder extends Binder {
        /**
         * Bound clients in the same process call this to reach the service instance directly.
         */
        public LorbenorMusicPlayer getService() {
            return LorbenorMusicPlayer.this;
        }
    }

    private NotificationHelper notificationHelper;

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    /**
     * Cleared by hideNotification; until it is set to true again, updateNotification shows
     * nothing.
     */
    private boolean notificationEnabled = true;

    public void hideNotification() {
        if (notificationHelper != null) {
            notificationHelper.cancelNotification();
            setNotificationEnabled(false);
        }
    }

    public void updateNotification() {
        // The play/pause button shows pause for STARTED and LOADING_MORE and play for every other
        // state.
        if (notificationEnabled) {
            if (getState() == PlayerState.STARTED
                    || getState() == PlayerState.LOADING_MORE) {
                notificationHelper.showNotification(getCurrentTrack(), true);
            } else {
                notificationHelper.showNotification(getCurrentTrack(), false);
            }
        }
    }

    /**
     * Set audio player's play list without broadcast
     */
    public void setPlaylistSilently(ArrayList<LorbenorTrackObject> playlist) {
        this.playlist = playlist;
    }

    /**
     * Waits on its own thread for the sleep time, then broadcasts the close action and turns the
     * sleep preference off, unless it was cancelled or sleep was disabled in the meantime.
     * Cancelling only sets a flag; the thread still sleeps out the full delay.
     */
    private class SleepTimer implements Runnable {

        private long delayMillis;
        private boolean cancelled = false;

        public SleepTimer(long delay) {
            super();
            this.delayMillis = delay;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {

            try {
                // An interrupt ends the wait early, but the run still goes on to the checks below.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled && preferences.isEnableSleep()) {
                LorbenorMusicPlayer.this
                        .sendBroadcast(new Intent("a.intent.send.pause.close"));
                preferences.setEnableSleep(false);
            }

        }

    }

    SleepTimer sleepTimer;
    private Thread sleepThread;

    public void cancelSleepTimer() {
        // The flag, not the thread, stops the broadcast; clearing the reference means the next
        // startSleepTimer builds a fresh timer.
        if (sleepTimer != null) {
            sleepTimer.setCancelled(true);
            sleepTimer = null;
        }
    }

    private void startSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.setCancelled(true);
            sleepTimer = null;
        }
        // Converts minutes to milliseconds: a sleep time of 15 gives 900000. A value of 0 or less
        // starts no timer and leaves any earlier timer cancelled.
        int time = preferences.getSleepTime() * 60000;
        if (time > 0) {
            sleepTimer = new SleepTimer(time);
            sleepThread = new Thread(sleepTimer);
            sleepThread.start();
        }
    }

}
