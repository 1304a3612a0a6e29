/*
 * Builds the single ongoing music notification, always posted under id 1, for the track and play
 * state the caller passes in. showNotification loads the artwork on a new thread, first from the
 * ImageLoader cache and otherwise by download. It then builds either an expanded notification with
 * custom RemoteViews on Jelly Bean and later, or a plain NotificationCompat notification with
 * action buttons on older systems. The buttons send the back, next, play/pause and close
 * broadcasts, tapping the body opens LorbenorMainActivity, and cancelNotification removes the
 * notification.
 */
package com.lorbenor.play.musics.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.LorbenorMainActivity;
import com.lorbenor.play.musics.image.ImageLoader;
import com.lorbenor.play.musics.download.AppUtils;
import com.lorbenor.play.musics.object.LorbenorTrackObject;

@SuppressLint("NewApi")
public class NotificationHelper {

    /**
     * Static, so every instance and caller shares it; showNotification sets it to true.
     */
    public static boolean notificationShowing = false;
    /**
     * Every notify and cancel uses this id, so each new notification replaces the previous one.
     */
    private static int notificationId = 1;
    private Context context;
    private NotificationManager notificationManager;
    // Counts the showNotification calls.
    private volatile int showCount = 0;
    ImageLoader artworkCache;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Artwork is read from this cache first; on a miss, showNotification falls back to a
        // download.
        artworkCache = new ImageLoader(context);
    }

    public void showNotification(final LorbenorTrackObject track, final boolean playing) {
        notificationShowing = true;
        // Each call takes a sequence number, and a worker whose number is no longer the latest
        // drops its result. For example, if calls 4 and 5 both fetch artwork and call 4 finishes
        // last, call 4 returns without posting.
        final int shown = ++showCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call has its own artwork, and only the newest call builds the notification,
                // so one that finishes late does not show an older track or play state.
                Bitmap artwork = artworkCache.getBitmap(track.getArtworkUrl());
                if (artwork == null) {
                    artwork = AppUtils.downloadBitmap(context, track.getArtworkUrl());
                }
                if (shown != showCount) {
                    return;
                }
                // API 16 and later get the custom expanded layouts; older systems get the standard
                // builder with action buttons.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    buildExpandedNotification(track, artwork, playing);
                } else {
                    buildSimpleNotification(track, artwork, playing);
                }
            }
        }).start();
    }


    public void buildSimpleNotification(LorbenorTrackObject track, Bitmap bitmap, boolean playing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_x24)
                .setTicker(track.getTitle())
                .setContentTitle(track.getTitle())
                .setLargeIcon(bitmap)
                .setPriority(Notification.PRIORITY_MAX);

        Intent intent = new Intent(context, LorbenorMainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 100, together with the launcher action and category, reopens the main
        // activity as the launcher would; FLAG_UPDATE_CURRENT refreshes an existing PendingIntent
        // of the same identity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 100,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconPause = playing ? R.drawable.ic_pause_white : R.drawable.ic_play_white;

        Intent intentBackward = new Intent("a.intent.play.back");
        Intent intentForward = new Intent("a.intent.play.next");
        Intent intentPause = new Intent(
                "a.intent.send.pause.play");
        Intent intentClose = new Intent(
                "a.intent.send.pause.close");

        // Distinct request codes 1 to 4 keep the four broadcasts apart; the player's receiver
        // listens for the back, next and play/pause actions among them.
        PendingIntent pIntentBackward = PendingIntent.getBroadcast(context, 1,
                intentBackward, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntentForward = PendingIntent.getBroadcast(context, 2,
                intentForward, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntentPause = PendingIntent.getBroadcast(context, 3,
                intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntentClose = PendingIntent.getBroadcast(context, 4,
                intentClose, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_play_back_white, "",
                pIntentBackward);
        // The middle button shows pause while playing and play otherwise, following the flag
        // passed in from updateNotification.
        builder.addAction(iconPause, "", pIntentPause);
        builder.addAction(R.drawable.ic_play_next_white, "",
                pIntentForward);
        builder.addAction(R.drawable.ic_clear_white, "",
                pIntentClose);

        builder.setContentIntent(pIntent);
        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the user from clearing the notification; only
        // cancelNotification or a replacement removes it.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(notificationId, notification);

    }

    public void buildExpandedNotification(LorbenorTrackObject track, Bitmap bitmap, boolean playing) {
        Intent intent = new Intent(context, LorbenorMainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pIntent = PendingIntent.getActivity(context, 100,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.drawable.icon_x24)
                .setTicker(track.getTitle())
                .setContentTitle(track.getTitle())
                .setContentIntent(pIntent)
                .setAutoCancel(false)
                .setContentIntent(pIntent)
                .setPriority(Notification.PRIORITY_MAX);

        // Using RemoteViews to bind custom layouts into Notification
        Intent intentBackward = new Intent("a.intent.play.back");
        Intent intentForward = new Intent("a.intent.play.next");
        Intent intentPause = new Intent(
                "a.intent.send.pause.play");

        Intent intentClose = new Intent(
                "a.intent.send.pause.close");
        // All four use request code 0, but their actions differ, so Android still keeps four
        // separate PendingIntents.
        PendingIntent pIntentBackward = PendingIntent.getBroadcast(context, 0,
                intentBackward, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntentPause = PendingIntent.getBroadcast(context, 0,
                intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntentForward = PendingIntent.getBroadcast(context, 0,
                intentForward, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntentClose = PendingIntent.getBroadcast(context, 0,
                intentClose, PendingIntent.FLAG_UPDATE_CURRENT);

        // The collapsed view wires only next, play/pause and close; the previous button appears
        // only in the expanded view below.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification);

        // Set texts and click events
        if (bitmap != null) {
            remoteView.setImageViewBitmap(R.id.imageView1, bitmap);
        }
        remoteView.setTextViewText(R.id.tvTitle, track.getTitle());
        remoteView.setTextViewText(R.id.tvArtist,
                track.getUsername());

        int iconPause = playing ? R.drawable.ic_pause_white : R.drawable.ic_play_white;
        remoteView.setImageViewResource(R.id.icon_play_pause, iconPause);
        remoteView.setOnClickPendingIntent(R.id.btnNext, pIntentForward);
        remoteView.setOnClickPendingIntent(R.id.btnPlay, pIntentPause);
        remoteView.setOnClickPendingIntent(R.id.btnClose, pIntentClose);
        // Push custom notification layout to small size notification
        Notification notification = builder.build();
        // The custom views are assigned after build, so they replace the standard content the
        // builder created.
        notification.contentView = remoteView;

        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_expand);
        if (bitmap != null) {
            bigRemoteView.setImageViewBitmap(R.id.imageView1, bitmap);
        }
        bigRemoteView.setTextViewText(R.id.tvTitle, track.getTitle());
        bigRemoteView.setTextViewText(R.id.tvArtist,
                track.getUsername());
        iconPause = playing ? R.drawable.ic_pause_white : R.drawable.ic_play_white;
        bigRemoteView.setImageViewResource(R.id.icon_play_pause, iconPause);
        bigRemoteView.setOnClickPendingIntent(R.id.btnPrevious, pIntentBackward);
        bigRemoteView.setOnClickPendingIntent(R.id.btnNext, pIntentForward);
        bigRemoteView.setOnClickPendingIntent(R.id.btnPlay, pIntentPause);
        bigRemoteView.setOnClickPendingIntent(R.id.btnClose, pIntentClose);
        // Set big content view
        notification.bigContentView = bigRemoteView;
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);
    }

    public void cancelNotification() {
        // Removes whatever notification is posted under the shared id; a later showNotification
        // can post it again.
        notificationManager.cancel(notificationId);
    }

}
