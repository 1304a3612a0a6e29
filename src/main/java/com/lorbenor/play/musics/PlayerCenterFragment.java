/*
 * The middle pane of the player screen, showing a spinning round cover for the current track of
 * the given LorbenorMusicPlayer. It also offers actions to share the stream link, toggle the
 * favorite, add to a playlist, set a sleep timer and open the equalizer on the player's audio
 * session. initViews registers a receiver for three broadcasts that refresh the cover and the
 * favorite icon, and onDestroy unregisters it. Favorites are stored through TrackStore, with a
 * running counter from preferences used as the favorite id. With a null player, most actions do
 * nothing and the equalizer gets session 0.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;
import com.lorbenor.play.musics.download.MediaDialogs;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;
import com.lorbenor.play.musics.services.LorbenorMusicPlayer;
import de.hdodenhof.circleimageview.CircleImageView;

public class PlayerCenterFragment extends BaseFragment implements View.OnClickListener{
	private LorbenorMusicPlayer player;
	private CircleImageView coverImage;
	private Animation rotateAnimation;
	private Bitmap defaultCover;
	private TrackStore trackStore;
	private com.lorbenor.play.musics.download.AppPreferences preferences;

	private boolean initialized = false;
	
	private ImageView favoriteButton;
	
	/**
	 * The player is kept for all actions and is checked for null before each use.
	 */
	public PlayerCenterFragment(LorbenorMusicPlayer player){
		this.player = player;
	}
	
	@Override
	protected void initViews(View view) {
		trackStore = new TrackStore(activity);
		preferences = new com.lorbenor.play.musics.download.AppPreferences(activity);
		favoriteButton = (ImageView)view.findViewById(R.id.btn_favorite);
		coverImage = (CircleImageView) view.findViewById(R.id.img_circle_cover_player);
		// The default cover is decoded once and shown before each download.
		defaultCover = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_disc);
		
		rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_infinte);
		// The rotation animation starts once here and keeps the cover spinning.
		coverImage.startAnimation(rotateAnimation);
		
		view.findViewById(R.id.layout_btn_player_share).setOnClickListener(this);
		view.findViewById(R.id.layout_btn_player_favorite).setOnClickListener(this);
		view.findViewById(R.id.layout_btn_player_add_to).setOnClickListener(this);
		view.findViewById(R.id.layout_btn_player_sleep).setOnClickListener(this);
		view.findViewById(R.id.layout_btn_player_equlizer).setOnClickListener(this);
		this.registerReceivers();
		initialized = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_player_center_fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_btn_player_share:
			if( player != null ){
				shareTrack(player.getCurrentTrack());
			}
			break;
			
		case R.id.layout_btn_player_favorite:
			toggleFavorite();
			break;
			
		case R.id.layout_btn_player_add_to:
			if( player != null ){
				MediaDialogs.showAddToPlaylist(activity, player.getCurrentTrack(), trackStore);
			}
			break;
			
		case R.id.layout_btn_player_sleep:
			showSleepTimer();
			break;
			
		case R.id.layout_btn_player_equlizer:
			openEqualizer();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * The update and reload actions both reload the cover and the favorite icon. The bookmark
	 * action, which toggleFavorite itself sends, refreshes only the icon.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if( intentAction.equals("a.intent.update.content.view") ){
				if( player != null ){
					loadCover(player.getCurrentTrack());
					updateFavoriteState();
				}
			}else if( intentAction.equals("a.intent.refresh.bookmark") ){
				updateFavoriteState();	
			}else if(intentAction.equals("a.intent.reload.content.fragment")){
				if( player != null ){
					loadCover(player.getCurrentTrack());
					updateFavoriteState();
				}
			}
			
		}
	};
	
	private void registerReceivers() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("a.intent.update.content.view");
		iFilter.addAction("a.intent.refresh.bookmark");
		iFilter.addAction("a.intent.reload.content.fragment");
		getActivity().registerReceiver(updateReceiver, iFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver was never registered, for example when
			// initViews did not run, so the error is caught and logged.
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadCover (LorbenorTrackObject track) {
		// Showing the default first stops the previous track's cover from staying up while the new
		// one downloads.
		coverImage.setImageBitmap(defaultCover);
		new BackgroundTask(activity) {
			Bitmap cover = null;
			@Override
			protected void doInBackground() {
				// The artwork URL is resized before the download. A failed download leaves cover
				// null.
				cover = AppUtils.downloadBitmap(activity, AppUtils.resizeArtworkUrl(track.getArtworkUrl()));
			}
			
			@Override
			protected void onFinished() {
				super.onFinished();
				// With no image the default cover set before stays.
				if (cover != null) {
					coverImage.setImageBitmap(cover);
				}
			}
		}.start();
	}
	
	private void toggleFavorite() {
		if( player != null ) {
			LorbenorTrackObject track = player.getCurrentTrack();
			// Removing a favorite sets its favorite id to 0. Adding one takes the current counter
			// as the id and then raises the counter: a counter of 4 gives the track id 4 and
			// leaves the counter at 5.
			if( trackStore.isFavorite(track.getId()) ){
				track.setIdFavorite(0);
				trackStore.updateFavorite(track);
				activity.sendBroadcast(new Intent("a.intent.refresh.bookmark"));
				Toast.makeText(activity, "Remove "+track.getTitle()+" from Favorites successed", Toast.LENGTH_SHORT).show();
			} else {
				track.setIdFavorite(preferences.getBookmarkCount());
				// An existing row gets only its favorite id updated; otherwise the whole track is
				// inserted.
				if( trackStore.trackExists(track.getId()) ){
					trackStore.updateFavorite(track);
				} else {
					trackStore.addTrack(track);
				}
				Toast.makeText(activity, "Add "+track.getTitle()+" to Favorites successed", Toast.LENGTH_SHORT).show();
				// The broadcast also reaches this fragment's own receiver, which updates the heart
				// icon.
				activity.sendBroadcast(new Intent("a.intent.refresh.bookmark"));
				preferences.setBookmarkCount(preferences.getBookmarkCount() + 1);
			}
		}
	}
	
	private void updateFavoriteState () {
		if( player != null ){
			LorbenorTrackObject track = player.getCurrentTrack();
			if( trackStore.isFavorite(track.getId()) ){
				favoriteButton.setSelected(true);
			}else{
				favoriteButton.setSelected(false);
			}
		}
	}
	
	public void shareTrack (LorbenorTrackObject track) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// Shares the track's stream link as plain text through the system chooser.
		intent.putExtra(Intent.EXTRA_TEXT, track.getLinkStream());
		intent.setType("text/plain");
		activity.startActivity(Intent.createChooser(intent, "Choose..."));
	}
	
	private void openEqualizer(){
		Intent iEqualizer = new Intent(getActivity(),LorbenorEqualizerActivity.class);
		// Passes session 0 when there is no player, and the equalizer screen then binds its
		// effects to session 0.
		iEqualizer.putExtra("audioSessionId", getAudioSessionId());
		startActivity(iEqualizer);
		
	}
	
	private int getAudioSessionId(){
		return player != null ? player.getAudioSessionId() : 0 ;
	}
	
	public void showSleepTimer(){
		SleepTimerDialogFragment sleepTimerDialogFragment = new SleepTimerDialogFragment();
		// The sleep timer dialog is shown with the fragment tag "datePicker".
		sleepTimerDialogFragment.show(getFragmentManager(), "datePicker");
	}
}
