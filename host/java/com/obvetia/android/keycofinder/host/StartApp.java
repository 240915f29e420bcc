/*
 * Runs the app once on the host JVM. main starts a StubServer and publishes its two URLs as system
 * properties, then runs the Launcher class through JUnit so that Robolectric builds the app's
 * launcher activity. Launcher prints each visible text on that first screen and draws the window
 * into a PNG file. The server is stopped either way, and the exit code is 0 only when Launcher
 * finished without a failure.
 */
package com.obvetia.android.keycofinder.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetia.android.keycofinder.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, like tapping its icon: starts the stand-in server, points the app at it,
 * starts the manifest's launcher activity under Robolectric, prints the texts on screen and saves a screenshot
 * (target/screenshot.png). Not a test.
 */
public class StartApp {

    public static void main(String[] args) {
        // The first argument, when given, is the port; without one, 0 is passed to
        // StubServer.start. A non-numeric argument throws before anything starts.
        StubServer server = StubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // Set before runClasses so the app code running later in the same JVM finds both
        // properties.
        System.setProperty("keyco.server.url", server.baseUrl());
        System.setProperty("keyco.mail.url", server.mailUrl());
        System.out.println("Stand-in server: " + server.baseUrl() + " , mail: " + server.mailUrl());
        // Runs Launcher.start synchronously; failures are collected in the Result instead of
        // thrown.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launcher {
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // Asks the package manager for the manifest's launcher intent, the one a home screen
            // would fire; its component names the activity class to build.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible.
            // Idling the main looper then runs whatever those steps posted, so the screen has
            // settled before it is read.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + type.getName());
            printTexts(root);
            // The bitmap takes the decor view's laid-out size, and the whole window is drawn into
            // it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The keyco.screenshot property overrides the output path; parent folders are created
            // first.
            File file = new File(System.getProperty("keyco.screenshot", "target/screenshot.png"));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // A view with no visible area on screen is skipped together with all of its children,
            // because the recursion stops here.
            if (!view.getGlobalVisibleRect(new Rect())) return;
            // Buttons and edit fields are TextViews too, so their text is printed as well; empty
            // texts are left out. Output follows depth-first child order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
