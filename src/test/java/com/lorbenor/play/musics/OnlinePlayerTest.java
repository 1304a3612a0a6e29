/*
 * Drives LorbenorMainActivity end to end under Robolectric with LorbenorMusicPlayer running,
 * against a separate local track service process whose URL is written into TrackFetcher.serviceUrl
 * before each test. Setup turns on two preferences, creates the SCached folder, starts the service
 * before building the activity and settles the looper. Tests read private fields of the activity
 * and the player through reflection, open screens through the drawer's onChildClick, and build row
 * views straight from each list's adapter. Most tests call playGenre, which opens a genre, taps a
 * row and waits for the player to report STARTED. The shared database is closed after every test.
 */
package com.lorbenor.play.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorbenor.play.music.Screen.chooseItem;
import static com.lorbenor.play.music.Screen.drag;
import static com.lorbenor.play.music.Screen.press;
import static com.lorbenor.play.music.Screen.settle;
import static com.lorbenor.play.music.Screen.typeAndConfirm;
import static com.lorbenor.play.music.Screen.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorbenor.play.music.Device;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.Screen;
import com.lorbenor.play.musics.adapter.SearchSuggestionsAdapter;
import com.lorbenor.play.musics.data.TrackFetcher;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.object.DatabaseManager;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.PlaylistManager;
import com.lorbenor.play.musics.object.SelectionState;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.services.LorbenorMusicPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** The online player's jobs, through LorbenorMainActivity as the splash starts it, against the track service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest {

    private LorbenorMainActivity activity;
    /**
     * The service instance from Device.runService; tests read its state, queue, position and
     * current track directly.
     */
    private LorbenorMusicPlayer player;
    private AppPreferences prefs;
    /**
     * Reads the favourite and download status that the screens write to the app's database.
     */
    private TrackStore store;

    @Before
    public void start() throws Exception {
        // Set before the activity is built, so fetches the screens start during setup already go
        // to the local service.
        TrackFetcher.serviceUrl = TrackServiceStandIn.url();
        Device.install();
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // As the config answer would leave them: genre categories and downloads on.
        prefs.setEnPlay(1);
        prefs.setSaStatus(1);
        store = new TrackStore(RuntimeEnvironment.getApplication());
        // Download tests expect files under SCached (see cached), so the folder exists before any
        // download starts.
        new File(Environment.getExternalStorageDirectory(), "SCached").mkdirs();
        // Started before the activity is built, so the activity is set up with the service already
        // running.
        player = Device.runService(LorbenorMusicPlayer.class);
        // strVersionApp mirrors the extra the splash adds when it opens this activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LorbenorMainActivity.class).putExtra("strVersionApp", "");
        activity = Robolectric.buildActivity(LorbenorMainActivity.class, intent).setup().get();
        settle();
    }

    @After
    public void closeDatabase() {
        DatabaseManager.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * Reads a private field of the activity by name; a renamed field throws NoSuchFieldException
     * and fails the test at that point.
     */
    private Object field(String name) throws Exception {
        Field f = LorbenorMainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /**
     * Returns the adapter holding the data rows, unwrapping a HeaderViewListAdapter so counts and
     * positions leave out header and footer views.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so it works
     * even when the list has not been laid out.
     */
    private static String title(ListView list, int position) {
        return text(rows(list).getView(position, null, list), R.id.txt_title);
    }

    private ListView shown(String fragment, int listId) throws Exception {
        return (ListView) ((Fragment) field(fragment)).getView().findViewById(listId);
    }

    /**
     * Acts as a tap on a drawer child; below, group 0 children 0 to 3 open playlists, favourites,
     * history and downloads, and group 1 children follow the order of genreKeys.
     */
    private void drawer(int group, int child) throws Exception {
        activity.onChildClick((ExpandableListView) activity.findViewById(R.id.expandListview), null, group, child, 0);
        settle();
    }

    /**
     * A RoboMenuItem carries only the id, which is all onOptionsItemSelected is handed here.
     */
    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /**
     * Clicks the options icon in a freshly built row view; the popup it opens is then driven with
     * chooseItem and press.
     */
    private static void rowMenu(ListView list, int position) throws Exception {
        rows(list).getView(position, null, list).findViewById(R.id.imageview_options).performClick();
        settle();
    }

    private static void tap(ListView list, int position) throws Exception {
        // The position is passed as both position and id, with a null view.
        list.performItemClick(null, position, position);
        settle();
    }

    /**
     * The drawer child is the key's index in genreKeys, so an unknown key gives -1. It waits for
     * more than position rows before tapping, then for the player to reach STARTED.
     */
    private void playGenre(String genreKey, int position) throws Exception {
        String[] keys = (String[]) field("genreKeys");
        int child = Arrays.asList(keys).indexOf(genreKey);
        drawer(1, child);
        until(() -> rows(category()).getCount() > position);
        tap(category(), position);
        until(() -> player.getState() == LorbenorMusicPlayer.PlayerState.STARTED);
    }

    @Test
    public void searchesSongsAndPlaylists() throws Exception {
        MenuItemCompat.expandActionView((MenuItem) field("searchItem"));
        settle();
        SearchView search = (SearchView) field("searchView");
        // runQueryOnBackgroundThread is called directly, so the cursor comes back on the test
        // thread without a filter thread.
        Cursor suggestions = ((SearchSuggestionsAdapter) search.getSuggestionsAdapter()).runQueryOnBackgroundThread("rai");
        assertEquals(3, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Summer Rain", suggestions.getString(suggestions.getColumnIndex("name")));

        // Submitting "r" fills the song results with a first page of 3 rows.
        search.setQuery("r", true);
        SearchFragment fragment = (SearchFragment) field("searchFragment");
        ListView results = (ListView) fragment.getView().findViewById(R.id.listViewVideo);
        until(() -> rows(results).getCount() > 0);
        assertEquals(3, rows(results).getCount());
        // Each pass reports a scroll to the bottom followed by idle, which asks for the next page;
        // counts go 3, 6, 7, and the check guards against a page being appended twice.
        for (int expected : new int[]{6, 7}) {
            fragment.onScroll(results, 0, results.getCount(), results.getCount());
            fragment.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            until(() -> rows(results).getCount() == expected);
            assertEquals("each page is added once", expected, rows(results).getCount());
        }
        assertEquals("Morning Rain", title(results, 6));

        ((RadioGroup) fragment.getView().findViewById(R.id.radioGroup)).check(R.id.button_playlists);
        search.setQuery("road", true);
        until(() -> rows(results).getCount() == 1);
        assertEquals(1, rows(results).getCount());
        assertEquals("4 tracks", text(rows(results).getView(0, null, results), R.id.txt_track_count));
        tap(results, 0);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootFragmentMain);
        // The opened playlist's fragment is the last child added to rootFragmentMain, so its track
        // list is looked up there.
        ListView playlistTracks = (ListView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.listview_music);
        until(() -> rows(playlistTracks).getCount() > 0);
        assertEquals("Night Drive", title(playlistTracks, 0));
        // The row reports 4 tracks while 3 rows load, and the test pins both numbers separately.
        assertEquals(3, rows(playlistTracks).getCount());
    }

    @Test
    public void opensAGenreFromTheDrawer() throws Exception {
        String[] keys = (String[]) field("genreKeys");
        drawer(1, Arrays.asList(keys).indexOf("rock"));
        assertEquals("Rock", activity.getSupportActionBar().getTitle().toString());
        ListView tracks = category();
        // Rock has three tracks; the first row's title and user name come from the service's
        // answer.
        until(() -> rows(tracks).getCount() == 3);
        assertEquals(3, rows(tracks).getCount());
        assertEquals("Summer Rain", title(tracks, 0));
        assertEquals("Ann Rivers", text(rows(tracks).getView(0, null, tracks), R.id.txt_username));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Reads the service's private MediaPlayer, whose shadow exposes the data source it was given.
     */
    private MediaPlayer mediaPlayer() throws Exception {
        Field f = LorbenorMusicPlayer.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(player);
    }

    @Test
    public void playsAStreamFromThePanel() throws Exception {
        playGenre("rock", 1);
        assertEquals(102, player.getCurrentTrack().getId());
        // Row 1 of rock is track 102; its stream URL is built from serviceUrl, the track path and
        // a client_id parameter.
        assertEquals(DataSource.toDataSource(
                TrackFetcher.serviceUrl + "/tracks/102/stream?client_id=YOUR_CLIENT_ID"),
                shadowOf(mediaPlayer()).getDataSource());
        assertEquals(LorbenorMusicPlayer.PlayerState.STARTED, player.getState());
        View header = activity.findViewById(R.id.layout_sliding_heder);
        assertEquals("Night Drive", text(header, R.id.txt_name));
        assertEquals("Ann Rivers", text(header, R.id.txt_artist));

        // btn_play_pause toggles STARTED to PAUSED and back.
        click(R.id.btn_play_pause);
        assertEquals(LorbenorMusicPlayer.PlayerState.PAUSED, player.getState());
        click(R.id.btn_play_pause);
        assertEquals(LorbenorMusicPlayer.PlayerState.STARTED, player.getState());
        // Rock's order is 101, 102, 106, so next from 102 goes to 106 and back returns to 102.
        click(R.id.btn_next);
        assertEquals(106, player.getCurrentTrack().getId());
        click(R.id.btn_back);
        assertEquals(102, player.getCurrentTrack().getId());

        // The bar learns the length from the player's progress ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar_player);
        // The bar's max is in milliseconds: 180000 is three minutes.
        assertEquals(180000, seek.getMax());
        seek.setProgress(30000);
        // The seek goes through onStopTrackingTouch, as after a user drag; the check allows 1000
        // ms of drift as playback moves on.
        activity.onStopTrackingTouch(seek);
        settle();
        assertTrue(Math.abs(player.getCurrentPosition() - 30000) < 1000);

        // One click sets repeat to 1; one click on shuffle turns it on and marks its button
        // selected.
        click(R.id.btn_repeat);
        assertEquals(1, prefs.getRepeat());
        click(R.id.btn_shuffle);
        assertTrue(prefs.isShuffle());
        assertTrue(activity.findViewById(R.id.btn_shuffle).isSelected());
    }

    @Test
    public void thePlayerPages() throws Exception {
        playGenre("rock", 0);
        ViewPager pages = (ViewPager) activity.findViewById(R.id.pager);
        // The pager holds three pages; the queue, centre and lyrics fragments are each reached by
        // field below.
        assertEquals(3, pages.getAdapter().getCount());

        // The queue: the last row is dragged to the top, then the new last row is removed.
        ListView queue = (ListView) ((Fragment) field("playerFragment")).getView().findViewById(R.id.listview);
        // The list must be laid out so getChildAt returns row views with real positions to use as
        // drag coordinates.
        Screen.layOut(queue);
        assertEquals(3, queue.getCount());
        View last = queue.getChildAt(2);
        View handle = last.findViewById(R.id.drag_handle);
        // Drags from the handle's centre on the third row up to half a handle height, the first
        // row. Queue 101, 102, 106 becomes 106, 101, 102, and the playing 101 now sits at index 1.
        drag(queue, handle.getWidth() / 2f, last.getTop() + handle.getHeight() / 2f, handle.getHeight() / 2f);
        assertEquals(106, player.getPlaylist().get(0).getId());
        assertEquals("the playing track is found where it went", 1, player.getCurrentIndex());
        // The new third row is 102; a drag starting and ending at the same y over click_remove
        // removes it, leaving two tracks.
        View remove = queue.getChildAt(2).findViewById(R.id.click_remove);
        float y = queue.getChildAt(2).getTop() + remove.getHeight() / 2f;
        drag(queue, remove.getLeft() + remove.getWidth() / 2f, y, y);
        assertEquals(2, player.getPlaylist().size());

        // The centre page: favourite, share, add to playlist, sleep timer, equalizer.
        View centre = ((Fragment) field("playerCenterFragment")).getView();
        centre.findViewById(R.id.layout_btn_player_favorite).performClick();
        settle();
        // The favourite button acts on the playing track, 101.
        assertTrue(store.isFavorite(101));
        centre.findViewById(R.id.layout_btn_player_share).performClick();
        // The chooser is already recorded as a started activity, so no settle is needed before the
        // check.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        centre.findViewById(R.id.layout_btn_player_add_to).performClick();
        settle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        centre.findViewById(R.id.layout_btn_player_sleep).performClick();
        settle();
        // The sleep button shows a dialog fragment tagged datePicker in the centre fragment's
        // manager.
        assertNotNull(((Fragment) field("playerCenterFragment")).getFragmentManager().findFragmentByTag("datePicker"));
        centre.findViewById(R.id.layout_btn_player_equlizer).performClick();
        Intent equalizer = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorbenorEqualizerActivity.class.getName(), equalizer.getComponent().getClassName());
        // The equalizer is opened with the player's audio session id as an extra.
        assertTrue(equalizer.hasExtra("audioSessionId"));

        // The lyrics page: its service is one of the hidden addresses, so the search ends in "no result".
        LyricsFragment lyrics = (LyricsFragment) field("lyricsFragment");
        ((EditText) lyrics.getView().findViewById(R.id.edittext_search_lyric)).setText("Summer Rain");
        lyrics.getView().findViewById(R.id.img_search_lyric).performClick();
        // The lyrics fragment's state leaves 0 once its search has finished.
        until(() -> lyrics.getState() != 0);
        assertEquals("No result please try with other name", text(lyrics.getView(), R.id.tv_song_lyric));
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        playGenre("rock", 0);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits until the service has posted its notification before reading it.
        until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // bigContentView is inflated into a real view tree so its buttons can be clicked as in the
        // shade.
        View expanded = shadowOf(manager).getAllNotifications().get(0).bigContentView
                .apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
        assertEquals("Summer Rain", text(expanded, R.id.tvTitle));
        // Next moves 101 to 102, play pauses it, and close finishes the activity.
        expanded.findViewById(R.id.btnNext).performClick();
        settle();
        assertEquals(102, player.getCurrentTrack().getId());
        expanded.findViewById(R.id.btnPlay).performClick();
        settle();
        assertEquals(LorbenorMusicPlayer.PlayerState.PAUSED, player.getState());
        expanded.findViewById(R.id.btnClose).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    private ListView category() throws Exception {
        return shown("categoryFragment", R.id.listview_music);
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        playGenre("rock", 0);
        // Two favourites are made: 102 through row 1's menu item 1 and confirm, then the playing
        // 101 through the centre button, so 101 is the newer.
        rowMenu(category(), 1);
        chooseItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        ((Fragment) field("playerCenterFragment")).getView().findViewById(R.id.layout_btn_player_favorite).performClick();
        settle();

        drawer(0, 1);
        ListView favourites = shown("favoritesFragment", R.id.listview_music);
        assertEquals(2, rows(favourites).getCount());
        assertEquals("newest first", "Summer Rain", title(favourites, 0));
        // In the favourites list the same menu item 1 removes the row.
        rowMenu(favourites, 0);
        chooseItem(1);
        assertEquals(1, rows(shown("favoritesFragment", R.id.listview_music)).getCount());
        // Clear all behind a confirm empties the list and clears 102 from the store too.
        menu(R.id.action_clear_all);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows(shown("favoritesFragment", R.id.listview_music)).getCount());
        assertFalse(store.isFavorite(102));
    }

    @Test
    public void historyListsWhatPlayed() throws Exception {
        playGenre("rock", 0);
        // Playing 101 and then next to 102 gives two history rows, the latest, 102, first.
        click(R.id.btn_next);
        drawer(0, 2);
        ListView history = shown("historyFragment", R.id.listview_music);
        assertEquals(2, rows(history).getCount());
        assertEquals("Night Drive", title(history, 0));
        menu(R.id.action_clear_all);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows(shown("historyFragment", R.id.listview_music)).getCount());
    }

    /**
     * Where a finished download of the given id is expected: SCached/<id>.mp3 under external
     * storage.
     */
    private File cached(long id) {
        return new File(Environment.getExternalStorageDirectory(), "SCached/" + id + ".mp3");
    }

    /**
     * Opens rock, picks menu item 3 on the given row and waits until the store shows status 3,
     * which the tests treat as downloaded with its path set.
     */
    private void download(int row, long id) throws Exception {
        drawer(1, Arrays.asList((String[]) field("genreKeys")).indexOf("rock"));
        until(() -> rows(category()).getCount() == 3);
        rowMenu(category(), row);
        chooseItem(3);
        until(() -> store.getTrack(id).getStatus() == 3);
    }

    @Test
    public void downloadsRunAndCanBeCancelledDeletedAndCleared() throws Exception {
        download(2, 106);
        assertEquals(3, store.getTrack(106).getStatus());
        assertEquals(cached(106).getAbsolutePath(), store.getTrack(106).getPath());
        assertEquals(22 * 1600, cached(106).length());

        drawer(0, 3);
        ListView downloads = shown("downloadFragment", R.id.listview_music);
        assertEquals(1, rows(downloads).getCount());
        // Tapping a downloaded row plays the local file instead of the stream.
        tap(downloads, 0);
        assertEquals(DataSource.toDataSource(cached(106).getAbsolutePath()),
                shadowOf(mediaPlayer()).getDataSource());

        // A queued row's menu cancels it.
        LorbenorTrackObject queued = TrackFetcher.searchTracks("blue", new SelectionState()).get(0);
        queued.setStatus(1);
        store.addTrack(queued);
        activity.sendBroadcast(new Intent("intent.savefile.success"));
        settle();
        downloads = shown("downloadFragment", R.id.listview_music);
        int row = title(downloads, 0).equals("Blue River") ? 0 : 1;
        rowMenu(downloads, row);
        chooseItem(3);
        // Cancelling sets the status back to 0.
        assertEquals(0, store.getTrack(103).getStatus());

        // Delete one file from its row, then download again and remove all.
        downloads = shown("downloadFragment", R.id.listview_music);
        // Item 3 on a finished row deletes its file and resets 106 to status 0.
        rowMenu(downloads, 0);
        chooseItem(3);
        assertFalse(cached(106).exists());
        assertEquals(0, store.getTrack(106).getStatus());
        // Rows 0 and 1 of rock are 101 and 102; once both finish, clear all removes their rows and
        // files.
        download(0, 101);
        download(1, 102);
        drawer(0, 3);
        assertEquals(2, rows(shown("downloadFragment", R.id.listview_music)).getCount());
        menu(R.id.action_clear_all);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse("remove all deletes the files", cached(101).exists() || cached(102).exists());
        assertEquals(0, rows(shown("downloadFragment", R.id.listview_music)).getCount());
    }

    @Test
    public void localPlaylists() throws Exception {
        // actionNew with a typed name creates Evening, listed first above the quick list.
        drawer(0, 0);
        menu(R.id.actionNew);
        typeAndConfirm("Evening");
        ListView playlists = shown("playlistFragment", R.id.listview_music);
        assertEquals("the screen shows the playlists it holds, the quick list too", 2, rows(playlists).getCount());
        assertEquals("Evening", title(playlists, 0));

        drawer(1, Arrays.asList((String[]) field("genreKeys")).indexOf("rock"));
        until(() -> rows(category()).getCount() == 3);
        // Row 0 of rock, Summer Rain, is added: menu item 2 opens a playlist picker whose item 0
        // is Evening, then confirm.
        rowMenu(category(), 0);
        chooseItem(2);
        chooseItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        drawer(0, 0);
        playlists = shown("playlistFragment", R.id.listview_music);
        assertEquals("1 track", text(rows(playlists).getView(0, null, playlists), R.id.txt_track_count));
        tap(playlists, 0);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootFragmentMain);
        ListView inside = (ListView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.listview_music);
        assertEquals("Summer Rain", title(inside, 0));
        // Inside the playlist, menu item 2 with confirm removes the track.
        rowMenu(inside, 0);
        chooseItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows(inside).getCount());
        // Back pops the playlist screen so the playlists list is shown again.
        activity.onBackPressed();
        settle();

        playlists = shown("playlistFragment", R.id.listview_music);
        // Item 0 renames Evening to Night; item 1 with confirm deletes it, leaving one stored
        // playlist.
        rowMenu(playlists, 0);
        chooseItem(0);
        typeAndConfirm("Night");
        assertEquals("Night", new PlaylistManager(activity).getAllPlaylists().get(0).getName());
        rowMenu(shown("playlistFragment", R.id.listview_music), 0);
        chooseItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, new PlaylistManager(activity).getAllPlaylists().size());
    }

    @Test
    public void drawerItemsExitAndTheSleepTimer() throws Exception {
        // Group 3's three children start a chooser, start a VIEW intent and show a dialog.
        drawer(3, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        drawer(3, 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        drawer(3, 2);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        playGenre("rock", 0);
        // A sleep time of 1 with sleep enabled, followed by the started broadcast, arms the
        // service's sleepThread.
        prefs.setSleepTime(1);
        prefs.setEnableSleep(true);
        activity.sendBroadcast(new Intent("a.intent.sleep.started"));
        settle();
        // The minute passes at once: the timer's sleep is cut short.
        Field timer = LorbenorMusicPlayer.class.getDeclaredField("sleepThread");
        timer.setAccessible(true);
        ((Thread) timer.get(player)).interrupt();
        until(() -> activity.isFinishing());
        assertTrue("the sleep timer's end closes the player", activity.isFinishing());
    }

    @Test
    public void exitDialogStopsOrKeepsPlaying() throws Exception {
        // With setBg(1), back on the playlists screen opens the exit dialog: negative keeps the
        // activity, positive finishes it and ends the player.
        prefs.setBg(1);
        playGenre("rock", 0);
        drawer(0, 0);
        activity.onBackPressed();
        settle();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        settle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(LorbenorMusicPlayer.PlayerState.END, player.getState());
    }
}
