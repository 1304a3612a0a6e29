/*
 * Static helpers for a media player: broadcast action and extra names shared by senders and
 * receivers, formatters for sizes, dates and durations, and wrappers that broadcast playback
 * commands, delete MediaStore rows, and start share choosers. Commands travel as broadcasts, so a
 * receiver elsewhere must register for the same action string and read the same extra keys.
 */
package com.lorbenor.play.music.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorbenor.play.music.MediaMusicEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    /**
     * Each value is used as a broadcast action; sender and receiver must use the identical string,
     * or the broadcast is silently not delivered.
     */
    public static String rootIntentAction = "ms.root.intent";
    public static String changeColorAction = "ms.intent.change.color.all";
    public static String setWhSurfaceAction = "ms.intent.set.wh.surface";
    public static String playerLoadingAction = "ms.intent.player.loading";
    public static String reloadButtonControlAction = "ms.intent.reload.button.control";
    public static String updateSeekbarProgressAction = "ms.intent.update.seekbar.progress";
    public static String updateSurfaceAction = "ms.intent.update.surface";
    public static String readyPlayerAction = "ms.intent.ready.player";

    public static String playNextAction = "ms.intent.media.play.next";
    public static String playBackAction = "ms.intent.media.play.back";
    public static String playErrorAction = "ms.intent.media.play.error";
    public static String notifyMediaPlayAction = "ms.intent.notify.media.play";
    public static String notifyClosePlayAction = "ms.intent.notify.close.play";
    public static String sendAllListMediaAction = "ms.intent.send.all.list.media";
    public static String playAudioVideoMediaAction = "ms.intent.play.audio.video.media";
    public static String playThisAudioPositionAction = "ms.intent.play.this.audio.position";
    public static String sendAudioToNextAction = "ms.intent.send.audio.tonext";
    public static String sendAudioToQueueAction = "ms.intent.send.audio.toqueue";
    public static String reloadPlaylistNewAction = "ms.intent.reload.playlist.new";
    public static String deleteAudioFileSuccessAction = "ms.intent.delete.audio.file.success";
    public static String deleteAudioFileMainSuccessAction = "ms.intent.delete.audio.file.main.success";
    public static String deleteVideoFileSuccessAction = "ms.intent.delete.video.file.success";
    public static String shuffleAllByIdAction = "ms.intent.shuffle.all.byid";
    public static String addToQueueAllByIdAction = "ms.intent.addto.queue.all.byid";
    public static String playNextAllByIdAction = "ms.intent.playnext.all.byid";
    public static String addToPlaylistAllByIdAction = "ms.intent.addto.playlist.all.byid";
    public static String sleepStartAction = "ms.intent.sleep.start";
    public static String sleepEndAction = "ms.intent.sleep.end";
    public static String playVideoAction = "ms.intent.play.video";
    public static String audioIsPlayingAction = "ms.intent.audio.isplaying";
    public static String audioSearchPlayAction = "ms.intent.audio.search.play";
    public static String audioRemoveFromPlaylistSuccessAction = "ms.intent.audio.remove.from.playlist.success";
    public static String closeVideoPlayerAction = "ms.intent.close.video.player";

    /**
     * Extra keys put into the broadcasts above; receivers must read them under the same names.
     */
    public static String positionExtra = "mpos";
    public static String listMediaExtra = "listMedia";
    public static String thisAudioPositionExtra = "thisAudioPosition";
    public static String isAudioExtra = "isAudio";
    public static String idExtra = "idShuffle";
    public static String labelExtra = "keyAAGP";

    public static String noResultText = "No result";
    public static String albumLabel = "Album";
    public static String trackLabel = "Track";
    public static String artistLabel = "Artist";
    public static String genreLabel = "Genre";
    public static String playlistLabel = "Playlist";
    public static String videoLabel = "Video";
    public static String folderLabel = "Folder";

    /**
     * Picks the unit from log base 1024 of the size. For example, 1536 gives 1.06, which truncates
     * to 1, and then 1536/1024 = 1.5 prints as "1.5 kB". Zero or negative input returns "0" with
     * no unit, because log10 of 0 is negative infinity.
     */
    public static String formatSize(final long bytes) {
        if (bytes <= 0)
            return "0";

        final String[] units = {"B", "kB", "MB", "GB", "TB"};
        final int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * The input is in seconds, so it is scaled to milliseconds for Date. The text is
     * day/month/year in the default time zone.
     */
    public static String formatDate(long seconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(new Date(seconds * 1000));
    }

    /**
     * Minutes are always padded to two digits, and hours appear only when non-zero. For example,
     * 3725000 ms gives hour 1, minutes 2, seconds 5, so "1:02:05", and 65000 ms gives "01:05".
     */
    public static String formatDuration(long millis) {
        int hour = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) (millis % (1000 * 60 * 60) % (1000 * 60) / 1000);

        String s_hour = "";
        String s_minutes = "";
        String s_seconds = "";

        if (hour > 0) {
            s_hour = hour + ":";
        }

        if (minutes < 10) {
            s_minutes = "0" + minutes;
        } else {
            s_minutes = "" + minutes;
        }

        if (seconds < 10) {
            s_seconds = "0" + seconds;
        } else {
            s_seconds = "" + seconds;
        }

        return "" + s_hour + s_minutes + ":" + s_seconds;
    }

    /**
     * Saves the chosen entry's media id and announces that audio is playing before sending the
     * whole list with the index. position must be a valid index, or list.get throws before
     * anything is broadcast.
     */
    public static void playFromList(Context context, ArrayList<MediaMusicEntry> list, int position) {

        AppPreferences preferences = new AppPreferences(context);
        preferences.setAudioPlay(list.get(position).getMediaId());
        context.sendBroadcast(new Intent(audioIsPlayingAction));

        Intent i = new Intent(sendAllListMediaAction);
        i.putExtra(positionExtra, position);
        i.putParcelableArrayListExtra(listMediaExtra, list);
        context.sendBroadcast(i);
    }

    public static void shareAudio(Context context, String path) {
        Intent e = new Intent(Intent.ACTION_SEND);
        e.setType("audio/*");
        e.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        context.startActivity(Intent.createChooser(e, "Share Image"));
    }

    /**
     * Tries a delete matching the entry's subtitle against the DATA column. If that throws, it
     * retries by _ID. The success broadcast and toast follow either way, since the row count
     * returned by delete is not checked.
     */
    public static void deleteAudio(Context context, MediaMusicEntry entry) {
        try {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{String.valueOf(entry.getSubtitle())});
        } catch (Exception e) {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "='" + entry.getMediaId() + "'", null);
        }
        Intent intent = new Intent(deleteAudioFileSuccessAction);
        intent.putExtra("audioDelete", entry.getSubtitle());
        context.sendBroadcast(intent);
        Toast.makeText(context, entry.getTitle() + " deleted", Toast.LENGTH_SHORT).show();
    }

    public static void deleteVideo(Context context, MediaMusicEntry entry) {
        // There is no fallback here, so an exception from delete propagates and skips the
        // broadcast and toast.
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{String.valueOf(entry.getSubtitle())});
        Intent intent = new Intent(deleteVideoFileSuccessAction);
        intent.putExtra("videoPath", entry.getSubtitle());
        context.sendBroadcast(intent);
        Toast.makeText(context, entry.getTitle() + " deleted", Toast.LENGTH_SHORT).show();
    }

    /**
     * The four ById helpers differ only in action; each sends the id and the label of its kind
     * (album, artist, genre or playlist) for a receiver to resolve.
     */
    public static void shuffleAllById(Context context, long id, String label) {
        Intent i = new Intent(shuffleAllByIdAction);
        i.putExtra(idExtra, id);
        i.putExtra(labelExtra, label);
        context.sendBroadcast(i);
    }

    public static void addAllToQueueById(Context context, long id, String label) {
        Intent i = new Intent(addToQueueAllByIdAction);
        i.putExtra(idExtra, id);
        i.putExtra(labelExtra, label);
        context.sendBroadcast(i);
    }

    public static void playNextAllById(Context context, long id, String label) {
        Intent i = new Intent(playNextAllByIdAction);
        i.putExtra(idExtra, id);
        i.putExtra(labelExtra, label);
        context.sendBroadcast(i);
    }

    public static void addAllToPlaylistById(Context context, long id, String label) {
        Intent i = new Intent(addToPlaylistAllByIdAction);
        i.putExtra(idExtra, id);
        i.putExtra(labelExtra, label);
        context.sendBroadcast(i);
    }

    public static void shareApp(Context context) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // The shared text is the store listing address built from this app's package name.
        i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        i.setType("text/plain");
        context.startActivity(Intent.createChooser(i, "Send to"));
    }

    /**
     * Returns the text after the last '/'. For example, "/music/a/song.mp3" gives "song.mp3", and
     * a path with no slash comes back unchanged. Because split drops trailing empty strings,
     * "/music/a/" gives "a".
     */
    public static String lastPathSegment(String path) {
        String[] parts = path.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Example: 65000 ms gives "1:05", and 3725000 ms gives "1:02:05"; unlike formatDuration, the
     * leading field is not padded.
     */
    public static String formatTime(long mSec) {
        return formatTimeStyled(mSec, false);
    }

    /**
     * Records the sign, then formats the magnitude; a minus prefix is added in both styles. The
     * flag only selects compact unit text, e.g. 3725000 gives "1h02min", 125000 gives "2min", and
     * 45000 gives "45s", which drops the smaller units.
     */
    private static String formatTimeStyled(long mSec, boolean showSign) {
        boolean isNegative = false;
        if (mSec < 0) {
            isNegative = true;
        }
        mSec = Math.abs(mSec);
        long tmp = mSec / 1000;	    /* chuyển từ mSec qua sec */
        int seconds = (int) (tmp % 60);	     /* modul 60 ra số sec */
        tmp /= 60;				             /* chuyển từ sec qua phút */
        int minutes = (int) (tmp % 60);		 /* modul 60 ra số phút */
        tmp /= 60;				             /* chuyển từ phút ra giờ */
        int hours = (int) tmp;
        String retStr = "";
        // A US-locale DecimalFormat with pattern "00" keeps minutes and seconds as two ASCII
        // digits whatever the device locale.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("00");

        if (showSign) {
            // After the two divisions, tmp holds whole hours, so this tests hours > 0.
            if (tmp > 0) {
                retStr = (isNegative ? "-" : "") + hours + "h" + df.format(minutes) + "min";
            } else if (minutes > 0) {
                retStr = (isNegative ? "-" : "") + minutes + "min";
            } else {
                retStr = (isNegative ? "-" : "") + seconds + "s";
            }
        } else {
            if (tmp > 0) {
                retStr = (isNegative ? "-" : "") + hours + ":" + df.format(minutes) + ":" + df.format(seconds);
            } else {
                retStr = (isNegative ? "-" : "") + minutes + ":" + df.format(seconds);
            }
        }
        return retStr;
    }

    /**
     * Returns a micro-size frame from the video, or null when none can be made or the SDK check
     * fails.
     */
    public static Bitmap createVideoThumbnail(String path) {
        Bitmap newBitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            if (bitmap != null)
                newBitmap = bitmap;
        }
        return newBitmap;
    }

    /**
     * Blocks on the network, so it must run off the main thread, where Android forbids network
     * access. Any IOException, or data that BitmapFactory cannot decode, yields null. The
     * connection is disconnected in finally on every path.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL Url = new URL(url);
            connection = (HttpURLConnection) Url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }
}
