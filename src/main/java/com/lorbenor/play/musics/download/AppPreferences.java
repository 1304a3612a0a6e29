/*
 * Stores the app's settings and a few running counters in one private SharedPreferences file, with
 * a getter and setter pair for most values. Every setter opens a new editor and commits at once,
 * so a get made right after a set, on any instance, returns the new value. Getters return a fixed
 * default for a key that was never written. The playlist and favorite dialogs read a counter, use
 * it as an id, and then store it plus one.
 */
package com.lorbenor.play.musics.download;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Every instance opens the file with this name, so separate instances share all values.
     */
    public String prefsName = "s_perfer";
    public String shuffleKey = "shuffleMedia";
    public String repeatKey = "repeatMedia";
    public String audioPlayKey = "audioPlay";
    public String adsUnitKey = "AdsUnit";
    public String admobEnableKey = "admobEnable";
    public String saStatusKey = "saStatus";
    public String bgKey = "keyBG";
    public String enPlayKey = "enPlay";
    public String enablePlayKey = "enablePlay";
    public String presetPosKey = "posPreset";
    public String bassPositionKey = "postionBass";
    /**
     * Static, unlike the other keys, but isShowEq and setShowEq use it in the same way.
     */
    public static String showEqualizerKey = "intShowEq";
    public String sleepTimeKey = "timeSleep";
    public String enableSleepKey = "enableSleep";

    public SharedPreferences prefs;

    public AppPreferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void setPlaylistCount(int count) {
        // commit() writes synchronously before it returns, so a getPlaylistCount call right after
        // it sees the new count.
        prefs.edit().putInt("countPlaylistId", count).commit();
    }

    public int getPlaylistCount() {
        // Defaults to 1, so the first playlist created gets id 1 and the counter then becomes 2.
        return prefs.getInt("countPlaylistId", 1);
    }

    public void setBookmarkCount(int count) {
        prefs.edit().putInt("countBookmark", count).commit();
    }

    public int getBookmarkCount() {
        // Starts at 1 like the playlist counter; addToFavorites uses the value as the favorite id
        // and then stores it plus one.
        return prefs.getInt("countBookmark", 1);
    }

    public void setHistoryCount(int count) {
        prefs.edit().putInt("countHistory", count).commit();
    }

    public int getHistoryCount() {
        // Also returns 1 when the history counter was never set.
        return prefs.getInt("countHistory", 1);
    }

    public void setShuffle(boolean shuffle) {
        prefs.edit().putBoolean(shuffleKey, shuffle).commit();
    }

    public boolean isShuffle() {
        return prefs.getBoolean(shuffleKey, false);
    }

    public void setRepeat(int repeat) {
        prefs.edit().putInt(repeatKey, repeat).commit();
    }

    public int getRepeat() {
        // Repeat is stored as an int mode and reads as 0 when it was never set.
        return prefs.getInt(repeatKey, 0);
    }

    public void setSaStatus(int saStatus) {
        prefs.edit().putInt(saStatusKey, saStatus).commit();
    }

    public int getSaStatus() {
        return prefs.getInt(saStatusKey, 0);
    }

    public void setEnPlay(int enPlay) {
        prefs.edit().putInt(enPlayKey, enPlay).commit();
    }

    public int getEnPlay() {
        return prefs.getInt(enPlayKey, 0);
    }

    public void setEnablePlay(int enablePlay) {
        prefs.edit().putInt(enablePlayKey, enablePlay).commit();
    }

    public int getEnablePlay() {
        return prefs.getInt(enablePlayKey, 0);
    }

    public void setBg(int bg) {
        prefs.edit().putInt(bgKey, bg).commit();
    }

    public int getBg() {
        return prefs.getInt(bgKey, 0);
    }

    public void setAudioPlay(long current) {
        // Stored as a long; 0 is returned when nothing was saved.
        prefs.edit().putLong(audioPlayKey, current).commit();
    }

    public long getAudioPlay() {
        return prefs.getLong(audioPlayKey, 0);
    }

    public String getAdsUnit() {
        // No method here writes adsUnitKey; when that key is absent, the fixed default string is
        // returned.
        return prefs.getString(adsUnitKey, "YOUR_AD_UNIT_ID");
    }

    public void setAdmobEnable(int enable) {
        prefs.edit().putInt(admobEnableKey, enable).commit();
    }

    public int getAdmobEnable() {
        // Defaults to 2 rather than 0 when this flag was never set.
        return prefs.getInt(admobEnableKey, 2);
    }

    public void setVersion(int version) {
        prefs.edit().putInt("intVersion", version).commit();
    }

    public int getVersion() {
        return prefs.getInt("intVersion", 0);
    }

    public void setPresetPos(int pos) {
        prefs.edit().putInt(presetPosKey, pos).commit();
    }

    public int getPresetPos() {
        // Preset position reads as 1 until it is first set.
        return prefs.getInt(presetPosKey, 1);
    }

    public void setBassPosition(int position) {
        prefs.edit().putInt(bassPositionKey, position).commit();
    }

    /**
     * The default is 60.
     */
    public int getBassPosition() {
        return prefs.getInt(bassPositionKey, 60);
    }

    public void setShowEq(boolean isActive) {
        prefs.edit().putBoolean(showEqualizerKey, isActive).commit();
    }

    public boolean isShowEq() {
        return prefs.getBoolean(showEqualizerKey, false);
    }

    public void setSleepTime(int minutes) {
        prefs.edit().putInt(sleepTimeKey, minutes).commit();
    }

    public int getSleepTime() {
        // Sleep time is kept in minutes and reads as 30 when unset.
        return prefs.getInt(sleepTimeKey, 30);
    }

    public boolean isEnableSleep() {
        // Sleep is off by default; the minutes are stored under a separate key, so turning sleep
        // off keeps them.
        return prefs.getBoolean(enableSleepKey, false);
    }

    public void setEnableSleep(boolean enable) {
        prefs.edit().putBoolean(enableSleepKey, enable).commit();
    }
}
