/*
 * Drives the Video tab and the video player screen under Robolectric, checking results against the
 * one MediaPlayerService that setup starts. Each test taps a row in the video list, takes the
 * intent the main screen tried to start, and builds the player activity from it by hand. Every
 * helper that acts on the player runs the main looper afterwards through settle, so work posted by
 * the service is done before the next assertion. The DeviceSurfaceView shadow stands in for the
 * player's surface, and its static made flag is switched off for one test only.
 */
package com.lorbenor.play.music;

import static com.lorbenor.play.music.Screen.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorbenor.play.music.services.MediaPlayerService;
import com.lorbenor.play.music.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;

/** The Video tab and the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class VideoPlayerTest {

    /**
     * The instance Device.runService returns; the tests read state, current entry and playlist
     * from it, so the player screen must end up working on this same service.
     */
    private MediaPlayerService service;
    private MediaMainActivity main;

    @Before
    public void start() throws Exception {
        Device.install();
        // The service runs before the main screen opens, so the screens under test find it already
        // there.
        service = Device.runService(MediaPlayerService.class);
        main = LocalPlayerTest.open("");
    }

    /**
     * Takes the fragment at pager position 5 as the Video tab; if the tab order changes, this
     * index must follow it.
     */
    private AbsListView videoList() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
        Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(5);
        return (AbsListView) tab.getView().findViewById(R.id.listview);
    }

    /**
     * setup takes the activity through create, start and resume; settle then lets the service
     * connection and any posted work finish before the caller asserts.
     */
    private static MediaVideoPlayerActivity play(Intent intent) throws Exception {
        MediaVideoPlayerActivity player = Robolectric.buildActivity(MediaVideoPlayerActivity.class, intent).setup().get();
        settle();
        return player;
    }

    /**
     * performClick alone runs only the listener; the settle after it lets state changes posted to
     * the main looper land.
     */
    private static void click(MediaVideoPlayerActivity player, int id) throws Exception {
        player.findViewById(id).performClick();
        settle();
    }

    /**
     * Sends down at fromY, one move straight to toY, and up, all stamped with the same time, to
     * the activity's own onTouchEvent, skipping view dispatch. There is no settle here, so callers
     * that assert right after rely on the gesture taking effect inside onTouchEvent.
     */
    private static void swipe(MediaVideoPlayerActivity player, float x, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        float[][] points = {{fromY, MotionEvent.ACTION_DOWN}, {toY, MotionEvent.ACTION_MOVE}, {toY, MotionEvent.ACTION_UP}};
        for (float[] p : points) {
            MotionEvent e = MotionEvent.obtain(now, now, (int) p[1], x, p[0], 0);
            player.onTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void playsTheTappedVideoWithItsControls() throws Exception {
        AbsListView videos = videoList();
        // Position 1 with id 1; the view argument is null, so only the list's item-click handling
        // runs.
        videos.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MediaVideoPlayerActivity player = play(intent);
        // The tapped row's title is the second entry of Device.VIDEOS, so the list order and that
        // array agree at index 1.
        assertEquals(Device.VIDEOS[1], service.getCurrentEntry().getTitle());
        assertFalse("a video is not an audio track", service.isCurrentAudio());
        assertEquals(Device.VIDEOS[1], ((TextView) player.findViewById(R.id.txt_name)).getText().toString());

        // The first press must pause, which shows that opening the player already left playback
        // started.
        click(player, R.id.layout_btn_play_pause);
        assertEquals(MediaPlayerService.PlayerState.PAUSED, service.getState());
        click(player, R.id.layout_btn_play_pause);
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());
        // Next leaves VIDEOS[1] for VIDEOS[0] and back returns to VIDEOS[1], so the pair checks
        // both directions from the same place.
        click(player, R.id.layout_btn_next);
        assertEquals(Device.VIDEOS[0], service.getCurrentEntry().getTitle());
        click(player, R.id.layout_btn_back);
        assertEquals(Device.VIDEOS[1], service.getCurrentEntry().getTitle());

        // Locked, the controls take no touch; the lock button unlocks them.
        click(player, R.id.layout_btn_lock);
        // The touch goes through the decor view at a point 5 pixels inside the button, so the lock
        // overlay can take it; performClick on the button would skip the lock entirely.
        View playPause = player.findViewById(R.id.layout_btn_play_pause);
        int[] at = new int[2];
        playPause.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0);
            player.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
        // Still STARTED shows the locked tap never reached play/pause.
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_lock_main).getVisibility());
        // The overlay that was visible while locked is the control clicked to unlock, and it is
        // gone afterwards.
        click(player, R.id.layout_lock_main);
        assertEquals(View.GONE, player.findViewById(R.id.layout_lock_main).getVisibility());

        // One press from the starting mode shows the horizontal-fit label in the overlay text; a
        // different starting mode would give a different label.
        click(player, R.id.layout_btn_resize);
        assertEquals(player.getString(R.string.surface_fit_horizontal),
                ((TextView) player.findViewById(R.id.player_overlay_info)).getText().toString());

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 5 first so that any value above 5 means the swipe raised it; this needs
        // a stream maximum above 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int width = player.getResources().getDisplayMetrics().widthPixels;
        // x at 80% of the width is the right side, and y falling from 400 to 100 is upward, since
        // screen y grows downward.
        swipe(player, width * 0.8f, 400, 100);
        assertTrue("an upward swipe on the right raises the volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        swipe(player, width * 0.2f, 100, 400);
        // A window's screenBrightness defaults to -1 (no override), so a value of 0 or more shows
        // the left-side swipe set a brightness.
        assertTrue(player.getWindow().getAttributes().screenBrightness >= 0);

        AppPreferences prefs = new AppPreferences(player);
        // The button steps through modes: one press stores repeat 1, and two more presses reach
        // shuffle.
        click(player, R.id.layout_btn_shuffle);
        assertEquals(1, prefs.getRepeat());
        click(player, R.id.layout_btn_shuffle);
        click(player, R.id.layout_btn_shuffle);
        assertTrue(prefs.isShuffle());
    }

    @Test
    public void aSurfaceMadeAfterTheServiceConnectsStartsPlayback() throws Exception {
        videoList().performItemClick(null, 1, 1);
        // made is static and shared by every test, so the finally block puts it back even when an
        // assertion inside fails.
        DeviceSurfaceView.made = false;
        MediaVideoPlayerActivity player;
        try {
            player = Robolectric.buildActivity(MediaVideoPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // A drag on the seek bar before the service is bound.
            player.onStopTrackingTouch((SeekBar) player.findViewById(R.id.seekbar));
            settle();
            // The tapped video is not current yet, so neither opening the player nor the early
            // seek-bar release started it.
            assertNotEquals(Device.VIDEOS[1], service.getCurrentEntry().getTitle());
        } finally {
            DeviceSurfaceView.made = true;
        }
        // Calling surfaceCreated on every registered callback makes the surface arrive only now,
        // after settle has let the service connect.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) player.findViewById(R.id.surfaceView)).getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        settle();
        // Only once the surface exists does the tapped video become current and start.
        assertEquals(Device.VIDEOS[1], service.getCurrentEntry().getTitle());
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());

        // Paused and resumed, the player still has its receiver once.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(player);
        instrumentation.callActivityOnResume(player);
        // Counts registrations of the player's own receiver: 2 would mean resume registered it
        // again without pause removing it, and 0 that it was removed and not put back.
        int registered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered += wrapper.getBroadcastReceiver() == player.receiver ? 1 : 0;
        }
        assertEquals(1, registered);
    }

    @Test
    public void playlistPanelAndMenu() throws Exception {
        // Position 0 this time, so the playing video starts first in the two-entry playlist.
        videoList().performItemClick(null, 0, 0);
        MediaVideoPlayerActivity player = play(shadowOf(main).getNextStartedActivity());
        click(player, R.id.layout_btn_playlist);
        ListView panel = (ListView) player.findViewById(R.id.listviewVideos);
        // Without a measured size the list has no child rows to touch; the 360 by 400 layout gives
        // rows real positions.
        Screen.layOut(panel);
        assertEquals(2, panel.getCount());
        View second = panel.getChildAt(1);
        View handle = second.findViewById(R.id.drag_handle);
        // The finger starts at the middle of the second row's drag handle and ends at the same
        // height within the first row, moving that row to the top.
        Screen.drag(panel, handle.getWidth() / 2f, second.getTop() + handle.getHeight() / 2f, handle.getHeight() / 2f);
        assertEquals(Device.VIDEOS[1], service.getPlaylist().get(0).getTitle());
        // The playing video was at index 0 and is now at 1; the service's current index follows
        // the move.
        assertEquals("the playing video is found where it went", 1, service.getCurrentIndex());
        View remove = panel.getChildAt(1).findViewById(R.id.click_remove);
        long now = SystemClock.uptimeMillis();
        // The tap point is the middle of the second row's remove button, measured from that row's
        // top.
        float x = remove.getLeft() + remove.getWidth() / 2f, y = panel.getChildAt(1).getTop() + remove.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            panel.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
        assertEquals(1, service.getPlaylist().size());

        // Each menu item below is fired through the popup's listener rather than by touching the
        // menu.
        click(player, R.id.layout_btn_more);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item1));
        assertEquals(MediaEqualizerFragmentActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item2));
        // DialogFragment.show commits a fragment transaction that runs later, so the looper has to
        // run before the tag lookup finds it.
        settle();
        assertTrue(player.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item3));
        // The third item both finishes the player and leaves the service inactive.
        assertTrue(player.isFinishing());
        assertFalse(service.isActive());
    }

    @Test
    public void deletesAVideoFromItsRow() throws Exception {
        AbsListView videos = videoList();
        // getView with no recycled view builds a fresh row for position 0, and its menu icon opens
        // a dialog; item 1 of that dialog deletes the video.
        videos.getAdapter().getView(0, null, videos).findViewById(R.id.img_menu).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        settle();
        assertEquals(1, videos.getAdapter().getCount());
        // One row remains and it is no longer VIDEOS[0], so the deleted video left the adapter.
        assertNotEquals(Device.VIDEOS[0], ((MediaMusicEntry) videos.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aViewIntentPlaysTheFile() throws Exception {
        // A plain file path, not a content URI, is what the intent carries.
        String path = Device.file("Movies/holiday.mp4").getAbsolutePath();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "video/*");
        assertEquals(MediaVideoPlayerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        play(view.setClass(RuntimeEnvironment.getApplication(), MediaVideoPlayerActivity.class));
        // The entry keeps the full path as its subtitle and the file name as its title.
        assertEquals(path, service.getCurrentEntry().getSubtitle());
        assertEquals("holiday.mp4", service.getCurrentEntry().getTitle());
        assertEquals(MediaPlayerService.PlayerState.STARTED, service.getState());
    }
}
