// Stand-in for the StartApp SDK (not on Maven Central): only the members the app calls.
package com.startapp.android.publish;

import android.content.Context;

/** An ad that is never ready: every load tells the listener that no ad came. */
public class StartAppAd implements Ad {

    public StartAppAd(Context context) {
    }

    public static void init(Context context, String developerId, String appId) {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
    }

    public void loadAd(AdEventListener listener) {
        // Fails at once, unlike StartApp's asynchronous network load.
        listener.onFailedToReceiveAd(this);
    }

    public boolean showAd() {
        return false;
    }

    public void onBackPressed() {
    }
}
