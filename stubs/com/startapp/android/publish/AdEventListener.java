// Stand-in for the StartApp SDK (not on Maven Central): only the members the app calls.
package com.startapp.android.publish;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
