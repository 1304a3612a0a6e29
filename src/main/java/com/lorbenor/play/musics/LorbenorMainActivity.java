/*
 * Runs the main screen of a music player. It starts and binds the playback service, keeps a
 * sliding player panel and its three-page pager in step with broadcasts from that service, swaps
 * content fragments from a navigation drawer, hosts a search mode in the action bar, and walks a
 * queue of pending downloads. The player reference is null until onServiceConnected fills it, and
 * setupPager needs it, so the pager is built there and not in onCreate. Most of the state lives in
 * shared flags: searchMode, panelExpanded, drawerOpen and duration. Broadcast handlers, click
 * handlers and back handling all read and change these flags.
 */
package com.lorbenor.play.musics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.SearchView.OnSuggestionListener;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.DrawerExpandableAdapter;
import com.lorbenor.play.music.adapter.MainPagerAdapter;
import com.lorbenor.play.musics.adapter.SearchSuggestionsAdapter;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.DownloadThread;
import com.lorbenor.play.musics.download.MediaDialogs;
import com.lorbenor.play.musics.image.ImageLoader;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.Playlist;
import com.lorbenor.play.musics.object.PlaylistManager;
import com.lorbenor.play.musics.object.StringPair;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.services.LorbenorMusicPlayer;
import com.lorbenor.play.musics.services.LorbenorMusicPlayer.PlayerState;
import com.viewpagerindicator.CirclePageIndicator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class LorbenorMainActivity extends ActionBarActivity implements
        OnClickListener, OnChildClickListener, OnGroupClickListener,
        OnSeekBarChangeListener {

    /**
     * Transport controls in the expanded player panel; findViews registers this activity as their
     * click listener.
     */
    private ImageView btnBack, btnPlayPause, btnNext, btnShuffle;
    /**
     * Tappable areas in the two panel headers: headerLayout is shown while collapsed and
     * headerLayout2 while expanded.
     */
    private LinearLayout btnPlayBackHeader, btnCloseHeader2, btnBackHeader,
            btnNextHeader, layoutBtnPlayHeader;
    private ImageView headerPlayIcon;
    private SeekBar seekBar;
    private ImageView coverSliding, coverPlayer;

    private TextView currentTimeText, totalTimeText, nameText, artistText,
            titleText, countText;
	private ImageLoader imageLoader;
	private PlaylistManager playlistManager;
	private Context context;
	private TrackStore trackStore;
	private StartAppAd startAppAd;
	private InterstitialAd interstitialAd;
	private AdRequest adRequest;
	private TrackListFragment2 categoryFragment;
	private BookmarkFragment favoritesFragment;
	private HistoryFragment historyFragment;
	private DownloadFragment downloadFragment;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistFragment;
	private FragmentTransactionHelper fragmentSwitcher;
	private SearchView searchView;
	private MenuItem searchItem, newItem, clearItem;
	private LorbenorMusicPlayer player;
	private SlidingUpPanelLayout slidingPanel;
	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private List<BaseFragment> fragments;
	private PlayerListFragment playerFragment;
	private PlayerCenterFragment playerCenterFragment;
	private LyricsFragment lyricsFragment;
	private MainPagerAdapter pagerAdapter;
	private LinearLayout headerLayout, headerLayout2;
	private View drawerLeft;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ExpandableListView expandListView;
	private DrawerExpandableAdapter drawerAdapter;
	private List<String> groupTitles;
	private HashMap<String, List<StringPair>> childMap;
	private InputMethodManager inputManager;
	/**
	 * Shown as the action bar title while the drawer is open; currentTitle is restored when it
	 * closes.
	 */
	private CharSequence menuTitle = "Menu";
	private ImageView btnRepeat;
	private AppPreferences prefs;
	/**
	 * Set on each drawer navigation. onOptionsItemSelected compares it against "Download",
	 * "History" and "Favorites" to pick which list "clear all" acts on.
	 */
	public CharSequence currentTitle = "";
	/**
	 * Pending downloads as returned by the last checkDownloadQueue call; only element 0 is used.
	 */
	private ArrayList<LorbenorTrackObject> trackList = new ArrayList<LorbenorTrackObject>();
	/**
	 * Non-null once a worker thread has been started for the download queue. checkDownloadQueue
	 * and the start-saver broadcast branch use null to decide whether to start a new thread.
	 */
	Thread downloadThread;
	DownloadThread downloader;
	private String appVersion = "";
	private boolean drawerOpen = false;
	private boolean panelExpanded = false;
	private boolean searchMode = false;
	/**
	 * When true, the home button behaves like the back key instead of toggling the drawer.
	 */
	public boolean backLocked = false;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	/**
	 * When true, leaving search mode keeps the drawer locked and does not restore savedTitle.
	 */
	private boolean searchKeepOpen = false;
	/**
	 * Action bar title captured on entering search, restored by onBackPressed when search ends.
	 */
	public String savedTitle = "";
	boolean serviceBound = false;

	/**
	 * The player fragments are built with the service instance, so the pager is created only after
	 * binding succeeds. On disconnect the reference is cleared, which is why every use of player
	 * checks for null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			player = null;
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LorbenorMusicPlayer.LocalBinder binder = (LorbenorMusicPlayer.LocalBinder) service;
			player = binder.getService();
			setupPager();
			serviceBound = true;
		}

	};

	/**
	 * Single receiver for service, download and connectivity events, dispatched by action string;
	 * it is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A list item was tapped: the service playlist is replaced by the list in the extras
			// and playback starts at "position" (default 0). This only happens when the service is
			// bound and the list is non-empty.
			if (action.equals("a.intent.item.clickplay")) {
				ArrayList<LorbenorTrackObject> trackList = intent
						.getParcelableArrayListExtra("trackLists");
				int index = intent.getIntExtra("position", 0);
				if (player != null && trackList.size() > 0) {
					player.setPlaylist(trackList);
					player.playAt(index);
				}
			} else if ("a.intent.ready.play".equals(action)) {
				onPlayerReady();
			} else if ("a.intent.play.loading".equals(action)) {
				// nothing to do while a track is loading
			} else if ("a.intent.update.seekbar".equals(action)) {
				updateSeekProgress();
			} else if ("a.intent.buffer.update".equals(action)) {
				// Buffering progress arrives as a percentage of the track, converted to seek bar
				// units in updateBuffer.
				int percent = intent.getIntExtra("percent", 0);
				updateBuffer(percent);
			} else if ("a.intent.update.content.view".equals(action)) {
				if (player != null) {
					LorbenorTrackObject track = player.getCurrentTrack();
					
					updateCover(track);
					// Cached here because updateSeekMax and updateBuffer scale against it.
					duration = player.getDuration();
					
					// Moves the panel out of HIDDEN, its start state, without collapsing a panel
					// the user has expanded.
					if (!panelExpanded) {
						slidingPanel
								.setPanelState(PanelState.COLLAPSED);
					}
					updatePlayPauseIcons();

					nameText.setText(track.getTitle() + "");
					artistText.setText(track.getUsername() + "");
					// Resets progress, buffer and elapsed time so values from the previous track
					// do not linger.
					seekBar.setProgress(0);
					seekBar.setSecondaryProgress(0);
					currentTimeText.setText("00:00");
					updateRepeatShuffleIcons();
					updateSeekMax();
					setTrackInfo(track.getTitle(),
							player.getCurrentIndex(),
							player.getPlaylist().size());
					player.setNotificationEnabled(true);
					player.updateNotification();
					// Pending transactions are flushed first so that isAdded reflects the real
					// state. If the player list page is missing, the pager is rebuilt and the
					// fragments are asked to reload their data.
					LorbenorMainActivity.this
							.getFragmentManager()
							.executePendingTransactions();
					if (!playerFragment.isAdded()) {
						setupPager();
						LorbenorMainActivity.this
								.sendBroadcast(new Intent(
										"a.intent.reload.content.fragment"));
						LorbenorMainActivity.this
								.sendBroadcast(new Intent(
										"a.intent.set.data.listview.player"));							
					}
				}
			} else if ("a.intent.reload.control".equals(action)) {
				updatePlayPauseIcons();
			} else if ("intent.savefile.success".equals(action)) {
				// One download finished: move to the next pending track if the network is up.
				if (AppUtils.isNetworkAvailable(getApplicationContext()))
					checkDownloadQueue();
			} else if ("a.intent.startfile.saver".equals(action)) {
				// A start request is acted on only when no worker thread exists yet; otherwise the
				// running queue is left alone.
				if (downloadThread == null
						&& AppUtils
								.isNetworkAvailable(getApplicationContext()))
					checkDownloadQueue();
			} else if ("a.intent.cancelfile.saver"
					.equals(action)) {
				// Stops the current download, then advances the queue.
				downloader = DownloadThread
						.getInstance(getApplicationContext());
				downloader.stopDownload(false, false);
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					checkDownloadQueue();
				}
			} else if (intent.getAction().equals(
					"a.intent.send.pause.close")) {
				// Close request, for example from the notification: hide the notification, stop
				// the service, drop the reference and finish the activity.
				if (player != null) {
					player.hideNotification();
					player.stopService();
					stopService(new Intent(LorbenorMainActivity.this,
							LorbenorMusicPlayer.class));
					player = null;
				}
				finish();
			}else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            if (intent.getExtras()!=null) {
	                NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
	                if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
	                    Toast.makeText(context, "Network connected", Toast.LENGTH_SHORT).show();
	                    downloader = DownloadThread
								.getInstance(getApplicationContext());
						downloader.stopDownload(false, true);
						// The queue is checked 3 s later, posted so the UI thread is not blocked.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								checkDownloadQueue();
							}
						}, 3000);
	                }
	                else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
	                	downloader = DownloadThread
								.getInstance(getApplicationContext());
						downloader.stopDownload(false, true);
						Toast.makeText(context, "Network disconnected", Toast.LENGTH_SHORT).show();
						
	                }
	            }
	        }
		}
	};
	/**
	 * seekProgress holds the last position pushed to the seek bar. duration is the current track
	 * length in the player's units, and 0 until a track is loaded.
	 */
	private int seekProgress = 0, duration = 0;
	
	/**
	 * Drawer entries for "My Collection" when downloads are disabled; their order fixes the
	 * childPosition cases in onChildClick.
	 */
	String[] collectionItems = new String[] { "Playlist", "Favorite", "History"};
	/**
	 * Same as collectionItems plus "Download" at index 3, used when prefs.getSaStatus() is
	 * non-zero.
	 */
	String[] collectionItemsFull = new String[] { "Playlist", "Favorite", "History", "Download" };
	/**
	 * Order matters: onChildClick maps children 0, 1 and 2 to share, rate and about.
	 */
	String[] aboutItems = new String[] { "Share App", "Rate App", "About" };

	// Music Category
	String[] genreNames = new String[] {
			"Alternative Rock",
			"Ambient",
			"Classical",
			"Country",
			"Dance & EDM",
			"Dancehall",
			"Deep House",
			"Disco",
			"Drum & Bass",
			"Dubstep",
			"Electronic",
			"Folk & Singer-Songwriter",
			"Hip-hop & Rap",
			"House",
			"Indie",
			"Jazz & Blues",
			"Latin",
			"Metal",
			"Piano",
			"Pop",
			"R&B & Soul",
			"Reggae",
			"Reggaeton",
			"Rock",
			"Soundtrack",
			"Techno",
			"Trance",
			"Trap",
			"Triphop",
			"World" };
	/**
	 * Paired by index with genreNames: buildGenreItems reads both arrays with the same i, so both
	 * must keep the same length and order. For example, index 6 pairs "Deep House" with
	 * "deephouse".
	 */
	String[] genreKeys = new String[] {
			"alternativerock",
			"ambient",
			"classical",
			"country",
			"danceedm",
			"dancehall",
			"deephouse",
			"disco",
			"drumbass",
			"dubstep",
			"electronic",
			"folksingersongwriter",
			"hiphoprap",
			"house",
			"indie",
			"jazzblues",
			"latin",
			"metal",
			"piano",
			"pop",
			"rbsoul",
			"reggae",
			"reggaeton",
			"rock",
			"soundtrack",
			"techno",
			"trance",
			"trap",
			"triphop",
			"world" };
	
	// Audio Category
	String[] podcastNames = new String[] {
			"Audiobooks",
			"Business",
			"Comedy",
			"Entertainment",
			"Learning",
			"News & Politics",
			"Religion & Spirituality",
			"Science",
			"Sports",
			"Storytelling",
			"Technology" };
	/**
	 * Paired by index with podcastNames in the same way, for the audio category group.
	 */
	String[] podcastKeys = new String[] {
			"audiobooks",
			"business",
			"comedy",
			"entertainment",
			"learning",
			"newspolitics",
			"religionspirituality",
			"science",
			"sports",
			"storytelling",
			"technology" };
	
	/**
	 * Views are looked up first because the panel, fragment and drawer setup read them. The
	 * receiver is registered last, once every field its handlers use is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_activity_main);
		context = this;
		prefs = new AppPreferences(this);
		// Stored on every creation of the activity, before anything else reads the preferences.
		prefs.setAudioPlay(-1L);
		imageLoader = new ImageLoader(this);

		findViews();
		setupActionBar();
		setupSlidingPanel();
		setupFragments();
		setupExpandableList();

		// The service is not bound yet at this point; the usable player reference arrives later in
		// onServiceConnected.
		setPlayer(player);
		playlistManager = new PlaylistManager(this);
		
		trackStore = new TrackStore(this);
		
		// Makes sure at least one playlist exists by adding "Quick list" with id 0 when the store
		// is empty.
		if (playlistManager.getAllPlaylists().size() <= 0) {
			playlistManager.addPlaylist(new Playlist(0, "Quick list", 0));
		}	
		
		// The launch intent may carry a ';'-separated version string, which checkVersion parses.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appVersion = extras.getString("strVersionApp");
		}
		checkVersion();
		initAds();
		registerPlayerReceiver();
		if (!AppUtils.isNetworkAvailable(getApplicationContext()))
			Toast.makeText(this, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The preference chooses the ad source: 0 uses StartAppAd, 1 uses the InterstitialAd, and any
	 * other value shows no ad.
	 */
	private void initAds() {
		if (prefs.getAdmobEnable() == 0) {
			showStartAppAd();
		} else if (prefs.getAdmobEnable() == 1) {
			showInterstitialAd();
		}
	}

	/**
	 * Called just before finishing. It only shows an ad that is already ready or loaded, and never
	 * starts a new load.
	 */
	private void closeAds() {
		if (prefs.getAdmobEnable() == 0) {
			if (startAppAd != null && startAppAd.isReady())
				startAppAd.onBackPressed();
		} else if (prefs.getAdmobEnable() == 1) {
			if (interstitialAd != null && interstitialAd.isLoaded())
				interstitialAd.show();
		}
	}

	/*
	 * Start App Ad
	 */
	public void showStartAppAd() {
		startAppAd = new StartAppAd(this);
		StartAppAd.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");

		// If no ad is cached, one is loaded and shown on arrival. In both branches the next ad is
		// preloaded right after showing.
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

	/*
	 * Admob
	 */
	public InterstitialAd showInterstitialAd() {
		// The request is built once and kept in adRequest so onAdClosed can reuse it. The listener
		// is set after loadAd, but load callbacks arrive later on the main thread, so the first
		// load is still observed.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(prefs.getAdsUnit());
		adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("3F166F686479332267DD2DCCD89dfwrg").build();
		interstitialAd.loadAd(adRequest);

		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// The first loaded interstitial is shown as soon as it arrives.
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// Load the next interstitial.
				interstitialAd.loadAd(adRequest);
				// With the listener removed, the ad reloaded here is not shown automatically; it
				// stays loaded until closeAds shows it at exit.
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
	 * All content fragments are created once and reused. Each is passed to replaceFragment without
	 * a back stack entry, ending with categoryFragment.
	 */
	private void setupFragments() {
		categoryFragment = new TrackListFragment2();
		favoritesFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		downloadFragment = new DownloadFragment();
		searchFragment = new SearchFragment();
		playlistFragment = new PlaylistFragment();

		fragmentSwitcher = new FragmentTransactionHelper(this, R.id.rootFragmentMain);
		fragmentSwitcher.replaceFragment(playlistFragment, false);
		fragmentSwitcher.replaceFragment(favoritesFragment, false);
		fragmentSwitcher.replaceFragment(historyFragment, false);
		fragmentSwitcher.replaceFragment(downloadFragment, false);
		fragmentSwitcher.replaceFragment(categoryFragment, false);
	}

	/**
	 * The drawer toggle swaps the title between currentTitle and menuTitle and tracks drawerOpen.
	 * onBackPressed and the panel listener rely on that flag.
	 */
	private void setupActionBar() {
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.mini_bg));
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		currentTitle = getResources().getString(R.string.app_name);
		setTitle(currentTitle);

		drawerLeft = (View) findViewById(R.id.layoutLeft);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.apptheme_ic_navigation_drawer,
				R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				setTitle(currentTitle);
				drawerOpen = false;
			}

			public void onDrawerOpened(View drawerView) {
				setTitle(menuTitle);
				drawerOpen = true;
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerToggle.syncState();
	}

	/**
	 * Turns off the drawer indicator. While searchMode is set, onOptionsItemSelected routes the
	 * home button to onBackPressed instead of the drawer.
	 */
	public void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
		drawerToggle.syncState();
	}

	/**
	 * Reverses lockDrawer: shows the indicator and allows the drawer to open again.
	 */
	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.syncState();
	}

	/**
	 * Routed to the support action bar, so getActionBarTitle reads back exactly what was set here.
	 */
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Every control that needs a tap handler is given this activity as listener, so all of them
	 * are handled in the one onClick switch.
	 */
	private void findViews() {
		coverSliding = (ImageView) findViewById(R.id.img_cover_sliding);
		coverPlayer = (ImageView) findViewById(R.id.img_cover_player);
		btnRepeat = (ImageView) findViewById(R.id.btn_repeat);
		btnRepeat.setOnClickListener(this);
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
		btnPlayPause.setOnClickListener(this);
		btnNext = (ImageView) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		btnShuffle = (ImageView) findViewById(R.id.btn_shuffle);
		btnShuffle.setOnClickListener(this);
		
		headerPlayIcon = (ImageView) findViewById(R.id.btn_play_header);
		btnPlayBackHeader = (LinearLayout) findViewById(R.id.btn_play_back_header);
		btnPlayBackHeader.setOnClickListener(this);
		btnCloseHeader2 = (LinearLayout) findViewById(R.id.btn_close_header2);
		btnCloseHeader2.setOnClickListener(this);
		btnBackHeader = (LinearLayout) findViewById(R.id.btn_back_header);
		btnBackHeader.setOnClickListener(this);
		layoutBtnPlayHeader = (LinearLayout) findViewById(R.id.layout_btn_play_header);
		layoutBtnPlayHeader.setOnClickListener(this);
		btnNextHeader = (LinearLayout) findViewById(R.id.btn_next_header);
		btnNextHeader.setOnClickListener(this);

		seekBar = (SeekBar) findViewById(R.id.seekbar_player);
		seekBar.setOnSeekBarChangeListener(this);
		currentTimeText = (TextView) findViewById(R.id.txt_current_time);
		currentTimeText.setText("00:00");
		totalTimeText = (TextView) findViewById(R.id.txt_total_time);
		totalTimeText.setText("00:00");

		artistText = (TextView) findViewById(R.id.txt_artist);
		nameText = (TextView) findViewById(R.id.txt_name);
		titleText = (TextView) findViewById(R.id.txt_title_track);
		countText = (TextView) findViewById(R.id.txt_count_track);

	}
	/**
	 * index is zero-based: index 0 of 12 tracks shows "1/12". The marquee only scrolls while the
	 * view is selected, which is why setSelected(true) is called.
	 */
	public void setTrackInfo(String name, int index, int total) {
		titleText.setText(name);
		titleText.setSelected(true);
		titleText.setEllipsize(TruncateAt.MARQUEE);
		countText.setText(String.valueOf(index + 1) + "/" + total);
	}
	/**
	 * Both the mini cover and the large cover load the same artwork URL. The large one is faded
	 * out and then in, 500 each, so a track change is visible.
	 */
	private void updateCover(LorbenorTrackObject track) {
		imageLoader.displayImage(track.getArtworkUrl(),
				coverSliding, 0);
		coverPlayer.setVisibility(View.GONE);
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.animation_fade_out);
		fadeOut.setDuration(500);
		coverPlayer.startAnimation(fadeOut);
		coverPlayer.animate();
		imageLoader.displayImage(track.getArtworkUrl(),
				coverPlayer, 0);
		coverPlayer.setVisibility(View.VISIBLE);
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.animation_fade_in);
		fadeIn.setDuration(500);
		coverPlayer.startAnimation(fadeIn);
		coverPlayer.animate();
	}

	/**
	 * The panel starts HIDDEN and appears only when a track is shown. Sliding past halfway (offset
	 * 0.5) swaps the mini header for the player header and hides the action bar; below that the
	 * reverse happens.
	 */
	private void setupSlidingPanel() {
		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		headerLayout = (LinearLayout) findViewById(R.id.layout_sliding_heder);
		headerLayout2 = (LinearLayout) findViewById(R.id.layout_sliding_heder2);
		headerLayout2.setVisibility(View.GONE);
		slidingPanel.setPanelSlideListener(new PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				if (slideOffset < 0.5) {
					showHeader();
					getSupportActionBar().show();
				} else {
					showHeaderPlayer();
					getSupportActionBar().hide();
				}
			}

			@Override
			public void onPanelExpanded(View panel) {
				// Expanding the panel over an open drawer closes the drawer, so back handling sees
				// only one open surface.
				if (drawerOpen)
					drawerLayout.closeDrawers();
				showHeaderPlayer();
				panelExpanded = true;
			}

			@Override
			public void onPanelCollapsed(View panel) {
				showHeader();
				searchView.clearFocus();
				panelExpanded = false;
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});
		slidingPanel.setPanelState(PanelState.HIDDEN);
	}

	private void showHeaderPlayer() {
		headerLayout.setVisibility(View.GONE);
		headerLayout2.setVisibility(View.VISIBLE);
	}

	private void showHeader() {
		headerLayout.setVisibility(View.VISIBLE);
		headerLayout2.setVisibility(View.GONE);
	}

	/**
	 * Any exception is swallowed, for example when getCurrentFocus returns null because no view
	 * has focus.
	 */
	public void hideKeyboard() {
		try {
			if (inputManager != null && inputManager.isActive())
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Only EXPANDED or ANCHORED panels are collapsed; a HIDDEN panel stays hidden.
	 */
	private void collapsePanel() {
		if (slidingPanel != null
				&& (slidingPanel.getPanelState() == PanelState.EXPANDED || slidingPanel
						.getPanelState() == PanelState.ANCHORED)) {
			slidingPanel.setPanelState(PanelState.COLLAPSED);
		}
	}

	/*
	 * Search
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The three items are collected in menuItems so setVisibleMenuItems can show one set and
		// hide the rest. At start only search is visible.
		searchItem = menu.findItem(R.id.action_search);

		newItem = menu.findItem(R.id.actionNew);
		clearItem = menu.findItem(R.id.action_clear_all);

		menuItems.add(searchItem);
		menuItems.add(newItem);
		menuItems.add(clearItem);
		// Must run after menuItems is filled and searchItem is set, because setVisibleMenuItems
		// uses both.
		setVisibleMenuItems(new Integer[] { R.id.action_search });

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		((SearchView.SearchAutoComplete) searchView
				.findViewById(R.id.search_src_text))
				.setTextColor(Color.BLACK);
		((ImageView) searchView.findViewById(R.id.search_close_btn))
				.setImageResource(R.drawable.abc_ic_clear_mtrl_alpha_dark);

		// Suggestions come from this adapter's cursor; onSuggestionClick reads its "name" column.
		final SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter(
				this);
		searchView.setSuggestionsAdapter(suggestionsAdapter);

		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submits are ignored outside search mode, so a query can only reach
				// searchFragment after the search item has been expanded.
				if (searchMode) {
					searchView.clearFocus();
					searchFragment.search(query);
					hideKeyboard();
				}

				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {

				// Returning false leaves text changes to the SearchView's own handling.
				return false;
			}
		});

		searchView.setOnSuggestionListener(new OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// Moves to the tapped row, runs the search with its trimmed "name" value, and
				// writes that value back into the field without submitting again.
				Cursor cursor = suggestionsAdapter.getCursor();
				if (cursor != null && searchMode) {
					cursor.moveToPosition(position);
					String query = cursor
							.getString(cursor.getColumnIndex("name")).trim();
					searchFragment.search(query);
					hideKeyboard();
					searchView.setQuery(query, false);
					searchView.clearFocus();
				}

				return true;
			}

		});
		setupSearchItem(menu);

		return true;
	}

	/**
	 * Expanding the search item enters search mode only once. It collapses the player panel, puts
	 * searchFragment on the back stack, saves the title and locks the drawer. Collapsing the
	 * action view is allowed but does not leave search mode; only onBackPressed does that.
	 */
	private void setupSearchItem(Menu menu) {
		MenuItemCompat.setOnActionExpandListener(
				menu.findItem(R.id.action_search),
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						collapsePanel();
						searchView.setQueryHint(Html
								.fromHtml("<font color = #DEDEDE>"
										+ "Enter keyword here to search"
										+ "</font>"));

						if (!searchMode) {
							// The top back stack entry is popped before searchFragment is added;
							// onBackPressed pops searchFragment again when search ends.
							fragmentSwitcher.popBackStack();

							fragmentSwitcher.addFragment(searchFragment, true);
							setVisibleMenuItems(new Integer[] { R.id.action_search });
							searchMode = true;
							savedTitle = getActionBarTitle();
							setTitle("Search");

							lockDrawer();
						}
						return true; // Return true to expand action view
					}
				});
	}

	/**
	 * Reads back the title set through setTitle; used to save the title before entering search.
	 */
	public String getActionBarTitle() {
		return getSupportActionBar().getTitle().toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts as back while searching or when backLocked is set, otherwise it toggles the
		// drawer. "Clear all" acts by exact title match, so a title such as "Playlists" clears
		// nothing.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (searchMode || backLocked) {
				onBackPressed();
			} else {
				if (drawerLayout.isDrawerOpen(drawerLeft)) {
					drawerLayout.closeDrawer(drawerLeft);
				} else {
					drawerLayout.openDrawer(drawerLeft);
				}
			}
			return true;
		case R.id.actionNew:
			MediaDialogs.createPlaylist(context, playlistManager);
			return true;
		case R.id.action_clear_all:
			if (currentTitle.equals("Download"))
				clearDownloads();
			else if (currentTitle.equals("History"))
				clearHistory();
			else if (currentTitle.equals("Favorites"))
				clearFavorites();
			return true;
		default:
			return false;
		}
	}
	/**
	 * Each clear helper only opens its confirm dialog when its fragment is visible, so a stale
	 * currentTitle has no effect.
	 */
	private void clearFavorites() {
		if (favoritesFragment != null && favoritesFragment.isVisible()) {
			favoritesFragment.showRemoveAllDialog();
		}
	}

	private void clearHistory() {
		if (historyFragment != null && historyFragment.isVisible()) {
			historyFragment.showRemoveAllDialog();
		}
	}

	private void clearDownloads() {
		if (downloadFragment != null && downloadFragment.isVisible()) {
			downloadFragment.showRemoveAllDialog();
		}
	}

	/**
	 * First collapses the search view and hides every tracked item, then shows those whose id is
	 * in items. For example, { R.id.actionNew } leaves only the new-playlist item visible.
	 */
	@SuppressLint("NewApi")
	public void setVisibleMenuItems(Integer[] items) {
		searchItem.collapseActionView();
		for (int i = 0; i < menuItems.size(); i++) {
			menuItems.get(i).setVisible(false);
		}

		for (int i = 0; i < menuItems.size(); i++) {
			for (int j = 0; j < items.length; j++) {
				if (menuItems.get(i).getItemId() == items[j]) {
					menuItems.get(i).setVisible(true);
				}
			}
		}
	}

	public void setSearchKeepOpen(boolean state) {
		searchKeepOpen = state;
	}

	public void collapseSearchView() {
		searchItem.collapseActionView();
	}

	@SuppressLint("NewApi")
	public void showSearchItem() {			
		searchItem.collapseActionView();
		searchItem.setVisible(true);
	}

	/**
	 * Back is resolved in priority order. An inner lyrics state on page 2 goes first, then an
	 * expanded or anchored panel, then an open drawer, then search mode (ended only if the search
	 * fragment agrees). Last comes the playlist fragment, whose true result leads to the exit
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		if (lyricsFragment != null && lyricsFragment.getState() > 0
				&& viewPager.getCurrentItem() == 2) {
			lyricsFragment.handleBack();
		} else if (slidingPanel != null
				&& (slidingPanel.getPanelState() == PanelState.EXPANDED || slidingPanel
						.getPanelState() == PanelState.ANCHORED)) {
			slidingPanel.setPanelState(PanelState.COLLAPSED);
		} else if (drawerOpen) {
			drawerLayout.closeDrawers();
		} else if (searchMode) {
			// A false result means searchFragment handled back itself, so search mode stays on.
			if (searchFragment.handleBackPress()) {
				fragmentSwitcher.popBackStack();
				showSearchItem();
				searchMode = false;
				searchFragment.clearQuery();
				if (!searchKeepOpen) {
					unlockDrawer();
					setTitle(savedTitle);
				}
			}

		} else {
			if (playlistFragment.handleBack()) {
				handleExit();
			}
		}
	}
	/**
	 * If the background preference is 0, or there is no player, or the player has reached END, the
	 * plain exit dialog is shown. Otherwise the dialog also offers background playback.
	 */
	public void handleExit() {
		if (prefs.getBg() == 0) {
			showExitDialog();
		} else {
			if (player != null) {
				if (player.getState() == PlayerState.END) {
					showExitDialog();
				} else {
					showBackgroundExitDialog();
				}
			} else {
				showExitDialog();
			}
		}
	}
	/**
	 * "Yes" stops the service and finishes. "Play in backgroud" sends the user to the home screen
	 * and leaves the service running. "No" just dismisses.
	 */
	private void showBackgroundExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Exit this app")
				.setMessage("Do you want exit?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (player != null) {
									player.stopService();
									stopService(new Intent(
											LorbenorMainActivity.this,
											LorbenorMusicPlayer.class));
									player = null;
								}
                                closeAds();
								finish();
							}

						})
				.setNeutralButton("Play in backgroud",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								// The notification is enabled only for a loaded track whose player
								// is not in ERROR, so there is a current track for it to show.
								if (player != null
										&& player.getState() != PlayerState.ERROR
										&& player.getCurrentTrack() != null) {
									player.setNotificationEnabled(true);
									player.updateNotification();
								}
							}
						}).setNegativeButton("No", null);
		builder.create().show();
	}

	/**
	 * Stops the service, gives closeAds a chance to show an ad, then finishes.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Exit this app")
				.setMessage("Do you want exit?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (player != null) {
									player.stopService();
									stopService(new Intent(
											LorbenorMainActivity.this,
											LorbenorMusicPlayer.class));
									player = null;
								}
                                closeAds();
								finish();

							}
						}).setNegativeButton("No", null);
		builder.create().show();
	}
	public void setPlayer(LorbenorMusicPlayer s) {
		this.player = s;
	}

	/**
	 * The service is started before binding, so it keeps running after this activity unbinds.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent startIntent = new Intent(this, LorbenorMusicPlayer.class);

		startService(startIntent);
		bindService(startIntent, serviceConnection, Context.BIND_IMPORTANT);
	}

	/**
	 * Stops the service and drops the reference. It then unbinds once; serviceConnection is
	 * cleared after unbinding, so a repeated call skips that step. Finally it unregisters the
	 * receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (player != null) {
			player.stopService();
			stopService(new Intent(this, LorbenorMusicPlayer.class));
			player = null;
		}

		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		unregisterReceiver(playerReceiver);
	}


	/**
	 * Each action here needs a branch in playerReceiver for anything to happen; an action without
	 * a branch is received and ignored.
	 */
	private void registerPlayerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("a.intent.item.clickplay");
		filter.addAction("a.intent.send.pause.close");
		filter.addAction("a.intent.buffer.update");
		filter.addAction("a.intent.update.seekbar");
		filter.addAction("a.intent.play.loading");
		filter.addAction("a.intent.ready.play");
		filter.addAction("a.intent.reload.control");
		filter.addAction("a.intent.update.content.view");
		filter.addAction("a.intent.refresh.bookmark");
		filter.addAction("intent.savefile.success");
		filter.addAction("a.intent.startfile.saver");
		filter.addAction("a.intent.cancelfile.saver");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(playerReceiver, filter);
	}

	/**
	 * Icons follow the player's live state; with no player bound they are left as they are.
	 */
	private void updatePlayPauseIcons() {
		if (player != null) {
			if (player.isPlayingNow()) {
				headerPlayIcon.setBackgroundResource(R.drawable.ic_pause_white);
				btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_pause);
			} else {
				headerPlayIcon.setBackgroundResource(R.drawable.ic_play_white);
				btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_play);
			}
		}
	}

	/**
	 * Runs for user drags and for programmatic setProgress calls alike, so the elapsed label
	 * always matches the thumb.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		currentTimeText.setText(AppUtils.formatDuration(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * The seek is applied only on release, so dragging does not seek on every step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		currentTimeText.setText(AppUtils.formatDuration(seekBar
				.getProgress()));
		seekProgress = seekBar.getProgress();
		player.seekTo(seekBar.getProgress());
		this.seekBar.setProgress(seekBar.getProgress());
	}
	/**
	 * The seek bar range is the full duration, and the total label shows the same value formatted.
	 */
	private void updateSeekMax() {
		totalTimeText.setText(AppUtils.formatDuration(duration) + "");
		seekBar.setMax(duration);
		// cached tracks are fully buffered
		if (player.getCurrentTrack().getPath().contains("/SCached/"))
			seekBar.setSecondaryProgress(duration);
	}
	/**
	 * The buffered position is the same fraction of duration: with duration 240000 and percent 25,
	 * secMax is 240000 * 25 / 100 = 60000. Multiplying before dividing keeps integer precision.
	 */
	private void updateBuffer(int percent) {
		int secMax = duration * percent / 100;
		seekBar.setSecondaryProgress(secMax);
	}
	/**
	 * Called on each seek bar update broadcast. While duration is 3000 or less, as it is just
	 * after a load when it is still 0, the length is read again and the range reset, so a
	 * late-known duration is picked up.
	 */
	private void updateSeekProgress() {
		if (player != null && player.isPlayable()) {
			seekProgress = player.getCurrentPosition();
			currentTimeText
					.setText(AppUtils.formatDuration(seekProgress));
			seekBar.setProgress(seekProgress);
			if (duration <= 3000) {
				duration = player.getDuration();
				updateSeekMax();
			}
		}
	}
	/**
	 * For a playable track, STARTED pauses and any other state plays. For a track that is not
	 * playable, playback is retried at the current index only when the player is in ERROR and the
	 * stream link is longer than 10 characters.
	 */
	private void togglePlayback() {
		if (player != null && player.isPlayable()) {
			if (player.getState() == PlayerState.STARTED) {
				pause();
			} else {
				play();
			}
		} else {
			if (player != null
					&& player.getCurrentTrack().getLinkStream().length() > 10) {
				if (player.getState() == PlayerState.ERROR)
					player.playAt(player.getCurrentIndex());
			}
		}
	}

	/**
	 * Keeps a paused player paused when it becomes ready; any other state starts playback.
	 */
	private void onPlayerReady() {
		if (player != null && player.isPlayable()) {
			if (player.getState() == PlayerState.PAUSED) {
				pause();
			} else {
				play();
			}
		}
	}
	/**
	 * Also refreshes the seek range, since duration may have been unknown when the track was
	 * shown.
	 */
	protected void play() {
		if (player != null && player.isPlayable()) {
			player.play();
			headerPlayIcon.setBackgroundResource(R.drawable.ic_pause_white);
			btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_pause);
			updateSeekMax();
		}
	}

	/**
	 * The play icons are set even when nothing is playable, so the controls never show pause for a
	 * stopped player.
	 */
	protected void pause() {
		if (player != null && player.isPlayable())
			player.pause();
		
		headerPlayIcon.setBackgroundResource(R.drawable.ic_play_white);
		btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_play);
	}
	/**
	 * Cycles 0 to 1 to 2 and back to 0, matching the icons in updateRepeatShuffleIcons: normal,
	 * repeat one, repeat all. Entering 1 turns shuffle off.
	 */
	private void cycleRepeat() {
		if (prefs.getRepeat() == 2) {
			prefs.setRepeat(0);
		} else if (prefs.getRepeat() == 1) {
			prefs.setRepeat(2);
		} else {
			prefs.setRepeat(1);
			prefs.setShuffle(false);
		}
		updateRepeatShuffleIcons();
	}

	/**
	 * Turning shuffle on while repeat is 1 moves repeat to 2, so these two toggles never leave
	 * repeat 1 and shuffle on together.
	 */
	private void toggleShuffle() {
		if (prefs.isShuffle()) {
			prefs.setShuffle(false);
		} else {
			prefs.setShuffle(true);
			if (prefs.getRepeat() == 1)
				prefs.setRepeat(2);
		}
		updateRepeatShuffleIcons();
	}
	private void updateRepeatShuffleIcons() {
		
		if (prefs.isShuffle()) {
			btnShuffle.setSelected(true);
		} else {
			btnShuffle.setSelected(false);
		}
		
		if (prefs.getRepeat() == 2) {
			btnRepeat.setBackgroundResource(R.drawable.ic_player_repeat_all);
		} else if (prefs.getRepeat() == 1) {
			btnRepeat.setBackgroundResource(R.drawable.ic_player_repeat_one);
		} else {
			btnRepeat.setBackgroundResource(R.drawable.ic_player_repeat_normal);
		}
	}

	@Override
	public void onClick(View view) {
		// Previous and next are sent as broadcasts rather than direct player calls; play/pause,
		// repeat and shuffle are handled here.
		switch (view.getId()) {
		case R.id.btn_repeat:
			cycleRepeat();
			break;
		case R.id.btn_back:
		case R.id.btn_play_back_header:
			sendBroadcast(new Intent("a.intent.play.back"));
			break;
		case R.id.btn_play_pause:
		case R.id.layout_btn_play_header:
			togglePlayback();
			break;
		case R.id.btn_next:
		case R.id.btn_next_header:
			sendBroadcast(new Intent("a.intent.play.next"));
			break;
		case R.id.btn_shuffle:
			toggleShuffle();
			break;
		case R.id.btn_back_header:
			// The header back button mirrors onBackPressed for the lyrics page and the expanded
			// panel only.
			if (lyricsFragment != null && lyricsFragment.getState() > 0
					&& viewPager.getCurrentItem() == 2) {
				lyricsFragment.handleBack();
			} else if (panelExpanded) {
				panelExpanded = false;
				slidingPanel.setPanelState(PanelState.COLLAPSED);
			}
			break;
		case R.id.btn_close_header2:
			// Closing clears the current track, hides the panel completely and removes the
			// notification; it does nothing while no service is bound.
			if (player != null) {
				panelExpanded = false;
				player.clearCurrent();
				slidingPanel.setPanelState(PanelState.HIDDEN);
				player.hideNotification();
			}
			break;
		default:
			break;
		}
	}

	/*
	 * Viewpager of player
	 */
	private void setupPager() {

		// Page order matters: 0 is the player list, 1 the center player and 2 lyrics.
		// onBackPressed and onClick test for index 2 to reach the lyrics fragment. All pages are
		// created with the current player instance.
		fragments = new ArrayList<BaseFragment>();

		playerFragment = new PlayerListFragment(player);
		playerCenterFragment = new PlayerCenterFragment(player);
		lyricsFragment = new LyricsFragment();

		fragments.add(playerFragment);
		fragments.add(playerCenterFragment);
		fragments.add(lyricsFragment);

		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
		pageIndicator.setViewPager(viewPager);

		// An offscreen limit equal to the page count keeps all three pages alive; the pager opens
		// on the center page.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setCurrentItem(1);
	}

	private void checkDownloadQueue() {
		// The queue runs only when the download preference is positive, and only the first pending
		// track is handled each time.
		if (prefs.getSaStatus() > 0) {
			trackList = trackStore.getPendingTracks();
			if (trackList.size() > 0) {
				final LorbenorTrackObject track = trackList
						.get(0);
				// A track not yet at status 2 is marked 2, saved, announced with a start broadcast
				// and a 0 percent update, and then the method calls itself. On that pass, if the
				// store lists the same track first, the download branch runs. The start broadcast
				// also reaches this activity's own receiver.
				if (track.getStatus() != 2) {
					track.setStatus(2);
					trackStore.updateStatus(track);
					sendBroadcast(new Intent(
							"a.intent.startfile.saver"));
					Intent intent = new Intent("intent.percent.update");
					intent.putExtra("percent", 0);
					context.sendBroadcast(intent);
					checkDownloadQueue();
				} else {
					if (AppUtils.isNetworkAvailable(context)) {
						// The first download runs on a new worker thread. While that thread
						// reference is set, later tracks go straight to the DownloadThread
						// instance.
						if (downloadThread == null) {
							startDownloadThread(track);
						} else {
							downloader = DownloadThread
									.getInstance(context);
							downloader.startDownload(track);
						}

					} else {						
						Toast.makeText(this, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// An empty queue interrupts and forgets the worker thread, so the next start
				// request creates a new one.
				if (downloadThread != null) {
					downloadThread.interrupt();
					downloadThread = null;
				}
			}
		}
	}

	/**
	 * Gets the DownloadThread instance and starts the track off the UI thread. Its reference stays
	 * in downloadThread until the queue is found empty.
	 */
	private void startDownloadThread(final LorbenorTrackObject track) {
		downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				downloader = DownloadThread
						.getInstance(context);
				downloader.startDownload(track);
			}
		});
		downloadThread.start();
	}

	/**
	 * When the activity leaves the foreground with a playable track, the notification is enabled
	 * so playback stays controllable.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (player != null && player.isPlayable()) {
			player.setNotificationEnabled(true);
			player.updateNotification();
		}
	}

	private void setupExpandableList() {
		expandListView = (ExpandableListView) findViewById(R.id.expandListview);
		expandListView.setOnGroupClickListener(this);
		expandListView.setOnChildClickListener(this);

		// Keyed by group title; populateGroups fills it in step with groupTitles.
		childMap = new HashMap<String, List<StringPair>>();
		populateGroups();
	}

	/**
	 * These builders turn each drawer array into label/key pairs. Collection and about entries use
	 * the label as their key; genre and podcast entries pair each name with the key at the same
	 * index.
	 */
	private ArrayList<StringPair> buildCollectionItems() {
		ArrayList<StringPair> items = new ArrayList<StringPair>();
		for (int i = 0; i < collectionItems.length; i++) {
			StringPair pair = new StringPair();
			pair.setFirst(collectionItems[i]);
			pair.setSecond(collectionItems[i]);
			items.add(pair);
		}
		return items;
	}

	private ArrayList<StringPair> buildCollectionItemsDownload() {
		ArrayList<StringPair> items = new ArrayList<StringPair>();
		for (int i = 0; i < collectionItemsFull.length; i++) {
			StringPair pair = new StringPair();
			pair.setFirst(collectionItemsFull[i]);
			pair.setSecond(collectionItemsFull[i]);
			items.add(pair);
		}
		return items;
	}
	private ArrayList<StringPair> buildGenreItems() {
		ArrayList<StringPair> items = new ArrayList<StringPair>();
		for (int i = 0; i < genreNames.length; i++) {
			StringPair pair = new StringPair();
			pair.setFirst(genreNames[i]);
			pair.setSecond(genreKeys[i]);
			items.add(pair);
		}
		return items;
	}
	private ArrayList<StringPair> buildPodcastItems() {
		ArrayList<StringPair> items = new ArrayList<StringPair>();
		for (int i = 0; i < podcastNames.length; i++) {
			StringPair pair = new StringPair();
			pair.setFirst(podcastNames[i]);
			pair.setSecond(podcastKeys[i]);
			items.add(pair);
		}
		return items;
	}
	private ArrayList<StringPair> buildAboutItems() {
		ArrayList<StringPair> items = new ArrayList<StringPair>();
		for (int i = 0; i < aboutItems.length; i++) {
			StringPair pair = new StringPair();
			pair.setFirst(aboutItems[i]);
			pair.setSecond(aboutItems[i]);
			items.add(pair);
		}
		return items;
	}

	/**
	 * With the play preference non-zero there are four groups: My Collection, Music Category,
	 * Audio Category and About. Otherwise there are two: My Collection and About. The collection
	 * group has three children, or four when downloads are enabled. All groups are expanded, and
	 * onGroupClick stops them from collapsing.
	 */
	private void populateGroups() {
		groupTitles = new ArrayList<String>();
		groupTitles.add("My Collection");
		if (prefs.getEnPlay() != 0) {
			groupTitles.add("Music Category");
			groupTitles.add("Audio Category");
		}
		groupTitles.add("About");

		if (prefs.getSaStatus() == 0) {
			childMap.put(groupTitles.get(0), buildCollectionItems());
		} else {
			childMap.put(groupTitles.get(0), buildCollectionItemsDownload());
		}
		if (prefs.getEnPlay() != 0) {
			// genre			
			childMap.put(groupTitles.get(1), buildGenreItems());

			// audio category			
			childMap.put(groupTitles.get(2), buildPodcastItems());

			// about
			childMap.put(groupTitles.get(3), buildAboutItems());
		} else {
			childMap.put(groupTitles.get(1), buildAboutItems());
		}
		drawerAdapter = new DrawerExpandableAdapter(context, groupTitles,
				childMap);
		expandListView.setAdapter(drawerAdapter);
		expandListView.setGroupIndicator(null);
		
		for (int i = 0; i < groupTitles.size(); i++) {
			expandListView.expandGroup(i);
		}
	}
	
	/**
	 * Group positions depend on the same preference as populateGroups, so About is group 3 in the
	 * four-group layout and group 1 in the two-group one. About is never marked selected because
	 * its entries run an action instead of showing a screen. Returning false leaves further
	 * handling to the list.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		drawerLayout.closeDrawers();
		if (prefs.getEnPlay() != 0) {
			if (groupPosition != 3)
				drawerAdapter.setSelectedItem(groupPosition, childPosition);

			switch (groupPosition) {
			case 0:// Collections
				switch (childPosition) {
				case 0:// Playlists
					// Nothing happens if playlists are already showing, which avoids reloading the
					// same screen.
					if (playlistFragment != null && playlistFragment.isVisible())
						break;
					else {
						fragmentSwitcher.replaceFragment(playlistFragment,
								false);
						playlistFragment.loadPlaylists(0);
						setTitle("Playlists");
						currentTitle = "Playlists";
						setVisibleMenuItems(new Integer[] { R.id.actionNew });
					}
					break;
				case 1:// Favorites
					fragmentSwitcher.replaceFragment(favoritesFragment, false);
					setTitle("Favorites");
					currentTitle = "Favorites";
					setVisibleMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 2:// History
					fragmentSwitcher.replaceFragment(historyFragment, false);
					setTitle("History");
					currentTitle = "History";
					setVisibleMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 3:// Download
					fragmentSwitcher.replaceFragment(downloadFragment, false);
					setTitle("Download");
					currentTitle = "Download";
					setVisibleMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				default:
					break;
				}
				break;

			case 1:// Music Category		
			case 2:// Audio Category			
				// The pair's first value becomes the title and its second the key passed to
				// loadTracks. For example, "Deep House" loads with "deephouse". The search item is
				// shown for category lists.
				StringPair category = (StringPair) drawerAdapter.getChild(
						groupPosition, childPosition);
					String title = category.getFirst();
					String genreKey = category.getSecond();
					fragmentSwitcher.replaceFragment(categoryFragment, false);					
					categoryFragment.loadTracks(genreKey);
					setTitle(title);
					currentTitle = title;
					setVisibleMenuItems(new Integer[] { R.id.action_search });
				break;
				
			case 3:// About
				switch (childPosition) {
				case 0:
					AppUtils.shareApp(context);
					break;
				case 1:
					AppUtils.rateApp(context);
					break;
				case 2:
					AppUtils.showAboutDialog(context);
					break;
				default:
					break;
				}
				break;
			default:				
				break;
			}
		} else {
			// Same handling as above for the two-group layout, where About sits at group 1.
			if (groupPosition != 1)
				drawerAdapter.setSelectedItem(groupPosition, childPosition);

			switch (groupPosition) {
			case 0:// Collections
				switch (childPosition) {
				case 0:// Playlists
					if (playlistFragment != null && playlistFragment.isVisible())
						break;
					else {
						fragmentSwitcher.replaceFragment(playlistFragment,
								false);
						playlistFragment.loadPlaylists(0);
						setTitle("Playlists");
						currentTitle = "Playlists";
						setVisibleMenuItems(new Integer[] { R.id.actionNew });
					}
					break;
				case 1:// Favorites
					fragmentSwitcher.replaceFragment(favoritesFragment, false);
					setTitle("Favorites");
					currentTitle = "Favorites";
					setVisibleMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 2:// History
					fragmentSwitcher.replaceFragment(historyFragment, false);
					setTitle("History");
					currentTitle = "History";
					setVisibleMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 3:// Download
					fragmentSwitcher.replaceFragment(downloadFragment, false);
					setTitle("Download");
					currentTitle = "Download";
					setVisibleMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				default:
					break;
				}
				break;
			case 1:// About
				switch (childPosition) {
				case 0:
					AppUtils.shareApp(context);
					break;
				case 1:
					AppUtils.rateApp(context);
					break;
				case 2:
					AppUtils.showAboutDialog(context);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	
		return false;
	}

	/**
	 * Consuming the click keeps every group expanded as populateGroups left it.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return true;
	}

	/**
	 * Only the first ';' field is used, parsed as an integer. For example, "5;..." yields 5. If it
	 * is non-zero and differs from the stored version, it is stored and the new-application dialog
	 * is shown, so each new code triggers the dialog once. A first field that is not an integer
	 * makes parseInt throw NumberFormatException.
	 */
	private void checkVersion() {
		if (!TextUtils.isEmpty(appVersion)) {
			String[] strs = appVersion.split(";");
			if (strs.length > 0) {
				int versionCode = Integer.parseInt(strs[0]);
				if (versionCode != 0 && versionCode != prefs.getVersion()) {
					prefs.setVersion(versionCode);
					NewApplicationDialogFragment dialog = new NewApplicationDialogFragment(appVersion);
					dialog.show(getSupportFragmentManager(),
							"Dialog New Application");
				}
			}
		}
	}
}
