/*
 * Shows an alert about another app, built from a ';'-separated payload string: the app's name, its
 * description and an icon, plus an OK button that opens the app's store details page.
 * onCreateDialog builds the dialog. loadIcon downloads the icon in a BackgroundTask and sets it
 * into appIcon when done, so the icon can appear after the dialog is already showing.
 */
package com.lorbenor.play.musics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.download.BackgroundTask;

public class NewApplicationDialogFragment extends DialogFragment {
	ImageView appIcon;
	int state = 0;
	/**
	 * Must hold at least five ';'-separated fields. Field 0 is never read, and a shorter string
	 * makes buildDialog throw when it indexes the array.
	 */
	private String payload = "";

	public NewApplicationDialogFragment(String data) {
		this.payload = data;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return this.buildDialog(getActivity());
	}

	private Dialog buildDialog(final FragmentActivity activity) {
		// Payload fields separated by ';': 1 package name, 2 app name, 3 description, 4 icon URL
		String[] split = payload.split(";");
		// Example: "x;p.q;Demo;Plays songs;icon" gives packageName "p.q", appName "Demo",
		// description "Plays songs" and linkIcon "icon".
		final String packageName = split[1];
		String appName = split[2];
		String description = split[3];
		String linkIcon = split[4];

		LayoutInflater inflater = LayoutInflater.from(activity);
		View rateLayout = inflater.inflate(
				R.layout.layout_dialog_new_application, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification");
		builder.setView(rateLayout);
		final TextView txt_appname = (TextView) rateLayout
				.findViewById(R.id.txt_appName);
		final TextView txt_description = (TextView) rateLayout
				.findViewById(R.id.txt_description);
		// appIcon is assigned before loadIcon runs, so the task's onFinished finds the view to
		// fill.
		appIcon = (ImageView) rateLayout.findViewById(R.id.image);
		loadIcon(activity, linkIcon);
		txt_appname.setText(appName + "");
		txt_description.setText(description + "");

		// Set up the buttons
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						// The package name is appended to the store details address and opened
						// with ACTION_VIEW.
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ packageName));
						startActivity(intent);

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				});
		return builder.create();
	}

	public void loadIcon(final Activity activity, final String url) {
		BackgroundTask loadTask = new BackgroundTask(activity) {
			Bitmap bitmap = null;

			@Override
			protected void doInBackground() {
				bitmap = AppUtils.downloadBitmap(activity, url);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				// appIcon is whatever view the most recent buildDialog call found.
				appIcon.setImageBitmap(bitmap);
			}
		};
		loadTask.start();

	}
}
