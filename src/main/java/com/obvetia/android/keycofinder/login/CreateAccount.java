/*
 * Runs the sign-up screen. It checks the typed fields locally, then posts the email and the
 * OneSignal user id in the URL and the password in a JSON body through SendRequestTask, with this
 * activity as the callback. When asyncResponsePost gets status code 200, it saves the returned
 * user key and name in the default shared preferences and marks the user as signed in. It then
 * opens either the central page or the device list, depending on DBHelper.checkIfDeviceCount, and
 * finishes. onCreate sets up the preferences editor, the DBHelper and the fields, and the other
 * methods use them.
 */
package com.obvetia.android.keycofinder.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OneSignal;
import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.utility.PermissionUtility;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "CreateAccount";
    private EditText edtxtFirstname, edtxtEmail, edtxtPassword, edtxtRepeatPassword;
    private Button btnSignup;
    private DBHelper dbhelper;
    private KeycoApplication KeycoApp;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        edtxtFirstname = findViewById(R.id.edtxt_firstname_id);
        edtxtEmail = findViewById(R.id.edtxt_email_id);
        edtxtPassword = findViewById(R.id.edtxt_password_id);
        edtxtRepeatPassword = findViewById(R.id.edtxt_repeat_password_id);
    }

    /**
     * Checks run in a fixed order: connectivity, then all four fields non-empty, then email
     * format, then password length, then the two passwords matching. The first check that fails
     * shows its error on its field or as a toast and stops. Only when all pass is registerToServer
     * called.
     */
    public void actionSignup(View view) {
        if (PermissionUtility.checkInternetConnection(this)) {
            String FirstName = edtxtFirstname.getText().toString().trim();
            String EmailId = edtxtEmail.getText().toString().trim();
            String Password = edtxtPassword.getText().toString().trim();
            String RepeatPassword = edtxtRepeatPassword.getText().toString().trim();
            Log.e(TAG, "firstname " + FirstName + " mail " + EmailId);

            // Values are trimmed first, so a field with only spaces counts as empty, and " abcde "
            // is judged and sent as "abcde".
            if (!(FirstName.isEmpty() || EmailId.isEmpty() || Password.isEmpty() || RepeatPassword.isEmpty())) {
                if (isEmailValid(EmailId)) {
                    if (isPasswordValid(Password)) {
                        if (Password.equals(RepeatPassword))
                            registerToServer(EmailId, Password);
                        else
                            edtxtRepeatPassword.setError(getString(R.string.error_incorrect_password));
                    } else {
                        edtxtPassword.setError(getString(R.string.error_invalid_password));
                    }
                } else {
                    edtxtEmail.setError(getString(R.string.error_invalid_email));
                }
            } else {
                Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Minimum length is 5.
     */
    private boolean isPasswordValid(String password) {
        // Judged on the trimmed value: "abcd" (4 characters) fails and "abcde" (5) passes.
        return password.length() > 4;
    }

    private void registerToServer(String emailId, String postPassword) {
        String base_url = DefaultConstants.USER_SIGNUP_URL_POST;
        String gcm_token = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

        // A missing id only shows a toast and registration still goes on. A null id is joined into
        // the URL as the text "null".
        if (gcm_token == null || gcm_token.isEmpty() || gcm_token.equals(""))
            Toast.makeText(this, R.string.google_play_services_notification_ticker, Toast.LENGTH_SHORT).show();

        String url = base_url + "email=" + Uri.encode(emailId) + "&gcmid=" + gcm_token + "&phone_type=Android";
        SendRequestTask send = new SendRequestTask(this, getString(R.string.txt_user_registeration_processing), true);
        // The password goes in the request body, not in the URL.
        send.setJSONObject(new JSONObject(Collections.singletonMap("password", postPassword)));
        send.setRequestType("POST");
        send.execute(url, "");
    }

    private void supportActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.app_name) + " " + getString(R.string.txt_login));
        ((ImageView) findViewById(R.id.title_arrow_id)).setVisibility(View.GONE);
    }

    @Override
    public void asyncResponseGet(String response) {

    }

    @Override
    public void asyncResponsePost(String response) {
        // A null response is reported to the user as a connectivity problem.
        if (response != null) {
            try {
                JSONObject responseobject = new JSONObject(response);
                // The value is discarded, but getString throws JSONException if "status" is
                // missing, and that skips all further handling.
                responseobject.getString("status");
                int statuscode = responseobject.getInt("statuscode");
                if (responseobject.length() > 0) {
                    if (statuscode == 200) {
                        String user_key = responseobject.getString("user_key");
                        String user_name = responseobject.getString("user_name");
                        Log.e(TAG, "user_key: " + user_key);
                        // All four values go through the one editor taken in onCreate, and each
                        // apply saves them without waiting.
                        editor.putString("USER_KEY", user_key).apply();
                        editor.putString("CURRENT_USER_EMAIL", user_name).apply();
                        editor.putBoolean("IS_SIGN_IN", true).apply();
                        editor.putString("PROVIDER", "LOCAL").apply();
                        Intent intent;
                        // Picks the next screen from the device check in the database.
                        if (dbhelper.checkIfDeviceCount()) {
                            intent = new Intent(CreateAccount.this, CentralPageActivity.class);
                        } else {
                            intent = new Intent(CreateAccount.this, ObvetiaDeviceList.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else if (statuscode == 406) {
                        Toast.makeText(CreateAccount.this, R.string.crowd_validation_email_conflict, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                // A reply that can't be parsed is only logged.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void asyncResponsePut(String response) {

    }

    @Override
    public void asyncResponseDelete(String response) {

    }

    boolean isEmailValid(String email) {
        Pattern pattern =
                Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Opens the local login screen and closes this one, so Back does not return here.
     */
    public void actionSignin(View view) {
        startActivity(new Intent(this, LocalLoginActivity.class));
        finish();
    }
}
