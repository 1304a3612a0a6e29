/*
 * Lists the tracks of one playlist, which is passed in at construction. The first page loads on a
 * BackgroundTask, and further pages are appended when scrolling stops at the end of the list.
 * initViews builds the list, footer and adapter, then starts the first load and registers a
 * receiver that redraws rows and forwards download progress. The shared paging object goes to the
 * fetcher on each load, and its isSelected flag decides whether the load-more footer stays and
 * whether scrolling may fetch again. Tapping a track broadcasts a play request with a queue built
 * around it.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.SelectionState;
import com.lorbenor.play.musics.object.TrackInfo;
import com.lorbenor.play.musics.object.TrackStore;

import java.util.ArrayList;

/**
 * Shows tracks in selected playlist
 */

public class PlaylistFragment2 extends BaseFragment implements  AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * The list of the latest first-page results. loadTracks replaces it with an empty list before
     * it fetches, and the background step replaces it again.
     */
    private ArrayList<LorbenorTrackObject> tracks;
    private PlaylistTrackAdapter trackAdapter;
    private BackgroundTask loader;
    private TrackInfo playlist;
    private View footerView;
    private TrackStore trackStore;
    private boolean viewReady = false;
    private boolean loaded = false;

    /**
     * Paging state that is passed to every fetch. After a load, isSelected() tells whether another
     * page is marked, and that decides both the footer and whether scrolling loads more.
     */
    private SelectionState paging = new SelectionState();
    /**
     * Set by onScroll when the last row, footer included, is on screen. onScrollStateChanged reads
     * it once scrolling stops.
     */
    private boolean atBottom = false;
    /**
     * The playlist whose path loadTracks fetches. It is given here because the fragment has no
     * other way to receive it.
     */
    public PlaylistFragment2(TrackInfo playlist){
        super();
        this.playlist = playlist;
    }

    /**
     * Keeps track rows in step with playback and file-save broadcasts. Current-track and
     * save-start actions redraw the rows. Progress updates pass the "percent" extra to the
     * adapter, using 0 when the extra is missing. Save success resets the progress to 0 and
     * redraws.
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
    @Override
    protected void initViews(View view) {
        trackStore = new TrackStore(activity);
        trackAdapter = new PlaylistTrackAdapter(activity);
        listView = (ListView) view.findViewById(R.id.listview_music);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        showFooter();
        listView.setAdapter(trackAdapter);
        emptyView = (TextView) view.findViewById(R.id.txt_noresult);
        emptyView.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // viewReady must be true before loadTracks, because loadTracks does nothing until the
        // views exist.
        viewReady = true;
        loadTracks();
        registerPlaybackReceiver();
    }

    /**
     * Public so that the playlist can be reloaded from outside. It cancels any running load and
     * removes the footer. It then gives the adapter an empty list, so old rows vanish while the
     * fetch runs.
     */
    public void loadTracks(){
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

                @Override
                protected void doInBackground() {
                    tracks = TrackFetcher.fetchPlaylistTracks(playlist.getPath(),paging);
                    for (LorbenorTrackObject track : tracks) {
                        // Only tracks whose status is 3 are added to the track store. The others
                        // are just shown.
                        if (track.getStatus() == 3) {
                            trackStore.addTrack(track);
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    trackAdapter.setTracks(tracks);
                    progressBar.setVisibility(View.GONE);
                    loaded = true;
                    // An empty result shows "No track". The footer is put back only when rows
                    // exist and paging marks another page.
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
     * Appends the page after the last one, fetched from the shared paging field. loaded is false
     * while it runs, so a second scroll stop at the bottom cannot start another page request.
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
                    // Once paging marks no further page, the footer comes off and scrolling stops
                    // requesting more.
                    if(!paging.isSelected()){
                        hideFooter();
                    }
                }
            };
            loader.start();
        }
    }

    /**
     * Inflates a new footer each time it is called. hideFooter removes the view most recently
     * stored here.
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
     * Lists of 150 tracks or fewer are queued whole, with the tapped index. Longer lists are cut
     * to a 51-track window that starts at the tapped track, and position becomes 0, so that track
     * plays first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<LorbenorTrackObject> queue = new ArrayList<>();
        int size = trackAdapter.getTracks().size();
        if (size > 150)
        {
            // Near the end, the window runs backwards. With 200 tracks and position 180, tracks
            // 180 down to 130 are queued in that order. Here position is at least 101, so
            // position-50 stays in range.
            if (position >= (size-50))
            {
                for (int i = position; i  >= (position-50); i--)
                    queue.add(trackAdapter.getTracks().get(i));
                position = 0;
            }
            else if (position < (size-50))
            {
                // Elsewhere, the window runs forwards. With 200 tracks and position 10, tracks 10
                // to 60 are queued. Since position < size-50, position+50 stays below size.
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
        // Example: the first visible row is 10, 8 rows are visible and there are 18 in total, so
        // 10+8 = 18 and the list counts as at the bottom.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount){
            atBottom = true;
        }else{
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More rows are requested only when scrolling has come to rest at the bottom, paging marks
        // another page, and no page load is running.
        if(atBottom && scrollState == SCROLL_STATE_IDLE && paging.isSelected()&&loaded){

           loadMoreTracks(paging);

        }
    }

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

        // An exception from unregistering, such as when the receiver was never registered, is
        // printed rather than thrown out of onDestroy.
        try {
            getActivity().unregisterReceiver(playbackReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
