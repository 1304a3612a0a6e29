package com.lorbenor.play.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorbenor.play.music.Device;
import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.SearchSuggestionsAdapter;
import com.lorbenor.play.musics.data.TrackFetcher;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.PlaylistManager;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.services.LorbenorMusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The online player's jobs, through LorbenorMainActivity as the splash starts it, against the track service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest {

    private LorbenorMainActivity activity;
    private LorbenorMusicPlayer player;
    private AppPreferences prefs;
    private TrackStore store;

    @Before
    public void start() throws Exception {
        TrackFetcher.serviceUrl = TrackServiceStandIn.url();
        Device.install();
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // As the config answer would leave them: genre categories and downloads on.
        prefs.setEnPlay(1);
        prefs.setSaStatus(1);
        store = new TrackStore(RuntimeEnvironment.getApplication());
        new File(Environment.getExternalStorageDirectory(), "SCached").mkdirs();
        player = Device.runService(LorbenorMusicPlayer.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LorbenorMainActivity.class).putExtra("strVersionApp", "");
        activity = Robolectric.buildActivity(LorbenorMainActivity.class, intent).setup().get();
        settle();
    }

    /** Lets worker threads and the stand-in answer, and their results reach the screen. */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Object field(String name) throws Exception {
        Field f = LorbenorMainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String title(ListView list, int position) {
        return text(rows(list).getView(position, null, list), R.id.txt_title);
    }

    private ListView shown(String fragment, int listId) throws Exception {
        return (ListView) ((Fragment) field(fragment)).getView().findViewById(listId);
    }

    private void drawer(int group, int child) throws Exception {
        activity.onChildClick((ExpandableListView) activity.findViewById(R.id.expandListview), null, group, child, 0);
        settle();
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    private static void chooseItem(int index) throws Exception {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        settle();
    }

    private static void press(int button) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    private static void rowMenu(ListView list, int position) throws Exception {
        rows(list).getView(position, null, list).findViewById(R.id.imageview_options).performClick();
        settle();
    }

    private static void tap(ListView list, int position) throws Exception {
        list.performItemClick(null, position, position);
        settle();
    }

    private void playGenre(String genreKey, int position) throws Exception {
        String[] keys = (String[]) field("genreKeys");
        int child = java.util.Arrays.asList(keys).indexOf(genreKey);
        drawer(1, child);
        tap(shown("categoryFragment", R.id.listview_music), position);
    }

    @Test
    public void searchesSongsAndPlaylists() throws Exception {
        MenuItemCompat.expandActionView((MenuItem) field("searchItem"));
        settle();
        SearchView search = (SearchView) field("searchView");
        Cursor suggestions = ((SearchSuggestionsAdapter) search.getSuggestionsAdapter()).runQueryOnBackgroundThread("rai");
        assertEquals(3, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Summer Rain", suggestions.getString(suggestions.getColumnIndex("name")));

        search.setQuery("r", true);
        settle();
        SearchFragment fragment = (SearchFragment) field("searchFragment");
        ListView results = (ListView) fragment.getView().findViewById(R.id.listViewVideo);
        assertEquals(3, rows(results).getCount());
        for (int expected : new int[]{6, 7}) {
            fragment.onScroll(results, 0, results.getCount(), results.getCount());
            fragment.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            settle();
            assertEquals("each page is added once", expected, rows(results).getCount());
        }
        assertEquals("Morning Rain", title(results, 6));

        ((RadioGroup) fragment.getView().findViewById(R.id.radioGroup)).check(R.id.button_playlists);
        search.setQuery("road", true);
        settle();
        assertEquals(1, rows(results).getCount());
        assertEquals("4 tracks", text(rows(results).getView(0, null, results), R.id.txt_track_count));
        tap(results, 0);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootFragmentMain);
        ListView playlistTracks = (ListView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.listview_music);
        assertEquals("Night Drive", title(playlistTracks, 0));
        assertEquals(3, rows(playlistTracks).getCount());
    }

    @Test
    public void opensAGenreFromTheDrawer() throws Exception {
        String[] keys = (String[]) field("genreKeys");
        drawer(1, java.util.Arrays.asList(keys).indexOf("rock"));
        assertEquals("Rock", activity.getSupportActionBar().getTitle().toString());
        ListView tracks = shown("categoryFragment", R.id.listview_music);
        assertEquals(3, rows(tracks).getCount());
        assertEquals("Summer Rain", title(tracks, 0));
        assertEquals("Ann Rivers", text(rows(tracks).getView(0, null, tracks), R.id.txt_username));
    }
}
