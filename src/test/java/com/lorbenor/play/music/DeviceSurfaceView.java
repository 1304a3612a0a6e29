package com.lorbenor.play.music;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device's video surface for the tests: a SurfaceView whose holder has a live surface at once. */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {

    /** False until a test makes the surface, as the system does before calling surfaceCreated. */
    static boolean made = true;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        // The surface getSurface returns while made is true.
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final Surface unmade = new Surface(new SurfaceTexture(0));

        {
            // Released at once, so it stands for a surface the system has not created yet.
            unmade.release();
        }

        @Override
        public Surface getSurface() {
            // Reads made on every call, so a test can switch the surface between calls.
            return made ? surface : unmade;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
