/*
 * Robolectric tests that start the launcher through the Phone helper and check the welcome page.
 * With no sign-in flag stored, the page shows the version label and Next leads to sign-in. With
 * the flag stored, the launcher moves on once to SyncServerActivity. Back opens a quit dialog.
 */
package com.obvetia.android.keycofinder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher as the host starts it: the welcome page, Next, and the quit dialog on Back. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Application app;

    @Before
    public void setUp() {
        app = Phone.boot();
    }

    @Test
    public void notSignedInNextOpensSignIn() {
        Activity welcome = Phone.launcher();
        TextView version = welcome.findViewById(R.id.txt_app_ver_id);
        assertEquals(app.getString(R.string.txt_app_version) + ": 1.4.35", version.getText().toString());
        // When not signed in, launching starts no activity on its own; only the Next click does.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        Phone.click(welcome, R.id.btn_next_welcome_activity1_id);
        Phone.next(welcome, SNSLoginActivity.class);
    }

    @Test
    public void signedInGoesOnToSyncOnce() {
        // commit writes synchronously, so IS_SIGN_IN is already stored when the launcher reads it.
        Phone.prefs().edit().putBoolean("IS_SIGN_IN", true).commit();
        Activity welcome = Phone.launcher();
        assertEquals(SyncServerActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the intent it returns, so a second null shows the sync
        // page was started only once.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void backAsksToQuitAndYesLeaves() {
        Activity welcome = Phone.launcher();
        welcome.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No must close the dialog without finishing the activity. A second Back opens a new
        // dialog, which is why the latest one is fetched again.
        dialog.findViewById(R.id.btn_alert_no).performClick();
        assertTrue(!dialog.isShowing() && !welcome.isFinishing());
        welcome.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_yes).performClick();
        assertTrue(welcome.isFinishing());
    }
}
