/*
 * Runs the e-mail sign-in screen. actionLogin checks connectivity and the fields, loginToServer
 * posts the credentials through SendRequestTask, and asyncResponsePost reads the JSON answer. A
 * statuscode of 200 stores USER_KEY, CURRENT_USER_EMAIL, IS_SIGN_IN and PROVIDER in the default
 * shared preferences, then hands over to SyncServerActivity and closes this screen; any other code
 * only shows a toast.
 */
package com.obvetia.android.keycofinder.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.onesignal.OneSignal;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail and password sign-in; on success the session is saved like CreateAccount's and the
 * account's trackers are restored by SyncServerActivity.
 */
public class LocalLoginActivity extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "LocalLoginActivity";
    private EditText edtxtEmail, edtxtPassword;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_login);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // One editor is kept for the screen's lifetime and reused by each successful login.
        editor = sharedPref.edit();
        edtxtEmail = findViewById(R.id.edtxt_email_login_id);
        edtxtPassword = findViewById(R.id.edtxt_password_login_id);
    }

    public void actionLogin(View view) {
        // Checks run in order and stop at the first failure: connection, empty fields, e-mail
        // format, then password length. Both values are trimmed first, so a password made only of
        // spaces counts as empty.
        if (PermissionUtility.checkInternetConnection(this)) {
            String EmailId = edtxtEmail.getText().toString().trim();
            String Password = edtxtPassword.getText().toString().trim();
            if (EmailId.isEmpty() || Password.isEmpty()) {
                Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_SHORT).show();
            } else if (!Utils.isEmailValid(EmailId)) {
                edtxtEmail.setError(getString(R.string.error_invalid_email));
            } else if (Password.length() <= 4) {
                edtxtPassword.setError(getString(R.string.error_invalid_password));
            } else {
                loginToServer(EmailId, Password);
            }
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void loginToServer(String emailId, String postPassword) {
        String gcm_token = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        // Only the e-mail goes into the URL, encoded; the password travels in the JSON body of the
        // POST.
        String url = DefaultConstants.USER_SIGNIN_URL_POST + "email=" + Uri.encode(emailId) + "&gcmid=" + gcm_token + "&phone_type=Android";
        // This activity is passed as the listener, so the answer arrives in asyncResponsePost.
        SendRequestTask send = new SendRequestTask(this, getString(R.string.txt_local_login_processing), true);
        send.setJSONObject(new JSONObject(Collections.singletonMap("password", postPassword)));
        send.setRequestType("POST");
        send.execute(url, "");
    }

    public void actionForgotPassword(View view) {
        // Both navigation actions finish this screen, so pressing back does not return to it.
        startActivity(new Intent(this, ForgotPassword.class));
        finish();
    }

    public void actionCreateAccount(View view) {
        startActivity(new Intent(this, CreateAccount.class));
        finish();
    }

    @Override
    public void asyncResponsePost(String response) {
        // A null response is treated as a network failure.
        if (response != null) {
            try {
                JSONObject responseobject = new JSONObject(response);
                // Read only to require the key. An answer without status throws and, like any
                // malformed answer, is only printed, with no message shown to the user.
                responseobject.getString("status");
                int statuscode = responseobject.getInt("statuscode");
                if (statuscode == 200) {
                    String user_key = responseobject.getString("user_key");
                    String user_name = responseobject.getString("user_name");
                    Log.e(TAG, "user_key: " + user_key);
                    // apply updates the in-memory preferences at once, so SyncServerActivity
                    // already sees these four values when it starts.
                    editor.putString("USER_KEY", user_key).apply();
                    editor.putString("CURRENT_USER_EMAIL", user_name).apply();
                    editor.putBoolean("IS_SIGN_IN", true).apply();
                    editor.putString("PROVIDER", "LOCAL").apply();
                    Intent intent = new Intent(this, SyncServerActivity.class);
                    intent.putExtra("FROM_SNS_LOCAL_LOGIN", "FROM_SNS_LOCAL_LOGIN");
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.crowd_login_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only POST is used here, so the other three callbacks do nothing.
     */
    @Override
    public void asyncResponseGet(String response) {
    }

    @Override
    public void asyncResponsePut(String response) {
    }

    @Override
    public void asyncResponseDelete(String response) {
    }
}
