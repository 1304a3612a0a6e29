/*
 * A startup screen that loads remote settings and then hands off to one of two main screens.
 * onCreate builds two preference stores and a TrackStore, makes a cache folder on external
 * storage, starts device registration and starts a thread that clears stale download records.
 * fetchAppConfig shows a loading dialog that cannot be cancelled, and a second worker thread
 * fetches a JSON config and copies its integer flags into the preferences. The worker then posts
 * status 0 through statusHandler, which dismisses the dialog and opens the next screen according
 * to the saved player flag.
 */
package com.lorbenor.play.musics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lorbenor.play.music.MediaMainActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.DeviceRegistrar;
import com.lorbenor.play.musics.download.HttpFetcher;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.io.File;

import org.json.JSONObject;

public class LorbenorActivity extends Activity {
	ProgressDialog progressDialog;
	private com.lorbenor.play.musics.download.AppPreferences appPreferences;
	private AppPreferences settings;
	private TrackStore trackStore;
	private String versionApp = "";

	/**
	 * The handler is created on the main thread, so handleMessage runs there even though the
	 * message comes from the worker thread, and it may touch the dialog and start activities. Only
	 * status 0 moves on; any other code is ignored.
	 */
	final Handler statusHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle mBundle = msg.getData();
			int respone = mBundle.getInt("message1");
			if (respone == 0) {
				dismissLoadingDialog();
				openNextScreen();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main_start_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		appPreferences = new com.lorbenor.play.musics.download.AppPreferences(
				this);
		settings = new AppPreferences(this);
		trackStore = new TrackStore(this);
		this.createCacheDirectory();
		DeviceRegistrar.startRegistration(this);
		resetTrackStates();
		fetchAppConfig();
	}

	/**
	 * mkdir makes only the last folder of the path and its result is not checked; an existing
	 * folder is left alone.
	 */
	public void createCacheDirectory() {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/SCached/";

		File folder = new File(path);

		if (!folder.exists()) {
			folder.mkdir();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true swallows the menu key, so it does nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void fetchAppConfig(){
		this.showLoadingDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpFetcher httpFetcher = new HttpFetcher();
				try {
					JSONObject config;
					// The request URL is the decoded string with this app's package name appended.
					String response = httpFetcher
							.fetch(AppUtils
									.decodeBase64("aHR0cDovL2RhdGFhcHBtb2JpLmNvbS9zOC9hcGkvU2VydmljZXMvQXBwL2pzb24vYWRtb2Q/cGFja2FnZT0=")
									+ getPackageName());

					// An empty response skips parsing, so the preferences keep their earlier
					// values. A missing key or bad JSON throws before any setter runs, but
					// versionApp may already be set when a later key is missing.
					if (!TextUtils.isEmpty(response)) {
						config = new JSONObject(response);
						int admobEnable = config.getInt("admobEnable");
						versionApp = config.getString("versionApp");
						int isDownload = config.getInt("isDownload");
						int isHD = config.getInt("isHD");
						int adspaceid = config.getInt("adspaceid");
						int isEnablePlayer = config.getInt("isEnablePlayer");

						appPreferences.setSaStatus(isDownload);
						appPreferences.setEnPlay(isHD);
						appPreferences.setAdmobEnable(admobEnable);
						appPreferences.setBg(adspaceid);
						appPreferences.setEnablePlay(isEnablePlayer);
						settings.setAdmobEnable(admobEnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This call is outside the try, so the next screen opens even when the network
				// call or the parsing fails.
				sendStatus(0);
			}
		}).start();
	}
	
	public void sendStatus(int msg){
		Message objSend = new Message();
		Bundle mBundle = new Bundle();
		mBundle.putInt("message1", msg);
		objSend.setData(mBundle);
		statusHandler.sendMessage(objSend);
	}

	/**
	 * Show loading dialog
	 */
	private void showLoadingDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Dismiss loading dialog
	 */
	private void dismissLoadingDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	/**
	 * Runs on its own thread, with no ordering against the config fetch. Each downloaded track
	 * whose cached file check fails gets status 0 and an empty path, and is written back.
	 */
	private void resetTrackStates(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (LorbenorTrackObject track : trackStore.getDownloadedTracks()) {
					if( !AppUtils.checkCachedTrack(track) ){
						track.setStatus(0);
						track.setPath("");
						trackStore.markDownloaded(track);
					}
				}
			}
		}).start();
		
	}

	/**
	 * Open next screen
	 */
	private void openNextScreen() {
		// getEnablePlay holds the isEnablePlayer value saved above, or an older saved value if the
		// fetch failed. A value of 0 opens MediaMainActivity and any other value opens
		// LorbenorMainActivity. Both get versionApp, which is "" when no config arrived.
		if(appPreferences.getEnablePlay() == 0){
			Intent iHome = new Intent(getApplicationContext(),
					MediaMainActivity.class);
			iHome.putExtra("strVersionApp", versionApp);
			startActivity(iHome);
		}else{
			Intent iHome = new Intent(getApplicationContext(),
					LorbenorMainActivity.class);
			iHome.putExtra("strVersionApp", versionApp);
			startActivity(iHome);
		}
		// Finishing removes this screen from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}
}
