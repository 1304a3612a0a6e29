/*
 * Persists the player's settings in one private SharedPreferences file, with one getter and setter
 * per setting keyed by the string fields. Every setter writes through commit(), which finishes the
 * write before returning. Every getter supplies its own default, used until a value is first
 * saved.
 */
package com.lorbenor.play.music.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Unlike the other keys, this one is static, so other code can read it without an instance.
     */
    public static String showEqKey = "intShowEq";

    /**
     * Opened once in the constructor; every accessor shares it.
     */
    public SharedPreferences preferences;
    public String prefsName = "MySharedPreferences";
    public String colorKey = "saveColor";
    public String shuffleKey = "shuffleMedia";
    public String repeatKey = "repeatMedia";
    public String audioPlayKey = "audioPlay";
    public String presetKey = "posPreset";
    public String bassPositionKey = "postionBass";
    public String sleepTimeKey = "timeSleep";
    public String sleepEnabledKey = "enableSleep";
    public String playOnAppKey = "playonapp";
    public String adsUnitKey = "AdsUnit";
    public String admobEnableKey = "admobEnable";

    public AppPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        preferences = context.getSharedPreferences(prefsName, 0);
    }

    public void setColor(int color) {
        preferences.edit().putInt(colorKey, color).commit();
    }

    public int getColor() {
        // Returns this constant colour until setColor has stored one.
        return preferences.getInt(colorKey, 0xff5161bc);
    }

    public void setShuffle(boolean isShuffle) {
        preferences.edit().putBoolean(shuffleKey, isShuffle).commit();
    }

    public boolean isShuffle() {
        return preferences.getBoolean(shuffleKey, false);
    }

    public void setRepeat(int repeat) {
        preferences.edit().putInt(repeatKey, repeat).commit();
    }

    public int getRepeat() {
        // Defaults to 0 when nothing is saved; the meaning of each stored int is set by the
        // callers.
        int repeat = preferences.getInt(repeatKey, 0);
        return repeat;
    }

    public void setAudioPlay(long idAudio) {
        preferences.edit().putLong(audioPlayKey, idAudio).commit();
    }

    public long getAudioPlay() {
        // The default 0 is returned both before any track is saved and after a saved id of 0.
        return preferences.getLong(audioPlayKey, 0);
    }

    public int getBlackColor() {
        // The key is a fixed literal rather than a field, and there is no matching setter here, so
        // the default applies unless other code writes "colorBlack".
        return preferences.getInt("colorBlack", 0xff5a5a5a);
    }

    public void setPreset(int presetPos) {
        preferences.edit().putInt(presetKey, presetPos).commit();
    }

    public int getPreset() {
        // The default preset index is 1, not 0.
        return preferences.getInt(presetKey, 1);
    }

    public void setBassPosition(int position) {
        preferences.edit().putInt(bassPositionKey, position).commit();
    }

    public int getBassPosition() {
        // Bass position starts at 60 until the user changes it.
        return preferences.getInt(bassPositionKey, 60);
    }

    public void setShowEq(boolean isShowEq) {
        preferences.edit().putBoolean(showEqKey, isShowEq).commit();
    }

    public boolean isShowEq() {
        return preferences.getBoolean(showEqKey, false);
    }

    public void setSleepTime(int timeInMinute) {
        preferences.edit().putInt(sleepTimeKey, timeInMinute).commit();
    }

    public int getSleepTime() {
        // Sleep time is in minutes and defaults to 30; it is stored separately from the enabled
        // flag.
        return preferences.getInt(sleepTimeKey, 30);
    }

    public boolean isSleepEnabled() {
        return preferences.getBoolean(sleepEnabledKey, false);
    }

    public void setSleepEnabled(boolean isEnabled) {
        preferences.edit().putBoolean(sleepEnabledKey, isEnabled).commit();
    }

    public void setPlayOnApp(boolean playOnApp) {
        preferences.edit().putBoolean(playOnAppKey, playOnApp).commit();
    }

    public boolean isPlayOnApp() {
        // This flag defaults to true, while the other boolean settings here default to false.
        return preferences.getBoolean(playOnAppKey, true);
    }

    public String getAdsUnit() {
        String adsUnit = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        // The literal is the fallback, returned only while no value is stored under adsUnitKey.
        return preferences.getString(adsUnitKey, adsUnit);
    }

    public void setAdmobEnable(int enable) {
        preferences.edit().putInt(admobEnableKey, enable).commit();
    }

    public int getAdmobEnable() {
        // Stored as an int with default 2, not as a boolean.
        return preferences.getInt(admobEnableKey, 2);
    }

    public void setVersion(int version) {
        // The key is a literal, like "colorBlack", so setVersion and getVersion must keep the same
        // spelling.
        preferences.edit().putInt("intVersion", version).commit();
    }

    public int getVersion() {
        return preferences.getInt("intVersion", 0);
    }
}
