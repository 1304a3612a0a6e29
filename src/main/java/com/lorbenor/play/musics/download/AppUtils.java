/*
 * Groups static helpers that share no state: a network check and a blocking image download, text
 * formatting for counts and times, intents that hand work to other apps or to the playback
 * receiver, an About dialog built in code, and a lookup of cached track files on external storage.
 * The helpers that open connections block the calling thread. The helpers that start activities or
 * show dialogs need a Context that can do that.
 */
package com.lorbenor.play.musics.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.object.LorbenorTrackObject;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AppUtils {
    /**
     * Returns true as soon as any network listed by ConnectivityManager is in the CONNECTED state.
     * A missing service or a null array leaves the result false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netArray = connectivityManager.getAllNetworkInfo();
            if (netArray != null) {
                for (int i = 0; i < netArray.length; i++) {
                    if (netArray[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }
        return isConnected;
    }

    /**
     * Blocks while it connects and reads, so it cannot run on the main thread. Any exception,
     * including a malformed URL, returns the bundled default disc image instead. A body that is
     * not an image makes decodeStream return null without throwing, so null can come back.
     */
    public static Bitmap downloadBitmap(Context context, String url) {
        Bitmap bitmap = null;
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL imageUrl = new java.net.URL(url);
            conn = (java.net.HttpURLConnection) imageUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            java.io.InputStream stream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception ex) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_disc);
        } finally {
            if (conn != null) {
                // Disconnect runs on both success and failure, so the connection is released
                // either way.
                conn.disconnect();
            }
        }
        return bitmap;
    }

    public static String formatCount(long count) {
        // Groups digits in threes with no decimals; for example, 1234567 becomes 1,234,567 where
        // the default locale uses commas.
        DecimalFormat df = new DecimalFormat("#,###,##0");
        return df.format(count);
    }

    public static void sendPlayBroadcast(Context context, int position, ArrayList<LorbenorTrackObject> q) {
        // The receiver of this action gets the tapped index and the whole queue; the tracks travel
        // as Parcelable extras.
        Intent intent = new Intent("a.intent.item.clickplay");
        intent.putExtra("position", position);
        intent.putParcelableArrayListExtra("trackLists", q);
        context.sendBroadcast(intent);
    }

    /**
     * Turns milliseconds into [h:]mm:ss. Hours appear only when nonzero and are not padded.
     * Example: 3725000 ms is 1 hour, with a 125000 ms remainder giving 2 minutes and 5 seconds, so
     * it prints 1:02:05; 65000 ms prints 01:05.
     */
    public static String formatDuration(long duration) {
        int hrs = (int) (duration / (1000 * 60 * 60));
        // The remainder is below one hour before the cast, so it fits in an int.
        int min = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int secs = (int) (duration % (1000 * 60 * 60) % (1000 * 60) / 1000);
        String res = "";
        if (hrs > 0)
            res += hrs + ":";

        // Minutes are zero-padded to two digits even when there are no hours, so 5 minutes shows
        // as 05.
        if (min < 10)
            res += "0" + min;
        else
            res += min + "";
        res += ":";

        if (secs < 10)
            res += "0" + secs;
        else
            res += secs + "";

        return res;
    }

    public static void openWebsite(Context context) {
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://app.toneshub.com/?cid=YOUR_CLIENT_ID&artist=Artist+Name&song=Song+Title"));
        // Opens the fixed page with whatever app handles ACTION_VIEW for it.
        context.startActivity(browserIntent);
    }

    public static void shareApp(Context context) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // Shares a store link built from this app's package name as plain text, through the system
        // chooser.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                + context.getPackageName());
        sharingIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sharingIntent, "Choose..."));
    }

    public static void rateApp(Context context) {
        // Opens the store listing for this package in whatever app handles that link.
        String urlApp = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlApp)));
    }

    public static void showAboutDialog(Context context) {
        // Reads the installed package's versionName so the dialog can show it.
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = info.versionName;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("About");
        builder.setCancelable(true);

        // The dialog view is built in code: a one-pixel white divider on top, then a padded column
        // with the app name and the version.
        LinearLayout dialoglayout = new LinearLayout(context);
        dialoglayout.setOrientation(LinearLayout.VERTICAL);

        View divider = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sets the height to 1 pixel after construction, replacing WRAP_CONTENT, so the divider is
        // a thin line.
        params.height = 1;
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.WHITE);
        dialoglayout.addView(divider);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(30, 50, 40, 30);

        TextView textMenu = new TextView(context);
        textMenu.setText("Name : " + context.getResources().getString(R.string.app_name));
        textMenu.setTextColor(Color.BLACK);
        textMenu.setTextSize(20);
        contentLayout.addView(textMenu);

        TextView appVersion = new TextView(context);
        appVersion.setText("Version code : " + versionName);
        appVersion.setTextColor(Color.GRAY);
        appVersion.setTextSize(18);
        contentLayout.addView(appVersion);

        dialoglayout.addView(contentLayout);
        builder.setView(dialoglayout);
        // A null listener means Ok just closes the dialog.
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    public static String resizeArtworkUrl(String url) {
        // String.replace swaps every occurrence of large.jpg for t500x500.jpg; for example,
        // abc-large.jpg becomes abc-t500x500.jpg. URLs without it come back unchanged.
        if (url.contains("large.jpg")) {
            return url.replace("large.jpg", "t500x500.jpg");
        }
        return url;
    }

    public static void deleteFile(String path) {
        // Does nothing when the path does not exist, and ignores the result of delete().
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Looks for <id>.mp3 in the SCached folder on external storage and updates the track to match:
     * status 3 and the file path when the file is found, status 0 and an empty path when it is
     * not. Callers get both the returned flag and the changed track.
     */
    public static boolean checkCachedTrack(LorbenorTrackObject data) {
        boolean exists = true;
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/SCached/");
        String path = dir.getAbsolutePath() + "/" + data.getId() + ".mp3";
        File song = new File(path);
        if (song.exists()) {
            data.setStatus(3);
            data.setPath(path);
        } else {
            data.setStatus(0);
            data.setPath("");
            exists = false;
        }
        return exists;
    }

    /**
     * Decodes Base64 text as UTF-8. Any decode error is printed and returns an empty string
     * instead of throwing.
     */
    public static String decodeBase64(String value) {
        String result = "";
        try {
            byte[] varBytes = Base64.decode(value, Base64.DEFAULT);
            result = new String(varBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
