/*
 * Pushes are fed to MyNotificationExtenderService as the push library would deliver them, and the
 * results are read back from the shadow NotificationManager. Setup registers an account and two
 * trackers over REST, then runs the signed-in start so the app syncs both from the server. push
 * builds one payload per call. tap launches ActionOnNotiActivity with the Intent a notification's
 * PendingIntent wraps, and Phone.next follows whatever screen that activity starts. The fields
 * app, eui and carKeys are set in setup and read by every test.
 */
package com.obvetia.android.keycofinder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obvetia.android.keycofinder.service.MyNotificationExtenderService;
import com.obvetia.android.keycofinder.ui.ActionOnNotiActivity;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.PushNotiMapActivity;
import com.obvetia.android.keycofinder.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the push service to a signed-in user with two trackers, and the user's taps on them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set by Phone.boot in setup; used for system services, string resources and shadow queries.
     */
    private Application app;
    /**
     * EUIs of the two trackers registered in setup; pushes name a tracker by these, so they must
     * equal what the server holds for this account.
     */
    private String eui, carKeys;

    /** A signed-in account with the trackers "Keys" and "Car keys" on the server; the app started from its launcher restores it. */
    @Before
    public void signedInWithTracker() throws Exception {
        app = Phone.boot();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // nextInt(0x1000000) gives 0 to 0xFFFFFF, so %06X always yields six hex digits, e.g.
        // 0x00A1B2 becomes "AA:BB:CC:00:A1:B2"; the random part gives each run a different
        // address.
        eui = Utils.createDeviceui(String.format("AA:BB:CC:%06X", new Random().nextInt(0x1000000)));
        // nanoTime makes the address unique, so each test gets its own account.
        String email = "push" + System.nanoTime() + "@example.com";
        String key = Phone.signIn(email);
        Phone.rest("register_keycofinderdevice?devname=Keys&devtype=MINI&latitude=1&longitude=2&userkey=" + key + "&deveui=" + eui, null);
        carKeys = Utils.createDeviceui(String.format("AA:BB:CD:%06X", new Random().nextInt(0x1000000)));
        // The query string is built by hand, so the space in the name is sent as %20.
        Phone.rest("register_keycofinderdevice?devname=Car%20keys&devtype=CARD&latitude=1&longitude=2&userkey=" + key + "&deveui=" + carKeys, null);
        // The start syncs trackers from the server, so both registrations must come before it.
        Phone.signedInStart();
    }

    /**
     * The type goes into notificationtype and the tracker is picked by deveui; latitude varies
     * while longitude stays 127.0. Values are spliced into the JSON unescaped, so they must not
     * contain quotes.
     */
    private void push(String type, String deveui, String latitude) {
        Intent push = new Intent("com.onesignal.NotificationExtender").setClass(app, MyNotificationExtenderService.class)
                .putExtra("payload", "{\"title\":\"Keyco\",\"body\":\"news\",\"additionalData\":{\"notificationtype\":\"" + type
                        + "\",\"deveui\":\"" + deveui + "\",\"latitude\":\"" + latitude + "\",\"longitude\":\"127.0\"}}");
        // startCommand runs onStartCommand with the push intent; the idle after it runs
        // main-looper work the service posted, so notifications exist before any assertion.
        Robolectric.buildService(MyNotificationExtenderService.class, push).create().startCommand(0, 1);
        Phone.idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fails unless exactly one notification is showing.
     */
    private Notification onlyNotification() {
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The system starting what a notification's PendingIntent holds. */
    private ActionOnNotiActivity tap(PendingIntent pendingIntent) {
        // Whatever the PendingIntent names, the saved Intent is launched as ActionOnNotiActivity,
        // the screen these notifications are expected to open.
        return Phone.launch(ActionOnNotiActivity.class, shadowOf(pendingIntent).getSavedIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void lostFoundPushTappedShowsTheTrackerAndWhereItWasSeen() {
        // Two reports for the same tracker; only the second one's latitude, 37.5, should reach the
        // map.
        push("LOST_FOUND_DEVICE", eui, "12.25");
        push("LOST_FOUND_DEVICE", eui, "37.5");
        Notification shown = onlyNotification(); // the newer report replaces the older one
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("\"Keys\""));

        ActionOnNotiActivity tap = tap(shown.contentIntent);
        PushNotiMapActivity map = Phone.next(tap, PushNotiMapActivity.class);
        assertEquals("Keys", text(map, R.id.txt_device_name_push_map_id));
        // Latitude 37.5 and longitude 127.0 from the newer push, printed with six decimals each.
        assertEquals("37.500000, 127.000000", text(map, R.id.txt_location_push_map_id));
        // Longer than the bare label, so a time was appended to it.
        assertTrue(text(map, R.id.txt_last_seen_push_map_id).length() > app.getString(R.string.txt_last_seen).length());
        // Tapping finishes the notification screen and removes the notification.
        assertTrue(tap.isFinishing());
        assertEquals(0, notifications().size());
    }

    /** The shown request to register the named tracker, or null. */
    private Notification asked(String name) {
        // Matching the quoted name at the end keeps "Keys" from matching "Car keys": that text
        // ends in keys plus a quote but has no quote before the capital K.
        for (Notification n : notifications().getAllNotifications()) {
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("\"" + name + "\"")) return n;
        }
        return null;
    }

    @Test
    public void registerPushesForTwoTrackersEachAllowOrRejectActsOnItsOwn() {
        push("ANOTHER_USER_TRYING_TO_REGISTER", eui, "37.5");
        push("ANOTHER_USER_TRYING_TO_REGISTER", carKeys, "37.5");
        assertEquals(2, notifications().size());
        Notification keys = asked("Keys");
        // A register request is ongoing, so the user cannot swipe it away.
        assertTrue((keys.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Action 0 is Reject and action 1 is Allow; the tap steps below rely on this order.
        assertEquals(app.getString(R.string.txt_reject), keys.actions[0].title.toString());
        assertEquals(app.getString(R.string.txt_allow), keys.actions[1].title.toString());

        // Allow on the Car keys request opens that tracker's device screen.
        DeviceMapActivity device = Phone.next(tap(asked("Car keys").actions[1].actionIntent), DeviceMapActivity.class);
        assertEquals("Car keys", text(device, R.id.txt_device_name_map_id));
        // Only the Car keys request goes; the Keys request stays until its own action is tapped.
        assertNull(asked("Car keys"));

        ActionOnNotiActivity reject = tap(keys.actions[0].actionIntent);
        assertTrue(reject.isFinishing());
        // Reject starts no screen and leaves no notification behind.
        assertNull(shadowOf(reject).getNextStartedActivity());
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushForATrackerTheUserDoesNotHaveShowsNothing() {
        // An EUI this account never registered.
        push("LOST_FOUND_DEVICE", "D025112233445566", "37.5");
        assertEquals(0, notifications().size());
        // Nothing may be started from the application either.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
