/*
 * Robolectric tests of the main list, the drawer, a tracker's map screen and its settings screen,
 * for an account whose two trackers, "Keys" (MINI) and "Bag" (CARD), are registered straight
 * through the server API before the app starts. Setup writes the signed-in preferences, goes from
 * the welcome screen through the sync screen, starts the tracker service, builds the main screen
 * from the intent the sync screen started and connects only the Keys tracker. The tests then act
 * through taps and menu actions and check what the screens show alongside what the server, the
 * local database and the preferences hold. Helpers tap views with real touch events, hand settings
 * results back to the map screen and look a tracker up in the server's list.
 */
package com.obvetia.android.keycofinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.HelpAndFeedbackActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.ui.wifi.WifiZonesActivity;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;
import com.obvetia.android.keycofinder.ui.WelcomeActivity;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.mini.ItemSettingMini;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, a tracker's screen and its settings, signed in with two trackers restored from the server. */
@RunWith(RobolectricTestRunner.class)
public class CentralTest {
    /**
     * Counts setups in this JVM, so each test gets its own email and MAC pair on a server that
     * keeps earlier tests' data.
     */
    private static int seq;
    private String userKey, email, keys, bag;
    private Tracker tracker;
    private ActivityController<CentralPageActivity> main;

    @Before
    public void signedInWithTwoTrackers() throws Exception {
        Phone.boot();
        int n = ++seq;
        email = "central" + n + "@example.com";
        userKey = Phone.rest("register_keycofinderuserlogin?password=pw&email=" + email, null).getString("user_key");
        keys = String.format("C0:FF:C7:00:%02X:01", n);
        bag = String.format("C0:FF:C7:00:%02X:02", n);
        // Keys is registered first and Bag second, with the coordinates the map screen test
        // expects to see for row 0.
        Phone.rest("register_keycofinderdevice?devname=Keys&devtype=MINI&latitude=48.1&longitude=11.5&userkey=" + userKey + "&deveui=" + eui(keys), null);
        Phone.rest("register_keycofinderdevice?devname=Bag&devtype=CARD&latitude=52.5&longitude=13.4&userkey=" + userKey + "&deveui=" + eui(bag), null);
        // Keys has a 2x3 icon.
        Phone.rest("update_keycofindersettings", new JSONObject().put("user_key", userKey).put("deveui", eui(keys))
                .put("base64", "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGP4z8AARAwoFABE0AX7pM/egAAAAABJRU5ErkJggg==").toString());
        // Signed-in preferences, so the launch goes through the sync screen instead of the sign-in
        // flow.
        Phone.prefs().edit().putString("USER_KEY", userKey).putString("CURRENT_USER_EMAIL", email)
                .putBoolean("IS_SIGN_IN", true).putString("PROVIDER", "LOCAL").commit();
        tracker = new Tracker(keys, "KEYCO_MINI");
        // The launcher sends a signed-in user through the sync screen, which restores the trackers.
        Activity sync = Phone.next(Phone.launch(WelcomeActivity.class, null), SyncServerActivity.class);
        Phone.await("main screen", () -> shadowOf(sync).peekNextStartedActivity() != null);
        // The main screen starts the tracker service, which connects the first restored tracker.
        Phone.startProximityService();
        // Built from the intent the sync screen started, so the main screen gets whatever extras
        // the sync screen put in it.
        main = Robolectric.buildActivity(CentralPageActivity.class, shadowOf(sync).getNextStartedActivity()).setup();
        Phone.idle();
        // Only Keys connects; Bag stays disconnected, which the row checks depend on.
        tracker.connect();
    }

    @Test
    public void mainScreenListsBothTrackers() {
        CentralPageActivity a = main.get();
        ListView list = a.findViewById(R.id.listview_activity_main_page_id);
        // Row 0 is Keys (connected, green, active arrow) and row 1 is Bag (disconnected, red,
        // inactive arrow).
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "Keys", "Connected", Color.rgb(53, 157, 56), R.drawable.list_actv_btn_v);
        assertRow(list.getChildAt(1), "Bag", "Disconnected", Color.rgb(231, 20, 26), R.drawable.list_deactv_btn_v);
        Bitmap icon = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.iv_dev_icon_main_page_adapter_id)).getDrawable()).getBitmap();
        assertEquals(2, icon.getWidth());
        assertEquals(3, icon.getHeight());
        assertEquals("You have 2 device(s)", text(a, R.id.txt_numberofdevice_connected_id));
        TextView user = a.findViewById(R.id.txt_username_id);
        assertEquals(email, user.getText().toString());
        // The left compound drawable of the user name.
        assertEquals(R.drawable.us_ap, shadowOf(user.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void trackerInUseByAnotherAccountIsMarked() throws Exception {
        // A second account, whose email is the first one with "other" in front.
        String other = Phone.rest("register_keycofinderuserlogin?password=pw&email=other" + email, null).getString("user_key");
        // Bag is shared to the second account by link, and that account then reports it connected
        // with connection_state=1.
        String link = Phone.rest("generate_keycofindersharelink?user_key=" + userKey + "&device_eui=" + eui(bag)
                + "&emailid=other" + email, null).getString("link");
        Phone.rest("register_keycofindersharedevice", new JSONObject().put("user_key", other).put("link", link).toString());
        Phone.rest("update_keycofinderconnectionstate?connection_state=1&userkey=" + other + "&deveui=" + eui(bag), null);
        // A full stop and restart makes the main screen reload, so it picks up the other account's
        // state.
        main.pause().stop().restart().start().resume();
        ListView list = main.get().findViewById(R.id.listview_activity_main_page_id);
        // Awaited instead of checked at once, since the status arrives only after a server reply.
        Phone.await("marked", () -> "Connected to another user".equals(((TextView) list.getChildAt(1)
                .findViewById(R.id.txt_status_conn_disconn_main_page_adapter_id)).getText().toString()));
        assertRow(list.getChildAt(1), "Bag", "Connected to another user", Color.rgb(255, 165, 0), R.drawable.list_ong_btn_v);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        CentralPageActivity a = main.get();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Each of these three drawer items is expected to start the screen at the same index of
        // screens.
        int[] items = {R.id.nav_add_new_keycofinder, R.id.wifi_safe, R.id.nav_feedback};
        Class<?>[] screens = {ObvetiaDeviceList.class, WifiZonesActivity.class, HelpAndFeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            Phone.next(a, screens[i].asSubclass(Activity.class));
        }
        // These items open a browser VIEW intent whose data is the URL from the string resource at
        // the same index.
        int[] links = {R.id.nav_manual, R.id.nav_faq, R.id.nav_agreement};
        int[] urls = {R.string.txt_url_manual_device, R.string.txt_url_faq_device, R.string.txt_url_agreement_device};
        for (int i = 0; i < links.length; i++) {
            menu.performIdentifierAction(links[i], 0);
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(a.getString(urls[i]), web.getDataString());
        }
        // The switches live in the items' action views, so they are tapped directly instead of
        // through the menu.
        tap(menu.findItem(R.id.nav_silentmode).getActionView().findViewById(R.id.drawer_switch));
        assertTrue(Phone.prefs().getBoolean("SILENT_MODE", false));
        // Cleared so the next started service checked can only be the one the foreground mode
        // switch started.
        shadowOf(a).clearStartedServices();
        tap(menu.findItem(R.id.nav_foregroundmode).getActionView().findViewById(R.id.foregroundmode_drawer_switch));
        // A default of true means a missing key fails this check as well.
        assertFalse(Phone.prefs().getBoolean("FOREGROUND_MODE", true));
        assertEquals(ProximityService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deviceScreenShowsItsLocation() {
        DeviceMapActivity map = Phone.deviceScreen(main.get(), 0);
        assertEquals("Keys", text(map, R.id.txt_device_name_map_id));
        // Shown with six decimals, from the coordinates registered in setup.
        assertEquals("48.100000, 11.500000", text(map, R.id.txt_location_map_id));
        // While connected the tracker is where the phone is.
        Location here = new Location("fused");
        here.setLatitude(50.0);
        here.setLongitude(8.25);
        // A location broadcast replaces the shown location, here with 50.0 and 8.25.
        map.sendBroadcast(new Intent("com.obvetia.android.keycofinder.ACTION_LOCATION_UPDATE_DEVICE_MAP")
                .putExtra(ProximityService.LOCATION_CHANGE, here));
        Phone.idle();
        assertEquals("50.000000, 8.250000", text(map, R.id.txt_location_map_id));
    }

    @Test
    public void settingsRenameAndAlertAreSaved() throws Exception {
        DeviceMapActivity map = Phone.deviceScreen(main.get(), 0);
        ItemSettingMini settings = settings(map);
        // Edit the name, empty it, toggle the out-of-range alarm and save: the empty name must be
        // refused first.
        tap(settings.findViewById(R.id.img_keyco_edit_id));
        ((EditText) settings.findViewById(R.id.device_name)).setText("");
        tap(settings.findViewById(R.id.swch_keyco_outrangealarm_id));
        tap(settings.findViewById(R.id.btn_save_device_id));
        assertEquals(settings.getString(R.string.txt_plese_enter_device_name), ShadowToast.getTextOfLatestToast());
        // The refused save must not leave its progress dialog showing.
        assertFalse("progress dialog left up", ShadowDialog.getLatestDialog().isShowing());
        ((EditText) settings.findViewById(R.id.device_name)).setText("House keys");
        tap(settings.findViewById(R.id.btn_save_device_id));
        // A successful save finishes the settings screen.
        Phone.await("saved", settings::isFinishing);
        JSONObject onServer = tracker(keys);
        assertEquals("House keys", onServer.getString("device_name"));
        // The toggled alarm shows up as '1' in the first character of out_into_range.
        assertEquals('1', onServer.getString("out_into_range").charAt(0));
        // The connected tracker is also told about the alarm change.
        assertTrue(tracker.writes().contains("DISCONSOUNDON\n"));
        // Without handing the result back, the map screen would still show the old name.
        back(map, settings);
        assertEquals("House keys", text(map, R.id.txt_device_name_map_id));
        main.pause().stop().restart().start().resume();
        Phone.idle();
        ListView list = main.get().findViewById(R.id.listview_activity_main_page_id);
        assertEquals("House keys", ((TextView) list.getChildAt(0).findViewById(R.id.txt_devicename_main_page_adapter_id)).getText().toString());
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() throws Exception {
        // Row 1 is Bag, the disconnected tracker.
        ItemSettingMini settings = settings(Phone.deviceScreen(main.get(), 1));
        View save = settings.findViewById(R.id.btn_save_device_id);
        // Save stays disabled until something changes.
        assertFalse("Save with nothing changed", save.isEnabled());
        tap(settings.findViewById(R.id.swch_phone_outrangealert_id));
        // A save the server refuses (it no longer knows the tracker) leaves the changes unsaved.
        Phone.rest("delete_keycofinderdevice?userkey=" + userKey + "&deveui=" + eui(bag), null);
        tap(save);
        Phone.await("refused", () -> "Not saved".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Back with unsaved changes asks first: "no" keeps the screen open, "yes" closes it.
        settings.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_alert_no).performClick();
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_yes).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deleteRemovesTheTrackerEverywhere() throws Exception {
        DeviceMapActivity map = Phone.deviceScreen(main.get(), 1);
        ItemSettingMini settings = settings(map);
        tap(settings.findViewById(R.id.btn_delete_device_id));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        back(map, settings);
        // The delete has to reach the server, the local database and the stored icon preference.
        Phone.await("server delete", () -> tracker(bag) == null);
        assertFalse(((KeycoApplication) map.getApplicationContext()).getDbhelper().checkIfMacExists(bag));
        assertFalse(Phone.prefs().contains(bag + "ICON_TYPE_COLOR_BASE64"));
        // After the delete the map screen returns the user to the main screen.
        Intent home = shadowOf(map).getNextStartedActivity();
        assertEquals(CentralPageActivity.class.getName(), home.getComponent().getClassName());
        // Offline no active-user reply refreshes the list: it follows the database by itself.
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.pause().stop().restart().start().resume();
        Phone.idle();
        assertEquals(1, ((ListView) main.get().findViewById(R.id.listview_activity_main_page_id)).getChildCount());
    }

    private ItemSettingMini settings(DeviceMapActivity map) {
        Phone.click(map, R.id.btn_settings_map_id);
        return Phone.next(map, ItemSettingMini.class);
    }

    /** Hands a finished settings screen's result back to the device screen. */
    private static void back(DeviceMapActivity map, ItemSettingMini settings) {
        // Hands the settings screen's result code and intent to the map screen, as a finished
        // startActivityForResult would.
        shadowOf(map).receiveResult(new Intent(map, ItemSettingMini.class), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        Phone.idle();
    }

    /**
     * A down and an up at (1, 1) with the same timestamp reach the view's touch handling as a real
     * tap would, then the looper is idled so the reaction runs.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Phone.idle();
    }

    /**
     * Checks a main-list row's name, status text, status colour and the resource its arrow icon
     * was made from.
     */
    private static void assertRow(View row, String name, String status, int color, int arrow) {
        assertEquals(name, ((TextView) row.findViewById(R.id.txt_devicename_main_page_adapter_id)).getText().toString());
        TextView s = row.findViewById(R.id.txt_status_conn_disconn_main_page_adapter_id);
        assertEquals(status, s.getText().toString());
        assertEquals(color, s.getCurrentTextColor());
        ImageView icon = row.findViewById(R.id.iv_status_conn_disconn_arrow_main_page_adapter_id);
        assertEquals(arrow, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Colons dropped and "D025" put in front: C0:FF:C7:00:01:01 becomes D025C0FFC7000101.
     */
    private static String eui(String mac) {
        return "D025" + mac.replace(":", "");
    }

    /** The tracker as the server lists it for the user, or null. */
    private JSONObject tracker(String mac) {
        // Wraps any exception in a RuntimeException so the method can be called inside await
        // lambdas.
        try {
            JSONArray list = Phone.rest("get_keycofinderuserdevicelist?userkey=" + userKey, null).getJSONArray("keycofinderdevicelist");
            // Linear search of the server's list by device_eui; returns null when no entry
            // matches.
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("device_eui").equals(eui(mac))) return list.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
