/*
 * Robolectric tests that drive the signed-in app through its navigation drawer and a tracker's
 * settings screen, checking the feedback mail, Wi-Fi safe zones and the firmware update. The
 * @Before method registers a fresh account and a Mini on the test server through Phone.rest,
 * writes the sign-in preferences and builds the simulated Tracker before starting the app, so each
 * test begins with central holding the main screen. Helpers set the phone's Wi-Fi connection
 * through the WifiManager shadow, count link-loss notifications after a simulated drop, and carry
 * the update from the settings screen into DfuActivity and its result back.
 */
package com.obvetia.android.keycofinder;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obvetia.android.keycofinder.dfu.DfuActivity;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.HelpAndFeedbackActivity;
import com.obvetia.android.keycofinder.ui.mini.ItemSettingMini;
import com.obvetia.android.keycofinder.ui.wifi.WifiZonesActivity;
import com.obvetia.android.keycofinder.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi safe zones, help and feedback, and the firmware update, from the drawer and the tracker's settings. */
@RunWith(RobolectricTestRunner.class)
public class SafeZoneFeedbackFirmwareTest {

    /**
     * Captured when the test object is built so restoreZone can put the default back after a test
     * changes it; the feedback test sets Berlin.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private Tracker tracker;
    private CentralPageActivity central;

    /** A signed-in account with the Mini "Keys"; the app started from its launcher restores it. */
    @Before
    public void signedInWithTracker() throws Exception {
        app = Phone.boot();
        // Random MAC with a fixed first octet: the low 40 bits of a random long become ten hex
        // digits, and the regex adds a colon after each pair but the last, e.g. 0x12AB34CD56 gives
        // "C8:12:AB:34:CD:56".
        String mac = ("C8" + String.format("%010X", new Random().nextLong() & 0xFFFFFFFFFFL)).replaceAll("(..)(?!$)", "$1:");
        // The nanoTime in the email keeps every run's account new on the server, so no earlier
        // registration clashes.
        String key = Phone.rest("register_keycofinderuserlogin?password=pw&email=t8" + System.nanoTime() + "@example.com", null)
                .getString("user_key");
        Phone.rest("register_keycofinderdevice?devname=Keys&devtype=MINI&latitude=1&longitude=2&userkey=" + key
                + "&deveui=" + Utils.createDeviceui(mac), null);
        // commit() writes synchronously, so the preferences are in place before signedInStart
        // reads them.
        Phone.prefs().edit().putString("USER_KEY", key).putString("CURRENT_USER_EMAIL", "ann@example.com")
                .putBoolean("IS_SIGN_IN", true).putString("PROVIDER", "LOCAL").commit();
        // The Tracker constructor accepts gatts the app already opened and intercepts later ones,
        // so the app's connection attempts during the start are answered.
        tracker = new Tracker(mac, "KEYCO_MINI");
        central = Phone.signedInStart();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Fires the drawer item by its menu id, runs the queued main-looper work, and returns the
     * screen of the given class that central started.
     */
    private <T extends Activity> T drawer(int item, Class<T> screen) {
        ((NavigationView) central.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Phone.idle();
        return Phone.next(central, screen);
    }

    /**
     * With a null ssid the WifiInfo is left with nothing set, which the zones screen treats as not
     * connected (asserted in theSameNetworkIsSavedOnce).
     */
    private static void joinWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Fills both fields and presses send; the screen validates them itself, so a bad value shows a
     * toast instead of a mail.
     */
    private static void feedback(HelpAndFeedbackActivity screen, String subject, String description) {
        ((EditText) screen.findViewById(R.id.edt_feedback_sub_id)).setText(subject);
        ((EditText) screen.findViewById(R.id.edt_feedback_desc_id)).setText(description);
        Phone.click(screen, R.id.img_btn_feedback_id);
    }

    @Test
    public void feedbackNeedsTwoCharactersEachAndIsMailed() {
        // The mail's sendto address asserted below is checked under this default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        HelpAndFeedbackActivity screen = drawer(R.id.nav_feedback, HelpAndFeedbackActivity.class);
        // Earlier tests may have left mail on the shared server, so the new mail is looked up at
        // index before.
        int before = Phone.server().mails().size();
        String required = screen.getString(R.string.error_field_required);
        // A one-character subject is rejected; "x" as description is rejected next, and "Ok"
        // passes, so two characters is the minimum for each.
        feedback(screen, "A", "It does not ring");
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        // Both failures show the same text, so clearing the toast makes the second assertion prove
        // a second toast appeared.
        ShadowToast.reset();
        feedback(screen, "Ringing", "x");
        assertEquals(required, ShadowToast.getTextOfLatestToast());

        feedback(screen, "Ok", "It does not ring");
        // The screen finishes once the mail is sent, which is what the wait watches for.
        Phone.await("feedback sent", screen::isFinishing);
        assertEquals(screen.getString(R.string.txt_mail_sent_sucessfully), ShadowToast.getTextOfLatestToast());
        List<String> mails = Phone.server().mails();
        assertEquals(before + 1, mails.size());
        String mail = mails.get(before);
        assertTrue(mail, mail.contains("subject: [Keycofinder Issue]:Ok\n"));
        assertTrue(mail, mail.contains("sendto: support@vendor-eu.example\n"));
        assertTrue(mail, mail.contains("It does not ring") && mail.contains("User_Email:ann@example.com"));
    }

    @Test
    public void theSameNetworkIsSavedOnce() {
        WifiZonesActivity zones = drawer(R.id.wifi_safe, WifiZonesActivity.class);
        ListView list = zones.findViewById(R.id.list_wifi_zones_id);
        // Not connected: the add button must refuse and leave the list empty.
        joinWifi(null, null);
        Phone.click(zones, R.id.btn_add_wifi_id);
        assertEquals(zones.getString(R.string.txt_wifi_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        joinWifi("Home", "a0:b1:c2:d3:e4:f5");
        Phone.click(zones, R.id.btn_add_wifi_id);
        assertEquals(1, list.getCount());
        assertEquals("Home", list.getItemAtPosition(0));
        // The already-saved toast is checked against a cleared toast, not the earlier one.
        ShadowToast.reset();
        Phone.click(zones, R.id.btn_add_wifi_id);
        assertEquals(zones.getString(R.string.txt_wifi_already_saved), ShadowToast.getTextOfLatestToast());
        // The same access point under a new name is the same place.
        joinWifi("Home 2", "a0:b1:c2:d3:e4:f5");
        ShadowToast.reset();
        Phone.click(zones, R.id.btn_add_wifi_id);
        assertEquals(zones.getString(R.string.txt_wifi_already_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }

    /** Link-loss notifications shown after the tracker goes out of range and the alert delay passes. */
    private int linkLossAlerts() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears older notifications so only this drop's alerts are counted.
        nm.cancelAll();
        tracker.drop();
        // Six seconds of main-looper time run any delayed alert work scheduled by the
        // disconnection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int n = 0;
        for (Notification x : shadowOf(nm).getAllNotifications()) {
            // The title is the device name with the disconnected text appended directly, e.g.
            // "Keys" plus that string.
            if (("Keys" + app.getString(R.string.txt_is_disconnected)).equals(x.extras.getString(Notification.EXTRA_TITLE))) n++;
        }
        // Reconnects before returning so the next call starts again from a connected tracker.
        tracker.reconnect();
        return n;
    }

    @Test
    public void savedNetworkSilencesLinkLossUntilRemoved() {
        // Connected first so a drop is an unexpected disconnection of a known link.
        tracker.connect();
        joinWifi("Home", "a0:b1:c2:d3:e4:f5");
        WifiZonesActivity zones = drawer(R.id.wifi_safe, WifiZonesActivity.class);
        Phone.click(zones, R.id.btn_add_wifi_id);
        // The current network is a saved zone, so dropping the tracker raises no alert.
        assertEquals(0, linkLossAlerts());

        Switch safeZone = zones.findViewById(R.id.swch_wifi_safezone_id);
        // Turning the switch off disables safe zones, so the same drop now alerts once; the second
        // click turns it back on.
        safeZone.performClick();
        assertEquals(1, linkLossAlerts());
        safeZone.performClick();

        ListView list = zones.findViewById(R.id.list_wifi_zones_id);
        // Tapping a saved row asks for confirmation; the positive button removes it, leaving no
        // zone, so the drop alerts again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(0, list.getCount());
        assertEquals(1, linkLossAlerts());
    }

    private ItemSettingMini settings() {
        // The first row of the main list is the only tracker, "Keys".
        DeviceMapActivity map = Phone.deviceScreen(central, 0);
        Phone.click(map, R.id.btn_settings_map_id);
        return Phone.next(map, ItemSettingMini.class);
    }

    /**
     * Waits for the update offer, taps it, and starts DfuActivity by hand from the captured
     * intent, since the shadow only records the request; setup() runs it through create, start and
     * resume.
     */
    private static ActivityController<DfuActivity> startUpdate(ItemSettingMini settings) {
        View offer = settings.findViewById(R.id.txt_fw_version_update_txt_id);
        Phone.await("update offer", () -> offer.getVisibility() == View.VISIBLE);
        offer.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DfuActivity> dfu = Robolectric.buildActivity(DfuActivity.class, intent).setup();
        Phone.idle();
        return dfu;
    }

    private static void finishUpdate(ItemSettingMini settings, DfuActivity dfu) {
        // The update screen's result code must equal REQUEST_DFU_UPDATE; it and the result intent
        // are then delivered back to the settings screen.
        assertEquals(ItemSettingMini.REQUEST_DFU_UPDATE, shadowOf(dfu).getResultCode());
        shadowOf(settings).receiveResult(new Intent(settings, DfuActivity.class), shadowOf(dfu).getResultCode(),
                shadowOf(dfu).getResultIntent());
        Phone.idle();
    }

    @Test
    public void olderFirmwareIsOfferedAndUpdated() throws Exception {
        // Set before connect so the firmware characteristic already holds "1.0.5" when the app
        // reads it.
        tracker.firmware("1.0.5");
        tracker.connect();
        ItemSettingMini settings = settings();
        TextView version = settings.findViewById(R.id.txt_fw_version_value_id);
        assertEquals("1.0.5", version.getText().toString());

        // Leaving the update screen early is a failed update.
        ActivityController<DfuActivity> left = startUpdate(settings);
        left.get().onBackPressed();
        finishUpdate(settings, left.get());
        // The abandoned screen is taken down so only the second update screen stays active.
        left.pause().stop().destroy();
        // After the failed attempt the stored version is still the old one.
        assertEquals("1.0.5", Phone.prefs().getString(tracker.mac + "FIRMWARE_VERSION", null));

        DfuActivity dfu = startUpdate(settings).get();
        TextView status = dfu.findViewById(R.id.txt_dfu_status_id);
        // Once the status reads uploading, three more seconds of looper time let the upload finish
        // and the screen close with DFU_RESULT 1.
        Phone.await("download", () -> status.getText().toString().equals(dfu.getString(R.string.txt_dfu_uploading)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(dfu.isFinishing());
        assertEquals(1, shadowOf(dfu).getResultIntent().getIntExtra("DFU_RESULT", 0));
        byte[] file = Files.readAllBytes(new File(dfu.getFilesDir(), "keyco_mini_1.0.9.zip").toPath());
        // ISO-8859-1 maps each byte to one char, so the file's text header can be checked whatever
        // bytes follow it.
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).startsWith("KEYCO MINI FIRMWARE 1.0.9\n"));
        finishUpdate(settings, dfu);
        // Only after the result is delivered do the stored version, the shown version and the
        // hidden offer reflect 1.0.9.
        assertEquals("1.0.9", Phone.prefs().getString(tracker.mac + "FIRMWARE_VERSION", null));
        assertEquals("1.0.9", version.getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.txt_fw_version_update_txt_id).getVisibility());
    }
}
