/*
 * A dialog fragment that builds a notice about an app from one semicolon-separated string. The
 * name and description go into text views, an image is downloaded in the background, and OK opens
 * a view intent built from the app id. The string comes in through the constructor, is kept in the
 * arguments, and is read back in onCreateDialog before createDialog splits it.
 */
package com.lorbenor.play.music.fragment;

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
import com.lorbenor.play.music.util.BackgroundTask;
import com.lorbenor.play.music.util.MediaUtils;

public class NewApplicationDialog extends DialogFragment {
	private String data = "";
	// Semicolon-separated fields: [1] app id, [2] app name,
	// [3] description, [4] image URL
	ImageView imageView;

	int position = 0;

	/**
	 * The system recreates the dialog through this empty constructor, and then data comes only
	 * from the arguments.
	 */
	public NewApplicationDialog() {
	}

	public NewApplicationDialog(String linkinfor) {
		data = linkinfor;
		// Kept in the arguments too, so a dialog the system recreates shows the same notice.
		Bundle arguments = new Bundle();
		arguments.putString("data", linkinfor);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getArguments() != null) {
			data = getArguments().getString("data");
		}
		return this.createDialog(getActivity());
	}

	/**
	 * The string needs at least five fields, because fields 1 through 4 are read directly, e.g.
	 * "x;id;name;desc;url"; trailing fields may be empty, as in "x;id;name;;".
	 */
	private Dialog createDialog(final FragmentActivity a) {
		// The limit -1 keeps trailing empty fields, so "x;id;name;;" still gives five tokens, with
		// tokens[4] an empty string.
		final String tokens[] = data.split(";", -1);
		String appID = tokens[1];
		String appName = tokens[2];
		String comment = tokens[3];
		String linkdown = tokens[4];

		AlertDialog.Builder builder;
		// Inflate the layout used as the dialog's view
		View v = LayoutInflater.from(a).inflate(
				R.layout.dialog_new_application, null);
		builder = new AlertDialog.Builder(a);
		builder.setTitle("Notification");
		builder.setView(v);
		TextView appNameTxt = (TextView) v.findViewById(R.id.txt_appName);
		TextView cmtTxt = (TextView) v.findViewById(R.id.txt_description);
		imageView = (ImageView) v.findViewById(R.id.image);
		// The image download starts before the dialog exists and sets imageView only when it
		// finishes.
		loadImage(a, linkdown);

		appNameTxt.setText(appName + "");
		cmtTxt.setText(comment + "");
		// A final copy, so the click listener can capture it.
		final String ID = appID;

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id="
								+ ID));
				// This is the fragment's own startActivity, run only when OK is pressed.
				startActivity(intent);
			}
		});
		// Cancel does no work of its own; pressing an AlertDialog button dismisses the dialog
		// anyway.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		return builder.create();
	}

	/**
	 * Downloads in doInBackground and sets the bitmap only in onFinished, on the main thread; if
	 * the download yields null, the image view is cleared.
	 */
	public void loadImage(final Activity ac, final String imgURL) {
		BackgroundTask loader = new BackgroundTask(ac) {
			Bitmap bitmap = null;

			@Override
			protected void doInBackground() {
				bitmap = MediaUtils.downloadBitmap(imgURL);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				imageView.setImageBitmap(bitmap);
			}
		};
		loader.start();
	}
}
