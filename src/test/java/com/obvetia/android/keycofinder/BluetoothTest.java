package com.obvetia.android.keycofinder;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.service.BackgroundLocationService2;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.card.RegistrationSuccessCard;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;
import com.obvetia.android.keycofinder.ui.mini.ItemSettingMini;
import com.obvetia.android.keycofinder.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tracker service with one tracker of a signed-in account, played through Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private Application app;
    private String mac, key;
    private Tracker tracker;
    private CentralPageActivity main;
    private ProximityService service;
    private final List<MediaPlayer> players = new ArrayList<>();

    /** A signed-in account with the card "Keys"; the app started from its launcher restores it and shows it. */
    @Before
    public void signedInWithTracker() throws Exception {
        app = Phone.boot();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        mac = newMac();
        String email = "ble" + System.nanoTime() + "@example.com";
        key = Phone.signIn(email);
        Phone.rest("register_keycofinderdevice?devname=Keys&devtype=CARD&latitude=1&longitude=2&userkey=" + key
                + "&deveui=" + Utils.createDeviceui(mac), null);
        // the tracker's settings as the settings screen uploads them: out of range and into range alerts on (text, sound, vibration)
        Phone.rest("update_keycofindersettings", "{\"user_key\":\"" + key + "\",\"deveui\":\"" + Utils.createDeviceui(mac)
                + "\",\"out_into_range\":\"0011111111\"}");
        tracker = new Tracker(mac, "KEYCO_CARD");
        Activity sync = Phone.next(Phone.launcher(), SyncServerActivity.class);
        Phone.await("trackers restored", () -> shadowOf(sync).peekNextStartedActivity() != null);
        service = Phone.startProximityService(); // started by the main screen, with the restored tracker in the DB
        main = Phone.next(sync, CentralPageActivity.class);
    }

    private String status() {
        idleFor(100);
        ListView list = main.findViewById(R.id.listview_activity_main_page_id);
        return ((TextView) list.getChildAt(0).findViewById(R.id.txt_status_conn_disconn_main_page_adapter_id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    private boolean ringing() {
        for (MediaPlayer player : players) if (player.isPlaying()) return true;
        return false;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A MAC no other test used: the server keeps its trackers for the whole run. */
    private static String newMac() {
        return ("C0" + String.format("%010X", new Random().nextLong() & 0xFFFFFFFFFFL)).replaceAll("(..)(?!$)", "$1:");
    }

    @Test
    public void serviceConnectsTheTrackerAndGetsItReady() {
        assertEquals(app.getString(R.string.txt_disconnected), status());
        tracker.connect();
        assertEquals(app.getString(R.string.txt_connected), status());
        assertEquals("\u0002", tracker.writes().get(0)); // link-loss alert level HIGH
        assertEquals("1.0.8", Phone.prefs().getString(mac + "FIRMWARE_VERSION", null));
        assertEquals(90, Phone.prefs().getInt(mac + "BATTERY_LEVEL", -1));
    }

    @Test
    public void trackerButtonRingsThePhoneAndShowsThePhoneFinderNotificationFind0StopsIt() {
        tracker.connect();
        tracker.press();
        assertTrue(ringing());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(titles().contains(app.getString(R.string.txt_phone_finder_alert) + " Keys"));
        tracker.release();
        assertFalse(ringing());
    }

    @Test
    public void aRingingCallStopsThePhoneFinderAndKeepsItQuiet() {
        tracker.connect();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        tracker.press();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen turned on for the ringing phone
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Phone.idle();
        assertFalse(ringing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        tracker.press();
        assertFalse(ringing());
    }

    @Test
    public void linkLossAlertsAndSendsTheLastLocationAndTheReconnectShowsBackInRange() {
        tracker.connect();
        tracker.drop();
        idleFor(5000);
        assertEquals(app.getString(R.string.txt_disconnected), status());
        assertTrue(titles().toString(), titles().contains("Keys" + app.getString(R.string.txt_is_disconnected)));
        assertTrue(ringing() && vibrating());

        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(BackgroundLocationService2.class.getName()));
        assertNotNull("no location asked for", started);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Robolectric.buildService(BackgroundLocationService2.class, started).create().startCommand(0, 1);
        Phone.await("the last location on the server", () -> Phone.rest("get_keycofinderuserdevicelist?userkey=" + key, null)
                .optJSONArray("keycofinderdevicelist").optJSONObject(0).optDouble("latitude") == 37.5);

        tracker.reconnect();
        assertEquals(app.getString(R.string.txt_connected), status());
        assertTrue(titles().contains("Keys" + app.getString(R.string.txt_is_connected)));
        assertFalse(titles().contains("Keys" + app.getString(R.string.txt_is_disconnected)));
    }

    @Test
    public void silentModeShowsTheLinkLossWithoutSoundOrVibration() {
        Phone.prefs().edit().putBoolean("SILENT_MODE", true).commit(); // the drawer's silent mode switch
        tracker.connect();
        tracker.drop();
        idleFor(5000);
        assertTrue(titles().toString(), titles().contains("Keys" + app.getString(R.string.txt_is_disconnected)));
        assertFalse(ringing() || vibrating());
    }

    @Test
    public void deviceScreenRingsTheConnectedTrackerAndTheNextTapStopsIt() {
        DeviceMapActivity screen = Phone.deviceScreen(main, 0);
        Button ring = screen.findViewById(R.id.btn_ring_map_id);
        Phone.click(screen, R.id.btn_ring_map_id);
        assertTrue(tracker.writes().isEmpty()); // not connected: nothing to ring
        tracker.connect();
        int before = tracker.writes().size();
        Phone.click(screen, R.id.btn_ring_map_id);
        assertEquals(Arrays.asList("ALTIMEA\n", "ALERT1\n"), tracker.writes().subList(before, tracker.writes().size()));
        assertEquals(app.getString(R.string.txt_device_map_stop_ring), ring.getText().toString());
        Phone.click(screen, R.id.btn_ring_map_id);
        assertEquals(Arrays.asList("ALTIMEA\n", "ALERT0\n"), tracker.writes().subList(before + 2, tracker.writes().size()));
        assertEquals(app.getString(R.string.txt_device_map_ring), ring.getText().toString());
    }

    @Test
    public void settingsOfferACardTheCardFirmware() {
        tracker.connect();
        DeviceMapActivity screen = Phone.deviceScreen(main, 0);
        Phone.click(screen, R.id.btn_settings_map_id);
        ItemSettingMini settings = Phone.next(screen, ItemSettingMini.class);
        View offer = settings.findViewById(R.id.txt_fw_version_update_txt_id);
        Phone.await("update offer", () -> offer.getVisibility() == View.VISIBLE);
        offer.performClick();
        Intent update = shadowOf(settings).getNextStartedActivity();
        assertEquals("CARD", update.getStringExtra("DEVICE_TYPE"));
        assertEquals("keyco_card_1.0.9.zip", update.getStringExtra("FILE_NAME"));
    }

    @Test
    public void findOnTheRegistrationScreenRingsTheNewTrackerForTwoSeconds() {
        Tracker card = new Tracker(newMac(), "KEYCO_CARD");
        RegistrationSuccessCard success = Phone.launch(RegistrationSuccessCard.class, new Intent(app, RegistrationSuccessCard.class)
                .putExtra("MAC_ADDRESS", card.mac).putExtra("android.bluetooth.device.extra.NAME", "Wallet"));
        card.connect();
        Phone.click(success, R.id.find_device);
        assertEquals(Arrays.asList("\u0002", "ALTIMEA\n", "ALERT1\n"), card.writes());
        idleFor(2000);
        assertEquals(Arrays.asList("\u0002", "ALTIMEA\n", "ALERT1\n", "ALTIMEA\n", "ALERT0\n"), card.writes());
    }
}
