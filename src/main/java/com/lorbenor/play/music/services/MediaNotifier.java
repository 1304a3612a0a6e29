/*
 * Builds and posts the player's notification under one fixed id, so each show call replaces the
 * previous notification and cancel removes it. show reads the cover from the file path held in the
 * entry's subtitle, builds the same remote views twice for the compact and expanded layouts, and
 * marks the notification ongoing. The play/pause icon follows the playing argument, so show has to
 * be called again whenever playback starts or pauses. Button presses leave only as broadcasts of
 * MediaUtils actions.
 */
package com.lorbenor.play.music.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lorbenor.play.music.MediaMainActivity;
import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

/**
 * The player's ongoing notification: the track's title, artist and cover, with previous,
 * play/pause, next and close buttons that send the service's actions; its body opens
 * MediaMainActivity.
 */
public class MediaNotifier {

    private static final int NOTIFICATION_ID = 2;
    private final Context context;
    /**
     * Taken from the service passed to the constructor, which also serves as the context for every
     * intent and view built here.
     */
    private final NotificationManager notificationManager;

    public MediaNotifier(MediaPlayerService service) {
        context = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each button has its own request code and action; FLAG_UPDATE_CURRENT reuses a matching
     * pending intent and refreshes its extras instead of creating another.
     */
    private PendingIntent broadcast(int requestCode, String action) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews views(int layout, MediaMusicEntry entry, Bitmap cover, boolean playing) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // Without a cover the layout keeps its own image.
        if (cover != null) {
            views.setImageViewBitmap(R.id.imageView1, cover);
        }
        views.setTextViewText(R.id.tvTitle, entry.getTitle());
        views.setTextViewText(R.id.tvArtist, entry.getArtist());
        views.setImageViewResource(R.id.icon_play_pause, playing ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
        views.setOnClickPendingIntent(R.id.btnPrevious, broadcast(11, MediaUtils.playBackAction));
        views.setOnClickPendingIntent(R.id.btnPlay, broadcast(12, MediaUtils.notifyMediaPlayAction));
        views.setOnClickPendingIntent(R.id.btnNext, broadcast(13, MediaUtils.playNextAction));
        views.setOnClickPendingIntent(R.id.btnClose, broadcast(14, MediaUtils.notifyClosePlayAction));
        return views;
    }

    public void show(MediaMusicEntry entry, boolean playing) {
        Intent open = new Intent(context, MediaMainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        Bitmap cover = MediaLibrary.getArtwork(context, entry.getSubtitle());
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_x24)
                .setTicker(entry.getTitle())
                .setContentTitle(entry.getTitle())
                .setContentIntent(PendingIntent.getActivity(context, 10, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        // Both layouts are filled by the same helper, so the two views must use the same view ids.
        notification.contentView = views(R.layout.layout_notification, entry, cover, playing);
        notification.bigContentView = views(R.layout.layout_notification_expand, entry, cover, playing);
        // Ongoing keeps the user from clearing it with a swipe; cancel takes it away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void cancel() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
