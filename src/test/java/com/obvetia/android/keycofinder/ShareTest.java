/*
 * Robolectric tests of sharing a tracker between two accounts through share links. The @Before
 * method creates accounts A and B on the test server with unique emails, registers "Keys" to A
 * only, and starts the proximity service; each test then signs one account in through the
 * preferences and walks the screens. Server calls through Phone.rest set up or check state the UI
 * cannot show, such as generating a link or listing shared users. Links are opened as the system
 * would, by resolving a browsable VIEW intent to WelcomeActivity1, and mainScreen follows the sync
 * screen to the main screen once the trackers are restored.
 */
package com.obvetia.android.keycofinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;
import com.obvetia.android.keycofinder.ui.WelcomeActivity1;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.keycoshare.ShareDeviceActivity;
import com.obvetia.android.keycofinder.utility.Utils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account A owns the tracker "Keys" and shares it with account B. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Application app;
    private String eui, keyA, emailA, keyB, emailB;

    @Before
    public void twoAccountsAndATracker() {
        app = Phone.boot();
        // Location permissions are granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A random 24-bit value formatted as six hex digits gives each run its own device id.
        eui = Utils.createDeviceui(String.format("AA:BB:DD:%06X", new Random().nextInt(0x1000000)));
        emailA = "a" + System.nanoTime() + "@example.com";
        emailB = "b" + System.nanoTime() + "@example.com";
        keyA = account(emailA);
        keyB = account(emailB);
        Phone.rest("register_keycofinderdevice?devname=Keys&devtype=MINI&latitude=1&longitude=2&userkey=" + keyA + "&deveui=" + eui, null);
        // Started once here; the tests then only change accounts and screens.
        Phone.startProximityService();
    }

    private static String account(String email) {
        // optString returns an empty string instead of throwing when the reply has no user_key.
        return Phone.rest("register_keycofinderuserlogin?password=secret&email=" + email, null).optString("user_key");
    }

    /**
     * Decides which account the app sees on its next start; commit() writes synchronously.
     */
    private static void signIn(String key, String email) {
        Phone.prefs().edit().putString("USER_KEY", key).putString("CURRENT_USER_EMAIL", email)
                .putBoolean("IS_SIGN_IN", true).putString("PROVIDER", "LOCAL").commit();
    }

    /**
     * Asks the server for a link sharing A's tracker with B's email; the JSON body goes as the
     * second argument.
     */
    private String link() throws Exception {
        return Phone.rest("generate_keycofindersharelink", "{\"user_key\":\"" + keyA + "\",\"device_eui\":\"" + eui
                + "\",\"emailid\":\"" + emailB + "\"}").getString("link");
    }

    /**
     * The server's list of accounts A's tracker is shared with, used to confirm an unshare.
     */
    private JSONArray sharedWith() throws Exception {
        return Phone.rest("get_keycofindersecondaryuserlist?userkey=" + keyA + "&deveui=" + eui, null).getJSONArray("secondaryuserlist");
    }

    /** From sync (after the launcher or a link) to the main screen. */
    private static CentralPageActivity mainScreen(Activity from) {
        SyncServerActivity sync = Phone.next(from, SyncServerActivity.class);
        // The sync screen starts the next activity only when restoring is done, so the wait ends
        // there.
        Phone.await("trackers restored", () -> shadowOf(sync).peekNextStartedActivity() != null);
        return Phone.next(sync, CentralPageActivity.class);
    }

    /** A's share screen, reached as A would: app start, the tracker's row, its share button. */
    private ShareDeviceActivity shareScreen() throws Exception {
        signIn(keyA, emailA);
        // The launcher runs the whole start-up path, including sync, before the device screen is
        // opened.
        Activity welcome = Phone.launcher();
        DeviceMapActivity device = Phone.deviceScreen(mainScreen(welcome), 0);
        Phone.click(device, R.id.btn_share_map_id);
        return Phone.next(device, ShareDeviceActivity.class);
    }

    /** The system opening a link the user tapped: the app's screen that handles it. */
    private WelcomeActivity1 openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes a browsable link to WelcomeActivity1 before launching it
        // with that intent.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(WelcomeActivity1.class.getName(), handler.activityInfo.name);
        return Phone.launch(WelcomeActivity1.class, view);
    }

    private static String messageAfterOpening(WelcomeActivity1 welcome) {
        // The reply to a link arrives asynchronously, so the wait ends when any alert dialog
        // exists.
        Phone.await("reply to the link", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void ownerSharesTheTrackerAndTheLinkGoesOutThroughTheShareSheet() throws Exception {
        ShareDeviceActivity share = shareScreen();
        ((EditText) share.findViewById(R.id.edt_share_email_id)).setText(emailB);
        Phone.click(share, R.id.btn_share_link_id);
        Phone.await("share sheet", () -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The link leaves wrapped in a chooser whose EXTRA_INTENT is the actual send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{emailB}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(Phone.server().baseUrl() + "keycofindersharelink/"));
        // Stripping the base URL leaves the link's path, which the server resolves back to the
        // invitee's email.
        assertEquals(emailB, Phone.rest(link.substring(Phone.server().baseUrl().length()), null).getString("emailid"));
    }

    @Test
    public void inviteeOpensTheLinkAndGetsTheTrackerAsSharedUser() throws Exception {
        // The link is made before B signs in, so B's start comes from the link alone.
        String link = link();
        signIn(keyB, emailB);
        CentralPageActivity main = mainScreen(openLink(link));
        ListView list = main.findViewById(R.id.listview_activity_main_page_id);
        // B owned nothing, so the one row is the shared "Keys".
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Keys", ((TextView) row.findViewById(R.id.txt_devicename_main_page_adapter_id)).getText().toString());
        // only the owner is offered sharing
        assertEquals(View.GONE, Phone.deviceScreen(main, 0).findViewById(R.id.btn_share_map_id).getVisibility());
    }

    @Test
    public void ownerSeesWhoHasTheTrackerAndUnsharesThem() throws Exception {
        // B accepts the link on the server, then the server gets connection state 1 for B; the
        // owner's row for B then shows the green status icon.
        Phone.rest("register_keycofindersharedevice", "{\"user_key\":\"" + keyB + "\",\"link\":\"" + link() + "\"}");
        Phone.rest("update_keycofinderconnectionstate?connection_state=1&userkey=" + keyB + "&deveui=" + eui, null);
        ShareDeviceActivity share = shareScreen();
        ListView list = share.findViewById(R.id.list_shared_users_id);
        // The shared-user list is filled asynchronously, so the adapter is awaited before
        // counting.
        Phone.await("shared users", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(emailB, ((TextView) row.findViewById(R.id.shared_user_id)).getText().toString());
        ImageView active = row.findViewById(R.id.img_status_shared_id);
        assertEquals(R.drawable.icon_main_map_crcl_g, shadowOf(active.getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.share_user_delete).performClick();
        // The delete button asks through a dialog; its yes button performs the unshare.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_yes).performClick();
        // Polls the server until B is gone; checked exceptions are rethrown as AssertionError
        // because the condition cannot throw them.
        Phone.await("unshared on the server", () -> {
            try {
                return sharedWith().length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Idling lets the screen's own update reach the adapter before it is counted.
        Phone.idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void trackerNoLongerSharedLeavesTheInviteesPhoneAtItsNextStart() throws Exception {
        String wallet = Utils.createDeviceui(String.format("AA:BB:DE:%06X", new Random().nextInt(0x1000000)));
        // B owns a tracker of its own, so after the unshare one row must remain.
        Phone.rest("register_keycofinderdevice?devname=Wallet&devtype=CARD&latitude=1&longitude=2&userkey=" + keyB + "&deveui=" + wallet, null);
        signIn(keyB, emailB);
        ListView list = mainScreen(openLink(link())).findViewById(R.id.listview_activity_main_page_id);
        // Two rows: B's own Wallet and the shared Keys.
        assertEquals(2, list.getAdapter().getCount());

        Phone.rest("delete_keycofindersharedevice?userkey=" + keyB + "&deveui=" + eui, null); // the owner unshares
        // A fresh start from the launcher syncs again and drops the tracker that is no longer
        // shared.
        list = mainScreen(Phone.launcher()).findViewById(R.id.listview_activity_main_page_id);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Wallet", ((TextView) row.findViewById(R.id.txt_devicename_main_page_adapter_id)).getText().toString());
        // The owner preference, keyed by the MAC-formatted id plus "DEVICE_OWNER", is removed for
        // Keys but kept for Wallet.
        assertFalse(Phone.prefs().contains(Utils.convertToMacAddressFormat(eui) + "DEVICE_OWNER"));
        assertTrue(Phone.prefs().contains(Utils.convertToMacAddressFormat(wallet) + "DEVICE_OWNER"));
    }

    @Test
    public void ownerOpeningOwnLinkIsToldOwnerCannotShare() throws Exception {
        signIn(keyA, emailA);
        // Account A opening its own link gets the owner-cannot-share message.
        assertEquals(app.getString(R.string.owner_cannot_share), messageAfterOpening(openLink(link())));
    }

    @Test
    public void madeUpLinkIsToldExpired() {
        signIn(keyB, emailB);
        // A link id the server never issued is answered as expired.
        WelcomeActivity1 welcome = openLink(Phone.server().baseUrl() + "keycofindersharelink/0123456789abcdef");
        assertEquals(app.getString(R.string.expired_link), messageAfterOpening(welcome));
        // Confirming the message moves on to the sync screen and finishes the link screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Phone.next(welcome, SyncServerActivity.class);
        assertTrue(welcome.isFinishing());
    }
}
