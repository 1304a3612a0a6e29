/*
 * Drives the app's main screen end to end on Robolectric against the Device media store. Each test
 * installs the store, runs MediaPlayerService so the activity binds to that same instance, opens
 * MediaMainActivity, then taps rows, menus and buttons and checks the service's queue and state,
 * the screen title and stored preferences. Helpers reach the pager's tab fragments, the fragment
 * added on top of the tabs, and a tab's grid or list; each action is followed by Screen.settle, so
 * posted work finishes before the assertions. Expected counts and titles follow Device's fixed
 * rows.
 */
package com.lorbenor.play.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorbenor.play.music.Screen.chooseItem;
import static com.lorbenor.play.music.Screen.drag;
import static com.lorbenor.play.music.Screen.settle;
import static com.lorbenor.play.music.Screen.typeAndConfirm;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorbenor.play.music.services.MediaPlayerService;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The local player's jobs, run from MediaMainActivity as the splash starts it, on the test device's media. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class LocalPlayerTest {

    private MediaMainActivity activity;
    /**
     * The instance handed to every bindService for MediaPlayerService, so assertions read the same
     * player the activity drives.
     */
    private MediaPlayerService service;
    private AppPreferences prefs;

    @Before
    public void start() throws Exception {
        // The store and the bound service come before the activity is built, so whatever it
        // queries or binds during setup finds them.
        Device.install();
        service = Device.runService(MediaPlayerService.class);
        activity = open("");
        prefs = new AppPreferences(activity);
    }

    /**
     * Static, so other code can open the screen the same way; version fills the strVersionApp
     * extra, and settle lets the work queued by setup finish before the caller looks.
     */
    static MediaMainActivity open(String version) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaMainActivity.class)
                .putExtra("strVersionApp", version);
        MediaMainActivity activity = Robolectric.buildActivity(MediaMainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * The index follows the tab order checked in browsesSevenTabs: 0 Album, 1 Track, 2 Artist, 3
     * Genres, 4 Playlist, 5 Video, 6 Folder. The fragment's view must already exist for the result
     * to be non-null.
     */
    private View page(int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerMain);
        return ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index)).getView();
    }

    /**
     * The grid id is tried first, so a root that holds both returns the grid.
     */
    private static AbsListView list(View root) {
        return (AbsListView) root.findViewById(root.findViewById(R.id.gridview) != null ? R.id.gridview : R.id.listview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view from the adapter instead of using an on-screen child, so it works on
     * lists that were never laid out; the position is passed as both position and id.
     */
    private static void tapRow(AbsListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The top fragment added over the tabs. */
    private View top() {
        // Fragments opened from a row are added to rootFragmentMain, and the last child is the
        // newest; with no children, getChildAt(-1) returns null.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootFragmentMain);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    @Test
    public void browsesSevenTabs() throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerMain);
        String[] titles = {"Album", "Track", "Artist", "Genres", "Playlist", "Video", "Folder"};
        // The counts follow Device: 2 albums, 3 tracks, 2 artists, 1 genre, 1 playlist, 2 videos,
        // and 2 folders at the storage root, Movies and Music, from the touched files.
        int[] counts = {2, 3, 2, 1, 1, 2, 2};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            // The title doubles as the assertion message, so a failure names the tab.
            assertEquals(titles[i], counts[i], list(page(i)).getAdapter().getCount());
        }
        AbsListView tracks = list(page(1));
        // Row 1 of the Track tab is expected to be Beta Song, the song with _id 2.
        assertEquals(Device.SONGS[1], text(tracks.getAdapter().getView(1, null, tracks), R.id.txt_name));
        AbsListView folders = list(page(6));
        assertEquals("Movies", text(folders.getAdapter().getView(0, null, folders), R.id.file_name));
    }

    @Test
    public void opensAnAlbumAndGoesBack() throws Exception {
        // Row 0 of the Album tab is First Album, and its two tracks, Alpha and Beta, fill the
        // fragment added on top.
        tapRow(list(page(0)), 0);
        AbsListView albumTracks = list(top());
        assertEquals(2, albumTracks.getAdapter().getCount());
        assertEquals("First Album", activity.getTitle().toString());

        activity.onBackPressed();
        settle();
        // Back removes the added fragment, leaving rootFragmentMain empty, and the title goes back
        // to the current tab's.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.rootFragmentMain)).getChildCount());
        assertEquals("Album", activity.getTitle().toString());
    }

    @Test
    public void backFromAPlaylistKeepsTheMusicPlaying() throws Exception {
        // A track is started first, so the back press from the playlist is checked against live
        // playback.
        tapRow(list(page(1)), 0);
        ((ViewPager) activity.findViewById(R.id.viewPagerMain)).setCurrentItem(4, false);
        // Opens Road, the only row of the Playlist tab.
        tapRow(list(page(4)), 0);
        activity.onBackPressed();
        settle();
        assertEquals("Playlist", activity.getTitle().toString());
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());
    }

    @Test
    public void aListReloadingAfterADeletionStillOpensTheTappedRow() throws Exception {
        // Album, Artist, Genres and Playlist tabs, each paired with the broadcast that reloads it
        // and the title its first row opens.
        int[] tabs = {0, 2, 3, 4};
        String[] reloads = {MediaUtils.deleteAudioFileSuccessAction, MediaUtils.deleteAudioFileSuccessAction,
                MediaUtils.deleteAudioFileSuccessAction, MediaUtils.reloadPlaylistNewAction};
        String[] titles = {"First Album", "Ann", "Rock", "Road"};
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerMain);
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(tabs[i], false);
            settle();
            // getField finds only public fields, so each tab's receiver must be a public field
            // named receiver on this fragment instance.
            Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tabs[i]);
            // The broadcast as the tab's receiver gets it; the tap comes before the reload ends.
            ((BroadcastReceiver) tab.getClass().getField("receiver").get(tab))
                    .onReceive(activity, new Intent(reloads[i]));
            tapRow(list(page(tabs[i])), 0);
            // The tapped first row must still open its own item: First Album, Ann, Rock or Road.
            assertEquals(titles[i], activity.getTitle().toString());
            // Back closes the opened item, so the next tab starts from the bare pager.
            activity.onBackPressed();
            settle();
        }
    }

    @Test
    public void playNextAndAddToQueueLeaveShuffleOff() throws Exception {
        // Tapping a track queues all three tracks. Adding First Album's 2 and Rock's 2 then gives
        // the 7 checked below (3 + 2 + 2).
        tapRow(list(page(1)), 2);
        menuOfRow(list(page(0)), 0);
        // Menu item 1 plays next, so the album's first track must sit right after the current one.
        chooseItem(1);
        assertEquals("First Album", service.getPlaylist().get(service.getCurrentIndex() + 1).getAlbum());
        menuOfRow(list(page(3)), 0);
        // Item 2 appends the genre's tracks to the queue.
        chooseItem(2);
        assertEquals(7, service.getPlaylist().size());
        // Neither action may turn shuffle on, unlike item 0 in rowMenusActOnAllTheirTracks.
        assertFalse(prefs.isShuffle());
    }

    @Test
    public void playsATrackFromThePanel() throws Exception {
        tapRow(list(page(1)), 1);
        assertEquals(Device.SONGS[1], service.getCurrentEntry().getTitle());
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());
        View header = activity.findViewById(R.id.dragView);
        assertEquals(Device.SONGS[1], text(header, R.id.txt_name));
        assertEquals("Ann", text(header, R.id.txt_artist));
        // The total time comes from the 180000 ms that Device.install gives the player, shown as
        // 03:00, not from Beta's stored 210000.
        assertEquals("03:00", text(activity.findViewById(R.id.sliding_layout), R.id.txt_total_time));

        click(R.id.btn_play_pause);
        assertEquals(MediaPlayerService.PlayerState.PAUSED, service.getState());
        // Back from another screen, a pause holds.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Runs onPause and then onResume through Instrumentation without leaving the screen.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        settle();
        assertEquals(MediaPlayerService.PlayerState.PAUSED, service.getState());
        click(R.id.btn_play_pause);
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());

        // Next moves from Beta to Gamma.
        click(R.id.btn_next);
        assertEquals(Device.SONGS[2], service.getCurrentEntry().getTitle());
        // Two presses step back from Gamma through Beta to Alpha.
        click(R.id.btn_back);
        click(R.id.btn_back);
        assertEquals(Device.SONGS[0], service.getCurrentEntry().getTitle());

        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar_player);
        // 60000 ms is one minute into the 180000 ms track; calling onStopTrackingTouch after
        // setProgress plays out the drag and release.
        seek.setProgress(60000);
        activity.onStopTrackingTouch(seek);
        settle();
        // Up to a second of drift is allowed, because playback runs on while the looper settles.
        assertTrue(Math.abs(service.getPosition() - 60000) < 1000);

        // One press sets repeat mode 1; turning shuffle on then moves it to 2.
        click(R.id.btn_repeat);
        assertEquals(1, prefs.getRepeat());
        click(R.id.btn_shuffle);
        assertTrue(prefs.isShuffle());
        assertTrue(activity.findViewById(R.id.btn_shuffle).isSelected());
        assertEquals("shuffle turns repeat-one into repeat-all", 2, prefs.getRepeat());
    }

    @Test
    public void reordersAndTrimsTheQueue() throws Exception {
        // Playing track row 0 queues Alpha, Beta and Gamma, with Alpha current.
        tapRow(list(page(1)), 0);
        ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // The panel is expanded first, so the header's queue button and the queue list are on
        // screen.
        click(R.id.btn_list_audio_header);
        ListView queue = (ListView) activity.findViewById(R.id.listViewPlayer);
        // layOut gives the rows real bounds, which the drag coordinates below read.
        Screen.layOut(queue);

        // Drag the first row by its handle onto the third.
        View handle = queue.getChildAt(0).findViewById(R.id.drag_handle);
        View third = queue.getChildAt(2);
        // The press x and y are measured from the handle's own corner, which equals list
        // coordinates only while the handle sits at row 0's left and top edge. The release is at
        // the third row's vertical centre.
        drag(queue, handle.getWidth() / 2f, handle.getHeight() / 2f, third.getTop() + third.getHeight() / 2f);
        ArrayList<MediaMusicEntry> playlist = service.getPlaylist();
        assertEquals(Device.SONGS[0], playlist.get(2).getTitle());
        // Alpha moves from index 0 to 2, and Beta and Gamma shift up to 0 and 1.
        assertEquals("the playing track keeps playing where it went", 2, service.getCurrentIndex());

        View remove = queue.getChildAt(0).findViewById(R.id.click_remove);
        // Start and end share the same y, so this is a press and release on row 0's remove
        // control, taking the queue from 3 tracks to 2.
        drag(queue, remove.getLeft() + remove.getWidth() / 2f, remove.getHeight() / 2f, remove.getHeight() / 2f);
        assertEquals(2, service.getPlaylist().size());
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        tapRow(list(page(1)), 0);
        // The notification is enabled and posted by hand before it is read back from the
        // NotificationManager.
        service.setNotificationEnabled(true);
        service.updateNotification();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // apply inflates the expanded RemoteViews into ordinary views, so its buttons can be
        // clicked like any other view.
        View expanded = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
        assertEquals(Device.SONGS[0], text(expanded, R.id.tvTitle));

        expanded.findViewById(R.id.btnNext).performClick();
        settle();
        // Next from the notification moves from Alpha to Beta.
        assertEquals(Device.SONGS[1], service.getCurrentEntry().getTitle());
        expanded.findViewById(R.id.btnPlay).performClick();
        settle();
        assertEquals(MediaPlayerService.PlayerState.PAUSED, service.getState());
        expanded.findViewById(R.id.btnClose).performClick();
        settle();
        // Close ends the activity as well as playback controls.
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks img_menu on a fresh row view, which opens the menu that chooseItem then picks from by
     * index.
     */
    private static void menuOfRow(AbsListView list, int position) throws Exception {
        list.getAdapter().getView(position, null, list).findViewById(R.id.img_menu).performClick();
        settle();
    }

    @Test
    public void rowMenusActOnAllTheirTracks() throws Exception {
        menuOfRow(list(page(0)), 0);
        chooseItem(0);
        // Item 0 replaces the queue with the album's 2 tracks and turns shuffle on.
        assertEquals("Shuffle plays the album", 2, service.getPlaylist().size());
        assertEquals("First Album", service.getCurrentEntry().getAlbum());
        assertTrue(prefs.isShuffle());

        menuOfRow(list(page(3)), 0);
        // Rock adds Alpha and Gamma, so the queue grows from 2 to 4.
        chooseItem(2);
        assertEquals("the genre's two tracks are queued", 4, service.getPlaylist().size());

        menuOfRow(list(page(1)), 2);
        // Play next on Gamma places it right after the current track, even though Gamma may
        // already be queued.
        chooseItem(1);
        assertEquals(Device.SONGS[2], service.getPlaylist().get(service.getCurrentIndex() + 1).getTitle());

        // The playlist's own rows: open it, take a track out, then rename and delete it.
        tapRow(list(page(4)), 0);
        AbsListView road = list(top());
        assertEquals(2, road.getAdapter().getCount());
        menuOfRow(road, 0);
        // In an open playlist, item 3 of a track's menu removes that track, leaving 1 of Road's 2.
        chooseItem(3);
        assertEquals(1, list(top()).getAdapter().getCount());
        activity.onBackPressed();
        settle();

        menuOfRow(list(page(4)), 0);
        // On a Playlist tab row, item 3 renames: typeAndConfirm fills the name dialog and confirms
        // it. Item 4 then deletes the playlist.
        chooseItem(3);
        typeAndConfirm("Trip");
        // Trip is read from the store itself, the only playlist there.
        assertEquals("Trip", MediaLibrary.getPlaylists(activity).get(0).getName());
        menuOfRow(list(page(4)), 0);
        chooseItem(4);
        assertTrue(MediaLibrary.getPlaylists(activity).isEmpty());
    }

    /** Taps the action bar's search button, its only action item. */
    private SearchView expandSearch() throws Exception {
        // The whole decor view is searched, because the action bar is outside the content view.
        View decor = activity.getWindow().getDecorView();
        ActionMenuItemView button = (ActionMenuItemView)
                Screen.find(decor, ActionMenuItemView.class);
        assertEquals(R.id.action_search, button.getItemData().getItemId());
        button.performClick();
        settle();
        // The SearchView is looked up only after the click expands it.
        return (SearchView) Screen.find(decor, SearchView.class);
    }

    @Test
    public void searchFiltersAndPlays() throws Exception {
        SearchView search = expandSearch();
        // "gam" matches only Gamma Song; passing false filters the list without submitting.
        search.setQuery("gam", false);
        settle();
        AbsListView results = list(top());
        assertEquals(1, results.getAdapter().getCount());
        tapRow(results, 0);
        assertEquals(Device.SONGS[2], service.getCurrentEntry().getTitle());
        search.setQuery("", false);
        settle();
        assertEquals("clearing the text brings every track back", Device.SONGS.length, results.getAdapter().getCount());

        // The app opened again: the search field sets its empty text on its first opening only.
        activity = open("");
        ((ViewPager) activity.findViewById(R.id.viewPagerMain)).setCurrentItem(5, false);
        // Tab 5 is Video, so this search filters videos.
        settle();
        search = expandSearch();
        // "ski" matches only Ski Clip.
        search.setQuery("ski", false);
        settle();
        results = list(top());
        assertEquals(1, results.getAdapter().getCount());
        tapRow(results, 0);
        // A video opens MediaVideoPlayerActivity with the whole video list and the tapped video's
        // position.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<MediaMusicEntry> videos = started.getParcelableArrayListExtra("listVideo");
        // If the position extra is missing, the default -1 makes the list lookup throw.
        assertEquals(Device.VIDEOS[1], videos.get(started.getIntExtra("position", -1)).getTitle());
    }

    @Test
    public void browsesFoldersAndPlaysAFile() throws Exception {
        AbsListView root = list(page(6));
        settle();
        // The root lists Movies at 0 and Music at 1.
        assertEquals("Music", text(root.getAdapter().getView(1, null, root), R.id.file_name));
        tapRow(root, 1);
        ViewGroup folders = (ViewGroup) page(6).findViewById(R.id.rootFragment);
        AbsListView music = list(folders.getChildAt(folders.getChildCount() - 1));
        // Inside a folder, row 0 is the ".." entry, and beta.mp3 is expected at row 2.
        assertEquals("..", text(music.getAdapter().getView(0, null, music), R.id.file_name));
        assertEquals("beta.mp3", text(music.getAdapter().getView(2, null, music), R.id.file_name));
        tapRow(music, 2);
        assertEquals(Device.SONGS[1], service.getCurrentEntry().getTitle());
        // A track played from a file carries its absolute path as subtitle, the same path Device
        // stored in _data.
        assertEquals(Device.file("Music/beta.mp3").getAbsolutePath(), service.getCurrentEntry().getSubtitle());
    }

    @Test
    public void settingsChangeTheThemeAndTheTimer() throws Exception {
        // Built without an intent, on its own, while the main activity from start stays open.
        MediaSettingActivity settings = Robolectric.buildActivity(MediaSettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_color).performClick();
        settle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup swatches = (ViewGroup) Screen.find(picker.getWindow().getDecorView(), GridLayout.class);
        // Swatch 4 in the picker's grid must store 0xff4caf50, an opaque ARGB colour.
        swatches.getChildAt(4).performClick();
        settle();
        assertEquals(0xff4caf50, prefs.getColor());
        assertEquals("the main screen takes the colour up at once", 0xff4caf50,
                ((ColorDrawable) activity.findViewById(R.id.tabStripMain).getBackground()).getColor());

        // Each click toggles the timer: this one turns it on, and the later click on the same row
        // turns it off.
        settings.findViewById(R.id.layout_enable_timer).performClick();
        settle();
        assertTrue(prefs.isSleepEnabled());
        settings.findViewById(R.id.layout_change_timer).performClick();
        settle();
        // The change row opens its time picker under the tag datePicker.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("datePicker"));
        settings.findViewById(R.id.layout_enable_timer).performClick();
        settle();
        assertFalse(prefs.isSleepEnabled());

        settings.findViewById(R.id.layout_share).performClick();
        // Share goes through a chooser, while rate opens an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.layout_rate).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.layout_about).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    private void menu(int id) throws Exception {
        // RoboMenuItem carries only the id, which is what onOptionsItemSelected needs to pick its
        // branch.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    @Test
    public void mainMenuVersionNoticeAndExit() throws Exception {
        menu(R.id.action_play_all);
        // Play all queues the three tracks and starts at Alpha.
        assertEquals(3, service.getPlaylist().size());
        assertEquals(Device.SONGS[0], service.getCurrentEntry().getTitle());
        menu(R.id.action_equalizer);
        assertEquals(MediaEqualizerFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        menu(R.id.action_more);
        assertEquals(MediaSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A notice with no image: its last fields are empty. The dialog outlives a rotation.
        ActivityController<MediaMainActivity> updated = Robolectric.buildActivity(MediaMainActivity.class,
                new Intent(activity, MediaMainActivity.class).putExtra("strVersionApp", "7;New Player;A newer version;;")).setup();
        settle();
        // recreate goes through a configuration change; the notice dialog must be found again by
        // its tag on the new instance.
        updated.recreate();
        settle();
        assertNotNull(updated.get().getSupportFragmentManager().findFragmentByTag("Dialog New Application"));
        // The notice's version 7 is stored in the preferences.
        assertEquals(7, prefs.getVersion());

        ((ViewPager) activity.findViewById(R.id.viewPagerMain)).setCurrentItem(1, false);
        settle();
        activity.onBackPressed();
        // Back is pressed with the pager off the first tab, and the dialog it shows is driven
        // through all three of its buttons in turn.
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button dismisses the dialog, and the activity stays.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        // The neutral button starts an activity in CATEGORY_HOME and keeps this one running.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Only the positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSleepTimerStopsPlayback() throws Exception {
        tapRow(list(page(1)), 0);
        // With a sleep time of 0, the timer started by sleepStartAction runs out at once.
        prefs.setSleepTime(0);
        prefs.setSleepEnabled(true);
        activity.sendBroadcast(new Intent(MediaUtils.sleepStartAction));
        settle();
        assertTrue(activity.isFinishing());
        // The service ends in END, and the sleep setting switches itself off.
        assertEquals(MediaPlayerService.PlayerState.END, service.getState());
        assertFalse(prefs.isSleepEnabled());
    }

    @Test
    public void aNewSleepTimeEndsTheRunningTimer() throws Exception {
        tapRow(list(page(1)), 0);
        prefs.setSleepEnabled(true);
        // Sleep times are in minutes, as the one-minute timer below shows.
        prefs.setSleepTime(1);
        activity.sendBroadcast(new Intent(MediaUtils.sleepStartAction));
        settle();
        // sleepThread is private, so reflection fetches the running timer's thread.
        Field thread = MediaPlayerService.class.getDeclaredField("sleepThread");
        thread.setAccessible(true);
        Thread first = (Thread) thread.get(service);
        // A second start with 2 minutes replaces the 1-minute timer, so when the first thread is
        // cut short below, playback must go on.
        prefs.setSleepTime(2);
        activity.sendBroadcast(new Intent(MediaUtils.sleepStartAction));
        settle();
        // The first minute ends now.
        first.interrupt();
        // join waits for the first thread to end, so anything it posted is there before settle
        // runs.
        first.join();
        settle();
        assertFalse(activity.isFinishing());
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());
        // sleepEndAction ends the second timer, and then its thread is interrupted directly.
        activity.sendBroadcast(new Intent(MediaUtils.sleepEndAction));
        settle();
        ((Thread) thread.get(service)).interrupt();
    }
}
