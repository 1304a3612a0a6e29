// Stand-in for the AdMob SDK (not on Maven Central): only the members the app calls.
package com.google.android.gms.ads;

/** Told what became of an ad; the stand-in only ever calls onAdFailedToLoad. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
