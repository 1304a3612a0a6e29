/*
 * Walks the app's start-up on Robolectric. It first binds each service the manifest declares, then
 * opens the launch activity and follows each activity that finishes to the one it started, and
 * finally renders the screen it lands on to a PNG. Services are registered first, so any screen
 * that binds during setup gets a binder. Each screen has up to about five seconds to finish before
 * it counts as the landing screen.
 */
package com.lorbenor.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher does, on Robolectric: the manifest's MAIN/LAUNCHER
 * activity, then each screen it opens, until one stays; reports that screen's activity and draws
 * it to target/screen.png. Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system runs the app's services for whoever binds to them.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // The manifest gives only a class name, so the class is loaded by reflection; the
            // unchecked cast is what the method's SuppressWarnings covers.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            Intent bind = new Intent(app, type);
            // Each service is created once here, and its single onBind result is what later
            // bindService calls for this intent receive.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                    Robolectric.buildService(type).create().get().onBind(bind));
        }
        // If the package has no MAIN/LAUNCHER activity, next is null, the loop never runs, and
        // screen stays null when the drawing below reads its window.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                    .setup().get();
            // Sleeping gives background threads time to post work, and idling the main looper runs
            // it. That is 200 rounds of 25 ms, about five seconds per screen, and the loop stops
            // early once the screen finishes.
            for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A finished screen hands over to the activity it started; a finished screen that
            // started nothing, or a screen still alive, ends the walk.
            next = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }
        // Real pixels come out of draw only because the class runs in NATIVE graphics mode.
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist, as it does
        // under a Maven build; quality 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Landed on " + screen.getClass().getName() + ", drawn to target/screen.png");
    }
}
