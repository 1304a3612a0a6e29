/*
 * Runs a text search for either tracks or playlists, chosen by a radio group, and shows the
 * results in one list. The list's adapter is swapped between a track adapter and a playlist
 * adapter. search fetches the first page on a BackgroundTask, and loadMoreResults appends later
 * pages when scrolling stops at the end. Each filter keeps its own paging object, and the loaded
 * flag blocks a further page while a search or page load runs. Changing the filter repeats the
 * last query. Tapping a playlist opens it in a PlaylistFragment2 and adjusts the host activity,
 * which handleBackPress undoes; tapping a track broadcasts a play request.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.adapter.PlaylistAdapter;
import com.lorbenor.play.musics.adapter.PlaylistTrackAdapter;
import com.lorbenor.play.musics.data.TrackFetcher;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.download.ServiceUrls;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.SelectionState;
import com.lorbenor.play.musics.object.TrackInfo;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.widget.SegmentedRadioGroup;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * The latest results for each filter. They stay null until a search of that kind finishes, and
     * initViews hands them to the new adapters when the view is rebuilt.
     */
    private ArrayList<LorbenorTrackObject> tracks;
    private ArrayList<TrackInfo> playlists;
    private InputMethodManager inputMethodManager;
    private BackgroundTask loader = null;
    private SegmentedRadioGroup filterGroup;
    private ListView resultList;
    private PlaylistTrackAdapter trackAdapter;
    private PlaylistAdapter playlistAdapter;
    private TrackStore trackStore;

    private ServiceUrls.MediaKind filterType = ServiceUrls.MediaKind.Song;
    /**
     * The id of the last checked filter button. onCheckedChanged compares a new id against it to
     * detect a real change, and initViews checks it again on a rebuilt view.
     */
    private int selectedFilterId = R.id.button_track;
    private View footerView;
    /**
     * Tracks whether the footer is attached. Repeated showFooter calls then add only one footer,
     * and hideFooter removes only a footer that is there.
     */
    private boolean footerShown = false;

    /**
     * The last query text. When it is empty, a filter change or a scroll to the bottom starts no
     * fetch.
     */
    private String query = "";
    private boolean loaded = false;

    /**
     * Separate paging for tracks and playlists. Each is passed to its own fetches, and its
     * isSelected() afterwards says whether another page is marked.
     */
    private SelectionState trackPaging = new SelectionState();
    private SelectionState playlistPaging = new SelectionState();
    private boolean atBottom = false;

    private FragmentTransactionHelper navigator;
    private View loadingView;
    private TextView emptyView;

    /**
     * The playlist screen opened from a result. It is kept so that a second tap cannot open
     * another one while it is visible, and so that handleBackPress can tell whether it is showing.
     */
    private PlaylistFragment2 playlistFragment;

    @Override
    protected void initViews(View view)
    {
        this.trackStore = new TrackStore(activity);
        this.navigator = new FragmentTransactionHelper(getActivity(), R.id.rootFragmentMain);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        loadingView = view.findViewById(R.id.layoutLoading);
        emptyView = (TextView) view.findViewById(R.id.tvNoVideo);
        emptyView.setText("Search on Youtube");
        filterGroup = (SegmentedRadioGroup) view.findViewById(R.id.radioGroup);
        filterGroup.setOnCheckedChangeListener(this);
        // Checks the remembered button on a rebuilt view. That id already matches
        // selectedFilterId, so onCheckedChanged starts no search.
        filterGroup.check(selectedFilterId);
        resultList = (ListView) view.findViewById(R.id.listViewVideo);
        this.trackAdapter = new PlaylistTrackAdapter(activity);
        this.trackAdapter.setTracks(tracks);
        resultList.setOnItemClickListener(this);
        resultList.setOnScrollListener(this);
        showFooter();
        this.playlistAdapter = new PlaylistAdapter(activity);
        this.playlistAdapter.setPlaylists(this.playlists);
        // The filter is read from the group before the adapter is chosen, so the list shows the
        // kept results for whichever filter is checked.
        updateFilterFromSelection();
        if(this.filterType == ServiceUrls.MediaKind.Playlists){
            resultList.setAdapter(this.playlistAdapter);
        }else{
            resultList.setAdapter(this.trackAdapter);
        }

        registerPlaybackReceiver();
    }

    /**
     * Same playback and save handling as the track screens. Only the track adapter is touched,
     * even while playlists are shown.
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

    private void registerPlaybackReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.track.current.play");
        filter.addAction("a.intent.startfile.saver");
        filter.addAction("intent.percent.update");
        filter.addAction("intent.savefile.success");
        activity.registerReceiver(playbackReceiver, filter);
    }

    public void showFooter(){
        if(!footerShown){
            footerView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_load_more, null, false);
            // Not selectable, so a tap on the footer is no track's tap.
            resultList.addFooterView(footerView, null, false);
            footerShown = true;
        }
    }

    public void hideFooter(){
        if(footerShown){
            resultList.removeFooterView(footerView);
            footerShown=false;
        }

    }

    /**
     * Cancels any running load and removes the footer before it checks the text. A text that is
     * blank after trimming stops there, with query stored and the empty message cleared.
     */
    public void search(final String text){
        query = text;
        hideKeyboard();
        emptyView.setText("");
        if(loader!=null){
            loader.cancel();
        }
        hideFooter();
        if(!TextUtils.isEmpty(text.trim())){
            loadingView.setVisibility(View.VISIBLE);
            // The filter is read now. The background and finish steps read filterType when they
            // run.
            updateFilterFromSelection();
            // No more results load while the search runs.
            loaded = false;
            // pendingPlaylists and pendingTracks start as null. Only the one that matches the
            // filter is filled.
            loader = new BackgroundTask(activity) {

                ArrayList<TrackInfo> pendingPlaylists = null;
                ArrayList<LorbenorTrackObject> pendingTracks = null;
                @Override
                protected void doInBackground() {
                    if(filterType == ServiceUrls.MediaKind.Playlists){
                        pendingPlaylists = TrackFetcher.searchPlaylists(text,playlistPaging);
                    }else{
                        pendingTracks = TrackFetcher.searchTracks(text,trackPaging);
                        for (LorbenorTrackObject track : pendingTracks) {
                            if (track.getStatus() == 3) {
                                trackStore.addTrack(track);
                            }
                        }
                    }

                }

                @Override
                protected void onFinished() {

                    // Only the filter's own results are replaced, and the other filter's last
                    // results stay in their field. The list is pointed at the matching adapter
                    // again, which is how a filter change swaps what it shows. A null or empty
                    // result shows the no-result message.
                    if(filterType == ServiceUrls.MediaKind.Playlists) {
                        playlists = pendingPlaylists;
                        if(playlistPaging.isSelected()){
                            showFooter();
                        }
                        if(playlists != null && playlists.size() > 0){
                            emptyView.setText("");
                        }
                        else {
                            emptyView.setText("No result. Please check internet and try again!");
                        }
                        resultList.setAdapter(playlistAdapter);
                        playlistAdapter.setPlaylists(playlists);
                    }
                    else
                    {
                        tracks = pendingTracks;
                        if(trackPaging.isSelected()){
                            showFooter();
                        }
                        if(tracks != null && tracks.size() > 0){
                            emptyView.setText("");
                        }
                        else {
                            emptyView.setText("No result. Please check internet and try again!");
                        }
                        resultList.setAdapter(trackAdapter);
                        trackAdapter.setTracks(tracks);
                    }
                    // loaded turns true only here, after the first page is in place, so a page
                    // request started by scrolling cannot overlap this search.
                    loaded = true;
                    loadingView.setVisibility(View.GONE);
                    resultList.setVisibility(View.VISIBLE);
                }
            };
            loader.start();
        }
    }

    /**
     * Maps the checked button to filterType. Any other id, such as -1 when nothing is checked,
     * leaves filterType unchanged but is still stored in selectedFilterId.
     */
    private void updateFilterFromSelection() {
        selectedFilterId = filterGroup.getCheckedRadioButtonId();
        switch (selectedFilterId){
            case R.id.button_track:
                filterType = ServiceUrls.MediaKind.Song;
                break;
            case R.id.button_playlists:
                filterType = ServiceUrls.MediaKind.Playlists;
                break;
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window. Any exception, for example when no
     * view has focus, is swallowed so the search still goes ahead.
     */
    private void hideKeyboard() {
        try {
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_fragment_search;
    }

    /**
     * selectedFilterId still holds the previous button at this point. search updates it through
     * updateFilterFromSelection, so a repeat event for the same button starts no second search.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (selectedFilterId != checkedId) {
            if(!TextUtils.isEmpty(query)){
                search(query);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The filter comes from the radio group, not from the adapter the list is using.
        updateFilterFromSelection();
        if(filterType == ServiceUrls.MediaKind.Playlists){

            // On the playlist adapter, the row at position is a TrackInfo. A null row opens
            // nothing.
            TrackInfo tr = (TrackInfo) parent.getItemAtPosition(position);
            if (tr != null) {
                // Opens a new playlist screen only when none is visible, so quick repeat taps do
                // not stack screens. The host activity is cast to LorbenorMainActivity to change
                // its title, menu and back handling.
                if(playlistFragment==null||!playlistFragment.isVisible()){
                    playlistFragment = new PlaylistFragment2(tr);
                    navigator.addFragment(playlistFragment,true);
                    ((LorbenorMainActivity)getActivity()).setVisibleMenuItems(new Integer[0]);
                    ((LorbenorMainActivity)getActivity()).collapseSearchView();
                    ((LorbenorMainActivity)activity).backLocked = true;
                    ((LorbenorMainActivity)activity).setTitle(tr.getTitle());
                }
            }
        }else{
            // Same windowing as the track screens. For example, 160 tracks with position 120
            // queues tracks 120 down to 70 and plays from index 0, while position 5 queues tracks
            // 5 to 55.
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
    }

    /**
     * atBottom is true when the first visible index plus the visible count equals the total count,
     * with the footer counted.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if ((firstVisibleItem + visibleItemCount) == totalItemCount){
            atBottom = true;
        }else{
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when no load runs and the current filter's paging has another page
        // marked; loadMoreResults fetches from that paging.
        if(loaded&&scrollState == SCROLL_STATE_IDLE&&atBottom
                &&(filterType == ServiceUrls.MediaKind.Playlists ? playlistPaging : trackPaging).isSelected()){

            loadMoreResults();

        }
    }

    /**
     * Hides the keyboard and cancels any running load before checking the query. With an empty
     * query nothing more happens and loaded keeps its value.
     */
    private void loadMoreResults(){
        hideKeyboard();
        if(loader!=null){
            loader.cancel();
        }
        if(!TextUtils.isEmpty(query)){
            // The filter is reread, so the page comes from the paging object of the button checked
            // now.
            updateFilterFromSelection();
            loaded = false;
            loader = new BackgroundTask(activity) {

                ArrayList<TrackInfo> pendingPlaylists = null;
                ArrayList<LorbenorTrackObject> pendingTracks = null;
                @Override
                protected void doInBackground() {
                    if(filterType == ServiceUrls.MediaKind.Playlists){
                        pendingPlaylists = TrackFetcher.fetchNextPlaylists(playlistPaging);
                    }else{
                        pendingTracks = TrackFetcher.fetchNextTracks(trackPaging);
                        for (LorbenorTrackObject track : pendingTracks) {
                            if (track.getStatus() == 3) {
                                trackStore.addTrack(track);
                            }
                        }
                    }

                }

                @Override
                protected void onFinished() {

                    // loaded is set before the rows are added. The next stop at the bottom may
                    // then request another page.
                    loaded = true;
                    if(filterType == ServiceUrls.MediaKind.Playlists) {
                        // The adapter holds the playlists list itself, so adding to it adds the
                        // page once.
                        playlistAdapter.addPlaylists(pendingPlaylists);
                        // The footer comes off once the filter's paging marks no further page.
                        if(!playlistPaging.isSelected()){
                            hideFooter();
                        }
                    }
                    else
                    {
                        // The adapter holds the tracks list itself, so adding to it adds the page
                        // once.
                        trackAdapter.addTracks(pendingTracks);
                        if(!trackPaging.isSelected()){
                            hideFooter();
                        }
                    }
                }
            };
            loader.start();
        }

    }

    /**
     * Emptying query means later filter changes start no search and loadMoreResults fetches
     * nothing.
     */
    public void clearQuery(){
        query = "";
    }

    /**
     * When the playlist screen is showing, it restores the search title, shows only the search
     * menu item, releases backLocked, pops the back stack and returns false. Otherwise it changes
     * nothing and returns true.
     */
    public boolean handleBackPress(){
        if(playlistFragment!=null&&playlistFragment.isVisible()){
            ((LorbenorMainActivity)activity).setTitle("Search '" + query + "'");
            ((LorbenorMainActivity)activity).setVisibleMenuItems(new Integer[]{R.id.action_search});
            ((LorbenorMainActivity)activity).backLocked = false;
            navigator.popBackStack();
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through the same activity field that registerPlaybackReceiver used.
        activity.unregisterReceiver(playbackReceiver);
    }
}
