/*
 * Runs the settings screen: theme colour, a sleep timer switch with its length in minutes, the app
 * version, and rows to share, rate or read about the app. onCreate reads the version name, binds
 * the views, paints the action bar with the stored colour and registers a broadcast receiver,
 * which stays registered until onDestroy. Settings live in AppPreferences, and changes move as
 * broadcasts. Toggling the timer sends a start or end action. The colour, sleep start and close
 * play actions received here repaint the bar, refresh the minutes label or close the screen.
 */
package com.lorbenor.play.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbenor.play.music.colorpinker.MediaColorPickerPanelView;
import com.lorbenor.play.music.colorpinker.MediaColorPickerPreference;
import com.lorbenor.play.music.fragment.SleepTimerDialog;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;
import com.lorbenor.play.musics.download.AppUtils;

public class MediaSettingActivity extends ActionBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private LinearLayout colorLayout;
	private MediaColorPickerPanelView colorPanel;
	private RelativeLayout changeTimerLayout;
	private LinearLayout timerLayout;
	private CheckBox timerCheckBox;
	private TextView versionText;
	private TextView timeText;
	
	private AppPreferences preferences;
	/**
	 * This is the fallback text, kept when the package lookup below fails.
	 */
	private String version = "Version 1.0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_activity);
		preferences = new AppPreferences(MediaSettingActivity.this);
		
		PackageManager packageManager = this.getPackageManager();
		try {
			// The version comes from the installed package's versionName. On NameNotFoundException
			// only the stack trace is printed and the default text stays.
			version = "Version " + packageManager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Order matters here. applyColor uses the support action bar and colorPanel, and initViews
		// must assign colorPanel first.
		setupActionBar();
		initViews();
		applyColor(preferences.getColor());
		registerReceivers();
		setTitle("Setting");
	}

	@Override
	public void setTitle(CharSequence title) {
	    // Each title set on this activity, including the "Setting" set in onCreate, is wrapped in
	    // a font colour tag and rendered through Html.fromHtml.
	    super.setTitle(Html.fromHtml("<font color='#FFFFFF'>"
	            + title + "</font>"));
	}

	private void initViews() {
		colorLayout = (LinearLayout) findViewById(R.id.layout_color);
		timerLayout = (LinearLayout) findViewById(R.id.layout_enable_timer);
		
		colorPanel = (MediaColorPickerPanelView) findViewById(R.id.new_color_change);
		timerCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		changeTimerLayout = (RelativeLayout) findViewById(R.id.layout_change_timer);
		
		timeText = (TextView) findViewById(R.id.txt_time_change);
		versionText = (TextView) findViewById(R.id.txt_version);
		versionText.setText(version);
		
		colorLayout.setOnClickListener(this);
		timerLayout.setOnClickListener(this);
		changeTimerLayout.setOnClickListener(this);
		
		// The stored flag sets the checkbox and whether the minutes label is enabled, so the
		// screen reopens in its saved state.
		if (preferences.isSleepEnabled()) {
			timerCheckBox.setChecked(true);
			timeText.setEnabled(true);
		} else {
			timerCheckBox.setChecked(false);
			timeText.setEnabled(false);
		}
		
		// The stored sleep time is shown as a number with a unit; for example, 30 becomes "30
		// Minutes".
		timeText.setText(preferences.getSleepTime() + " Minutes");
		// The listener is attached only after the restored setChecked above. Restoring the saved
		// state therefore does not run onCheckedChanged or send a start or end broadcast.
		timerCheckBox.setOnCheckedChangeListener(this);
		
		findViewById(R.id.layout_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaSettingActivity.this.shareApp();
            }
        });
		
        findViewById(R.id.layout_rate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaSettingActivity.this.rateApp();
            }
        });
        
        findViewById(R.id.layout_about).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.showAboutDialog(MediaSettingActivity.this);
			}
		});
	}
	
	/**
	 * Sends this package's store page link as plain text, through a chooser titled "Send to", so
	 * the user picks the target app.
	 */
	public void shareApp(){
		String appUrl="https://play.google.com/store/apps/details?id=" + getPackageName();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, appUrl);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Send to"));
	}
	
	protected void rateApp() {
        String appUrl; 
		
        appUrl="https://play.google.com/store/apps/details?id=" + getPackageName();
        // Opens the same store page with ACTION_VIEW; whichever app the device resolves for that
        // link handles it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
    }
	
	private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
	/**
	 * The bar gets the passed colour, but the panel reads the stored colour again from
	 * preferences. Both callers pass preferences.getColor(), so the two match.
	 */
	private void applyColor(int color) {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
		colorPanel.setColor(preferences.getColor());
		Log.e("SettingActivity", "changeColor()----> newColor: " + color );
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up arrow closes the screen and reports the item handled; any other item returns
            // false and is left to default handling.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }
	
	@Override
	public void onBackPressed() {
		// Back simply finishes the activity, without calling the superclass method.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_color:
			showColorPicker();
			break;
		case R.id.layout_enable_timer:
			// The row toggles the checkbox against the stored flag. setChecked fires
			// onCheckedChanged only when the state really changes, and that callback saves the
			// flag and broadcasts.
			if (preferences.isSleepEnabled()) {
				timerCheckBox.setChecked(false);
			} else {
				timerCheckBox.setChecked(true);
			}
			break;
		case R.id.layout_change_timer:
			// The duration dialog opens only while the timer is enabled; otherwise the tap does
			// nothing.
			if (preferences.isSleepEnabled()) {
				showTimerDialog();
			}
			break;
		default:
			break;
		}
	}
	
	public void showTimerDialog() {
		SleepTimerDialog dialog = new SleepTimerDialog();
		dialog.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saves the new state, dims or enables the minutes label, and broadcasts start or end.
		// This activity also listens for sleepStartAction, so switching on refreshes its own
		// minutes label.
		preferences.setSleepEnabled(isChecked);
		timeText.setEnabled(isChecked);
		
		if (!isChecked) {
			Intent intent = new Intent(MediaUtils.sleepEndAction);
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent(MediaUtils.sleepStartAction);
			sendBroadcast(intent);
		}
	}
	
	public void showColorPicker() {
		// The picker is opened by calling its click handler directly with a throwaway Preference,
		// since no preference screen hosts it.
		MediaColorPickerPreference pickerPreference = new MediaColorPickerPreference(MediaSettingActivity.this);
		pickerPreference.onPreferenceClick(new Preference(MediaSettingActivity.this));
		pickerPreference.setOptionEnabled(true);
		
		// In the Preference framework, returning false rejects storing the new value through this
		// Preference. The screen repaints when a changeColorAction broadcast arrives.
		pickerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return false;
			}
		});
	}
	
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(MediaUtils.changeColorAction);
		filter.addAction(MediaUtils.sleepStartAction);
		filter.addAction(MediaUtils.notifyClosePlayAction);
		// The receiver is registered in onCreate and paired with the unregister in onDestroy.
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/**
	 * The receiver is built when the field is initialised, before onCreate runs, so
	 * registerReceivers can use it. Each branch reads current values from preferences rather than
	 * from intent extras.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MediaUtils.changeColorAction)) {
				int newColor = preferences.getColor();
				applyColor(newColor);
			} else if (intent.getAction().equals(MediaUtils.sleepStartAction)) {
				timeText.setText(preferences.getSleepTime() + " Minutes");
			} else if (intent.getAction().equals(MediaUtils.notifyClosePlayAction)) {
				finish();
			}
		}
	};
}
