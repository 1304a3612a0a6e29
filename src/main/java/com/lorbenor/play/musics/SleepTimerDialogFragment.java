/*
 * Lets the user pick a sleep delay in minutes on a circular seek bar and stores it in
 * AppPreferences. The dialog starts from the stored sleep time and follows the pointer in
 * selectedMinutes. Only the OK button writes the value, sets the enabled flag and broadcasts
 * "a.intent.sleep.started", so Cancel stores nothing.
 */
package com.lorbenor.play.musics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.music.equalizer.CircularSeekBar;

public class SleepTimerDialogFragment extends DialogFragment {
	/**
	 * ARGB colour values passed to the seek bar for the pointer, halo, touched pointer, circle and
	 * progress arc.
	 */
	private int accentColor = 0x8000AAFF;
	private int circleColor = 0xffB4B4B4;
	private int pointerColor = 0xff00AAFF;
	private AppPreferences sleepPreferences;
	/**
	 * Seeded from the stored time, so pressing OK without moving the pointer saves the same value
	 * back.
	 */
	int selectedMinutes = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return this.buildDialog(getActivity());
	}

	private Dialog buildDialog(final FragmentActivity activity) {
		sleepPreferences = new AppPreferences(activity);
		selectedMinutes = sleepPreferences.getSleepTime();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View timerLayout = inflater.inflate(
				R.layout.layout_dialog_timer_sleep, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Time sleep");
		builder.setView(timerLayout);

		final TextView minuteText = (TextView) timerLayout
				.findViewById(R.id.txt_minute);
		minuteText.setText(sleepPreferences.getSleepTime() + "");
		final CircularSeekBar circularSeekBar = (CircularSeekBar) timerLayout
				.findViewById(R.id.seek_timer);
		circularSeekBar.setPointerColor(pointerColor);
		circularSeekBar.setPointerHaloColor(accentColor);
		circularSeekBar.setPointerAlphaOnTouch(accentColor);
		circularSeekBar.setCircleColor(circleColor);
		circularSeekBar.setCircleProgressColor(accentColor);
		// Progress runs from 0 to 120. The stored time is applied after setMax, so it is set
		// against that range.
		circularSeekBar.setMax(120);
		circularSeekBar.setProgress(sleepPreferences.getSleepTime());
		// The listener is attached after setProgress, so the initial value never passes through
		// it. Each later change updates the label and selectedMinutes together.
		circularSeekBar
				.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(CircularSeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(CircularSeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(CircularSeekBar seekBar, int progress,
							boolean fromUser) {
						minuteText.setText(progress + "");
						selectedMinutes = progress;
					}
				});

		// Set up the buttons
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						sleepPreferences
								.setSleepTime(selectedMinutes);
						// Example: 45 enables sleep and the toast says the app turns off after 45
						// minutes; 0 disables it. Both branches send the same broadcast, so only
						// the stored flag tells the two cases apart.
						if (selectedMinutes > 0) {
							sleepPreferences.setEnableSleep(true);
							activity.sendBroadcast(new Intent(
									"a.intent.sleep.started"));
							Toast.makeText(
									activity,
									activity.getResources().getString(
											R.string.app_name)
											+ " will be turned off after "
											+ selectedMinutes
											+ " minutes",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity,
									"Turn off alarm", Toast.LENGTH_SHORT)
									.show();
							sleepPreferences.setEnableSleep(false);
							activity.sendBroadcast(new Intent(
									"a.intent.sleep.started"));

						}
					}
				});
		// Cancel leaves the preferences untouched, even when the pointer was moved.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				});
		return builder.create();
	}
}
