/*
 * Collects a feedback subject and description, adds device details, and posts them as a JSON mail
 * request to the feedback server through SendRequestTask. The click handler checks both fields and
 * the network connection before it calls sendFeedBackEmail. The server's reply comes back through
 * asyncResponsePost, which shows a result toast and closes the screen on success.
 */
package com.obvetia.android.keycofinder.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.utility.PermissionUtility;

import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpAndFeedbackActivity extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        final EditText edtFeedbackSub = (EditText) findViewById(R.id.edt_feedback_sub_id);
        final EditText edtFeedbackDesc = (EditText) findViewById(R.id.edt_feedback_desc_id);
        Button imgFeedback = (Button) findViewById(R.id.img_btn_feedback_id);
        imgFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedbackSub = edtFeedbackSub.getText().toString();
                String feedbackDesc = edtFeedbackDesc.getText().toString();
                // A text must have at least two characters; empty or one-character input shows the
                // required-field toast.
                if (feedbackSub.length() > 1) {
                    if (feedbackDesc.length() > 1) {
                        int API = android.os.Build.VERSION.SDK_INT;
                        String osVersion = android.os.Build.VERSION.RELEASE; // e.g. "1.6"
                        String deviceName = getDeviceName();
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // Falls back to an empty email when no user email has been saved.
                        String userEmail = sharedPref.getString("CURRENT_USER_EMAIL", "");
                        // The description becomes the user's text followed by runs of spaces and
                        // labelled fields for API level, user email, device name and OS release.
                        StringBuilder desStringBuilder = new StringBuilder();
                        desStringBuilder.append(feedbackDesc);
                        desStringBuilder.append("               ");
                        desStringBuilder.append("API:" + API);
                        desStringBuilder.append("                                    ");
                        desStringBuilder.append("User_Email:" + userEmail);
                        desStringBuilder.append("                ");
                        desStringBuilder.append("Device_Name:" + deviceName);
                        desStringBuilder.append("               ");
                        desStringBuilder.append("Version_Release:" + osVersion);
                        String desString = desStringBuilder.toString();
                        if(PermissionUtility.checkInternetConnection(HelpAndFeedbackActivity.this)){
                            sendFeedBackEmail(feedbackSub,desString);
                        }else{
                            Toast.makeText(HelpAndFeedbackActivity.this,getString(R.string.txt_please_check_internet_connection),Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(HelpAndFeedbackActivity.this, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HelpAndFeedbackActivity.this, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    /**
     * The recipient depends on whether the default time-zone ID contains "Europe". If a put
     * throws, the JSON object is still sent with the keys added before the failure.
     */
    private void sendFeedBackEmail(String _subject, String _desc){
        JSONObject object = new JSONObject();
        try {
            object.put("apptype", "KEYCOFINDER");
            object.put("mailtype", "FEEDBACK");

            TimeZone timeZone = TimeZone.getDefault();
            if(timeZone.getID().contains("Europe")){
                object.put("sendto", "support@vendor-eu.example");
            }else{
                object.put("sendto", "support@vendor-intl.example");
            }
            // Prefixes the user's subject with a fixed tag.
            object.put("subject", "[Keycofinder Issue]:" + _subject);
            object.put("message", _desc);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The second argument is a string resource that SendRequestTask receives with the flag
        // true.
        SendRequestTask sendRequestTask = new SendRequestTask(this, getString(R.string.sharing_device), true);
        sendRequestTask.setJSONObject(object);
        sendRequestTask.setRequestType("POST");
        // The JSON body goes to KEYCO_EMAIL_SERVER_URL as a POST; the reply comes through
        // asyncResponsePost.
        sendRequestTask.execute(DefaultConstants.KEYCO_EMAIL_SERVER_URL,
                "");
    }
    @Override
    public  void asyncResponsePost(String response) {
        // A null reply or an empty JSON object shows nothing.
        if(response!=null){
            try {
                JSONObject responseJSONObject = new JSONObject(response);
                if (responseJSONObject.length() > 0) {
                    // Both errorCode and errorMessage must be present; if either is missing,
                    // getString throws, the exception is caught and no toast is shown.
                    String errorCode = responseJSONObject.getString("errorCode");
                    responseJSONObject.getString("errorMessage");
                    // Only the string "0" counts as success. Success shows a toast and closes the
                    // screen; any other code keeps the form open for another try.
                    if(Objects.equals(errorCode, "0")){
                        Toast.makeText(HelpAndFeedbackActivity.this, getString(R.string.txt_mail_sent_sucessfully), Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        Toast.makeText(HelpAndFeedbackActivity.this, getString(R.string.txt_mail_sent_failed_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void asyncResponsePut(String response) {

    }

    @Override
    public void asyncResponseGet(String response) {

    }

    @Override
    public void asyncResponseDelete(String response) {

    }

    /**
     * If the model already starts with the manufacturer, ignoring case, only the model is
     * returned. For example, manufacturer "abc" with model "ABC Z1" gives "ABC Z1", and with model
     * "Z1" gives "Abc Z1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input, returns the string unchanged if its first character is
     * already uppercase, and otherwise uppercases only the first character, so "abc" becomes
     * "Abc".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
