/*
 * Robolectric drives the whole add-tracker flow, from the device-type list through pairing,
 * scanning, connecting, icon and name, and checks the results on screen, in shared preferences and
 * on the server. Each test boots the phone and keeps the started ProximityService, so link() can
 * ask its binder whether a tracker is connected. The helpers chain: deviceTypes opens the list;
 * toScan picks a type and passes the pairing screen; scanFor advertises trackers during the scan
 * window and then runs the looper; addTracker continues to the name screen and waits for the
 * server's answer. A boolean picks between the mini and card class of each screen.
 */
package com.obvetia.android.keycofinder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.ui.SelectAnIcon;
import com.obvetia.android.keycofinder.ui.card.NameKeycoCard;
import com.obvetia.android.keycofinder.ui.card.PairKeycoCard;
import com.obvetia.android.keycofinder.ui.card.RegistrationSuccessCard;
import com.obvetia.android.keycofinder.ui.card.ScanDeviceCard;
import com.obvetia.android.keycofinder.ui.card.SelectIconCard;
import com.obvetia.android.keycofinder.ui.mini.NameKeycoMini;
import com.obvetia.android.keycofinder.ui.mini.PairKeycoMini;
import com.obvetia.android.keycofinder.ui.mini.RegistrationSuccessMini;
import com.obvetia.android.keycofinder.ui.mini.ScanDeviceMini;
import com.obvetia.android.keycofinder.ui.mini.SelectIconMini;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a tracker: the device-type list, then pair, scan, connect, icon, name, register. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTrackerTest {

    /**
     * Counts signIn calls; the count goes into each e-mail so accounts never clash.
     */
    private static int accounts;
    /**
     * Started in setUp; link() reads its binder.
     */
    private ProximityService service;
    /**
     * Captured when the test instance is built and restored in tearDown, since one test switches
     * to Locale.KOREA and would otherwise leak it into later tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        Phone.boot();
        // Started before any screen so that screens binding to the tracker service find it.
        service = Phone.startProximityService();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void addMiniAndCard_registeredWithIconsAndListedOnMainScreen() throws Exception {
        String key = signIn();
        // The first flow is a mini, started from the list as after sign-in.
        Activity name = addTracker(deviceTypes(), true, "C0:FF:EE:00:06:01", "Keys");
        CentralPageActivity main = Phone.next(name, CentralPageActivity.class);
        // Called directly with the add-new item, as a drawer tap would be.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_add_new_keycofinder));
        // The second flow is a card, started from the list the main screen opened.
        name = addTracker(Phone.next(main, ObvetiaDeviceList.class), false, "C0:FF:EE:00:06:02", "Bag & Co");
        main = Phone.next(name, CentralPageActivity.class);

        ListView rows = main.findViewById(R.id.listview_activity_main_page_id);
        assertEquals(2, rows.getAdapter().getCount());
        JSONArray onServer = call("get_keycofinderuserdevicelist?userkey=" + key).getJSONArray("keycofinderdevicelist");
        assertEquals(2, onServer.length());
        String[][] expected = {{"C0:FF:EE:00:06:01", "Keys", "MINI"}, {"C0:FF:EE:00:06:02", "Bag & Co", "CARD"}};
        for (int i = 0; i < 2; i++) {
            JSONObject t = onServer.getJSONObject(i);
            // The server's EUI is "D025" followed by the MAC without colons, e.g.
            // C0:FF:EE:00:06:01 gives D025C0FFEE000601.
            assertEquals("D025" + expected[i][0].replace(":", ""), t.getString("device_eui"));
            assertEquals(expected[i][1], t.getString("device_name"));
            assertEquals(expected[i][2], t.getString("device_type"));
            // Each icon is stored under the MAC followed by ICON_TYPE_COLOR_BASE64; it must be
            // non-empty and match the server's base64 copy.
            String icon = Phone.prefs().getString(expected[i][0] + "ICON_TYPE_COLOR_BASE64", null);
            assertTrue(icon != null && !icon.isEmpty());
            assertEquals(icon, t.getString("base64"));
            // Rows follow registration order, so row i shows the i-th expected name.
            assertEquals(expected[i][1], ((TextView) rows.getAdapter().getView(i, null, rows)
                    .findViewById(R.id.txt_devicename_main_page_adapter_id)).getText().toString());
        }
    }

    @Test
    public void secondAccountAddingTheSameTracker_getsTheConflictDialog() throws Exception {
        String first = signIn();
        // By the rule above this EUI belongs to MAC C0:FF:EE:00:06:03, which the second account
        // then tries to add.
        call("register_keycofinderdevice?userkey=" + first + "&deveui=D025C0FFEE000603&devname=Mine&devtype=MINI");
        String second = signIn();
        Activity name = addTracker(deviceTypes(), true, "C0:FF:EE:00:06:03", "Mine too");

        Dialog conflict = ShadowDialog.getLatestDialog();
        // startsWith allows for more text after the conflict message.
        assertTrue(message(conflict).startsWith(name.getString(R.string.crowd_device_registration_confict)));
        // Confirming goes back to the list and leaves nothing behind: no server entry for the
        // second account, no stored icon and no open link.
        conflict.findViewById(R.id.btn_alert_yes).performClick();
        Phone.next(name, ObvetiaDeviceList.class);
        assertEquals(0, call("get_keycofinderuserdevicelist?userkey=" + second).getJSONArray("keycofinderdevicelist").length());
        assertFalse(Phone.prefs().contains("C0:FF:EE:00:06:03ICON_TYPE_COLOR_BASE64"));
        assertFalse(link().isConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:06:03")));
    }

    @Test
    public void findTappedBeforeTheServiceIsBound_isIgnored() {
        Tracker card = new Tracker("C0:FF:EE:00:06:08", "KEYCO_CARD");
        // Only created, never started, so the tracker service has not been bound when Find is
        // tapped.
        Activity found = Robolectric.buildActivity(RegistrationSuccessCard.class,
                new Intent().putExtra("MAC_ADDRESS", card.mac)).create().get();
        found.findViewById(R.id.find_device).performClick();
        Phone.idle();
        // The early tap must not stop a later connection from working.
        card.connect();
        assertTrue(link().isConnected(card.device));
    }

    @Test
    public void scanFindingNothing_offersRescan_weakOrOtherTrackersIgnored() throws Exception {
        signIn();
        Activity scan = toScan(deviceTypes(), true);
        // An empty scan window ends with the rescan question.
        scanFor(scan);
        Dialog rescan = ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.txt_do_you_want_to_scan_again), message(rescan));
        rescan.findViewById(R.id.btn_alert_yes).performClick();
        // Scanning for a mini, the mini at -70 and the card at -40 must both be passed over: no
        // screen starts, but a new dialog shows, and No on it goes back to the mini pairing
        // screen.
        scanFor(scan, new Tracker("C0:FF:EE:00:06:04", "KEYCO_MINI"), -70, new Tracker("C0:FF:EE:00:06:05", "KEYCO_CARD"), -40);
        assertTrue(ShadowDialog.getLatestDialog() != rescan && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(scan).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_no).performClick();
        assertEquals(PairKeycoMini.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanChoosesTheStrongestAboveLimit_andBackScansAfresh() throws Exception {
        signIn();
        ActivityController<ScanDeviceMini> scan = Robolectric.buildActivity(ScanDeviceMini.class).setup();
        // Built and set up directly, then paused and resumed within the scan window.
        scan.pause().resume(); // within the scan's five seconds: one decision still
        // Chosen by signal, not by name: 06:07 at -50 beats 06:06 at -60 even though only 06:06 is
        // named KEYCO_MINI.
        scanFor(scan.get(), new Tracker("C0:FF:EE:00:06:06", "KEYCO_MINI"), -60, new Tracker("C0:FF:EE:00:06:07", "tkr"), -50);
        Activity found = Phone.next(scan.get(), RegistrationSuccessMini.class);
        assertEquals("C0:FF:EE:00:06:07", found.getIntent().getStringExtra("MAC_ADDRESS"));
        // Returning starts a fresh scan; with no new adverts it finds nothing and asks to rescan,
        // so the earlier find is not reused.
        scan.pause().resume();
        scanFor(scan.get());
        assertEquals(null, shadowOf(scan.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pairingScreenBackFromScan_playsOneAnimation() {
        ShadowChoreographer.setPaused(true); // the animations move only as the looper's clock does
        ActivityController<PairKeycoMini> pair = Robolectric.buildActivity(PairKeycoMini.class).setup();
        // With the choreographer paused, idleFor moves the clock: 1 s shown, 1 s covered, then 3 s
        // after return, inside the 4 s press slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pair.pause().stop(); // Next: the scan screen covers it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pair.restart().start().resume(); // back: the press pair slides for 4 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, pair.get().findViewById(R.id.img_mini_press_left).getVisibility());
        // The near images are still hidden, so only one animation has run.
        assertEquals(View.GONE, pair.get().findViewById(R.id.img_mini_near_left).getVisibility());
    }

    @Test
    public void cardScanLeftAfterFindingACard_decidesNothingWhilePaused_andScansAfreshOnReturn() throws Exception {
        ActivityController<ScanDeviceCard> scan = Robolectric.buildActivity(ScanDeviceCard.class).setup();
        // A card advertises at -50 before the scan screen is paused.
        new Tracker("C0:FF:EE:00:06:09", "KEYCO_CARD").advertise(-50);
        scan.pause();
        // While paused the window passes with no screen and no dialog.
        scanFor(scan.get());
        assertEquals(null, shadowOf(scan.get()).getNextStartedActivity());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // After resuming, the old advert does not count; the fresh scan ends in a dialog.
        scan.resume();
        scanFor(scan.get());
        assertEquals(null, shadowOf(scan.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pairingAnimation_stopsWithTheScreen_andOneChainRunsAfterReturn() {
        ShadowChoreographer.setPaused(true); // frames only as the clock is moved, so idling ends beside the endless chain
        ActivityController<PairKeycoCard> pair = Robolectric.buildActivity(PairKeycoCard.class).setup();
        View press = pair.get().findViewById(R.id.img_card_press_left);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pair.pause().stop();
        // Position captured once the screen is stopped; a second later it must not have moved at
        // all (delta 0).
        float x = press.getTranslationX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(x, press.getTranslationX(), 0f);
        pair.start().resume();
        // a first chain still running would end its press pass meanwhile and show the near cards
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.VISIBLE, press.getVisibility());
        // Stopped again so the chain does not keep running after the test.
        pair.pause().stop();
    }

    @Test
    public void iconPicker_swipesThroughFourCategoriesAndTapPicks() {
        SelectAnIcon picker = Phone.launch(SelectAnIcon.class, new Intent());
        GridView grid = picker.findViewById(R.id.grid);
        String seen = "";
        // from is 320 minus to: to 20 swipes left from 300, and to 300 swipes right from 20; that
        // makes four left swipes then one right.
        for (float to : new float[]{20, 20, 20, 20, 300}) {
            long t = SystemClock.uptimeMillis();
            float from = 320 - to;
            // Down, a midpoint move, then up, 20 ms apart at the same y.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
            Phone.idle();
            // The title is read from the whole window and recorded with that category's cell
            // count.
            seen += text(picker.getWindow().getDecorView(), R.id.txt_item_title_id) + grid.getAdapter().getCount() + " ";
        }
        // The four left swipes go Electronics 7, Vehicles 5, Pets 2, Accessories 8, and the right
        // swipe returns to Pets 2.
        assertEquals("Electronics7 Vehicles5 Pets2 Accessories8 Pets2 ", seen);
        // The second cell is tapped at its centre with down and up 50 ms apart and no movement.
        View cell = grid.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of clock lets the delayed pick finish the picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(picker.isFinishing());
        assertNotNull(shadowOf(picker).getResultIntent().getStringExtra("SELECTANICON_ICON_ID"));
    }

    @Test
    public void deviceTypeList_drawerSwitchesPromptsAndBack() throws Exception {
        signIn();
        ObvetiaDeviceList list = deviceTypes();
        View header = ((NavigationView) list.findViewById(R.id.nav_view_solumdevicelist)).getHeaderView(0);
        // The drawer header shows the signed-in e-mail and a count of zero trackers.
        assertEquals(Phone.prefs().getString("CURRENT_USER_EMAIL", null), text(header, R.id.txt_username_id));
        assertEquals("You have 0 device(s)", text(header, R.id.txt_numberofdevice_connected_id));
        // Opening the list asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // A denial shows the limited-functionality dialog.
        list.onRequestPermissionsResult(ObvetiaDeviceList.PERMISSION_REQUEST_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.txt_functionality_limited_msg), message(ShadowDialog.getLatestDialog()));
        Dialog denied = ShadowDialog.getLatestDialog();
        // an interrupted request hands back no result: not granted either
        list.onRequestPermissionsResult(ObvetiaDeviceList.PERMISSION_REQUEST_FINE_LOCATION, new String[0], new int[0]);
        // Each result opens a new dialog rather than reusing the earlier one.
        assertTrue(ShadowDialog.getLatestDialog() != denied);
        assertEquals(list.getString(R.string.txt_functionality_limited_msg), message(ShadowDialog.getLatestDialog()));

        Menu menu = ((NavigationView) list.findViewById(R.id.nav_view_solumdevicelist)).getMenu();
        // The two drawer switches turn silent mode on and foreground mode off, and a
        // tracker-service start is requested.
        menu.findItem(R.id.nav_silentmode).getActionView().findViewById(R.id.drawer_switch).performClick();
        menu.findItem(R.id.nav_foregroundmode).getActionView().findViewById(R.id.foregroundmode_drawer_switch).performClick();
        assertTrue(Phone.prefs().getBoolean("SILENT_MODE", false));
        assertFalse(Phone.prefs().getBoolean("FOREGROUND_MODE", true));
        assertEquals(ProximityService.class.getName(),
                shadowOf(list.getApplication()).getNextStartedService().getComponent().getClassName());

        // The manual item opens the URL held in a string resource.
        list.onNavigationItemSelected(menu.findItem(R.id.nav_manual));
        assertEquals(list.getString(R.string.txt_url_manual_device), shadowOf(list).getNextStartedActivity().getDataString());
        // Tapping the silent-mode item shows an AlertDialog explaining what is muted.
        list.onNavigationItemSelected(menu.findItem(R.id.nav_silentmode));
        assertEquals(list.getString(R.string.txt_all_notifications_except_message_are_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Back asks before quitting, and Yes finishes the list.
        list.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.txt_quit_msg), message(quit));
        quit.findViewById(R.id.btn_alert_yes).performClick();
        assertTrue(list.isFinishing());

        // In a Korean locale a new list first asks about transmit power; Yes sets IS_KOREA, and
        // the location request follows.
        Locale.setDefault(Locale.KOREA);
        list = deviceTypes();
        Dialog tx = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.txt_ask_tx_power_change), message(tx));
        tx.findViewById(R.id.btn_alert_yes).performClick();
        assertTrue(Phone.prefs().getBoolean("IS_KOREA", false));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** From the device-type list through pairing, scan, connection and icon to the name screen, Next tapped. */
    private Activity addTracker(ObvetiaDeviceList list, boolean mini, String mac, String itemName) throws Exception {
        Activity scan = toScan(list, mini);
        Tracker tracker = new Tracker(mac, mini ? "KEYCO_MINI" : "KEYCO_CARD");
        // At -50 the tracker is strong enough to be chosen.
        scanFor(scan, tracker, -50);
        Activity found = next(scan, mini, RegistrationSuccessMini.class, RegistrationSuccessCard.class);
        // The tracker has to be connected before Find can reach it.
        tracker.connect();
        assertTrue(link().isConnected(tracker.device));
        // Find, whose view id differs between mini and card, must send at least one write to the
        // tracker.
        int writes = tracker.writes().size();
        Phone.click(found, mini ? R.id.img_sucess_id : R.id.find_device);
        assertTrue(tracker.writes().size() > writes);
        Phone.click(found, R.id.next_button_successfully);

        Activity icon = next(found, mini, SelectIconMini.class, SelectIconCard.class);
        Phone.click(icon, R.id.btn_choose_icon_id);
        SelectAnIcon picker = Phone.next(icon, SelectAnIcon.class);
        // Picks the first icon, which finishes the picker.
        shadowOf((GridView) picker.findViewById(R.id.grid)).performItemClick(0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result to the icon screen, as the system would when it finished.
        shadowOf(icon).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Phone.click(icon, R.id.next_button_selecticon);

        Activity name = next(icon, mini, NameKeycoMini.class, NameKeycoCard.class);
        ((EditText) name.findViewById(R.id.edt_device_name_id)).setText(itemName);
        // Cleared so the wait below sees only what the name screen's Next starts.
        shadowOf(name).clearNextStartedActivities();
        Phone.click(name, R.id.next_button_nameyourkeyco);
        // Ends on either outcome, the next screen or a showing message dialog such as the conflict
        // dialog; the caller checks which.
        Phone.await("the server's answer", () -> shadowOf(name).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_alert_msg_id) != null);
        return name;
    }

    /** From the device-type list: the type's row, then Next on the pairing screen, which the scan screen covers. */
    private static Activity toScan(ObvetiaDeviceList list, boolean mini) {
        // Row 1 is the mini and row 0 the card.
        shadowOf((ListView) list.findViewById(R.id.list_tracker)).performItemClick(mini ? 1 : 0);
        Intent pairing = shadowOf(list).getNextStartedActivity();
        Class<? extends Activity> type = mini ? PairKeycoMini.class : PairKeycoCard.class;
        assertEquals(type.getName(), pairing.getComponent().getClassName());
        // Cleared so a later Phone.next on the list does not return this pairing intent.
        shadowOf(list).clearNextStartedActivities();
        // its animation runs while the screen is started, so the looper runs only after it is stopped
        ActivityController<? extends Activity> pair = Robolectric.buildActivity(type, pairing).create().start().resume();
        // Next is tapped while the screen is resumed; stopping it afterwards halts its animation.
        pair.get().findViewById(R.id.next_button_pairyourkeyco).performClick();
        pair.pause().stop();
        return next(pair.get(), mini, ScanDeviceMini.class, ScanDeviceCard.class);
    }

    /** Trackers advertising (tracker, RSSI pairs) during the scan's five seconds. */
    private static void scanFor(Activity scan, Object... adverts) throws InterruptedException {
        // Even slots hold a tracker and odd slots its RSSI; an odd count of arguments throws.
        for (int i = 0; i < adverts.length; i += 2) ((Tracker) adverts[i]).advertise((Integer) adverts[i + 1]);
        // Real time covers the five-second window plus 300 ms; the idle then delivers what the
        // scan posted to the main thread.
        Thread.sleep(5300);
        Phone.idle();
    }

    private static Activity next(Activity from, boolean mini, Class<? extends Activity> m, Class<? extends Activity> c) {
        // m is the mini screen class, c the card one.
        Class<? extends Activity> type = mini ? m : c;
        return Phone.next(from, type);
    }

    private ProximityService.ProximityBinder link() {
        // Asks the service from setUp for its binder to query link state.
        return (ProximityService.ProximityBinder) service.onBind(null);
    }

    /** The device-type list as CreateAccount opens it after sign-in with no trackers. */
    private static ObvetiaDeviceList deviceTypes() {
        // Opened with clear-top and clear-task flags, as after sign-in.
        return Phone.launch(ObvetiaDeviceList.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** A new e-mail account on the stand-in server, signed in as CreateAccount leaves it. */
    private static String signIn() throws Exception {
        // E.g. "t6-1-" followed by nanoTime and "@example.com".
        String email = "t6-" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        String key = call("register_keycofinderuserlogin?email=" + email + "&password=secret").getString("user_key");
        // Same keys Phone.signIn writes; commit stores them synchronously, so the next screen
        // reads a signed-in user.
        Phone.prefs().edit().putString("USER_KEY", key).putString("CURRENT_USER_EMAIL", email)
                .putBoolean("IS_SIGN_IN", true).putString("PROVIDER", "LOCAL").commit();
        return key;
    }

    private static JSONObject call(String path) throws Exception {
        JSONObject reply = Phone.rest(path, null);
        // Fails, showing the whole reply, unless statuscode is 200.
        assertEquals(reply.toString(), 200, reply.getInt("statuscode"));
        return reply;
    }

    private static String message(Dialog dialog) {
        assertNotNull(dialog);
        // The message is the txt_alert_msg_id text inside the dialog's content view.
        return text(dialog.findViewById(android.R.id.content), R.id.txt_alert_msg_id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
