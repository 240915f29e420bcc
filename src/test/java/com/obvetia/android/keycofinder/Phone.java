package com.obvetia.android.keycofinder;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.stubserver.StubServer;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in the tests, as the phone would: the stand-in server the app is pointed at, starting the
 * screens and the tracker service the app asks for, media playback, and waiting for the app's background requests.
 */
public final class Phone {

    private static StubServer server;

    /** The stand-in server, one for the whole run; the app reads its address when DefaultConstants loads. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("keyco.server.url", server.baseUrl());
            System.setProperty("keyco.mail.url", server.mailUrl());
        }
        return server;
    }

    /** A phone with Bluetooth LE on, media that plays, and the app pointed at the stand-in server. */
    public static Application boot() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return app;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the tracker service as the system does when a screen starts and binds it; its binder is handed to binders. */
    public static ProximityService startProximityService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ProximityService> controller = Robolectric.buildService(ProximityService.class).create();
        ProximityService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximityService.class),
                service.onBind(new Intent(app, ProximityService.class)));
        // The service installs a crash handler that ends the process; a test run must not end with it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        idle();
        return service;
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that {@code from} asked for, as the system would, and checks its class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return launch(expected, intent);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account on the stand-in server, signed in on the phone as CreateAccount leaves it; gives its user key. */
    public static String signIn(String email) {
        try {
            String key = rest("register_keycofinderuserlogin?password=secret&email=" + email, null).getString("user_key");
            prefs().edit().putString("USER_KEY", key).putString("CURRENT_USER_EMAIL", email)
                    .putBoolean("IS_SIGN_IN", true).putString("PROVIDER", "LOCAL").commit();
            return key;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The manifest's launcher activity, started as the host starts it. */
    public static Activity launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A signed-in start: the launcher, the sync that restores the trackers, the tracker service, the main screen. */
    public static com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity signedInStart() {
        Activity sync = next(launcher(), com.obvetia.android.keycofinder.ui.SyncServerActivity.class);
        await("trackers restored", () -> shadowOf(sync).peekNextStartedActivity() != null);
        startProximityService(); // started by the main screen, with the restored trackers in the DB
        return next(sync, com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity.class);
    }

    /** The main screen's row tapped, as a user opens a tracker's device screen. */
    public static DeviceMapActivity deviceScreen(Activity main, int row) {
        ListView list = main.findViewById(R.id.listview_activity_main_page_id);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        return next(main, DeviceMapActivity.class);
    }

    /** Waits for the app's background work (server requests) until the condition holds, running the main looper. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** A call to the stand-in server as another phone or the test makes it: name?query, optional JSON body. */
    public static org.json.JSONObject rest(String call, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().baseUrl() + call).openConnection();
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new org.json.JSONObject(in.next());
            }
        } catch (Exception e) {
            throw new AssertionError(call, e);
        }
    }
}
