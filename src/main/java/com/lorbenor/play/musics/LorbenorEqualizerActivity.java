/*
 * An audio-effects screen bound to the session id passed in the "audioSessionId" extra. setupViews
 * attaches an Equalizer and a BassBoost to that session and wires up to five vertical band
 * sliders, a preset spinner, a circular bass dial and a circular volume dial on the music stream.
 * It then restores the saved on/off switch, bass position and preset index from AppPreferences.
 * Band sliders use progress 0–100, which is mapped to and from the equalizer's level range, and
 * refreshUi re-reads the levels after a preset or a reset. A broadcast with action
 * "a.intent.send.pause.close" closes the screen, and onDestroy unregisters the receiver and
 * releases both effects.
 */
package com.lorbenor.play.musics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.music.equalizer.CircularSeekBar;
import com.lorbenor.play.music.equalizer.EqualizerPresets;
import com.lorbenor.play.music.equalizer.EqualizerPresets.Preset;
import com.lorbenor.play.music.equalizer.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

public class LorbenorEqualizerActivity extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private Button btnReset;
	private Spinner spinnerPresets;
	private ToggleButton btnToggle;
	private CircularSeekBar bassSeekBar, volumeSeekBar;
	private TextView txtVolumeNumber;
	
	private Equalizer equalizer;
	BassBoost bassBoost = null;
	/**
	 * These are placeholders until setupViews reads the real band level range from the equalizer.
	 */
	private int minEQLevel = 0, maxEQLevel = 100;
	/**
	 * The layout has exactly five band sliders. Only the first five bands of a device are shown,
	 * and sliders for bands it lacks are hidden.
	 */
	private VerticalSeekBar[] bandSeekBars = new VerticalSeekBar[5];
	private TextView[] seekBarValue = new TextView[5];
	int numberOfBands = 0;
	private AppPreferences preferences;
	private AudioManager audioManager;
	
	/**
	 * Fallback ARGB colours, replaced in onCreate by the colour resources.
	 */
	private int colorCircle = -4934476;
	private int colorPoint = -16733441;
	private int colorOther = -16733441;
	
	/**
	 * Stays 0 when the screen is opened without the extra.
	 */
	int idSessionPlayer = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_equalizer_activity);
		getSupportActionBar().setTitle("Equalizer");
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.mini_bg));
		configureActionBar();
		preferences = new AppPreferences(LorbenorEqualizerActivity.this);
		colorOther = this.getResources().getColor(
				R.color.seekbar_color_other);
		colorCircle = this.getResources().getColor(
				R.color.seekbar_circle_color);
		colorPoint = this.getResources().getColor(
				R.color.seekbar_point_color);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idSessionPlayer = extras.getInt("audioSessionId", 0);
		}
		setupViews();

	}

	private void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		default:
			returnValue = false;
			break;
		}

		return returnValue;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void setupViews() {
		// The spinner is set up first and restored to the saved preset index. The selection
		// callback applies the preset only while the switch is on.
		setupPresets();
		btnToggle = (ToggleButton) findViewById(R.id.equalizer_button);
		btnToggle.setOnCheckedChangeListener(this);
		seekBarValue[0] = (TextView) findViewById(R.id.equalizer_value0);
		seekBarValue[1] = (TextView) findViewById(R.id.equalizer_value1);
		seekBarValue[2] = (TextView) findViewById(R.id.equalizer_value2);
		seekBarValue[3] = (TextView) findViewById(R.id.equalizer_value3);
		seekBarValue[4] = (TextView) findViewById(R.id.equalizer_value4);

		bandSeekBars[0] = (VerticalSeekBar) findViewById(R.id.equalizer_seek0);
		bandSeekBars[1] = (VerticalSeekBar) findViewById(R.id.equalizer_seek1);
		bandSeekBars[2] = (VerticalSeekBar) findViewById(R.id.equalizer_seek2);
		bandSeekBars[3] = (VerticalSeekBar) findViewById(R.id.equalizer_seek3);
		bandSeekBars[4] = (VerticalSeekBar) findViewById(R.id.equalizer_seek4);

		btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(this);
		
		txtVolumeNumber = (TextView) findViewById(R.id.txt_volume_number);
		bassSeekBar = (CircularSeekBar) findViewById(R.id.seekBarBass);
		bassSeekBar.setMax(100);
		volumeSeekBar = (CircularSeekBar) findViewById(R.id.seek_volume);
		
		bassSeekBar.setPointerColor(colorPoint);
		bassSeekBar.setPointerHaloColor(colorOther);
		bassSeekBar.setPointerAlphaOnTouch(colorOther);
		bassSeekBar.setCircleColor(colorCircle);
		bassSeekBar.setCircleProgressColor(colorOther);
		// The dial is moved before its listener is attached at 334, so restoring it only sets the
		// position and applies no bass strength.
		bassSeekBar.setProgress(preferences.getBassPosition());
		
		volumeSeekBar.setPointerColor(colorPoint);
		volumeSeekBar.setPointerHaloColor(colorOther);
		volumeSeekBar.setPointerAlphaOnTouch(colorOther);
		volumeSeekBar.setCircleColor(colorCircle);
		volumeSeekBar.setCircleProgressColor(colorOther);
		
		// Both effects use priority 0 and attach to the same session id taken from the intent.
		equalizer = new Equalizer(0, idSessionPlayer);
		bassBoost = new BassBoost(0, idSessionPlayer);
		bassSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				// The dial's 0-100 maps onto the BassBoost strength range 0-1000.
				bassBoost.setEnabled(true);
				// For example, a dial value of 45 gives strength 450. Each move turns the effect
				// on again, even after a reset turned it off, and the raw 0–100 value is saved for
				// the next visit.
				bassBoost.setStrength((short) (progress * 10));
				preferences.setBassPosition(progress);
			}
		});

		if (equalizer != null) {
			equalizer.setEnabled(true);
			numberOfBands = equalizer.getNumberOfBands();

			// The array holds {min, max} band levels in millibels, and these bounds drive both
			// slider mappings below.
			final short bandLevelRange[] = equalizer.getBandLevelRange();
			minEQLevel = bandLevelRange[0];
			maxEQLevel = bandLevelRange[1];

			// Only the first five bands get a listener, to match the five sliders.
			for (int i = 0; (i < numberOfBands) && (i < 5); i++) {
				this.bandSeekBars[i].setOnSeekBarChangeListener(this);
			}

		}
		// This hides the sliders for bands the device does not have. When there are five or more
		// bands the loop does nothing.
		for (int i = numberOfBands; i < 5; i++) {
			this.bandSeekBars[i].setVisibility(View.GONE);
		}

		setupVolumeControl();

		// setChecked fires onCheckedChanged when the state changes. That writes the same value
		// back to preferences and enables or disables the controls to match.
		if (preferences.isShowEq()) {
			btnToggle.setChecked(true);
			equalizer.setEnabled(true);
		} else {
			btnToggle.setChecked(false);
			equalizer.setEnabled(false);
		}
		setControlsEnabled(preferences.isShowEq());

		refreshUi();

		registerCloseReceiver();
	}

	private void setupPresets() {
		spinnerPresets = (Spinner) findViewById(R.id.equalizer_presets);

		spinnerPresets.setOnItemSelectedListener(this);

		final List<Preset> presetList = new ArrayList<Preset>();
		// The order of this list matters: saved preset indexes refer to it, and resetEqualizer
		// selects position 9, which is Flat.
		presetList.add(Preset.Custom);
		presetList.add(Preset.Normal);
		presetList.add(Preset.Hiphop);
		presetList.add(Preset.Rock);
		presetList.add(Preset.Dance);
		presetList.add(Preset.Popular);
		presetList.add(Preset.Latin);
		presetList.add(Preset.Metal);
		presetList.add(Preset.Classical);
		presetList.add(Preset.Flat);
		presetList.add(Preset.Folk);
		presetList.add(Preset.Jazz);
		presetList.add(Preset.Pop);

		final ArrayAdapter<Preset> presetSpinnerAdapter = new ArrayAdapter<Preset>(
				LorbenorEqualizerActivity.this,
				R.layout.layout_simple_spinner_item, presetList);

		presetSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPresets.setAdapter(presetSpinnerAdapter);
		spinnerPresets.setSelection(preferences.getPresetPos());
	}

	public void refreshUi() {
		syncBandSeekBars();
		updateBandValueTexts();
	}

	private void updateBandValueTexts() {
		for (int i = 0; (i < numberOfBands) && (i < 5); i++) {
			// Millibels are divided by 100 with integer division, so 1500 shows "15" and -750
			// shows "-7".
			seekBarValue[i].setText(equalizer.getBandLevel((short) i) / 100 + "");
		}
	}

	public void syncBandSeekBars() {
		for (int i = 0; (i < numberOfBands) && (i < 5); i++) {
			short value = 0;
			if (equalizer != null) {
				value = equalizer.getBandLevel((short) i);
			}
			// Maps a level onto 0–100, taking 50 as level 0. With a range of -1500..1500, level 0
			// gives 50, 1500 gives 100 and -1500 gives 0.
			final int level = (value * 100 / (maxEQLevel - minEQLevel) + 50);
			this.bandSeekBars[i].setProgress(level);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int paramInt,
			boolean paramBoolean) {

		if (equalizer != null) {

			// This is the inverse mapping. With a range of -1500..1500, progress 75 gives -1500 +
			// 3000*75/100 = 750. It also runs when syncBandSeekBars sets the progress in code,
			// writing the rounded level back.
			int level = minEQLevel + ((maxEQLevel - minEQLevel) * paramInt)
					/ 100;
			short band;

			// Finds the moved slider by identity. Listeners exist only on the first five sliders,
			// so a match always breaks out before index 5.
			for (band = 0; band < numberOfBands; band++) {
				if (this.bandSeekBars[band] == seekBar) {
					this.equalizer.setBandLevel(band, (short) level);
					seekBarValue[band].setText(equalizer.getBandLevel(band)
							/ 100 + "");
					break;
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundbutton,
			boolean paramBoolean) {
		switch (compoundbutton.getId()) {
		case R.id.equalizer_button:

			// The switch turns the equalizer on or off, saves the choice and greys out the
			// controls. It leaves the bass boost as it is.
			equalizer.setEnabled(paramBoolean);
			preferences.setShowEq(paramBoolean);
			setControlsEnabled(paramBoolean);

			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnReset.getId()) {
			resetEqualizer();
		}
	}

	/**
	 * Reset equalizer
	 */
	public void resetEqualizer() {
		// Does nothing while the switch is off. Otherwise it zeroes every band and turns off the
		// bass boost.
		if (preferences.isShowEq()) {

			if (equalizer != null) {
				for (short band = 0; band < this.numberOfBands; band++) {
					this.equalizer.setBandLevel(band, (short) 0);
				}
			}

			if (bassBoost != null) {
				bassBoost.setEnabled(false);
				bassBoost.setStrength((short) 0);
			}

			// Selecting Flat (position 9) triggers onItemSelected, which applies and saves that
			// preset. If Flat is already selected the spinner sends no callback, so only the
			// zeroing above applies.
			spinnerPresets.setSelection(9);

			refreshUi();

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View paramView,
			int paramInt, long l) {
		// While the switch is off a new choice changes only the spinner; it is neither applied nor
		// saved.
		if (preferences.isShowEq()) {
			final Preset preset = (Preset) parent
					.getItemAtPosition(paramInt);
			EqualizerPresets.applyPreset(equalizer, preset);
			preferences.setPresetPos(paramInt);

			refreshUi();

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
	/**
	 * Setup volume control
	 */
	public void setupVolumeControl() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The dial's range matches the music stream's steps, so progress can be passed straight to
		// setStreamVolume.
		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		txtVolumeNumber.setText(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
		// Each call replaces the one before, so STREAM_VOICE_CALL is the stream left in effect.
		// The volume keys are caught in onKeyDown and adjust STREAM_MUSIC directly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setVolumeControlStream(AudioManager.STREAM_RING);
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		volumeSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				// Flags 0 shows no system volume UI. The label is re-read from AudioManager so it
				// shows the volume actually applied.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
				txtVolumeNumber.setText(audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu, home, back and volume keys are consumed. Any other key returns false without
		// calling super.
		boolean returnValue = true;

		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			break;

		case KeyEvent.KEYCODE_HOME:
			break;

		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Moves the music stream one step, then brings the dial and the label in line with the
			// new volume.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			txtVolumeNumber.setText(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			txtVolumeNumber.setText(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
			break;

		default:
			returnValue = false;
			break;
		}

		return returnValue;
	}

	/**
	 * Register close receiver
	 */
	private void registerCloseReceiver() {
		// The receiver is registered at the end of setupViews and unregistered in onDestroy.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("a.intent.send.pause.close");
		registerReceiver(closeReceiver, iFilter);
	}

	/**
	 * Close receiver
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"a.intent.send.pause.close")) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unregister pairs with registerCloseReceiver; the unregister call throws if
		// registration never happened.
		unregisterReceiver(closeReceiver);
		// The effects made in onCreate end with the screen.
		equalizer.release();
		bassBoost.release();
	}

	/**
	 * Affects only the band sliders in use, the bass dial, reset and the spinner. The volume dial
	 * and the switch stay usable.
	 */
	public void setControlsEnabled(boolean enabled) {

		if (enabled) {
			for (int i = 0; (i < numberOfBands) && (i < 5); i++) {
				this.bandSeekBars[i].setEnabled(true);
			}
			bassSeekBar.setEnabled(true);
			btnReset.setEnabled(true);
			spinnerPresets.setEnabled(true);
		} else {

			for (int i = 0; (i < numberOfBands) && (i < 5); i++) {
				this.bandSeekBars[i].setEnabled(false);
			}
			bassSeekBar.setEnabled(false);
			btnReset.setEnabled(false);
			spinnerPresets.setEnabled(false);
			
		}
	}
	
}
