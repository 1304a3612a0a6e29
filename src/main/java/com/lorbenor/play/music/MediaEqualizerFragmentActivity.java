/*
 * Runs a screen that tunes the audio effects of one playback session: a band equalizer with up to
 * five sliders, a bass boost dial, a preset spinner and a music-volume dial. onCreate reads the
 * session id from the launching intent. initViews then builds the Equalizer and BassBoost for that
 * session, wires each control to this activity or to an inline listener, restores the saved bass
 * position, preset and on/off state from AppPreferences, and registers a receiver. Band slider
 * moves, preset picks and resets write to the shared equalizer, then redraw sliders and dB labels
 * from the levels it reports back. onDestroy unregisters the receiver and releases both effects.
 */
package com.lorbenor.play.music;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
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

import com.lorbenor.play.music.equalizer.CircularSeekBar;
import com.lorbenor.play.music.equalizer.EqualizerPresets;
import com.lorbenor.play.music.equalizer.VerticalSeekBar;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaEqualizerFragmentActivity extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{

	private ToggleButton enableToggle;
	private Button resetButton;
	/**
	 * Shared by the handlers below; it is created in initViews and released in onDestroy, and the
	 * handlers rely on it existing between those two points.
	 */
	private Equalizer equalizer;
	private Spinner presetSpinner;
	private TextView volumeText;

	private CircularSeekBar volumeSeekBar;
	private CircularSeekBar bassSeekBar;

	private AppPreferences settings;

	private AudioManager audioManager;
	BassBoost bassBoost = null;

	/**
	 * Placeholder bounds that initViews replaces with the device's band level range in millibels;
	 * every slider-to-level conversion scales by maxLevel - minLevel.
	 */
	private int minLevel = 0;
	private int maxLevel = 100;
	/**
	 * Five fixed view slots, while devices report their own band count, so loops stop at the
	 * smaller of bandCount and 5 and unused slots are hidden.
	 */
	private VerticalSeekBar[] bandSeekBars = new VerticalSeekBar[5];
	private TextView[] bandValueTexts = new TextView[5];

	int bandCount = 0;
	private int colorOther = 0xff00aaff;
	private int colorCircle = 0xffb4b4b4;
	private int colorPoint = 0xff00aaff;

	/**
	 * The session the effects attach to, taken from the intent extra; it stays 0 when the extra is
	 * absent.
	 */
	int audioSessionId = 0;

	private BroadcastReceiver equalizerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A color change rereads the stored color rather than taking it from the intent, and
			// the close-play broadcast ends this screen too.
			if (intent.getAction().equals(MediaUtils.changeColorAction)) {
				setActionBarColor(settings.getColor());
			} else if (intent.getAction().equals(MediaUtils.notifyClosePlayAction)) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.equalizer_activity);

		setupActionBar();

		settings = new AppPreferences(this);

		setActionBarColor(settings.getColor());

		// Resource colors replace the field defaults before initViews paints the dials with them.
		colorOther = getResources().getColor(R.color.seekbar_color_other);
		colorCircle = getResources().getColor(R.color.seekbar_circle_color);
		colorPoint = getResources().getColor(R.color.seekbar_point_color);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			audioSessionId = extras.getInt("audioSessionId", 0);

		}
		setTitle("Equalizer");
		// initViews needs audioSessionId and the resource colors set above, so it runs last.
		initViews();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Wraps each title in an HTML font tag so it renders white on the colored action bar.
		super.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	private void setupActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	private void setActionBarColor(int color)
	{
		ColorDrawable edge = new ColorDrawable(color);
		ColorDrawable backgroud = new ColorDrawable(Color.TRANSPARENT);
		// The color is the bottom layer under a transparent one, so the bar shows the plain color.
		LayerDrawable ld = new LayerDrawable(new Drawable[]{edge, backgroud});
		getSupportActionBar().setBackgroundDrawable(ld);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				break;
		}
		return handled;
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	private void initViews()
	{

		// Built first so the spinner exists before setControlsEnabled enables or disables it.
		initPresetSpinner();
		enableToggle = (ToggleButton) findViewById(R.id.equalizer_button);
		enableToggle.setOnCheckedChangeListener(this);
		bandValueTexts[0] = (TextView) findViewById(R.id.equalizer_value0);
		bandValueTexts[1] = (TextView) findViewById(R.id.equalizer_value1);
		bandValueTexts[2] = (TextView) findViewById(R.id.equalizer_value2);
		bandValueTexts[3] = (TextView) findViewById(R.id.equalizer_value3);
		bandValueTexts[4] = (TextView) findViewById(R.id.equalizer_value4);

		bandSeekBars[0] = (VerticalSeekBar) findViewById(R.id.equalizer_seek0);
		bandSeekBars[1] = (VerticalSeekBar) findViewById(R.id.equalizer_seek1);
		bandSeekBars[2] = (VerticalSeekBar) findViewById(R.id.equalizer_seek2);
		bandSeekBars[3] = (VerticalSeekBar) findViewById(R.id.equalizer_seek3);
		bandSeekBars[4] = (VerticalSeekBar) findViewById(R.id.equalizer_seek4);

		resetButton = (Button) findViewById(R.id.btn_reset);
		resetButton.setOnClickListener(this);

		volumeText = (TextView) findViewById(R.id.txt_volume_number);
		bassSeekBar = (CircularSeekBar) findViewById(R.id.seekBarBass);
		// A 0-100 dial range matches the stored bass position and the x10 scaling in the dial's
		// listener.
		bassSeekBar.setMax(100);
		volumeSeekBar = (CircularSeekBar) findViewById(R.id.seek_volume);

		bassSeekBar.setPointerColor(colorPoint);
		bassSeekBar.setPointerHaloColor(colorOther);
		bassSeekBar.setPointerAlphaOnTouch(colorOther);

		bassSeekBar.setCircleColor(colorCircle);
		bassSeekBar.setCircleProgressColor(colorOther);
		// The listener is attached further down, so this restore moves the dial without setting
		// any bass strength.
		bassSeekBar.setProgress(settings.getBassPosition());

		volumeSeekBar.setPointerColor(colorPoint);
		volumeSeekBar.setPointerHaloColor(colorOther);
		volumeSeekBar.setPointerAlphaOnTouch(colorOther);
		volumeSeekBar.setCircleColor(colorCircle);
		volumeSeekBar.setCircleProgressColor(colorOther);

		// Priority 0 effects on the intent's session; both must exist before the listeners and the
		// enabled-state code below use them.
		equalizer = new Equalizer(0, audioSessionId);
		bassBoost = new BassBoost(0, audioSessionId);
		bassSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser)
			{
				// The dial's 0-100 maps onto the BassBoost strength range 0-1000.
				bassBoost.setEnabled(true);
				bassBoost.setStrength((short) (progress * 10));
				settings.setBassPosition(progress);
			}
		});
		if (equalizer != null)
		{
			equalizer.setEnabled(true);
			bandCount = equalizer.getNumberOfBands();
			short[] bandRange = equalizer.getBandLevelRange();
			minLevel = bandRange[0];
			maxLevel = bandRange[1];

			// Only real bands get a listener; with three bands, slots 3 and 4 are hidden by the
			// next loop.
			for (int i = 0; i < bandCount && i < 5; i++)
			{
				bandSeekBars[i].setOnSeekBarChangeListener(this);
			}
		}

		for (int i = bandCount; i < 5; i++)
		{
			bandSeekBars[i].setVisibility(View.GONE);
		}

		initVolumeControls();

		// setChecked fires onCheckedChanged only when the state actually changes, so the effect
		// and the controls are also set explicitly here.
		if (settings.isShowEq())
		{
			enableToggle.setChecked(true);
			equalizer.setEnabled(true);
		}
		else
		{
			enableToggle.setChecked(false);
			equalizer.setEnabled(false);
		}
		setControlsEnabled(settings.isShowEq());

		// Sliders and labels show the levels the equalizer reports after the saved state is
		// applied.
		refreshEqualizerUi();
		registerEqualizerReceiver();
	}

	private void initPresetSpinner()
	{
		presetSpinner = (Spinner) findViewById(R.id.equalizer_presets);
		presetSpinner.setOnItemSelectedListener(this);
		List<EqualizerPresets.Preset> list = new ArrayList<EqualizerPresets.Preset>();
		// List order fixes the positions saved by setPreset and the index used in resetEqualizer,
		// so reordering entries changes which preset those numbers stand for.
		list.add(EqualizerPresets.Preset.Custom);

		list.add(EqualizerPresets.Preset.Normal);
		list.add(EqualizerPresets.Preset.Hiphop);
		list.add(EqualizerPresets.Preset.Rock);
		list.add(EqualizerPresets.Preset.Dance);
		list.add(EqualizerPresets.Preset.Popular);
		list.add(EqualizerPresets.Preset.Latin);
		list.add(EqualizerPresets.Preset.Metal);
		list.add(EqualizerPresets.Preset.Classical);
		list.add(EqualizerPresets.Preset.Flat);
		list.add(EqualizerPresets.Preset.Folk);
		list.add(EqualizerPresets.Preset.Jazz);
		list.add(EqualizerPresets.Preset.Pop);

		ArrayAdapter<EqualizerPresets.Preset> dataAdapter = new ArrayAdapter<EqualizerPresets.Preset>(this,
				R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(dataAdapter);

		// Restores the saved position; onItemSelected applies a preset only while the equalizer is
		// switched on.
		presetSpinner.setSelection(settings.getPreset());

	}

	public void refreshEqualizerUi()
	{
		updateBandSeekBars();
		updateBandValueTexts();
	}

	private void updateBandValueTexts()
	{
		for (int i = 0; i < bandCount && i < 5; i++)
		{
			short band = (short) i;
			// Band levels are millibels, so /100 gives whole dB, truncated toward zero: -150 shows
			// as -1.
			bandValueTexts[i].setText("" + equalizer.getBandLevel(band) / 100);
		}
	}

	public void updateBandSeekBars()
	{
		for (int i = 0; i < bandCount && i < 5; i++)
		{
			short value = 0;
			if (equalizer != null) value = equalizer.getBandLevel((short) i);
			// Inverse of the mapping in onProgressChanged, centered on level 0. For a range of
			// -1500 to 1500, level 0 gives 0*100/3000+50 = 50 and level 1500 gives 100.
			int progress = value * 100 / (maxLevel - minLevel) + 50;
			bandSeekBars[i].setProgress(progress);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (equalizer != null)
		{
			// Map the 0-100 progress onto the equalizer's band level range
			short level = (short) (minLevel + (maxLevel - minLevel) * progress / 100);
			// Example for -1500 to 1500: progress 50 gives -1500 + 3000*50/100 = 0, and progress
			// 100 gives 1500.
			for (int i = 0; i < bandCount; i++)
			{
				// An identity match finds which band the moved slider belongs to, and the return
				// stops at the first match.
				if (bandSeekBars[i] == seekBar)
				{
					equalizer.setBandLevel((short) i, level);
					// The label reads back the level the equalizer accepted rather than the
					// computed one.
					bandValueTexts[i].setText("" + equalizer.getBandLevel((short) i) / 100);
					return;
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
			case R.id.equalizer_button:
				// The toggle state is saved so initViews restores it next time, and the band,
				// bass, reset and preset controls follow it.
				equalizer.setEnabled(isChecked);
				settings.setShowEq(isChecked);
				setControlsEnabled(isChecked);
				break;
			default:
				break;
		}

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == resetButton.getId())
		{
			resetEqualizer();
		}
	}

	public void resetEqualizer()
	{
		// Reset does nothing while the equalizer is switched off.
		if (settings.isShowEq())
		{
			if (equalizer != null)
			{
				for (int i = 0; i < bandCount; i++)
				{
					short band = (short) i;
					// Level 0 millibels is flat for each band; bass boost is then disabled at zero
					// strength.
					equalizer.setBandLevel(band, (short) 0);
				}
			}
			if (bassBoost != null)
			{
				bassBoost.setEnabled(false);
				bassBoost.setStrength((short) 0);
			}
			// Index 9 is Flat in the list built by initPresetSpinner; if the selection changes,
			// onItemSelected applies and saves it.
			presetSpinner.setSelection(9);
			refreshEqualizerUi();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// While the equalizer is switched off, picks are neither applied nor saved.
		if (settings.isShowEq())
		{
			EqualizerPresets.Preset preset = (EqualizerPresets.Preset) parent.getItemAtPosition(position);
			EqualizerPresets.applyPreset(equalizer, preset);
			settings.setPreset(position);
			refreshEqualizerUi();
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	public void initVolumeControls()
	{
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The dial's range equals the music stream's volume steps, so its progress is a volume
		// index.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeText.setText(String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setVolumeControlStream(AudioManager.STREAM_RING);
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		volumeSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser)
			{
				// Flags 0 sets the volume without showing the system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				volumeText.setText(String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean handled = false;
		switch (keyCode)
		{

			// Menu and home are consumed with no action.
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_HOME:

				handled = true;
				break;
			case KeyEvent.KEYCODE_BACK:

				onBackPressed();
				handled = true;
				break;

			// Volume keys move the music stream one step, then resync the dial and the label from
			// the level actually set.
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager
						.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE, 0);
				volumeSeekBar.setProgress(audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC));
				volumeText
						.setText(String.valueOf(audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC)));
				handled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager
						.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_LOWER, 0);
				volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				volumeText.setText(String.valueOf(audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC)));
				handled = true;
				break;
		}

		// Keys not listed above return false.
		return handled;
	}

	private void registerEqualizerReceiver()
	{
		IntentFilter iF = new IntentFilter();
		iF.addAction(MediaUtils.changeColorAction);
		iF.addAction(MediaUtils.notifyClosePlayAction);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(equalizerReceiver, iF);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(equalizerReceiver);
		// The effects made in initViews end with the screen.
		equalizer.release();
		bassBoost.release();
	}

	/**
	 * Only the first min(bandCount, 5) sliders are toggled, so hidden slots are left alone; the
	 * volume dial stays usable either way.
	 */
	public void setControlsEnabled(boolean isEnabled)
	{
		if (isEnabled)
		{

			for (int i = 0; i < bandCount && i < 5; i++)
			{
				bandSeekBars[i].setEnabled(true);
			}
			bassSeekBar.setEnabled(true);
			resetButton.setEnabled(true);
			presetSpinner.setEnabled(true);

		}
		else
		{

			for (int i = 0; i < bandCount && i < 5; i++)
			{
				bandSeekBars[i].setEnabled(false);
			}
			bassSeekBar.setEnabled(false);
			resetButton.setEnabled(false);
			presetSpinner.setEnabled(false);
		}
	}
}
