/*
 * Main screen of a media player. It holds a tabbed pager of seven library lists, a sliding panel
 * with the audio player and its reorderable queue, a small bar for video playback, search result
 * overlays and optional ads. Playback runs in MediaPlayerService, which is both started and bound;
 * the activity holds the reference set in the connection callback and checks it for null on most
 * paths. Fragments and the service report back through broadcasts, which one receiver dispatches
 * by action to update the queue, panel, time labels and buttons. Repeat and shuffle live in
 * AppPreferences and are read again whenever the buttons are redrawn, while the activity's surface
 * holder is handed to the service whenever the surface or the connection changes.
 */
package com.lorbenor.play.music;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorbenor.play.music.adapter.MainPagerAdapter;
import com.lorbenor.play.music.adapter.TrackDragAdapter;
import com.lorbenor.play.music.fragment.AlbumFragment;
import com.lorbenor.play.music.fragment.ArtistFragment;
import com.lorbenor.play.music.fragment.BaseListFragment;
import com.lorbenor.play.music.fragment.FragmentTransactionHelper;
import com.lorbenor.play.music.fragment.FolderBrowserFragment;
import com.lorbenor.play.music.fragment.GenreListFragment;
import com.lorbenor.play.music.fragment.NewApplicationDialog;
import com.lorbenor.play.music.fragment.PlaylistListFragment;
import com.lorbenor.play.music.fragment.MusicResultFragment;
import com.lorbenor.play.music.fragment.TrackFragment;
import com.lorbenor.play.music.fragment.VideoListFragment;
import com.lorbenor.play.music.fragment.VideoResultFragment;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.services.MediaPlayerService;
import com.lorbenor.play.music.widget.PagerSlidingTabStrip;
import com.lorbenor.play.musics.dragdrop.DragSortController;
import com.lorbenor.play.musics.dragdrop.DragSortListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import de.hdodenhof.circleimageview.CircleImageView;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for search text, the video surface, button clicks, queue row taps and
 * seek bar drags, so each callback below dispatches by view id or player state.
 */
public class MediaMainActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, SurfaceHolder.Callback,
		View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

	private Context hostContext;

	/**
	 * Set true at the end of onCreate and false in onDestroy; onResume runs its surface and
	 * playback setup only while it is true.
	 */
	private boolean activityActive = false;

	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect, on exit and in
	 * onDestroy, which is why callers test it first.
	 */
	private MediaPlayerService playerService;

	private ViewPager mainViewPager;
	private MainPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	private SearchView searchView;
	private RelativeLayout dragView;

	private ImageView slidingCoverImage;
	public SurfaceView smallSurfaceView;
	/**
	 * Re-read in bindSurfaceHolder and nulled in surfaceDestroyed, so a non-null value means the
	 * small surface is attached.
	 */
	public SurfaceHolder surfaceHolder;
	private LinearLayout playerSmallLayout;
	private SeekBar seekBar;
	private TextView nameText;
	private TextView artistText;
	private ImageView repeatButton;
	private ImageView backButton;
	private ImageView playPauseButton;
	private ImageView nextButton;
	private ImageView shuffleButton;

	private LinearLayout closeHeaderLayout;
	private LinearLayout playHeaderVideoLayout;
	private TextView totalTimeText;
	private SlidingUpPanelLayout slidingPanel;
	private DragSortListView playerListView;

	private ImageView listAudioHeaderButton;
	private ImageView playHeaderButton;
	private ImageView playHeaderVideoButton;
	private ImageView settingHeaderButton;
	/**
	 * Mirrors the service's queue for the drag-sort list; its row order must match the service
	 * playlist because onItemClick plays by row position.
	 */
	private TrackDragAdapter playlistAdapter;
	private DragSortController dragController;
	private TextView currentTimeText;
	private TextView videoNameText;
	private TextView videoTimeText;
	private GenreListFragment genreFragment;
	private TrackFragment songsFragment;
	private AlbumFragment albumFragment;
	private VideoListFragment videoFragment;
	/**
	 * Page indices in the order setupTabs adds the fragments; saveTabTitle, onBackPressed and the
	 * search listener compare currentTabIndex against them, so reordering the pages means changing
	 * these as well.
	 */
	private int tabAlbum = 0;
	private int tabSongs = 1;
	private int tabArtist = 2;

	private int tabGenre = 3;

	private int tabPlaylist = 4;
	private int tabVideo = 5;
	private int tabFolder = 6;
	/**
	 * Updated from onPageScrolled, so it follows the page reported while scrolling rather than
	 * waiting for a page to be selected.
	 */
	private int currentTabIndex = tabAlbum;

	/**
	 * Set when the equalizer or settings screen is opened and cleared in onResume; while set,
	 * onStop does not hand playback to the notification.
	 */
	private boolean keepPlayingInBackground = false;
	/**
	 * Label of the tab that was active when search opened, restored as the title when back closes
	 * the search.
	 */
	private CharSequence tabTitleSaved = "";
	/**
	 * True while a search results fragment is on the back stack; back and collapsing the search
	 * item pop it.
	 */
	private boolean searchActive = false;
	/**
	 * Action bar title from before the panel expanded, put back when the panel collapses.
	 */
	private CharSequence savedTitle;
	private boolean panelOpened = false;

	private ArtistFragment artistFragment;

	private PlaylistListFragment playlistFragment;

	/**
	 * Theme color last applied, kept in the instance state so a recreated activity repaints with
	 * it.
	 */
	private int currentColor;

	private FolderBrowserFragment folderFragment;

	/**
	 * Read once by createDragController when initPlayerViews builds the queue controller; later
	 * changes do not reach that controller.
	 */
	public int dragInitMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	private MusicResultFragment audioSearchFragment;
	private VideoResultFragment videoSearchFragment;
	private FragmentTransactionHelper fragmentNavigator;

	private Animation rotateAnimation;
	private CircleImageView playerCoverView;
	private Bitmap defaultDiscBitmap;

	private StartAppAd startAppAd;

	private InterstitialAd interstitialAd;
	private AdRequest adRequest;

	private List<BaseListFragment> fragments;

	private AppPreferences appSettings;

	/**
	 * Single receiver for every action added in registerActionReceiver; it compares the action
	 * with each constant in turn and acts on the first match, and many branches skip the work
	 * while the service is unbound.
	 */
	public BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Replaces the whole queue with the sent list and plays the given index, 0 when the
			// extra is absent.
			if (intent.getAction().equals(MediaUtils.sendAllListMediaAction)) {

				ArrayList<MediaMusicEntry> allPlayList = intent.getParcelableArrayListExtra(MediaUtils.listMediaExtra);
				int position = intent.getIntExtra(MediaUtils.positionExtra, 0);

				if (playerService != null) {
					playerService.setPlaylist(allPlayList);
					playerService.playTrack(position);
				}

			} else if (intent.getAction().equals(MediaUtils.changeColorAction)) {

				// Re-reads the stored color rather than taking one from the intent.
				applyThemeColor(appSettings.getColor());

			} else if (intent.getAction().equals(MediaUtils.playVideoAction)) {

				// Video uses the small bar instead, so the audio panel is hidden.
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

			} else if (intent.getAction().equals(MediaUtils.playAudioVideoMediaAction)) {

				// The flag chooses between refreshing the audio panel and showing the small video
				// bar for the entry the service just loaded.
				boolean isAudio = intent.getBooleanExtra(MediaUtils.isAudioExtra, false);
				// Keeps the title from before playback so collapsing can restore it; it is only
				// taken while the panel is closed and no title is saved yet, so a track title
				// shown in an open panel is not stored.
				if (TextUtils.isEmpty(savedTitle) && !panelOpened)
					savedTitle = getSupportActionBar().getTitle();
				// only react when the current entry has a usable path
				if (playerService != null
						&& playerService.getCurrentEntry().getSubtitle().length() > 3) {

					MediaMusicEntry item = playerService.getCurrentEntry();
					// Cached for updateSeekbarMax and refreshProgress; refreshProgress fetches it
					// again while it is 1000 or less.
					durationMs = playerService.getDuration();

					if (isAudio) {

						// Audio can keep playing from the notification, so it is enabled and
						// refreshed for each new track.
						playerService.setNotificationEnabled(true);
						playerService.updateNotification();

						// Brings the panel into view collapsed only when it is not already open,
						// so a track change does not shrink an expanded player.
						if (!panelOpened)
							slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

						// Hides the video bar when switching from video to audio.
						playerSmallLayout.setVisibility(View.GONE);

						// The subtitle holds the file path; when no artwork is found the previous
						// cover image stays.
						Bitmap artworkBitmap = MediaLibrary.getArtwork(context, item.getSubtitle());
						if (artworkBitmap != null)
							slidingCoverImage.setImageBitmap(artworkBitmap);

						nameText.setText(item.getTitle() + "");
						artistText.setText(item.getGenre() + "");
						seekBar.setProgress(0);
						currentTimeText.setText("00:00");
						playHeaderButton.setBackgroundResource(R.drawable.icon_pause_white);
						playPauseButton.setBackgroundResource(R.drawable.selector_icon_player_pause);

						// With the panel open the action bar shows the track title, so it follows
						// the track change.
						if (panelOpened)
							setTitle(playerService.getCurrentEntry().getTitle() + "");

						// Highlights the now-playing row in the queue list.
						int pos = playerService.getCurrentIndex();
						playlistAdapter.setSelectedPosition(pos);

						updateCoverArt(item.getSubtitle());

						// Redraws repeat, shuffle and the duration, then starts playback unless
						// the service reports PAUSED.
						updateRepeatShuffleUi();
						updateSeekbarMax();
						toggleVideoPlayback();
					} else {

						// Video shows the small bar with a zeroed time label that refreshProgress
						// later fills as position and duration.
						playerSmallLayout.setVisibility(View.VISIBLE);
						slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

						videoTimeText.setText("00:00/00:00");
						videoNameText.setText(item.getTitle() + "");
						playHeaderVideoButton.setBackgroundResource(R.drawable.icon_pause_white);
					}
				}

			} else if (intent.getAction().equals(MediaUtils.updateSeekbarProgressAction)) {

				// Moves the seek bar and time labels to the service's current position.
				refreshProgress();

			} else if (intent.getAction().equals(MediaUtils.playThisAudioPositionAction)) {

				MediaMusicEntry musicData = intent.getParcelableExtra(MediaUtils.thisAudioPositionExtra);

				if (playerService != null) {
					playerService.replaceAndPlay(musicData);
				}
			} else if (intent.getAction().equals(MediaUtils.sendAudioToNextAction)) {

				MediaMusicEntry musicData = intent.getParcelableExtra(MediaUtils.thisAudioPositionExtra);

				if (playerService != null) {
					// Inserts the entry after the current track; the next branch appends to the
					// end instead.
					playerService.addSongAfterCurrent(musicData);
				}
			} else if (intent.getAction().equals(MediaUtils.sendAudioToQueueAction)) {

				MediaMusicEntry musicData = intent.getParcelableExtra(MediaUtils.thisAudioPositionExtra);

				if (playerService != null) {
					playerService.addSong(musicData);
				}

			} else if (intent.getAction().equals(MediaUtils.shuffleAllByIdAction)) {

				// Loads every entry for the id and label pair, plays them from the first with
				// shuffle turned on, and shows a toast naming the label when nothing is found; the
				// id defaults to 0 when missing.
				long id = intent.getLongExtra(MediaUtils.idExtra, 0);
				String label = intent.getStringExtra(MediaUtils.labelExtra);
				ArrayList<MediaMusicEntry> musicDatas = MediaLibrary.loadEntries(context, id, label);
				if (playerService != null) {
					if (musicDatas.size() > 0) {
						playerService.setPlaylist(musicDatas);
						playerService.playTrack(0);
						appSettings.setShuffle(true);
					} else {
						Toast.makeText(getApplicationContext(), label + " is null", Toast.LENGTH_SHORT).show();
					}
				}

			} else if (intent.getAction().equals(MediaUtils.addToQueueAllByIdAction)) {

				long id = intent.getLongExtra(MediaUtils.idExtra, 0);
				String label = intent.getStringExtra(MediaUtils.labelExtra);
				ArrayList<MediaMusicEntry> musicDatas = MediaLibrary.loadEntries(context, id, label);

				if (playerService != null) {
					if (musicDatas.size() > 0) {
						// Same loading as above, but appends to the queue without changing what
						// plays.
						playerService.addSongs(musicDatas);
					} else {
						Toast.makeText(getApplicationContext(), label + " is null", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (intent.getAction().equals(MediaUtils.playNextAllByIdAction)) {

				long id = intent.getLongExtra(MediaUtils.idExtra, 0);
				String label = intent.getStringExtra(MediaUtils.labelExtra);
				ArrayList<MediaMusicEntry> musicDatas = MediaLibrary.loadEntries(context, id, label);

				if (playerService != null) {
					if (musicDatas.size() > 0) {
						// Inserts the loaded entries right after the current track.
						playerService.addSongsAfterCurrent(musicDatas);
					} else {
						Toast.makeText(getApplicationContext(), label + " is null", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (intent.getAction().equals(MediaUtils.addToPlaylistAllByIdAction)) {

				long id = intent.getLongExtra(MediaUtils.idExtra, 0);
				String label = intent.getStringExtra(MediaUtils.labelExtra);
				ArrayList<MediaMusicEntry> musicDatas = MediaLibrary.loadEntries(context, id, label);

				// Saving to a playlist goes through MediaLibrary, not the service, so this branch
				// runs even while unbound.
				if (musicDatas.size() > 0) {
					MediaLibrary.addToPlaylist(context, musicDatas);
				} else {
					Toast.makeText(context, "Add fail by content null!", Toast.LENGTH_SHORT).show();
				}

			} else if (intent.getAction().equals(MediaUtils.notifyClosePlayAction)) {

				// Closing from the notification stops playback, ends the service and closes the
				// activity; nulling the reference keeps onDestroy from stopping it again.
				if (playerService != null) {
					playerService.cancelNotification();
					playerService.stopPlayback();
					stopService(new Intent(MediaMainActivity.this, MediaPlayerService.class));
					playerService = null;
				}
				finish();

			} else if (intent.getAction().equals(MediaUtils.deleteAudioFileMainSuccessAction)) {

				if (playerService != null) {
					// After a file delete the list is rebuilt from the service's playlist; an
					// empty playlist stops everything and hides the panel instead.
					if (playerService.getPlaylist().size() > 0) {
						playlistAdapter.setItems(playerService.getPlaylist());
					} else {
						playerService.stopAll();
						playerService.cancelNotification();
						slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
						panelOpened = false;
					}
				}

			} else if (intent.getAction().equals(MediaUtils.reloadButtonControlAction)) {

				if (playerService != null) {
					// Syncs all three play/pause icons with whether the service is playing.
					if (playerService.isPlaying()) {
						playHeaderButton.setBackgroundResource(R.drawable.icon_pause_white);
						playHeaderVideoButton.setBackgroundResource(R.drawable.icon_pause_white);
						playPauseButton.setBackgroundResource(R.drawable.selector_icon_player_pause);
					} else {
						playHeaderButton.setBackgroundResource(R.drawable.icon_play_white);
						playHeaderVideoButton.setBackgroundResource(R.drawable.icon_play_white);
						playPauseButton.setBackgroundResource(R.drawable.selector_icon_player_play);
					}
				}
			} else if (intent.getAction().equals(MediaUtils.audioSearchPlayAction)) {

				// Finds the searched track by media id in the songs tab's full list so that whole
				// list becomes the queue; with no break the last match wins, and with no match
				// position stays -1 and nothing plays.
				ArrayList<MediaMusicEntry> datas = songsFragment.getTracks();

				long audioId = intent.getLongExtra("audioId", 0);
				int position = -1;
				for (int i = 0; i < datas.size(); i++) {
					if (datas.get(i).getMediaId() == audioId) {
						position = i;
					}
				}

				if (position >= 0 && playerService != null) {
					playerService.setPlaylist(datas);
					playerService.playTrack(position);
				}

			} else if (intent.getAction().equals(MediaUtils.closeVideoPlayerAction)) {

				if (playerSmallLayout.getVisibility() != View.GONE)
					playerSmallLayout.setVisibility(View.GONE);

			} else if (MediaUtils.updateSurfaceAction.equals(intent.getAction())) {
				// The holder is handed over only while its surface is valid; a destroyed or not
				// yet created surface is skipped.
				if (MediaMainActivity.this.surfaceHolder != null && MediaMainActivity.this.surfaceHolder.getSurface().isValid()) {
					playerService.setSurfaceHolder(MediaMainActivity.this.surfaceHolder);
				}
			} else if (MediaUtils.setWhSurfaceAction.equals(intent.getAction())) {

				if (MediaMainActivity.this.surfaceHolder != null && MediaMainActivity.this.surfaceHolder.getSurface().isValid()) {
					playerService.setSurfaceHolder(MediaMainActivity.this.surfaceHolder);
				}
			} else if (MediaUtils.readyPlayerAction.equals(intent.getAction())) {

				// Starts the prepared media unless the service reports PAUSED.
				toggleVideoPlayback();

			} else if (MediaUtils.deleteVideoFileSuccessAction.equals(intent.getAction())) {

				String videoPath = intent.getStringExtra("videoPath");
				// Stops playback only when the deleted file is the one playing, compared by the
				// path held in the subtitle.
				if (playerService != null
						&& playerService.getCurrentEntry() != null
						&& playerService.getCurrentEntry().getSubtitle()
								.equals(videoPath)) {
					playerService.stopAll();
					playerSmallLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Last position in the seek bar's unit, from the user's drag or from the service.
	 */
	private int seekPosition = 0;
	/**
	 * Seek bar maximum; 0 until a track has started.
	 */
	private int durationMs = 0;
	/**
	 * Semicolon-separated text from the launching intent whose first field is the version number
	 * checked in checkVersionUpdate.
	 */
	private String versionInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		hostContext = this;
		// Preferences must exist before the views, which read the theme color from them.
		initSettings();
		initViews();
		// Starting as well as binding keeps the service alive after unbinding until stopService is
		// called, which onDestroy does explicitly.
		Intent playerIntent = new Intent(this, MediaPlayerService.class);
		startService(playerIntent);
		bindService(playerIntent, serviceConnection, Context.BIND_IMPORTANT);
		// The connection callback only runs after onCreate returns, so the field is still null
		// here; this call mainly attaches the surface callback, and the holder reaches the service
		// in onServiceConnected.
		bindPlayerService(playerService);

		// Registered after initViews because the receiver writes to the views.
		registerActionReceiver();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			versionInfo = extras.getString("strVersionApp");
		}

		checkVersionUpdate();
		activityActive = true;

		showAdForMode();
	}

	private void showAdForMode() {
		// 0 selects the StartApp ad, 1 the interstitial, and any other value shows no ad.
		if (appSettings.getAdmobEnable() == 0) {
			showStartAppAd();
		} else if (appSettings.getAdmobEnable() == 1) {
			loadInterstitialAd();
		}
	}

	/**
	 * Shows a cached ad at once, or loads one and shows it when it arrives; either way another ad
	 * is then requested. A failed load is ignored.
	 */
	public void showStartAppAd() {
		startAppAd = new StartAppAd(this);
		StartAppAd.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
		if (!startAppAd.isReady()) {
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
				}
			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	/**
	 * The interstitial shows itself as soon as it loads; once closed another is requested and the
	 * listener is removed, so that next ad loads but is not shown automatically.
	 */
	public InterstitialAd loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(appSettings.getAdsUnit());
		adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				interstitialAd.loadAd(adRequest);
				interstitialAd.setAdListener((AdListener) null);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});

		return interstitialAd;
	}

	/**
	 * Follows the connection state, set in the connection callbacks.
	 */
	boolean serviceBound = false;

	public void onInitLayoutHook() {

	}

	public void onInitDataHook() {

	}

	/**
	 * Order matters: initSlidingPanel creates the panel views that applyThemeColor paints, and
	 * setupTabs calls applyThemeColor, so the tabs are set up after the panel.
	 */
	private void initViews() {

		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mainViewPager = (ViewPager) findViewById(R.id.viewPagerMain);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabStripMain);
		smallSurfaceView = (SurfaceView) findViewById(R.id.surface_small);

		onInitLayoutHook();
		initSlidingPanel();

		setupTabs();

		// Search results are placed in the root container through this helper and popped from it
		// on back.
		fragmentNavigator = new FragmentTransactionHelper(this, R.id.rootFragmentMain);

	}

	private void bindSurfaceHolder() {
		surfaceHolder = smallSurfaceView.getHolder();
		// Before API 11 a surface used for video needs push buffers; later versions set the type
		// themselves and ignore this call.
		if (Build.VERSION.SDK_INT < 11) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs after creation and on each size change, so the service receives the holder once the
		// surface is usable.
		if (playerService != null && surfaceHolder != null) {
			playerService.setSurfaceHolder(surfaceHolder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clears the service's holder only when it is this activity's, leaving any other holder
		// set on the service in place.
		if (playerService != null && playerService.getSurfaceHolder() == surfaceHolder) {
			playerService.setSurfaceHolder(null);
		}
		// A null holder marks the surface as gone for the checks in the receiver and in onResume.
		surfaceHolder = null;
	}

	private void initSettings() {
		appSettings = new AppPreferences(this);
		appSettings.setAudioPlay(0L);

	}

	private void setupTabs() {
		fragments = new ArrayList<BaseListFragment>();

		albumFragment = new AlbumFragment();
		songsFragment = new TrackFragment();
		artistFragment = new ArtistFragment();
		genreFragment = new GenreListFragment();
		playlistFragment = new PlaylistListFragment();
		videoFragment = new VideoListFragment();
		folderFragment = new FolderBrowserFragment();

		fragments.add(albumFragment);
		fragments.add(songsFragment);
		fragments.add(artistFragment);
		fragments.add(genreFragment);
		fragments.add(playlistFragment);
		fragments.add(videoFragment);
		fragments.add(folderFragment);

		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
		mainViewPager.setAdapter(pagerAdapter);
		mainViewPager.setCurrentItem(tabAlbum);
		// Keeps all seven pages alive so switching tabs does not recreate fragments and search can
		// read track and video lists from pages not on screen.
		mainViewPager.setOffscreenPageLimit(fragments.size());

		tabStrip.setViewPager(mainViewPager);
		tabStrip.setTextColor(Color.WHITE);
		tabStrip.setIndicatorColor(Color.WHITE);
		tabStrip.setIndicatorHeight(6);
		tabStrip.setUnderlineHeight(2);
		tabStrip.setUnderlineColor(Color.GRAY);

		applyThemeColor(appSettings.getColor());

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Title and tab index are updated here rather than in onPageSelected, so they
				// follow the page reported during each scroll.
				setTitle(pagerAdapter.getPageTitle(position));
				currentTabIndex = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);

		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(this);

		setupSearchView(menu);

		return true;
	}

	private void setupSearchView(Menu menu) {
		MenuItemCompat.setOnActionExpandListener(
				menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Clearing the query first resets the results fragment's filter; then the
						// fragment is popped.
						applySearchQuery("");
						if (searchActive)
							fragmentNavigator.popFragment();
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// The video tab searches videos and every other tab searches tracks.
						if (currentTabIndex == tabVideo) {
							showVideoSearch();
							searchView.setQueryHint("Search video");
						} else {
							showAudioSearch();
							searchView.setQueryHint("Search audio");
						}
						return true;
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_play_all:
			playAllSongs();
			break;
		case R.id.action_equalizer:
			openEqualizer();
			// Set so the onStop that follows opening the equalizer does not hand playback to the
			// notification.
			keepPlayingInBackground = true;
			break;
		case R.id.action_share:
			MediaUtils.shareApp(this);
			break;
		case R.id.action_more:
			openSettings();
			keepPlayingInBackground = true;
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return false;
		}
		return true;
	}

	private void playAllSongs() {
		// Needs a non-empty songs list; the service queue and the on-screen queue both get it and
		// playback starts at index 0.
		if (playerService != null && songsFragment.getTracks().size() > 0) {
			playerService.setPlaylist(songsFragment.getTracks());
			playlistAdapter.setItems(songsFragment.getTracks());
			playerService.playTrack(0);
		}
	}

	private void openEqualizer() {
		Intent startEqualizerSettings = new Intent(this, MediaEqualizerFragmentActivity.class);
		startEqualizerSettings.putExtra("audioSessionId", getAudioSessionId());
		startActivity(startEqualizerSettings);
	}

	private void openSettings() {
		Intent startEqualizerSettings = new Intent(this, MediaSettingActivity.class);
		startActivity(startEqualizerSettings);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only drops focus; filtering already happens on each text change.
		searchView.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		applySearchQuery(query);
		return true;
	}

	private void applySearchQuery(String query) {
		// Uses the same tab test as onMenuItemActionExpand, so the text goes to the results
		// fragment that was created for this search.
		if (currentTabIndex == tabVideo)
			videoSearchFragment.filterEntries(query);
		else
			audioSearchFragment.filterEntries(query);
	}

	private void showAudioSearch() {
		saveTabTitle();
		// An expanded or anchored panel is collapsed before the results fragment is added.
		if (slidingPanel != null
				&& (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

		// Results are built from the songs tab's track list, so search covers what that tab has
		// loaded.
		audioSearchFragment = new MusicResultFragment(songsFragment.getTracks());
		fragmentNavigator.addFragment(audioSearchFragment, true);
		searchActive = true;
	}

	private void showVideoSearch() {
		saveTabTitle();
		if (slidingPanel != null
				&& (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

		videoSearchFragment = new VideoResultFragment(videoFragment.getVideos());
		fragmentNavigator.addFragment(videoSearchFragment, true);
		searchActive = true;
	}

	/**
	 * Maps the tab index to its label; an index outside 0 to 6 leaves the previous saved title.
	 */
	private void saveTabTitle() {
		if (currentTabIndex == tabAlbum)
			tabTitleSaved = MediaUtils.albumLabel;
		else if (currentTabIndex == tabSongs)
			tabTitleSaved = MediaUtils.trackLabel;
		else if (currentTabIndex == tabArtist)
			tabTitleSaved = MediaUtils.artistLabel;
		else if (currentTabIndex == tabGenre)
			tabTitleSaved = MediaUtils.genreLabel;
		else if (currentTabIndex == tabPlaylist)
			tabTitleSaved = MediaUtils.playlistLabel;
		else if (currentTabIndex == tabVideo)
			tabTitleSaved = MediaUtils.videoLabel;
		else if (currentTabIndex == tabFolder)
			tabTitleSaved = MediaUtils.folderLabel;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentColor", currentColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentColor = savedInstanceState.getInt("currentColor");
		// Repaints with the restored color, which also stores it again in currentColor.
		applyThemeColor(currentColor);
	}

	/**
	 * Paints the action bar, tab strip, panel header and video bar in one color and records it for
	 * onSaveInstanceState.
	 */
	private void applyThemeColor(int color) {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
		tabStrip.setBackgroundColor(color);
		dragView.setBackgroundColor(color);
		playerSmallLayout.setBackgroundColor(color);
		currentColor = color;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Wraps the title in an HTML font tag to force white text; markup characters in the title,
		// such as '<', are parsed as HTML too.
		super.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	@Override
	public void onBackPressed() {
		// Back first collapses an open panel, then closes an open search and restores the tab
		// title, and only then asks the current tab; album, artist, genre, playlist and folder
		// open the exit dialog only when their back handler returns true, while songs and video
		// open it at once.
		if (slidingPanel != null
				&& (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		else if (searchActive) {
			fragmentNavigator.popFragment();

			if (slidingPanel != null
					&& (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			searchActive = false;
			setTitle(tabTitleSaved);
		} else {

			if (currentTabIndex == tabAlbum) {

				if (albumFragment.handleBackPressed())
					confirmExit();
			} else if (currentTabIndex == tabSongs) {

				confirmExit();
			} else if (currentTabIndex == tabArtist) {

				if (artistFragment.handleBackPressed())
					confirmExit();
			} else if (currentTabIndex == tabGenre) {

				if (genreFragment.handleBack())
					confirmExit();
			} else if (currentTabIndex == tabPlaylist) {
				if (playlistFragment.handleBack())
					confirmExit();

			} else if (currentTabIndex == tabVideo) {

				confirmExit();
			} else if (currentTabIndex == tabFolder) {

				if (folderFragment.handleBack())
					confirmExit();
			}
		}
	}

	private void confirmExit() {
		// Yes stops the service and closes the activity, the neutral button sends the user home
		// and leaves the service playing with its notification, and No just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Exit this app").setMessage("Do you want exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (playerService != null) {
							playerService.cancelNotification();
							playerService.stopPlayback();
							stopService(new Intent(MediaMainActivity.this, MediaPlayerService.class));
							playerService = null;
						}
						finish();
					}
				}).setNeutralButton("Playing background", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

						if (playerService != null) {
							// The activity's surface will go away, so the service is detached from
							// it before it continues in the background.
							playerService.setSurfaceHolder(null);
							playerService.setAutoPlayEnabled(true);
							playerService.setNotificationEnabled(true);
							playerService.updateNotification();
						}
					}
				}).setNegativeButton("No", null);
		builder.create().show();
	}

	public DragSortController createDragController(DragSortListView listView) {

		// Rows drag by the view with the drag handle id and are removed by the view with the
		// click-remove id, using the public settings above.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragInitMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping a row where it started changes nothing.
			if (from != to) {
				// Moves the row, copies the new order to the service, then finds the playing track
				// again by media id so the service index follows it. Example: playing the track at
				// 2 and dragging row 0 to 3 leaves it at 1.
				playlistAdapter.moveItem(from, to);

				if (playerService != null) {
					playerService.replacePlaylist(playlistAdapter.getItems());
					playerService.setCurrentIndex(playlistAdapter.positionOfId(playerService.getCurrentEntry().getMediaId()));
				}
			}
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removes the row's item from the adapter's list.
			playlistAdapter.removeItem(playlistAdapter.getItemAt(which));
		}
	};

	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float maxSpeed, long elapsed) {
			// Above 0.8 the speed is the row count times 1000, so 50 rows give 50000; otherwise it
			// is ten times maxSpeed, so 0.5 gives 5.
			if (maxSpeed > 0.8f) {
				return playlistAdapter.getCount() / 0.001f;
			} else {
				return 10.0f * maxSpeed;
			}
		}
	};

	private void initPlayerViews() {
		playerSmallLayout = (LinearLayout) findViewById(R.id.layout_player_small);
		playerSmallLayout.setOnClickListener(this);
		playerSmallLayout.setBackgroundColor(appSettings.getColor());
		// The video bar stays hidden until a video is played.
		playerSmallLayout.setVisibility(View.GONE);
		videoNameText = (TextView) findViewById(R.id.txt_name_video);
		videoTimeText = (TextView) findViewById(R.id.txt_time_video);

		videoNameText.setText("");
		videoTimeText.setText("");

		playerCoverView = (CircleImageView) findViewById(R.id.img_cover_player);
		slidingCoverImage = (ImageView) findViewById(R.id.img_cover_sliding);
		// Decoded once and reused by updateCoverArt for each track.
		defaultDiscBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.default_disc);
		rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_infinte);
		playerCoverView.startAnimation(rotateAnimation);

		repeatButton = (ImageView) findViewById(R.id.btn_repeat);
		repeatButton.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);
		playPauseButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
		shuffleButton = (ImageView) findViewById(R.id.btn_shuffle);
		shuffleButton.setOnClickListener(this);
		closeHeaderLayout = (LinearLayout) findViewById(R.id.btn_close_header);
		closeHeaderLayout.setOnClickListener(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar_player);
		seekBar.setOnSeekBarChangeListener(this);
		currentTimeText = (TextView) findViewById(R.id.txt_current_time);

		currentTimeText.setText("00:00");
		totalTimeText = (TextView) findViewById(R.id.txt_total_time);
		totalTimeText.setText("00:00");
		artistText = (TextView) findViewById(R.id.txt_artist);
		nameText = (TextView) findViewById(R.id.txt_name);

		playerListView = (DragSortListView) findViewById(R.id.listViewPlayer);
		// The controller serves as both float view manager and touch listener, which is how drags
		// start from a row's handle.
		dragController = createDragController(playerListView);
		playerListView.setFloatViewManager(dragController);
		playerListView.setOnTouchListener(dragController);
		playerListView.setDragEnabled(dragEnabled);
		playerListView.setDropListener(dropListener);
		playerListView.setDragScrollProfile(dragScrollProfile);
		playerListView.setRemoveListener(removeListener);

		playlistAdapter = new TrackDragAdapter(this);
		playerListView.setAdapter(playlistAdapter);
		playerListView.setOnItemClickListener(this);
		// The queue list stays hidden until the list button in the expanded panel shows it.
		playerListView.setVisibility(View.GONE);

	}

	private void initSlidingPanel() {
		initPlayerViews();

		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		dragView = (RelativeLayout) findViewById(R.id.dragView);
		dragView.setBackgroundColor(appSettings.getColor());

		playHeaderButton = (ImageView) findViewById(R.id.btn_play_header);
		playHeaderVideoButton = (ImageView) findViewById(R.id.btn_play_header_video);
		playHeaderVideoLayout = (LinearLayout) findViewById(R.id.layout_btn_play_header_video);
		playHeaderButton.setOnClickListener(this);
		playHeaderVideoLayout.setOnClickListener(this);
		listAudioHeaderButton = (ImageView) findViewById(R.id.btn_list_audio_header);
		listAudioHeaderButton.setOnClickListener(this);
		settingHeaderButton = (ImageView) findViewById(R.id.btn_setting_header);
		settingHeaderButton.setOnClickListener(this);

		// Starts with the collapsed header: only the play button visible.
		showMiniHeader();

		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelExpanded(View panel) {
				// Expanding turns on the up arrow, swaps the header to the queue and settings
				// buttons and shows the track title, keeping the old title for the collapse
				// handler.
				enableHomeUp();
				showListHeader();

				savedTitle = getSupportActionBar().getTitle();
				setTitle(playerService.getCurrentEntry().getTitle() + "");
				panelOpened = true;
			}

			@Override
			public void onPanelCollapsed(View panel) {
				disableHomeUp();
				showMiniHeader();
				setTitle("" + savedTitle);
				panelOpened = false;
				// Collapsing also hides the queue so it starts closed the next time the panel
				// opens.
				if (playerListView.getVisibility() == View.VISIBLE)
					playerListView.setVisibility(View.GONE);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});
		// Hidden until the first audio track starts; the receiver then collapses it into view.
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
	}

	private void enableHomeUp() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	private void disableHomeUp() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	private void showMiniHeader() {
		playHeaderButton.setVisibility(View.VISIBLE);
		listAudioHeaderButton.setVisibility(View.GONE);
		settingHeaderButton.setVisibility(View.GONE);
	}

	private void showListHeader() {
		playHeaderButton.setVisibility(View.GONE);
		listAudioHeaderButton.setVisibility(View.VISIBLE);
		settingHeaderButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_repeat:
			cycleRepeatMode();
			break;
		case R.id.btn_back:
			// Previous and next are broadcast rather than called on the service directly.
			sendBroadcast(new Intent(MediaUtils.playBackAction));
			break;
		case R.id.btn_play_pause:
		case R.id.btn_play_header:
		case R.id.layout_btn_play_header_video:
			togglePlayPause();
			break;
		case R.id.btn_next:
			sendBroadcast(new Intent(MediaUtils.playNextAction));
			break;
		case R.id.btn_shuffle:
			toggleShuffle();
			break;
		case R.id.layout_player_small:
			// Marks the video player as launched so onStop does not hand playback to the
			// notification while that screen is in front; onResume clears the mark.
			videoFragment.setPlayerLaunched(true);
			openVideoPlayer();
			break;
		case R.id.btn_close_header:
			if (playerService != null) {
				playerService.stopAll();
				playerSmallLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_list_audio_header:
			if (playerService != null) {
				// Fills the list from the service's playlist each time it is shown, so it reflects
				// queue changes made while hidden.
				if (playerListView.getVisibility() == View.GONE) {
					playerListView.setVisibility(View.VISIBLE);
					playlistAdapter.setItems(playerService.getPlaylist());
				} else
					playerListView.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_setting_header:
			MediaLibrary.showEntrySettings(this, playerService.getCurrentEntry());
			break;
		default:
			break;
		}
	}

	private void openVideoPlayer() {
		if (playerService != null) {
			Intent i = new Intent(MediaMainActivity.this, MediaVideoPlayerActivity.class);
			i.putExtra("isPlaying", true);
			// Passes the current position so the player screen can continue from it.
			i.putExtra("currentime", playerService.getPosition());
			startActivity(i);
		}
	}

	/**
	 * Attaches the surface callback, stores the given service, which may be null, and hands it the
	 * holder when both exist.
	 */
	public void bindPlayerService(MediaPlayerService playerService) {
		bindSurfaceHolder();
		MediaMainActivity.this.playerService = playerService;
		if (MediaMainActivity.this.playerService != null && surfaceHolder != null) {
			MediaMainActivity.this.playerService.setSurfaceHolder(surfaceHolder);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerService = null;
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The local binder gives direct access to the service object; the holder is handed
			// over here as well because surfaceChanged may have run before the service connected.
			MediaPlayerService.ServiceBinder binder = (MediaPlayerService.ServiceBinder) service;
			playerService = binder.getService();
			serviceBound = true;

			if (surfaceHolder != null) {
				playerService.setSurfaceHolder(surfaceHolder);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering or unbinding something not registered or bound throws
		// IllegalArgumentException, so the steps are wrapped and the exception is only printed.
		try {
			unregisterReceiver(actionReceiver);
			if (playerService != null) {
				playerService.cancelSleepTimer();
				playerService.cancelNotification();
				playerService.stopPlayback();

				stopService(new Intent(this, MediaPlayerService.class));
				playerService = null;
			}
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				// Nulled so the connection is not unbound a second time.
				serviceConnection = null;
			}
			activityActive = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerActionReceiver() {

		IntentFilter filter = new IntentFilter();

		filter.addAction(MediaUtils.sendAllListMediaAction);
		filter.addAction(MediaUtils.playAudioVideoMediaAction);
		filter.addAction(MediaUtils.updateSeekbarProgressAction);
		filter.addAction(MediaUtils.playThisAudioPositionAction);

		filter.addAction(MediaUtils.sendAudioToNextAction);
		filter.addAction(MediaUtils.sendAudioToQueueAction);
		filter.addAction(MediaUtils.shuffleAllByIdAction);
		filter.addAction(MediaUtils.addToQueueAllByIdAction);
		filter.addAction(MediaUtils.playNextAllByIdAction);
		filter.addAction(MediaUtils.addToPlaylistAllByIdAction);
		filter.addAction(MediaUtils.notifyClosePlayAction);
		filter.addAction(MediaUtils.reloadButtonControlAction);

		filter.addAction(MediaUtils.playVideoAction);
		filter.addAction(MediaUtils.changeColorAction);
		filter.addAction(MediaUtils.deleteAudioFileMainSuccessAction);

		filter.addAction(MediaUtils.audioSearchPlayAction);
		filter.addAction(MediaUtils.closeVideoPlayerAction);
		filter.addAction(MediaUtils.readyPlayerAction);
		filter.addAction(MediaUtils.updateSurfaceAction);
		filter.addAction(MediaUtils.deleteVideoFileSuccessAction);

		// Registered for this activity's lifetime and removed in onDestroy.
		registerReceiver(actionReceiver, filter);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for setProgress calls from refreshProgress, so the time label
		// moves with the bar in both cases.
		currentTimeText.setText(MediaUtils.formatDuration(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks only when the finger lifts, so dragging does not seek on every step.
		currentTimeText.setText(MediaUtils.formatDuration(seekBar.getProgress()));
		seekPosition = seekBar.getProgress();
		playerService.seekTo(seekBar.getProgress());
		MediaMainActivity.this.seekBar.setProgress(seekBar.getProgress());
	}

	private void updateSeekbarMax() {

		totalTimeText.setText(MediaUtils.formatDuration(durationMs) + "");

		// The range equals the duration, so progress is in the same unit as the service's
		// position.
		seekBar.setMax(durationMs);
	}

	public void refreshProgress() {

		if (playerService != null && playerService.isActive()) {
			seekPosition = playerService.getPosition();

			currentTimeText.setText(MediaUtils.formatDuration(seekPosition));
			seekBar.setProgress(seekPosition);

			// A duration of 1000 or less is treated as unknown and fetched again on each refresh;
			// for example 0 before the media is prepared, then a value such as 215000 afterwards,
			// which also resets the bar's maximum.
			if (durationMs <= 1000) {
				durationMs = playerService.getDuration();
				updateSeekbarMax();
			}
			// For video, the small bar shows position and duration as one label joined by a slash.
			if (!playerService.isCurrentAudio()) {
				videoTimeText.setText(MediaUtils.formatDuration(seekPosition) + "/"
						+ MediaUtils.formatDuration(durationMs));
			}
		}
	}

	/**
	 * Pauses only from STARTED; any other active state, PAUSED included, starts playback.
	 */
	private void togglePlayPause() {
		if (playerService != null && playerService.isActive()) {
			if (playerService.getState() == MediaPlayerService.PlayerState.STARTED) {
				pausePlayback();
			} else {
				startPlayback();
			}
		}
	}

	/**
	 * Pauses only when the service is already PAUSED, which just refreshes the icons; any other
	 * active state starts playback.
	 */
	private void toggleVideoPlayback() {
		if (playerService != null && playerService.isActive()) {
			if (playerService.getState() == MediaPlayerService.PlayerState.PAUSED) {
				pausePlayback();
			} else {
				startPlayback();
			}
		}
	}

	protected void startPlayback() {

		if (playerService != null && playerService.isActive()) {
			playerService.play();
			playHeaderButton.setBackgroundResource(R.drawable.icon_pause_white);
			playHeaderVideoButton.setBackgroundResource(R.drawable.icon_pause_white);
			playPauseButton.setBackgroundResource(R.drawable.selector_icon_player_pause);

			updateSeekbarMax();
		}
	}

	protected void pausePlayback() {

		if (playerService != null && playerService.isActive()) {
			playerService.pause();
		}
		// The icons switch to play even when the service is absent or inactive, unlike
		// startPlayback, which changes nothing then.
		playHeaderVideoButton.setBackgroundResource(R.drawable.icon_play_white);
		playHeaderButton.setBackgroundResource(R.drawable.icon_play_white);
		playPauseButton.setBackgroundResource(R.drawable.selector_icon_player_play);
	}

	private void normalizeRepeatMode() {
		// Clamps a negative stored repeat value to 0.
		if (appSettings != null && appSettings.getRepeat() < 0)
			appSettings.setRepeat(0);
	}

	private void cycleRepeatMode() {
		// Cycles 0 to 1 to 2 and back to 0, where 1 shows the repeat-one icon and 2 the repeat-all
		// icon; entering 1 turns shuffle off.
		if (appSettings.getRepeat() == 2)
			appSettings.setRepeat(0);
		else if (appSettings.getRepeat() == 1)
			appSettings.setRepeat(2);
		else {
			appSettings.setRepeat(1);
			appSettings.setShuffle(false);
		}
		updateRepeatShuffleUi();
	}

	private void toggleShuffle() {
		if (appSettings.isShuffle()) {
			appSettings.setShuffle(false);
		} else {
			appSettings.setShuffle(true);
			// Turning shuffle on while repeat is 1 moves repeat to 2, so shuffle and repeat-one
			// are never on together.
			if (appSettings.getRepeat() == 1) {
				appSettings.setRepeat(2);
			}
		}
		updateRepeatShuffleUi();
	}

	private void updateRepeatShuffleUi() {
		if (appSettings.isShuffle()) {
			shuffleButton.setSelected(true);
		} else {
			shuffleButton.setSelected(false);
		}
		if (appSettings.getRepeat() == 2)
			repeatButton.setBackgroundResource(R.drawable.icon_player_repeat_all);
		else if (appSettings.getRepeat() == 1)
			repeatButton.setBackgroundResource(R.drawable.icon_player_repeat_one_press);
		else
			repeatButton.setBackgroundResource(R.drawable.icon_player_repeat_normal);
	}

	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> adapater, View view, int position, long id) {
		// Plays the tapped row by position, relying on the adapter and the service sharing one
		// order, which the drop listener keeps.
		if (playerService != null)
			playerService.playTrack(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (activityActive) {
			// The holder is re-read because surfaceDestroyed nulls it when the activity leaves the
			// screen.
			bindSurfaceHolder();
			videoFragment.setPlayerLaunched(false);

			// For video, the auto-play and notification set for the background are switched off
			// again now that the activity is in front.
			if (playerService != null && !playerService.isCurrentAudio()) {
				playerService.setAutoPlayEnabled(false);
				playerService.cancelNotification();
			}
			// Starts playback again unless the user had paused it: a pause outlasts a visit to
			// another screen.
			toggleVideoPlayback();
			normalizeRepeatMode();
			keepPlayingInBackground = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hands playback to the notification when the activity leaves the screen, unless the video
		// player, equalizer or settings screen was opened from here.
		if (playerService != null && playerService.isActive() && !videoFragment.isPlayerLaunched()
				&& !keepPlayingInBackground) {

			playerService.setAutoPlayEnabled(true);
			playerService.setNotificationEnabled(true);
			playerService.updateNotification();
		}
	}

	private void updateCoverArt(String path) {
		playerCoverView.setImageBitmap(defaultDiscBitmap);
	}

	private void checkVersionUpdate() {
		// Shows the update dialog once per new version: the first semicolon-separated field is
		// parsed as an int, and a non-zero value different from the stored one is saved before the
		// dialog opens. Example: "7;..." with 6 stored saves 7 and shows it, and the next launch
		// with 7 shows nothing. A non-numeric first field makes parseInt throw
		// NumberFormatException.
		if (!TextUtils.isEmpty(versionInfo)) {
			String data[] = versionInfo.split(";");
			if (data.length > 0) {
				int version = Integer.parseInt(data[0]);
				if (version != 0 && version != appSettings.getVersion()) {
					appSettings.setVersion(version);
					NewApplicationDialog dialog = new NewApplicationDialog(versionInfo);
					dialog.show(getSupportFragmentManager(), "Dialog New Application");
				}
			}
		}
	}
}
