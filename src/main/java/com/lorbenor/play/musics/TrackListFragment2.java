/*
 * Lists the tracks of one category, "country" until loadTracks is given another. The first page
 * loads on a BackgroundTask, and further pages are appended when scrolling stops at the end of the
 * list. Each loadTracks call resets paging, cancels any running load and empties the list before
 * fetching. The first page is fetched only when the AppPreferences value from getEnPlay is not
 * zero; otherwise the list ends with "No track". The footer, the loaded flag, tap-to-play queueing
 * and the playback receiver work as they do in the playlist screen.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.PlaylistTrackAdapter;
import com.lorbenor.play.musics.data.TrackFetcher;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.SelectionState;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.ArrayList;

/**
 *
 * Lists of tracks for each genre
 */

public class TrackListFragment2 extends BaseFragment implements  AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;

    private PlaylistTrackAdapter trackAdapter;
    private ArrayList<LorbenorTrackObject> tracks;
    private BackgroundTask loader;
    private View footerView;
    private TrackStore trackStore;
    private boolean viewReady = false;
    private boolean loaded = false;

    /**
     * Replaced by every loadTracks call. loadMoreTracks and the scroll check read whichever object
     * is current.
     */
    private SelectionState paging = new SelectionState();
    private boolean atBottom = false;

    /**
     * Same handling as the other track lists, and it also logs each save-start broadcast.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("a.intent.track.current.play"))
            {
                if (trackAdapter != null)
                    trackAdapter.notifyDataSetChanged();
            }
            else if (action.equals("a.intent.startfile.saver"))
            {
                if (trackAdapter != null)
                {
                    Log.e("MainFragment", "onReceive ----> INTENT_LOAD_STATUS_SAVE_FILE: ");
                    trackAdapter.notifyDataSetChanged();
                }
            }
            else if (action.equals("intent.percent.update"))
            {
                if (trackAdapter != null)
                {
                    int percent =  intent.getIntExtra("percent", 0);
                    trackAdapter.setDownloadProgress(percent);
                }
            }
            else if (action.equals("intent.savefile.success"))
            {
                if (trackAdapter != null) {
                    trackAdapter.setDownloadProgress(0);
                    trackAdapter.notifyDataSetChanged();
                }
            }

        }
    };

    /**
     * The category to show. initViews loads it, so a loadTracks call made before the view exists
     * only stores the category and resets paging, and the load happens once the view is built.
     */
    private String category = "country";
    @Override
    protected void initViews(View view) {
        trackStore = new TrackStore(activity);
        trackAdapter = new PlaylistTrackAdapter(activity);
        // settings must be created before loadTracks, because its background step reads getEnPlay.
        settings = new AppPreferences(activity);
        listView = (ListView) view.findViewById(R.id.listview_music);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        showFooter();
        listView.setAdapter(trackAdapter);
        emptyView = (TextView) view.findViewById(R.id.txt_noresult);
        emptyView.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        viewReady = true;
        loadTracks(category);
        registerPlaybackReceiver();
    }

    /**
     * Stores the category and resets paging before the viewReady check, so that an early call
     * still takes effect later.
     */
    public void loadTracks(String category){

        this.category = category;
        // A fresh paging object means a new category starts at its first page instead of
        // continuing the pages of the old one.
        paging = new SelectionState();

        if (viewReady) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setText("");
            if(loader!=null){
                loader.cancel();
            }
            hideFooter();
            tracks = new ArrayList<LorbenorTrackObject>();
            trackAdapter.setTracks(tracks);
            loader = new BackgroundTask(activity) {

                // Starts as an empty list. When the fetch is skipped because getEnPlay is 0,
                // onFinished sees size 0 and shows "No track".
                ArrayList<LorbenorTrackObject> pendingTracks = new ArrayList<LorbenorTrackObject>();

                @Override
                protected void doInBackground() {
                    if (settings.getEnPlay()!=0){
                        pendingTracks = TrackFetcher.fetchCategoryTracks(category, paging);
                        for (LorbenorTrackObject track : pendingTracks) {
                            if (track.getStatus() == 3) {
                                // Tracks with status 3 go into the track store as well as into the
                                // list.
                                trackStore.addTrack(track);
                            }
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    // The fetched list replaces the field only here, once the load is done.
                    tracks = pendingTracks;
                    trackAdapter.setTracks(tracks);
                    progressBar.setVisibility(View.GONE);
                    loaded = true;
                    // The footer returns only when rows exist and paging marks another page. An
                    // empty page shows "No track" and leaves the footer off.
                    if(tracks.size() > 0){
                       emptyView.setText("");
                        if(paging.isSelected()){
                            showFooter();
                        }

                    }else{
                        emptyView.setText("No track");
                    }
                }
            };
            loader.start();
        }
    }


    /**
     * Fetches the page after the last one from the paging field and appends it. loaded stays false
     * until it finishes, which blocks another scroll-triggered request.
     */
    private void loadMoreTracks(final SelectionState nextPage){
        if (viewReady) {
            loaded = false;
            emptyView.setText("");
            if(loader!=null){
                loader.cancel();
            }
            loader = new BackgroundTask(activity) {

                ArrayList<LorbenorTrackObject> pendingTracks = new ArrayList<LorbenorTrackObject>();

                @Override
                protected void doInBackground() {
                    pendingTracks = TrackFetcher.fetchNextTracks(paging);
                    for (LorbenorTrackObject track : pendingTracks) {
                        if (track.getStatus() == 3) {
                            trackStore.addTrack(track);
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    // The adapter holds the tracks list itself, so adding to it adds the page once.
                    trackAdapter.addTracks(pendingTracks);
                    loaded = true;
                    // When paging marks no further page, the footer goes, and scroll stops request
                    // nothing more.
                    if(!paging.isSelected()){
                        hideFooter();
                    }
                }
            };
            loader.start();
        }
    }

    /**
     * Inflates a new, unselectable footer on each call. hideFooter removes the one stored last.
     */
    public void showFooter(){
        footerView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_load_more, null, false);
        // Not selectable, so a tap on the footer is no track's tap.
        listView.addFooterView(footerView, null, false);
    }

    public void hideFooter(){
        listView.removeFooterView(footerView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_main_fragment;
    }

    /**
     * Up to 150 tracks are queued whole with the tapped index. Longer lists queue 51 tracks from
     * the tapped one and start at 0. For example, 300 tracks with position 290 queues tracks 290
     * down to 240, and position 40 queues tracks 40 to 90.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<LorbenorTrackObject> queue = new ArrayList<>();
        int size = trackAdapter.getTracks().size();
        if (size > 150)
        {
            if (position >= (size-50))
            {
                for (int i = position; i  >= (position-50); i--)
                    queue.add(trackAdapter.getTracks().get(i));
                position = 0;
            }
            else if (position < (size-50))
            {
                for (int i = position; i  <= (position+50); i++)
                    queue.add(trackAdapter.getTracks().get(i));
                position = 0;
            }
        }
        else {
            queue = trackAdapter.getTracks();
        }
        AppUtils.sendPlayBroadcast(activity, position, queue);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
       // For example, first visible 20 with 10 visible and 30 in total gives 20+10 = 30, so the
       // list is at the bottom.
       if ((firstVisibleItem + visibleItemCount) == totalItemCount){
           atBottom = true;
       }else{
           atBottom = false;
       }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is requested only after scrolling has stopped at the bottom, while paging marks
        // another page and no load started by scrolling is running.
        if(atBottom && scrollState == SCROLL_STATE_IDLE && paging.isSelected()&&loaded){

            loadMoreTracks(paging);

        }
    }

    /**
     * Created in initViews and read by loadTracks' background step.
     */
    private AppPreferences settings;

    private void registerPlaybackReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.track.current.play");
        filter.addAction("a.intent.startfile.saver");
        filter.addAction("intent.percent.update");
        filter.addAction("intent.savefile.success");
        getActivity().registerReceiver(playbackReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from unregistering is printed and kept from leaving onDestroy.
        try {
            getActivity().unregisterReceiver(playbackReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
