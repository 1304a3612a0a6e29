// Stand-in for the AdMob SDK (not on Maven Central): only the members the app calls.
package com.google.android.gms.ads;

/** An ad request; the stand-in keeps nothing of it. */
public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private AdRequest() {
    }

    public static class Builder {

        /**
         * The id is ignored here; AdMob would serve test ads to that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
