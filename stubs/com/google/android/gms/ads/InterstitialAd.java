// Stand-in for the AdMob SDK (not on Maven Central): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never has an ad to show: every load fails with "no fill", told to the listener. */
public class InterstitialAd {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener listener;
    private boolean loadFailed = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        if (loadFailed && listener != null) {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    /**
     * Fails at once, inside this call; AdMob reports load results asynchronously.
     */
    public void loadAd(AdRequest request) {
        loadFailed = true;
        if (listener != null) {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
