/*
 * Downloads one track at a time to external storage on a single background thread and reports
 * progress and results through broadcasts. getInstance hands out a shared instance, and
 * startDownload sets the track and the downloading flag, starting the thread only if it has never
 * run. The run loop calls downloadTrack, which on success marks the track status 3 with its path
 * and clears the flag. On failure it marks status 4, deletes the partial file and stops. The
 * downloading flag and the current track are read before each chunk, so stopDownload or a new
 * startDownload ends the copy in progress.
 */
package com.lorbenor.play.musics.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread {
	private boolean downloading = false;
	/**
	 * Cleared when run ends or on a hard stop, because a finished Thread cannot be started again
	 * and getInstance must then build a new one.
	 */
	private static DownloadThread instance;
	private LorbenorTrackObject trackObject;
	private Context context;
	private TrackStore trackStore;
	/**
	 * Set before bytes are written so every failure path can delete the partial file.
	 */
	public String savedPath = "";

	public DownloadThread(Context context) {
		this.context = context;
		trackStore = new TrackStore(this.context);
	}

	/**
	 * Not synchronized; the context passed on the first call is kept until the instance is
	 * cleared.
	 */
	public static DownloadThread getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadThread(context);
		}
		return instance;
	}

	@Override
	public void run() {
		super.run();
		// downloadTrack ends the loop on success and every failure, an empty stream link included.
		while (downloading && trackObject != null) {
			downloadTrack(trackObject);

		}
		instance = null;
	}

	private void downloadTrack(LorbenorTrackObject track) {
		// A null link would throw here, since equals is called on it.
		if (track.getLinkStream().equals("")) {
			// With no link the download fails at once, as on downloadFile's failure path.
			track.setStatus(4);
			trackStore.updateStatus(track);
			context.sendBroadcast(new Intent("a.intent.startfile.saver"));
			stopDownload(false, false);
			return;
		}
		// The client id travels as a query parameter added to the stream link.
		if (downloadFile(track, track.getLinkStream()
				+ String.format("?client_id=%1$s", "YOUR_CLIENT_ID"))) {
			track.setStatus(3);
			track.setPath(savedPath);
			trackStore.markDownloaded(track);
			Intent intent = new Intent("intent.savefile.success");
			intent.putExtra("trackObject", track);
			context.sendBroadcast(intent);
			// Clearing the flag ends run's loop after this success.
			downloading = false;
			Intent messageIntent = new Intent("intent.show.message");
			messageIntent.putExtra("show", "Download complete");
			messageIntent.putExtra("name", track.getTitle());
			context.sendBroadcast(messageIntent);
		}

	}

	private boolean downloadFile(LorbenorTrackObject track, String fileURL) {
		try {
			// If the flag is off or another track has become current, nothing is downloaded and
			// false is returned without touching the track's status.
			if (downloading && track.getId() == trackObject.getId()) {
				URL url = new URL(fileURL);
				URLConnection connection = url.openConnection();
				// A connect or read timeout of 5 s throws into the outer catch, which marks the
				// track failed.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.connect();
				// used to report the progress as a percentage
				int fileLength = connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(
						connection.getInputStream(), 8192);
				// Files are named by track id under SCached; if that folder is missing,
				// FileOutputStream throws into the outer catch.
				String name = track.getId() + "";
				File targetFile = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/SCached/" + name + ".mp3");
				savedPath = targetFile.getAbsolutePath();
				OutputStream output = new FileOutputStream(targetFile.getAbsolutePath());
				byte data[] = new byte[1024];

				int count;
				long total = 0;
				int step = 1;
				// Stays true unless a stop or track switch interrupts the copy.
				boolean sc = true;
				while ((count = input.read(data)) != -1) {
					try {
						if (downloading
								&& track.getId() == trackObject.getId()) {
							total += count;
							// publishing the progress....
							int loadStep = (int) (total * 100 / fileLength);
							if (loadStep >= step * 1) {
								step++;
								Intent intent = new Intent(
										"intent.percent.update");
								intent.putExtra("percent", (int) (total * 100 / fileLength));
								context.sendBroadcast(intent);
							}
							output.write(data, 0, count);
						} else {
							// Leaves the loop without writing this chunk.
							sc = false;
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						track.setStatus(4);
						trackStore.updateStatus(track);
						AppUtils.deleteFile(savedPath);
						context.sendBroadcast(new Intent(
								"a.intent.startfile.saver"));
						stopDownload(false, false);
						return false;
					}
				}
				// A cancelled copy deletes its file but leaves the status to whoever stopped it,
				// unlike the error paths that set 4.
				if (!sc) {
					AppUtils.deleteFile(savedPath);
					context.sendBroadcast(new Intent("a.intent.startfile.saver"));
				}
				output.flush();
				output.close();
				input.close();
				return sc;
			}
		} catch (Exception ex) {
			// Errors opening the URL, stream or file end up here; stopDownload(false, false) makes
			// run's loop exit.
			track.setStatus(4);
			trackStore.updateStatus(track);
			AppUtils.deleteFile(savedPath);
			context.sendBroadcast(new Intent("a.intent.startfile.saver"));
			stopDownload(false, false);
		}
		return false;
	}

	/**
	 * start becomes the new value of the flag, so false ends the loop after the current chunk;
	 * stopAndNotDownload also marks the current track failed, deletes its file and drops the
	 * shared instance.
	 */
	public void stopDownload(boolean start, boolean stopAndNotDownload) {
		this.downloading = start;
		if (stopAndNotDownload && trackObject != null) {
			trackObject.setStatus(4);
			trackStore.updateStatus(trackObject);
			AppUtils.deleteFile(savedPath);
			context.sendBroadcast(new Intent("a.intent.startfile.saver"));
			instance = null;
		}
	}

	public void startDownload(LorbenorTrackObject track) {
		this.trackObject = track;
		downloading = true;

		// Must be called on the object from getInstance. If the thread is already running, the
		// copy in progress sees the id change and stops, and the loop then picks up the new track.
		if (instance.getState() == Thread.State.NEW) {
			Intent messageIntent = new Intent("intent.show.message");
			messageIntent.putExtra("show", "Start download");
			messageIntent.putExtra("name", track.getTitle());
			context.sendBroadcast(messageIntent);
			instance.start();
		} 
	}

}
