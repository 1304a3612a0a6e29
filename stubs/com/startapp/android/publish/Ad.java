// Stand-in for the StartApp SDK (not on Maven Central): only the members the app calls.
package com.startapp.android.publish;

/** An ad as handed to an AdEventListener. */
public interface Ad {
}
