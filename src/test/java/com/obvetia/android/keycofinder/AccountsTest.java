/*
 * Robolectric tests that drive the login screens the way a user would, then check both the app's
 * preferences and a test server reached over HTTP. Each test starts signed out of Firebase and
 * Kakao and uses a fresh e-mail. Server state is prepared through call(). Screens are followed by
 * taking the activity the app asked to start and launching it. Input goes through type and tap,
 * dialogs are answered with yes(), and social SDK screens with picker().
 */
package com.obvetia.android.keycofinder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.kakao.auth.Session;
import com.obvetia.android.keycofinder.login.CreateAccount;
import com.obvetia.android.keycofinder.login.ForgotPassword;
import com.obvetia.android.keycofinder.login.LocalLoginActivity;
import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;
import com.obvetia.android.keycofinder.ui.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every way in (account, e-mail, forgotten password, Google, Facebook, Kakao), the way out, and the restore. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Image text stored as each tracker's base64 on the server. It must come back verbatim in the
     * restored ICON_TYPE_COLOR_BASE64 preference.
     */
    private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    /**
     * Shared by all tests in the class. Together with nanoTime it gives each test its own e-mail
     * and uid, so accounts registered by earlier tests do not clash.
     */
    private static int n;
    private Application app;
    private String email;

    @Before
    public void setUp() {
        app = Phone.boot();
        Phone.startProximityService();
        // Both SDK sessions are closed so a sign-in from a previous test cannot carry over.
        FirebaseAuth.getInstance().signOut();
        Session.getCurrentSession().close();
        // Cleared so a cancel value set by the Kakao test affects only that test's first attempt.
        System.clearProperty("keyco.signin.result");
        email = "user" + (++n) + "." + System.nanoTime() + "@example.com";
        // The social sign-in checks later require CURRENT_USER_EMAIL to equal this value.
        System.setProperty("keyco.signin.email", email);
        System.setProperty("keyco.signin.uid", "uid-" + n + "-" + System.nanoTime());
    }

    @Test
    public void welcomeAgreementAndNewAccountLandOnDeviceList() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Phone.launch(WelcomeActivity.class, launch);
        Phone.click(welcome, R.id.btn_next_welcome_activity1_id);
        SNSLoginActivity chooser = screen(SNSLoginActivity.class);
        TextView terms = chooser.findViewById(R.id.txt_termsandconditions_id);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals(Uri.parse(app.getString(R.string.txt_url_agreement_device)), shadowOf(app).getNextStartedActivity().getData());
        tap(chooser, R.string.txt_create_account);
        assertEquals(app.getString(R.string.txt_please_check_agreement), ShadowToast.getTextOfLatestToast());
        // Without the agreement checkbox, create-account only shows a toast and starts no screen.
        assertNull(started(CreateAccount.class));
        Phone.click(chooser, R.id.chkbox_agreement_id);
        tap(chooser, R.string.txt_create_account);
        CreateAccount create = screen(CreateAccount.class);

        type(create, R.id.edtxt_firstname_id, "Ann");
        // The address lacks a dot-suffix, so the e-mail field gets the error before any password
        // rule is applied.
        type(create, R.id.edtxt_email_id, "ann@example");
        type(create, R.id.edtxt_password_id, "secret1");
        type(create, R.id.edtxt_repeat_password_id, "secret1");
        tap(create, R.string.txt_sign_up);
        assertEquals(app.getString(R.string.error_invalid_email), error(create, R.id.edtxt_email_id));
        type(create, R.id.edtxt_email_id, email);
        // A four-character password is refused in the form. The server then rejects the pair with
        // 406, showing that no account was made.
        type(create, R.id.edtxt_password_id, "abcd");
        type(create, R.id.edtxt_repeat_password_id, "abcd");
        tap(create, R.string.txt_sign_up);
        assertEquals(app.getString(R.string.error_invalid_password), error(create, R.id.edtxt_password_id));
        assertEquals(406, call("validate_keycofinderuserlogin?email=" + email + "&password=abcd", null).getInt("statuscode"));

        type(create, R.id.edtxt_password_id, "secret1");
        type(create, R.id.edtxt_repeat_password_id, "secret1");
        // Only after valid input does sign-up proceed straight to the device list.
        tap(create, R.string.txt_sign_up);
        screen(ObvetiaDeviceList.class);
        noPasswordInUrls();
        assertEquals(200, call("validate_keycofinderuserlogin?email=" + email + "&password=secret1", null).getInt("statuscode"));
        // A finished local sign-up leaves these two preferences.
        assertTrue(Phone.prefs().getBoolean("IS_SIGN_IN", false));
        assertEquals("LOCAL", Phone.prefs().getString("PROVIDER", null));
    }

    @Test
    public void signOutThenEmailSignInRestoresTrackersWithIconsAndSettings() throws Exception {
        // The account and its trackers are written straight to the server, so the login path has
        // something to restore.
        String key = call("register_keycofinderuserlogin?email=" + email + "&password=secret1", null).getString("user_key");
        tracker(key, "D025A1B2C3D4E501", "Keys", "CARD", "0000000000");
        // For the second tracker the range flags are "1010011000"; they are read back one
        // preference at a time at the end of this test.
        tracker(key, "D025A1B2C3D4E502", "Wallet", "MINI", "1010011000");
        // Starts the list screen as if a local login had already happened.
        signedIn(key);
        ObvetiaDeviceList list = Phone.launch(ObvetiaDeviceList.class, new Intent(app, ObvetiaDeviceList.class));
        ((NavigationView) list.findViewById(R.id.nav_view_solumdevicelist)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
        // Confirms the sign-out dialog.
        yes();
        // Sign-out must remove the key entirely, not just set it to false.
        assertFalse(Phone.prefs().contains("IS_SIGN_IN"));
        SNSLoginActivity chooser = screen(SNSLoginActivity.class);
        Phone.click(chooser, R.id.chkbox_agreement_id);
        tap(chooser, R.string.txt_login_email);
        LocalLoginActivity login = screen(LocalLoginActivity.class);

        type(login, R.id.edtxt_email_login_id, email);
        type(login, R.id.edtxt_password_login_id, "wrong-one");
        tap(login, R.string.txt_local_login_button);
        // A wrong password must produce the failure toast and leave the user signed out.
        Phone.await("refusal", () -> app.getString(R.string.crowd_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Phone.prefs().getBoolean("IS_SIGN_IN", false));
        type(login, R.id.edtxt_password_login_id, "secret1");
        tap(login, R.string.txt_local_login_button);
        // A correct login passes through the sync screen before the main page.
        screen(SyncServerActivity.class);
        noPasswordInUrls();
        CentralPageActivity main = screen(CentralPageActivity.class);
        assertEquals("FROM_LOGIN_ACTIVITY", main.getIntent().getStringExtra("FROM_LOGIN_ACTIVITY"));

        ListView rows = main.findViewById(R.id.listview_activity_main_page_id);
        // Rows appear in the order the trackers were registered, each with its alias and a decoded
        // icon bitmap.
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(i == 0 ? "Keys" : "Wallet", ((TextView) row.findViewById(R.id.txt_devicename_main_page_adapter_id)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_dev_icon_main_page_adapter_id)).getDrawable()).getBitmap());
        }
        SharedPreferences p = Phone.prefs();
        // Preferences are keyed by MAC. This is the last 12 hex digits of D025A1B2C3D4E502,
        // A1B2C3D4E502, written in colon-separated pairs.
        String mini = "A1:B2:C3:D4:E5:02";
        assertEquals(ICON, p.getString(mini + "ICON_TYPE_COLOR_BASE64", null));
        // phone_alarm 7, device_alarm 5 and melody_type 2 are expected in these three preferences.
        assertEquals(7, p.getInt(mini + "ALARM_TIME", 0));
        assertEquals(5, p.getInt(mini + "DEVICE_ALARM_TIME", 0));
        assertEquals(2, p.getInt(mini + "DEVICE_ALARM_SOUND", 0));
        // notification_state "1" is expected to restore as a true crowd alert.
        assertTrue(p.getBoolean(mini + "CROWD_NOTI_ALERT", false));
        // out_into_range digits in order: KEYCO, SENSITIVE, out alert/txt/sound/vib, in alert/txt/sound/vib
        String[] flags = {"KEYCO_ALERT", "SENSITIVE_MODE", "PHONE_OUT_RANGE_ALERT", "OUTRANGE_TXT_CHKBOX",
                "OUTRANGE_SOUND_CHKBOX", "OUTRANGE_VIBRATION_CHKBOX", "PHONE_IN_RANGE_ALERT", "INTORANGE_TXT_CHKBOX",
                "INTORANGE_SOUND_CHKBOX", "INTORANGE_VIBRATION_CHKBOX"};
        StringBuilder got = new StringBuilder();
        // '?' marks a missing preference, so an absent flag fails differently from a false one.
        // For "1010011000", KEYCO_ALERT, PHONE_OUT_RANGE_ALERT, OUTRANGE_VIBRATION_CHKBOX and
        // PHONE_IN_RANGE_ALERT are true.
        for (String f : flags) got.append(!p.contains(mini + f) ? '?' : p.getBoolean(mini + f, false) ? '1' : '0');
        assertEquals("1010011000", got.toString());
    }

    @Test
    public void signOutFromMainScreenForgetsTrackersAndBackOffersQuit() throws Exception {
        String key = call("register_keycofinderuserlogin?email=" + email + "&password=secret1", null).getString("user_key");
        tracker(key, "D025A1B2C3D4E503", "Bag", "CARD", "0100000000");
        signedIn(key);
        Phone.launch(SyncServerActivity.class, new Intent(app, SyncServerActivity.class));
        CentralPageActivity main = screen(CentralPageActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
        yes();
        // Sign-out from the main page must empty the device table and drop the tracker's
        // preferences.
        assertFalse(((KeycoApplication) app).getDbhelper().checkIfDeviceCount());
        assertFalse(Phone.prefs().contains("A1:B2:C3:D4:E5:03ICON_TYPE_COLOR_BASE64"));
        SNSLoginActivity chooser = screen(SNSLoginActivity.class);
        // Back on the sign-in chooser brings up a Yes/No dialog. Answering Yes must finish the
        // activity.
        chooser.onBackPressed();
        yes();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void forgotPasswordMailsANewPassword() throws Exception {
        call("register_keycofinderuserlogin?email=" + email + "&password=secret1", null);
        Phone.click(Phone.launcher(), R.id.btn_next_welcome_activity1_id);
        SNSLoginActivity chooser = screen(SNSLoginActivity.class);
        Phone.click(chooser, R.id.chkbox_agreement_id);
        tap(chooser, R.string.txt_login_email);
        tap(screen(LocalLoginActivity.class), R.string.txt_local_login_forgot_password);
        ForgotPassword forgot = screen(ForgotPassword.class);
        // An unknown address must give the failure toast.
        type(forgot, R.id.edtxt_email_forgot_id, "nobody@example.com");
        tap(forgot, R.string.txt_reset_password);
        Phone.await("unknown e-mail", () -> app.getString(R.string.txt_mail_sent_failed_try_again).equals(ShadowToast.getTextOfLatestToast()));
        // The count is taken after the failed attempt, so exactly one new mail is expected for the
        // real address.
        int before = Phone.server().mails().size();
        type(forgot, R.id.edtxt_email_forgot_id, email);
        tap(forgot, R.string.txt_reset_password);
        screen(LocalLoginActivity.class);
        List<String> mails = Phone.server().mails();
        assertEquals(before + 1, mails.size());
        String mail = mails.get(before);
        assertTrue(mail, mail.contains("sendto: " + email));
        // mailed by the server itself: the password never reaches the phone that asked
        assertTrue(mail, mail.contains("subject: Keyco Finder password"));
        // The new password is the mail's last line, and the server must accept it for this
        // account.
        String[] lines = mail.trim().split("\n");
        String password = lines[lines.length - 1];
        assertEquals(200, call("validate_keycofinderuserlogin?email=" + email + "&password=" + password, null).getInt("statuscode"));
    }

    @Test
    public void googleSignsInAndSyncs() throws Exception {
        social(R.id.google_login_button, "GOOGLE");
    }

    @Test
    public void facebookSignsInAndSyncs() throws Exception {
        social(R.id.fb_login_button, "FACEBOOK");
    }

    @Test
    public void kakaoCancelledThenSignsInAndSyncsOnce() throws Exception {
        SNSLoginActivity chooser = Phone.launch(SNSLoginActivity.class, new Intent(app, SNSLoginActivity.class));
        Phone.click(chooser, R.id.chkbox_agreement_id);
        // The SDK screen reports a cancellation, and no sync may start.
        System.setProperty("keyco.signin.result", "cancel");
        Phone.click(chooser, R.id.kakao_login_button);
        picker(chooser);
        assertNull(started(SyncServerActivity.class));
        System.clearProperty("keyco.signin.result");
        signIn(chooser, R.id.kakao_login_button, "KAKAO");
        // Waits and runs the queue again: a second SyncServerActivity request here would mean the
        // sync started twice.
        Thread.sleep(500);
        Phone.idle();
        assertNull(started(SyncServerActivity.class));
    }

    private void social(int button, String provider) throws Exception {
        SNSLoginActivity chooser = Phone.launch(SNSLoginActivity.class, new Intent(app, SNSLoginActivity.class));
        Phone.click(chooser, R.id.chkbox_agreement_id);
        // Shared path for Google and Facebook: agree, tap the provider button, answer the SDK
        // screen, and check the sync.
        signIn(chooser, button, provider);
    }

    private void signIn(SNSLoginActivity chooser, int button, String provider) throws Exception {
        Phone.click(chooser, button);
        picker(chooser);
        // An array cell lets the lambda hand the found intent out.
        Intent[] sync = new Intent[1];
        Phone.await("sync", () -> (sync[0] = started(SyncServerActivity.class)) != null);
        assertTrue(sync[0].hasExtra("FROM_SNS_LOCAL_LOGIN"));
        assertEquals(provider, Phone.prefs().getString("PROVIDER", null));
        assertEquals(email, Phone.prefs().getString("CURRENT_USER_EMAIL", null));
        // The server must recognise the user key the app stored after the social sign-in.
        assertEquals(200, call("get_keycofinderuserdevicelist?userkey=" + Phone.prefs().getString("USER_KEY", null), null).getInt("statuscode"));
    }

    /** The SDK's own screen (account picker, login page) answering the app's request. */
    private static void picker(Activity act) {
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull(r);
        try {
            // Builds the activity named in the app's request with that same intent and runs
            // create. Its result code and data are then delivered back to the app as the answer to
            // its request.
            Activity a = Robolectric.buildActivity(Class.forName(r.intent.getComponent().getClassName()).asSubclass(Activity.class), r.intent).create().get();
            shadowOf(act).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (ClassNotFoundException e) {
            // The requested SDK activity class must be on the test classpath, or the test fails
            // here.
            throw new AssertionError(e);
        }
        Phone.idle();
    }

    private void signedIn(String key) {
        // Preferences a finished local login leaves. commit writes them at once, before the next
        // screen reads them.
        Phone.prefs().edit().putString("USER_KEY", key).putBoolean("IS_SIGN_IN", true)
                .putString("CURRENT_USER_EMAIL", email).putString("PROVIDER", "LOCAL").commit();
    }

    /**
     * Registers a tracker, then posts its settings as JSON; range is the ten-digit out_into_range
     * flag string.
     */
    private static void tracker(String key, String eui, String name, String type, String range) throws Exception {
        // The registration name is a placeholder. The device_alias sent in the settings is the
        // name the list is checked against.
        call("register_keycofinderdevice?userkey=" + key + "&deveui=" + eui + "&devname=x&devtype=" + type + "&latitude=37.5&longitude=127.0", null);
        JSONObject s = new JSONObject().put("user_key", key).put("deveui", eui).put("device_alias", name)
                .put("out_into_range", range).put("phone_alarm", 7).put("device_alarm", 5).put("melody_type", 2)
                .put("notification_state", "1").put("battery", 80).put("version", "1.0.7").put("base64", ICON);
        assertEquals(200, call("update_keycofindersettings", s.toString()).getInt("statuscode"));
    }

    /**
     * Sends a GET when body is null and a POST with the body as UTF-8 otherwise. The whole reply
     * is read with the \A delimiter and parsed as JSON. Any exception, including getInputStream
     * throwing on an HTTP error status, fails the test.
     */
    private static JSONObject call(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Phone.server().baseUrl() + path).openConnection();
            c.setRequestMethod(body == null ? "GET" : "POST");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to ask for this screen, then opens it as the system would. */
    private static <T extends Activity> T screen(Class<T> type) {
        Intent[] next = new Intent[1];
        Phone.await(type.getSimpleName(), () -> (next[0] = started(type)) != null);
        // Launches the screen with the app's own intent, so its extras reach the activity.
        return Phone.launch(type, next[0]);
    }

    /** The app's request for this screen, if any; other requests (the permission dialog) are passed over. */
    private static Intent started(Class<?> type) {
        // Each call removes intents from the started-activity queue. An intent for another screen
        // read here is gone for later calls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Passwords travel in the request body: no request line that SendRequestTask logs holds one. */
    private static void noPasswordInUrls() {
        // Checks every message logged under this tag so far in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendRequestTask")) assertFalse(item.msg, item.msg.contains("password="));
    }

    private static void yes() {
        // Acts on the most recently shown dialog, so call it right after the action that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_alert_yes).performClick();
        Phone.idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Null when the field shows no error.
        return e == null ? null : e.toString();
    }

    /** Taps the view showing the given text, as a user taps a labelled button. */
    private static void tap(Activity a, int text) {
        // The search starts at the decor view, so a button anywhere in the window is found.
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull("no view showing " + a.getString(text), v);
        v.performClick();
        Phone.idle();
    }

    private static View find(View v, String text) {
        // Only views with a click listener match. EditText and CheckBox are excluded even when
        // their text is equal.
        if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof CheckBox) && v.hasOnClickListeners()
                && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // Depth-first: the first matching view in child order is returned.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
