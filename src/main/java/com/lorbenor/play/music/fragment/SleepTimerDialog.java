/*
 * Lets the user pick a sleep timer length of 0 to 120 minutes on a CircularSeekBar inside an
 * AlertDialog. createDialog reads the saved time from AppPreferences to set the starting value,
 * and each seek change updates the minute label and the minutes field only. OK writes minutes,
 * turns sleep on, broadcasts sleepStartAction and shows a toast; Cancel leaves the saved values
 * unchanged.
 */
package com.lorbenor.play.music.fragment;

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
import com.lorbenor.play.music.equalizer.CircularSeekBar;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

public class SleepTimerDialog extends DialogFragment {
	private int haloColor = 0x8000aaff;
	private int circleColor = 0xffb4b4b4;
	private int pointerColor = 0xff00aaff;
	private AppPreferences timer;
	/**
	 * Holds the latest seek value, seeded from the saved time; it is written to preferences only
	 * when OK is pressed.
	 */
	int minutes = 0;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog(getActivity());
	}

	private Dialog createDialog(final FragmentActivity activity) {
		timer = new AppPreferences(activity);
		minutes = timer.getSleepTime();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View timerView = inflater.inflate(R.layout.dialog_timer_sleep, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Time sleep");
		builder.setView(timerView);
		final TextView minutesView = (TextView) timerView.findViewById(R.id.txt_minute);
		minutesView.setText(""+timer.getSleepTime());
		CircularSeekBar seekBar = (CircularSeekBar) timerView.findViewById(R.id.seek_timer);
		seekBar.setPointerColor(pointerColor);
		seekBar.setPointerHaloColor(haloColor);
		seekBar.setPointerAlphaOnTouch(haloColor);
		seekBar.setCircleColor(circleColor);
		seekBar.setCircleProgressColor(haloColor);

		// The seek range is 0 to 120 minutes, and the pointer starts at the saved time.
		seekBar.setMax(120);
		seekBar.setProgress(timer.getSleepTime());
		seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
				minutesView.setText(progress+"");
				// Keeps only the in-memory value, so dismissing with Cancel drops the change.
				minutes = progress;
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Time and enabled flag are written before the broadcast, so anything reacting to
				// it and reading AppPreferences gets the new values.
				timer.setSleepTime(minutes);
				timer.setSleepEnabled(true);
				activity.sendBroadcast((new Intent(MediaUtils.sleepStartAction)));
				// Tells the user the chosen minutes, e.g. 30 gives "... will be turned off after
				// 30 minutes" after the app name.
				Toast.makeText(activity, activity.getResources().getString(R.string.app_name)+" will be turned off after "+minutes+" minutes", Toast.LENGTH_SHORT).show();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		return builder.create();
	}
}
