/*
 * Full-screen video player activity that drives a bound MediaPlayerService instead of decoding
 * media itself. onCreate reads the launching intent to choose one of three starts: resume the
 * service's current track, play a passed playlist from a position, or play a single data URI.
 * onStart starts and binds the service. Playback begins only once both the connection and a valid
 * surface exist; pendingBinder defers the start to surfaceCreated when the service connects first.
 * Service broadcasts update the seek bar, times, play/pause icon and surface size, while a weakly
 * held handler runs delayed hides of controls, the lock button and overlay text. Touch drags set
 * volume, window brightness or seek position, and a drag-sort list reorders the playlist.
 */
package com.lorbenor.play.music;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.adapter.VideoDragAdapter;
import com.lorbenor.play.music.fragment.SleepTimerDialog;
import com.lorbenor.play.music.services.MediaPlayerService;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;
import com.lorbenor.play.music.util.WeakHandler;
import com.lorbenor.play.music.widget.ControlsOverlay;
import com.lorbenor.play.musics.dragdrop.DragSortController;
import com.lorbenor.play.musics.dragdrop.DragSortListView;

import java.util.ArrayList;

/**
 * Video player, with MediaPlayerService as a backend.
 *
 * @see com.lorbenor.play.music.services.MediaPlayerService
 */
@SuppressLint("NewApi")
public class MediaVideoPlayerActivity extends ActionBarActivity implements
        SurfaceHolder.Callback, View.OnClickListener, AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * URI of a single video, used when the intent has neither an "isPlaying" nor a "listVideo"
     * extra; its last path segment becomes the title.
     */
    private String dataUri = "";

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private RelativeLayout lockLayout;
    private RelativeLayout playlistLayout;
    private FrameLayout surfaceFrame;
    private TextView overlayInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private ImageView resizeButton;
    private ImageView shuffleButton;
    private LinearLayout playlistButton;
    private DragSortListView playlistView;
    private VideoDragAdapter playlistAdapter;

    /**
     * Scaling mode 0..6 read by updateSurfaceSize; resizeClickListener advances it and wraps from
     * 6 back to 0.
     */
    private int resizeMode = 0;

    /**
     * Index in the intent's playlist that onServiceConnected passes to playTrack.
     */
    private int startPosition = 0;
    /**
     * True when the intent carried "isPlaying"; the connection then replays the service's current
     * index and seeks to resumeTime plus one second instead of loading new media.
     */
    private boolean resumePlayback = false;
    private int resumeTime = 0;

    /**
     * Visible picture size and sample aspect ratio from the last setWhSurfaceAction broadcast;
     * updateSurfaceSize scales the surface from them.
     */
    private int visibleHeight;
    private int visibleWidth;
    private int sarNum;
    private int sarDen;

    private AudioManager audioManager;
    private int maxVolume;
    /**
     * 0 while no gesture is decided, 1 volume, 2 brightness, 3 seek; ACTION_DOWN resets it to 0,
     * and each adjuster only acts in mode 0 or its own mode, so one drag cannot switch between
     * kinds.
     */
    private int gestureMode;
    /**
     * Shorter screen side in pixels, computed on the first unlocked touch; vertical drags are
     * measured as a fraction of it.
     */
    private int screenSize;
    private float gestureStartY;
    private float gestureStartX;
    private float startVolume;
    /**
     * Set at the end of onCreate and cleared by back and close, so onStop hands playback to
     * background autoplay and the notification only when the activity is left some other way.
     */
    private boolean keepPlayingOnStop = false;

    private boolean locked = false;
    private boolean controlsVisible = true;
    /**
     * Starts true so the first brightness drag calls saveBrightness, which seeds the window
     * brightness from the system setting and clears this flag.
     */
    private boolean brightnessOverridden = true;
    private boolean brightnessGestureEnabled;
    /**
     * Stays false until the first playAudioVideoMediaAction broadcast for a real entry; horizontal
     * seek swipes are ignored until then.
     */
    private boolean playbackReady;
    private boolean playlistVisible = false;

    /**
     * Milliseconds before controls or the lock button hide, and before gesture overlay text fades.
     */
    private static final int CONTROLS_DISPLAY_TIMEOUT = 5000;
    private static final int OVERLAY_TIMEOUT = 1000;

    /**
     * Message codes handled by MessageHandler; each is removed before being re-sent, so at most
     * one of each kind is pending.
     */
    private static final int FADE_OUT_INFO = 4;
    private static final int HIDE_CONTROLS = 5;
    private static final int HIDE_LOCK = 6;
    private static final int SURFACE_SIZE = 3;

    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    private MediaPlayerService playerService;
    SharedPreferences preferences;
    private AppPreferences settings;
    private ArrayList<MediaMusicEntry> playlist;

    private ControlsOverlay controlsOverlay;

    /**
     * Holds the activity through WeakHandler; handleMessage does nothing once get() returns null.
     */
    private final Handler handler = new MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_player_activity);
        playlist = new ArrayList<MediaMusicEntry>();
        settings = new AppPreferences(this);
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's extras pick the start mode, and the playOnApp flag stored in settings
            // is read again by initViews, onServiceConnected and onDestroy.
            if (intent.hasExtra("isPlaying")) {
                resumePlayback = true;
                resumeTime = intent.getIntExtra("currentime", 0);
                settings.setPlayOnApp(true);
            } else if (intent.hasExtra("listVideo")) {
                playlist = intent.getParcelableArrayListExtra("listVideo");
                startPosition = intent.getIntExtra("position", 0);
                settings.setPlayOnApp(true);
            } else {
                dataUri = intent.getDataString();
                settings.setPlayOnApp(false);
            }
        }
        // initViews must run before unlockControls and initSurface, which use lockLayout and
        // surfaceView.
        this.controlsOverlay = new ControlsOverlay();
        initViews();
        unlockControls();
        initSurface();
        setPlayerService(playerService);
        registerReceivers();
        // Default for leaving through Home or another app: onStop then keeps playback going in the
        // background.
        keepPlayingOnStop = true;

    }

    public void setPlayerService(MediaPlayerService playerService) {
        this.playerService = playerService;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starting as well as binding keeps the service alive after unbindService in onDestroy;
        // the connection callback arrives later on the main thread.
        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the activity was opened on a single external URI, its playback and the service end
        // with it; playlist playback keeps running.
        unregisterReceiver(receiver);
        if (!settings.isPlayOnApp()) {
            if (playerService != null) {
                playerService.stopPlayback();
                stopService(new Intent(this, MediaPlayerService.class));
                playerService = null;
            }
        }
        controlsOverlay.hide();
        controlsOverlay = null;
        // Resets the shared flag to true only after this method has read it.
        settings.setPlayOnApp(true);
        // Nulling the connection after unbinding prevents a second unbind.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;

        }
    }

    /**
     * Tracks whether the service is connected; set and cleared only by the connection callbacks.
     */
    boolean serviceBound = false;

    // The service's binder when it connected before the surface was made; surfaceCreated then
    // starts playback with it.
    private IBinder pendingBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Reused entry for single-URI playback; the resume branch replaces it with the service's
        // current entry.
        MediaMusicEntry entry = new MediaMusicEntry();

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((MediaPlayerService.ServiceBinder) service).getService();
            serviceBound = true;

            // playerService is already set, so other callbacks can use it, but playback waits for
            // a valid surface: the binder is kept and surfaceCreated replays this callback with a
            // null component name.
            if (surfaceHolder == null || !surfaceHolder.getSurface().isValid() || playerService == null) {
                pendingBinder = service;
                return;
            }
            // While the activity shows the video the service must not auto-advance or show its
            // notification; onStop turns these back on.
            playerService.setAutoPlayEnabled(false);
            playerService.cancelNotification();

            // The surface is attached before any track starts so video has somewhere to render.
            playerService.setSurfaceHolder(surfaceHolder);
            if (!resumePlayback) {
                if (settings.isPlayOnApp()) {
                    // An empty or missing-size playlist cannot start, so the activity shows a
                    // message and closes.
                    if (playlist.size() > 0) {
                        playerService.setPlaylist(playlist);
                        playerService.playTrack(startPosition);
                    } else {
                        Toast.makeText(getApplicationContext(), "Fail when play video! Please try again.", Toast.LENGTH_SHORT).show();
                        MediaVideoPlayerActivity.this.finish();
                    }
                } else {
                    // The URI goes into the entry's subtitle field, which the
                    // playAudioVideoMediaAction branch of the receiver tests by length before
                    // updating the UI.
                    entry.setSubtitle(dataUri);
                    entry.setTitle(MediaUtils.lastPathSegment(dataUri));
                    entry.setAudio(false);
                    playerService.replaceAndPlay(entry);
                }
            } else {
                // Resume replays the service's current track and seeks one second past the time
                // passed in, e.g. a resumeTime of 42000 seeks to 43000.
                playlist = playerService.getPlaylist();
                entry = playerService.getCurrentEntry();
                int index = Integer.valueOf(playerService.getCurrentIndex());
                playerService.playTrack(index);
                playerService.seekTo(resumeTime + 1000);
            }
        }
    };
    /**
     * Last seek bar position in milliseconds, written by user seeks and by updateProgress.
     */
    private int lastProgress = 0;

    /**
     * Dispatches service broadcasts by action; all branches run on the main thread, so views are
     * updated directly.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to 0, and onVideoSizeChanged ignores any zero width or
            // height.
            if (intent.getAction().equals(MediaUtils.setWhSurfaceAction)) {
                int width = intent.getIntExtra("width", 0);
                int height = intent.getIntExtra("height", 0);
                int vw = intent.getIntExtra("visible_width", 0);
                int vh = intent.getIntExtra("visible_height", 0);
                int sn = intent.getIntExtra("sar_num", 0);
                int sd = intent.getIntExtra("sar_den", 0);
                onVideoSizeChanged(width, height, vw, vh, sn, sd);
            } else if (intent.getAction().equals(
                    MediaUtils.reloadButtonControlAction)) {
                // Refreshes total time and makes the play/pause icon match the service's
                // isPlaying.
                if (playerService != null) {
                    updateDuration();
                    if (playerService.isPlaying()) {
                        playPauseButton
                                .setBackgroundResource(R.drawable.icon_pause_white);
                    } else {
                        playPauseButton
                                .setBackgroundResource(R.drawable.icon_play_white);
                    }
                }
            } else if (intent.getAction().equals(
                    MediaUtils.playAudioVideoMediaAction)) {
                if (playerService != null) {
                    // Only entries whose subtitle is longer than three characters update the UI:
                    // seek bar and time reset to zero, pause icon, title, then the duration read
                    // from the service sets the seek bar maximum and playbackReady.
                    if (playerService.getCurrentEntry().getSubtitle().length() > 3) {
                        duration = 0;
                        seekBar.setProgress(0);
                        currentTimeView.setText("00:00");
                        playPauseButton
                                .setBackgroundResource(R.drawable.icon_pause_white);
                        titleView.setText(playerService.getCurrentEntry()
                                .getTitle());
                        duration = playerService.getDuration();
                        if (!playbackReady) {
                            playbackReady = true;
                        }
                        updateDuration();
                    }
                }

            } else if (intent.getAction().equals(MediaUtils.audioIsPlayingAction)) {
                // Redraws the playlist rows after the service reports a playing change.
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals(
                    MediaUtils.updateSeekbarProgressAction)) {
                updateProgress();
            } else if (intent.getAction().equals(MediaUtils.notifyClosePlayAction)) {
                // Stops playback and the service before finishing, so onDestroy finds
                // playerService null and skips its own stop.
                if (playerService != null) {
                    playerService.stopPlayback();
                    stopService(new Intent(MediaVideoPlayerActivity.this, MediaPlayerService.class));
                    playerService = null;
                }
                MediaVideoPlayerActivity.this.finish();
            } else if (MediaUtils.readyPlayerAction.equals(intent.getAction())) {
                // onPlayerReady makes the play/pause state follow the service.
                onPlayerReady();
            }
        }
    };

    /**
     * Track length in milliseconds; 0 means unknown, and updateProgress refetches it while it is
     * not positive.
     */
    private long duration = 0;
    private int videoHeight = 0;
    private int videoWidth = 0;

    /**
     * Binds views and listeners, loads the brightness-gesture preference, schedules the first
     * auto-hide of the controls after five seconds, and wires the drag-sort playlist.
     */
    private void initViews() {
        lockLayout = (RelativeLayout) findViewById(R.id.layout_lock_main);
        lockLayout.setOnClickListener(this);
        playlistLayout = (RelativeLayout) findViewById(R.id.layout_listvideos);
        playlistLayout.setOnClickListener(this);
        // The playlist panel starts hidden; togglePlaylist shows it and fills it from the service.
        playlistLayout.setVisibility(View.GONE);
        topLayout = (LinearLayout) findViewById(R.id.layout_top);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        resizeButton = (ImageView) findViewById(R.id.img_player_resize);
        shuffleButton = (ImageView) findViewById(R.id.btn_shuffle);
        overlayInfoView = (TextView) findViewById(R.id.player_overlay_info);
        currentTimeView = (TextView) findViewById(R.id.txt_current_time);
        currentTimeView.setText("00:00");
        totalTimeView = (TextView) findViewById(R.id.txt_total_time);
        totalTimeView.setText("00:00");
        titleView = (TextView) findViewById(R.id.txt_name);
        titleView.setText("");
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);
        findViewById(R.id.layout_btn_lock).setOnClickListener(this);
        findViewById(R.id.layout_btn_back).setOnClickListener(this);
        findViewById(R.id.layout_btn_play_pause).setOnClickListener(this);
        findViewById(R.id.layout_btn_next).setOnClickListener(this);
        findViewById(R.id.layout_btn_lock).setOnClickListener(this);
        // Resize uses its own listener, which cycles the scaling mode and reapplies it
        // immediately.
        findViewById(R.id.layout_btn_resize).setOnClickListener(resizeClickListener);
        findViewById(R.id.layout_btn_backpress).setOnClickListener(this);
        findViewById(R.id.layout_btn_more).setOnClickListener(this);
        findViewById(R.id.layout_btn_shuffle).setOnClickListener(this);
        playlistButton = (LinearLayout) findViewById(R.id.layout_btn_playlist);
        playlistButton.setOnClickListener(this);

        playbackReady = false;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true; when false, vertical drags anywhere control volume.
        brightnessGestureEnabled = preferences.getBoolean(
                "enable_brightness_gesture", true);
        handler.removeMessages(HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(HIDE_CONTROLS, CONTROLS_DISPLAY_TIMEOUT);

        playlistView = (DragSortListView) findViewById(R.id.listviewVideos);

        // drag and drop manager
        dragController = createDragController(playlistView);
        // The same controller draws the floating row and handles touches on the list.
        playlistView.setFloatViewManager(dragController);
        playlistView.setOnTouchListener(dragController);
        playlistView.setDragEnabled(dragEnabled);
        playlistView.setDropListener(onDropListener);
        playlistView.setDragScrollProfile(dragScrollProfile);
        playlistView.setRemoveListener(onRemoveListener);

        playlistAdapter = new VideoDragAdapter(this);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(this);
        // A single URI has no playlist, so its button is hidden.
        if (!settings.isPlayOnApp()) {
            playlistButton.setVisibility(View.GONE);
        }

        // Normalises the stored shuffle and repeat pair and sets the matching icon.
        checkRepeatState();
    }

    /**
     * The first call takes the holder and registers this activity for surface callbacks; later
     * calls from onResume reattach an already valid surface to a connected service.
     */
    private void initSurface() {
        if (surfaceHolder == null) {
            surfaceHolder = surfaceView.getHolder();
            // Devices below API 11 need the push-buffers type for video surfaces.
            if (Build.VERSION.SDK_INT < 11) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            surfaceHolder.addCallback(this);
        } else if (!(surfaceHolder == null || !surfaceHolder.getSurface().isValid() || playerService == null)) {
            playerService.setSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Without a service there is nothing to attach; otherwise the holder is re-sent on every
        // size or format change.
        if (playerService == null)
            return;
        if (surfaceHolder != null) {
            playerService.setSurfaceHolder(surfaceHolder);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored first so a replayed onServiceConnected sees a valid surface and
        // does not defer again.
        this.surfaceHolder = holder;
        if (playerService == null)
            return;
        if (holder.getSurface() == null || !holder.getSurface().isValid())
            return;
        // A connection that arrived before the surface is finished here, which starts playback;
        // otherwise only the surface is attached.
        if (pendingBinder != null) {
            IBinder binder = pendingBinder;
            pendingBinder = null;
            serviceConnection.onServiceConnected(null, binder);
            return;
        }
        playerService.setSurfaceHolder(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches only if the service still holds this activity's holder, so a holder set
        // elsewhere is left in place.
        if (playerService != null && playerService.getSurfaceHolder() == surfaceHolder) {
            playerService.setSurfaceHolder(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Playback buttons restart the auto-hide timer at three seconds instead of the usual five;
        // back and next go to the service as broadcasts.
        switch (v.getId()) {
            case R.id.layout_btn_lock:
                // The lock button only locks, and the full-screen lock layout only unlocks, so a
                // tap on either never toggles twice.
                if (!locked) {
                    lockControls();
                }
                break;
            case R.id.layout_btn_back:
                sendBroadcast(new Intent(MediaUtils.playBackAction));
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_play_pause:
                togglePlayPause();
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_next:
                sendBroadcast(new Intent(MediaUtils.playNextAction));
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_backpress:
                onBackPressed();
                break;
            case R.id.layout_btn_playlist:
                togglePlaylist();
                break;
            case R.id.layout_btn_shuffle:
                cycleShuffleMode();
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_more:
                showPopupMenu(v);
                break;
            case R.id.layout_lock_main:
                if (locked) {
                    unlockControls();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Runs for user drags and programmatic updates alike, so the time label always matches the
        // bar.
        currentTimeView.setText(MediaUtils.formatDuration(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek happens only on release, not on every drag step, and lastProgress keeps the
        // released position.
        currentTimeView.setText(MediaUtils.formatDuration(seekBar.getProgress()));
        lastProgress = seekBar.getProgress();
        if (playerService != null) {
            playerService.seekTo(seekBar.getProgress());
        }
        seekBar.setProgress(seekBar.getProgress());
    }

    /**
     * Called for each updateSeekbarProgressAction broadcast while the service is active.
     */
    private void updateProgress() {
        if (playerService != null && playerService.isActive()) {
            // The maximum is set before the progress because SeekBar clamps progress to its max;
            // with max 0 every position would show as 0.
            if (duration <= 0) {
                duration = playerService.getDuration();
                updateDuration();
            }
            lastProgress = playerService.getPosition();
            currentTimeView.setText(MediaUtils.formatDuration(lastProgress));
            seekBar.setProgress(lastProgress);
        }
    }

    /**
     * STARTED pauses and any other state plays; nothing happens while the service is inactive.
     */
    private void togglePlayPause() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == MediaPlayerService.PlayerState.STARTED) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * On the ready broadcast a PAUSED service stays paused (refreshing the icon); any other state
     * starts playing.
     */
    private void onPlayerReady() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == MediaPlayerService.PlayerState.PAUSED) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * The pause icon is shown only if the service was active and play was sent.
     */
    protected void play() {
        if (playerService != null && playerService.isActive()) {
            playerService.play();
            playPauseButton
                    .setBackgroundResource(R.drawable.icon_pause_white);
        }
    }

    /**
     * The play icon is set even when the service is inactive, so the button never shows pause
     * while nothing plays.
     */
    protected void pause() {
        if (playerService != null && playerService.isActive()) {
            playerService.pause();
        }
        playPauseButton.setBackgroundResource(R.drawable.icon_play_white);
    }

    /**
     * Duration is in milliseconds, so seek bar units are milliseconds too; the cast to int limits
     * the maximum.
     */
    private void updateDuration() {
        totalTimeView.setText(MediaUtils
                .formatDuration(duration));
        seekBar.setMax((int) duration);
    }

    /**
     * Listens for seven service actions; onResume unregisters before calling this again.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaUtils.setWhSurfaceAction);
        filter.addAction(MediaUtils.reloadButtonControlAction);
        filter.addAction(MediaUtils.playAudioVideoMediaAction);
        filter.addAction(MediaUtils.updateSeekbarProgressAction);
        filter.addAction(MediaUtils.audioIsPlayingAction);
        filter.addAction(MediaUtils.notifyClosePlayAction);
        filter.addAction(MediaUtils.readyPlayerAction);
        registerReceiver(receiver, filter);
    }

    private void onVideoSizeChanged(int width, int height, int visible_width,
                                    int visible_height, int sar_num, int sar_den) {
        // A zero width or height means no usable size, so the last known size stays.
        if (width * height == 0) {
            return;
        }
        videoHeight = height;
        videoWidth = width;
        this.visibleHeight = visible_height;
        this.visibleWidth = visible_width;
        this.sarNum = sar_num;
        this.sarDen = sar_den;
        // Layout is posted to the handler, so it runs after the current broadcast returns.
        Message msg = handler.obtainMessage(SURFACE_SIZE);
        handler.sendMessage(msg);
    }

    /**
     * Computes the display area for the current scaling mode, then sizes the surface buffer, the
     * SurfaceView and its clipping frame from it.
     */
    private void updateSurfaceSize() {
        int surfaceWidth = getWindow().getDecorView().getWidth();
        int surfaceHeight = getWindow().getDecorView().getHeight();
        double dw = surfaceWidth, dh = surfaceHeight;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The decor size can lag an orientation change, so the sides are swapped to match the
        // orientation, e.g. 1080x1920 reported in landscape becomes 1920x1080.
        if (surfaceWidth > surfaceHeight && isPortrait
                || surfaceWidth < surfaceHeight && !isPortrait) {
            double d = dw;
            dw = dh;
            dh = d;
        }

        // Nothing to lay out before the window has a size or a video size has arrived.
        if (dw * dh == 0 || videoWidth * videoHeight == 0)
            return;

        // width corrected by the sample aspect ratio, and the resulting aspect ratio
        double video_w;
        double ar;
        // A ratio of 1 means square pixels; otherwise the visible width is stretched, e.g. 4/3
        // with 720x576 visible gives video_w 960 and ar 960/576, about 1.667.
        double sarAspect = (double) this.sarNum / this.sarDen;
        if (sarAspect == 1.0) {
            video_w = this.visibleWidth;
            ar = (double) this.visibleWidth / this.visibleHeight;
        } else {
            video_w = sarAspect * this.visibleWidth;
            ar = video_w / this.visibleHeight;
        }

        // Display aspect ratio, compared with the video's ar by the modes below.
        double dar = dw / dh;

        // 0 fits inside the display, 1 fits width, 2 fits height, 3 fills it, 4 and 5 fit 16:9 or
        // 4:3 inside it, 6 uses the corrected picture size; e.g. mode 0 on 1920x1080 (dar 1.778)
        // with ar 1.333 keeps dh 1080 and sets dw 1440.
        switch (resizeMode) {
            case 0:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 1:
                dh = dw / ar;
                break;
            case 2:
                dw = dh * ar;
                break;
            case 3:
                break;
            case 4:
                if (dar < (16d / 9d))
                    dh = dw / (16d / 9d);
                else
                    dw = (16d / 9d) * dh;
                break;
            case 5:
                if (dar < (4d / 3d))
                    dh = dw / (4d / 3d);
                else
                    dw = (4d / 3d) * dh;
                break;
            case 6:
                dh = this.visibleHeight;
                dw = video_w;
                break;
            default:
                break;
        }

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = this.surfaceHolder;
        FrameLayout surfaceFrame = this.surfaceFrame;

        // The buffer takes the full coded size, and the SurfaceView is scaled by full over visible
        // size so the visible part covers dw by dh; e.g. 1920x1088 coded, 1080 visible and dh 1080
        // give a surface height of 1088.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(videoWidth * dw / this.visibleWidth);
        lp.height = (int) Math.ceil(videoHeight * dh / this.visibleHeight);
        surface.setLayoutParams(lp);

        lp = surfaceFrame.getLayoutParams();
        // The frame is floored while the surface is ceiled, so the frame never exceeds the surface
        // and clips its unseen edge.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
    }

    /**
     * Replacing the pending fade-out means the text stays until timeout milliseconds after its
     * latest update.
     */
    private void showOverlayText(String text, int timeout) {
        overlayInfoView.setVisibility(View.VISIBLE);
        overlayInfoView.setText(text);
        handler.removeMessages(FADE_OUT_INFO);
        handler.sendEmptyMessageDelayed(FADE_OUT_INFO, timeout);
    }

    private void showOverlayResource(int resource, int timeout) {
        overlayInfoView.setVisibility(View.VISIBLE);
        overlayInfoView.setText(resource);
        handler.removeMessages(FADE_OUT_INFO);
        handler.sendEmptyMessageDelayed(FADE_OUT_INFO, timeout);
    }

    /**
     * The fade animation runs only if the text was visible; the view ends invisible either way.
     */
    private void hideOverlayInfo() {
        if (overlayInfoView.getVisibility() == View.VISIBLE)
            overlayInfoView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        overlayInfoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (playlistVisible) {
            hidePlaylist();
        } else if (!locked) {
            keepPlayingOnStop = false;
            if (playerService != null) {
                playerService.setAutoPlayEnabled(false);
                playerService.cancelNotification();
            }
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (locked) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showLockButton();
            }
        } else {
            DisplayMetrics screen = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(screen);
            // Measured once; later rotation does not change it.
            if (screenSize == 0)
                screenSize = Math.min(screen.widthPixels, screen.heightPixels);
            float distY = event.getRawY() - gestureStartY;
            float distX = event.getRawX() - gestureStartX;
            // With no movement both distances are 0 and the slope is NaN, which fails every
            // comparison below, so no gesture starts.
            float gradient = Math.abs(distY / distX);

            // Horizontal distance in centimetres, e.g. 252 px at 320 dpi gives 252 / 320 * 2.54,
            // about 2.0 cm.
            float distanceCmX = distX / screen.xdpi * 2.54f;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    gestureStartY = event.getRawY();
                    startVolume = audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    gestureMode = 0;
                    gestureStartX = event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    // A lift with no gesture mode is a tap and toggles the controls.
                    if (gestureMode == 0) {
                        if (!controlsVisible) {
                            showControls();
                        } else {
                            hideControls();
                        }
                    }
                    // A move only previews a seek; the seek is done on lift.
                    seekByGesture(gradient, distanceCmX, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag starting on the right half sets volume and one on the left half sets
                    // brightness; with brightness disabled every vertical drag sets volume, and a
                    // start exactly at the midpoint does neither.
                    if (gradient > 2) {
                        if (!brightnessGestureEnabled
                                || gestureStartX > screen.widthPixels / 2) {
                            adjustVolume(distY);
                        }
                        if (brightnessGestureEnabled
                                && gestureStartX < screen.widthPixels / 2) {
                            adjustBrightness(distY);
                        }
                    }
                    seekByGesture(gradient, distanceCmX, false);
                    break;
            }
            // The event counts as consumed only once a gesture mode was taken.
            if (gestureMode != 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Quartic curve with a 3 s minimum: 2 cm gives 600000 * 0.25^4 + 3000, about 5344 ms, and 8 cm
     * gives 603000 ms, about ten minutes.
     */
    private static double swipeToSeekMillis(float cm, float sign) {
        return sign * (600000.0 * Math.pow(cm / 8.0f, 4.0) + 3000.0);
    }

    private void seekByGesture(float gradient, float distanceCmX,
                               boolean toSeek) {
        // Steep drags, swipes under 1 cm and anything before the first entry is ready are ignored.
        if (gradient > 0.5 || (Math.abs(distanceCmX) < 1) || !playbackReady)
            return;
        // Mode 3 holds the whole drag to seeking once chosen.
        if (gestureMode == 0 || gestureMode == 3) {
            gestureMode = 3;

            final int duration = playerService.getDuration();
            final int currentPosition = playerService.getPosition();
            int delta = (int) swipeToSeekMillis(distanceCmX, Math.signum(distanceCmX));
            // SeekBar itself clamps this preview to 0 and its max.
            seekBar.setProgress(currentPosition + delta);

            // The delta is clamped so the target stays in 0..duration, e.g. at 10000 ms a delta of
            // -15000 becomes -10000.
            if (delta > 0 && currentPosition + delta > duration)
                delta = duration - currentPosition;
            if (delta < 0 && currentPosition + delta < 0)
                delta = -currentPosition;

            // A duration of 0 means the stream cannot seek, so only a message is shown.
            if (toSeek && duration > 0)
                playerService.seekTo(currentPosition + delta);

            if (duration > 0) {
                String deltaSign = delta >= 0 ? "+" : "";
                showOverlayText(String.format("%s%s (%s)", deltaSign,
                        MediaUtils.formatTime(delta),
                        MediaUtils.formatTime(delta + currentPosition)), OVERLAY_TIMEOUT);
            } else {
                showOverlayResource(R.string.unseekable_stream, OVERLAY_TIMEOUT);
            }
        }
    }

    /**
     * Volume follows the drag from the start volume: upward drags (negative distY) raise it, e.g.
     * max 15 and a 216 px upward drag on a 1080 px side give delta 3.
     */
    private void adjustVolume(float distY) {
        if (gestureMode == 0 || gestureMode == 1) {
            int delta = -(int) (maxVolume * (distY / screenSize));
            int newVolume = (int) Math.min(
                    Math.max(startVolume + delta, 0.0f), maxVolume);
            // Truncation makes small drags yield 0, which changes nothing and does not claim the
            // gesture mode.
            if (delta != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        newVolume, 0);
                gestureMode = 1;
                // display
                showOverlayText(getString(R.string.volume) + '\u00A0'
                        + Integer.toString(newVolume), OVERLAY_TIMEOUT);
            }
        }
    }

    /**
     * Copies the system brightness (0..255) into the window as a 0..1 fraction so the drag starts
     * from the current level; if the setting is missing the window falls back to 0.01.
     */
    private void saveBrightness() {
        float brightness = 0.01f;
        try {
            int brightnessInt = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            brightness = (float) brightnessInt / 255;
        } catch (Settings.SettingNotFoundException e1) {
            e1.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        this.brightnessOverridden = false;
    }

    /**
     * Unlike volume, each move event adds to the current window brightness, so the same drag
     * distance applies again on every event.
     */
    private void adjustBrightness(float distY) {
        if (gestureMode == 0 || gestureMode == 2) {
            if (this.brightnessOverridden)
                saveBrightness();
            gestureMode = 2;
            // e.g. distY -540 on a 1080 px side adds 0.035 on that event.
            float delta = -distY / screenSize * 0.07f;

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Clamped to 0.01..1; the lower bound keeps the window from going fully dark.
            lp.screenBrightness = Math.min(
                    Math.max(lp.screenBrightness + delta, 0.01f), 1);

            getWindow().setAttributes(lp);
            // Brightness is shown on a 0..15 scale.
            showOverlayText(getString(R.string.brightness) + '\u00A0'
                    + Math.round(lp.screenBrightness * 15), OVERLAY_TIMEOUT);
        }
    }

    /**
     * Hides controls, shows the lock button for five seconds and shows the overlay; further taps
     * only reveal the lock button again.
     */
    private void lockControls() {
        locked = true;
        hideControls();
        showLockButton();
        controlsOverlay.show(this);
    }

    private void unlockControls() {
        locked = false;
        hideLockButton();
        controlsOverlay.hide();
    }

    /**
     * Each call restarts the five-second timer.
     */
    private void showLockButton() {
        lockLayout.setVisibility(View.VISIBLE);
        handler.removeMessages(HIDE_LOCK);
        handler.sendEmptyMessageDelayed(HIDE_LOCK, CONTROLS_DISPLAY_TIMEOUT);
    }

    private void hideLockButton() {
        lockLayout.setVisibility(View.GONE);
    }

    /**
     * Showing the controls restarts their five-second auto-hide timer.
     */
    private void showControls() {
        controlsVisible = true;
        bottomLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_in_bottom_to_top);
        animation.setDuration(300);
        bottomLayout.setAnimation(animation);
        bottomLayout.animate();
        animation.start();

        topLayout.setVisibility(View.VISIBLE);
        Animation topAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_in_top_to_bottom);
        topAnimation.setDuration(300);
        topLayout.setAnimation(topAnimation);
        topLayout.animate();
        topAnimation.start();

        handler.removeMessages(HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(HIDE_CONTROLS, CONTROLS_DISPLAY_TIMEOUT);
    }

    /**
     * Pending HIDE_CONTROLS messages are not cancelled, so a later one only hides again.
     */
    private void hideControls() {
        controlsVisible = false;
        bottomLayout.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_out_top_to_bottom);
        animation.setDuration(300);
        bottomLayout.setAnimation(animation);
        bottomLayout.animate();
        animation.start();

        topLayout.setVisibility(View.GONE);
        Animation topanimation = AnimationUtils.loadAnimation(this, R.anim.animation_out_bottom_to_top);
        topanimation.setDuration(300);
        topLayout.setAnimation(topanimation);
        topLayout.animate();
        topanimation.start();
    }

    /**
     * Static so it holds no strong reference to the activity; get() returns the activity or null.
     */
    private static class MessageHandler extends WeakHandler<MediaVideoPlayerActivity> {

        public MessageHandler(MediaVideoPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the activity is gone are dropped.
            MediaVideoPlayerActivity player = get();
            if (player == null)
                return;
            switch (msg.what) {
                case FADE_OUT_INFO:
                    player.hideOverlayInfo();
                    break;
                case SURFACE_SIZE:
                    player.updateSurfaceSize();
                    break;
                case HIDE_CONTROLS:
                    player.hideControls();
                    break;
                case HIDE_LOCK:
                    player.hideLockButton();
                    break;

            }
        }
    }

    /**
     * Menu titles are set in code, replacing those in the menu resource; the three items open the
     * equalizer, the sleep timer and close the player.
     */
    private void showPopupMenu(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NewStyle);
        PopupMenu popupMenu = new PopupMenu(ctw, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.player_menu, popupMenu.getMenu());
        MenuItem itEqualizer = popupMenu.getMenu().findItem(R.id.item1);
        MenuItem itSleeping = popupMenu.getMenu().findItem(R.id.item2);
        MenuItem itClose = popupMenu.getMenu().findItem(R.id.item3);
        itEqualizer.setTitle("Equalizer");
        itSleeping.setTitle("Sleep times");
        itClose.setTitle("Closed player");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean res = false;
                switch (item.getItemId()) {
                    case R.id.item1:
                        openEqualizer();
                        res = true;
                        break;
                    case R.id.item2:
                        showSleepDialog();
                        res = true;
                        break;
                    case R.id.item3:
                        closePlayer();
                        res = true;
                        break;
                    default:
                        break;
                }

                return res;
            }
        });
        popupMenu.show();
    }

    /**
     * Broadcasts the close, stops everything in the service and clears keepPlayingOnStop so onStop
     * does not start background playback.
     */
    protected void closePlayer() {
        sendBroadcast(new Intent(MediaUtils.closeVideoPlayerAction));
        if (playerService != null) {
            playerService.stopAll();
        }
        keepPlayingOnStop = false;
        finish();
    }

    protected void openEqualizer() {
        startActivity(new Intent(this, MediaEqualizerFragmentActivity.class));
    }

    public void showSleepDialog() {
        new SleepTimerDialog().show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Each opening reloads the service's current playlist and cancels the auto-hide so the
     * controls stay while the list is open.
     */
    private void togglePlaylist() {
        if (!playlistVisible) {
            playlistVisible = true;
            playlistLayout.setVisibility(View.VISIBLE);
            if (playerService != null) {
                playlistAdapter.setItems(playerService.getPlaylist());
            }
            findViewById(R.id.layout_btn_playlist).setSelected(true);
            handler.removeMessages(HIDE_CONTROLS);
        } else {
            hidePlaylist();
        }
    }

    /**
     * Closing restarts a three-second auto-hide.
     */
    public void hidePlaylist() {
        if (playlistVisible) {
            playlistVisible = false;
            findViewById(R.id.layout_btn_playlist).setSelected(false);
            playlistLayout.setVisibility(View.GONE);
            handler.removeMessages(HIDE_CONTROLS);
            handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions match the service's playlist because the adapter is filled from it.
        if (playerService != null) {
            playerService.playTrack(position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the service is already connected, i.e. on a return rather than the first
        // start, since binding completes after onStart.
        if (playerService != null) {
            initSurface();
            // The receiver registered in onCreate is registered anew, not a second time.
            unregisterReceiver(receiver);
            registerReceivers();
            // Undoes what onStop switched on for background playback.
            playerService.setAutoPlayEnabled(false);
            playerService.cancelNotification();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only an active player left by a path that did not clear keepPlayingOnStop keeps playing
        // in the background with its notification.
        if (playerService != null && playerService.isActive() && keepPlayingOnStop) {
            playerService.setAutoPlayEnabled(true);
            playerService.setNotificationEnabled(true);
            playerService.updateNotification();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                res = true;
                break;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
                res = true;
                break;
            default:

                break;
        }
        return res;
    }

    // *******************shuffle and repeat mode
    private void checkRepeatState() {
        // Shuffle combined with repeat 2 is reduced to repeat 2 without shuffle.
        if (settings.isShuffle() && settings.getRepeat() == 2) {
            settings.setRepeat(2);
            settings.setShuffle(false);
        }
        updateShuffleIcon();
    }

    /**
     * Cycles no shuffle repeat 0, repeat 1, repeat 2, shuffle, back to repeat 0; any shuffle state
     * goes back to the start.
     */
    private void cycleShuffleMode() {
        if (!settings.isShuffle() && settings.getRepeat() == 0) {
            settings.setRepeat(1);
        } else if (!settings.isShuffle() && settings.getRepeat() == 1) {
            settings.setRepeat(2);
        } else if (!settings.isShuffle() && settings.getRepeat() == 2) {
            settings.setShuffle(true);
            settings.setRepeat(0);
        } else if (settings.isShuffle()) {
            settings.setShuffle(false);
            settings.setRepeat(0);
        }
        updateShuffleIcon();
    }

    /**
     * One icon per state of the cycle above.
     */
    public void updateShuffleIcon() {
        if (!settings.isShuffle() && settings.getRepeat() == 0) {
            shuffleButton
                    .setBackgroundResource(R.drawable.icon_player_shuffle_nomal);
        } else if (!settings.isShuffle() && settings.getRepeat() == 1) {
            shuffleButton
                    .setBackgroundResource(R.drawable.icon_player_repeat_one);
        } else if (!settings.isShuffle() && settings.getRepeat() == 2) {
            shuffleButton
                    .setBackgroundResource(R.drawable.icon_player_repeat_normal);
        } else if (settings.isShuffle()) {
            shuffleButton.setBackgroundResource(R.drawable.icon_player_shuffle);
        }
    }

    private final View.OnClickListener resizeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Mode is advanced and applied before its name is shown, so the layout and the label
            // match.
            if (resizeMode < 6) {
                resizeMode++;
            } else {
                resizeMode = 0;
            }

            updateSurfaceSize();
            switch (resizeMode) {
                case 0:
                    showOverlayResource(R.string.surface_best_fit, OVERLAY_TIMEOUT);
                    break;
                case 1:
                    showOverlayResource(R.string.surface_fit_horizontal, OVERLAY_TIMEOUT);
                    break;
                case 2:
                    showOverlayResource(R.string.surface_fit_vertical, OVERLAY_TIMEOUT);
                    break;
                case 3:
                    showOverlayResource(R.string.surface_fill, OVERLAY_TIMEOUT);
                    break;
                case 4:
                    showOverlayText("16:9", OVERLAY_TIMEOUT);
                    break;
                case 5:
                    showOverlayText("4:3", OVERLAY_TIMEOUT);
                    break;
                case 6:
                    showOverlayResource(R.string.surface_original, OVERLAY_TIMEOUT);
                    break;
            }
        }
    };

    // drag sort
    private DragSortController dragController;

    private DragSortListView.DropListener onDropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // After a move the whole list goes to the service, which then looks up where its
            // current entry now sits, so the same entry keeps playing and the selection follows
            // it.
            if (from != to) {
                playlistAdapter.moveItem(from, to);
                if (playerService != null) {
                    playerService.replacePlaylist(playlistAdapter.getItems());
                    playerService.setCurrentIndex(playlistAdapter.getItems().indexOf(playerService.getCurrentEntry()));
                    playlistAdapter.setSelectedPosition(playerService.getCurrentIndex());
                }
            }
        }
    };

    private DragSortListView.RemoveListener onRemoveListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Removes the entry shown at the given row from the adapter.
            playlistAdapter.removeItem(playlistAdapter.getItemAt(which));
        }
    };

    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // w is how far into the scroll zone the drag is; beyond 0.8 the speed jumps to the
            // item count times 1000, e.g. 20000 for 20 items, otherwise 10 * w.
            return w > 0.8f ? playlistAdapter.getCount() / 0.001f : 10.0f * w;
        }
    };

    /**
     * Read only by createDragController, so changing them after initViews has no effect on the
     * list.
     */
    public int dragInitMode = DragSortController.ON_DOWN;
    public boolean removeEnabled = false;
    public int removeMode = DragSortController.FLING_REMOVE;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;

    /**
     * Dragging starts from the row view with id drag_handle; removal stays off while removeEnabled
     * is false.
     */
    public DragSortController createDragController(DragSortListView v) {
        DragSortController controller = new DragSortController(v);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragInitMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

}
