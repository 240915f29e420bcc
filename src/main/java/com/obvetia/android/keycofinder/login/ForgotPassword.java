/*
 * Runs password recovery. The typed email is first checked with Utils.isEmailValid and then, if
 * the device is online, sent as a URL parameter in a POST to the lost-password endpoint.
 * asyncResponsePost reads errorCode and errorMessage: "0" shows a success toast and returns to
 * LocalLoginActivity, and any other code shows a failure toast. A second path goes through a PUT
 * to the update endpoint. When asyncResponsePut gets status 200 from that PUT, it builds a mail
 * request from the reply and posts it to the email server with sendEmailForPasswordRetrival.
 */
package com.obvetia.android.keycofinder.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "ForgotPassword";
    private EditText edtxtEmail;
    /**
     * Set on each reset click.
     */
    private String userEnteredRecoveryEmail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        edtxtEmail = findViewById(R.id.edtxt_email_forgot_id);
    }

    /**
     * Unlike sign-up, the email format is checked before connectivity, so an invalid address shows
     * its field error even when offline.
     */
    public void actionResetPassword(View view) {
        userEnteredRecoveryEmail = edtxtEmail.getText().toString().trim();
        if (Utils.isEmailValid(userEnteredRecoveryEmail)) {
            if (PermissionUtility.checkInternetConnection(this)){
                registerToServer(userEnteredRecoveryEmail);
            }else{
                Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            edtxtEmail.setError(getString(R.string.error_invalid_email));
        }
    }

    private void getPasswordFromServer(String emailId) {
        String base_url = DefaultConstants.USER_LOSTPASSWORD_UPDATE_URL_PUT;
        // Sends only the URI-encoded email, with no body.
        String url = base_url + "email=" + Uri.encode(emailId);
        SendRequestTask send = new SendRequestTask(this, getString(R.string.txt_password_reseting), true);
        send.setRequestType("PUT");
        send.execute(url, "");
    }

    private void registerToServer(String emailId) {
        String base_url = DefaultConstants.USER_LOSTPASSWORD_URL_POST;
        // The whole request is the encoded email in the query; no JSON body is set.
        String url = base_url + "email=" + Uri.encode(emailId);
        SendRequestTask send = new SendRequestTask(this, getString(R.string.txt_password_reseting), true);
        send.setRequestType("POST");
        send.execute(url, "");
    }

    @Override
    public void asyncResponseGet(String response) {

    }

    @Override
    public void asyncResponsePost(String responseString) {
        // A null response does nothing here, not even a toast.
        if(responseString!= null) {
            try {
                JSONObject responseobject = new JSONObject(responseString);
                if (responseobject.length() > 0) {
                    String errorCode = responseobject.getString("errorCode");
                    String errorMessage = responseobject.getString("errorMessage");
                    Log.e(TAG, "asyncResponsePost: " + errorCode + " statuscode " + errorMessage);
                    // getString turns a number into text, so both {"errorCode":0} and
                    // {"errorCode":"0"} count as success.
                    if(Objects.equals(errorCode, "0")) {
                        Toast.makeText(this, getString(R.string.txt_mail_sent_sucessfully), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, LocalLoginActivity.class));
                        finish();
                    } else {
                        Toast.makeText(this, getString(R.string.txt_mail_sent_failed_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.txt_mail_sent_failed_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void asyncResponsePut(String responseString) {
        if(responseString!= null) {
            try {
                JSONObject responseobject = new JSONObject(responseString);
                if (responseobject.length() > 0) {
                    // The value is discarded, but a missing "status" key throws and jumps to the
                    // catch.
                    responseobject.getString("status");
                    int statuscode = responseobject.getInt("statuscode");
                    // All four keys are read before the status is checked. So a 406 reply without
                    // "password" ends in the catch with the failure toast, not the invalid-email
                    // toast.
                    String userpassword = responseobject.getString("password");
                    String useremail = responseobject.getString("user_name");
                    if (statuscode == 200) {
                        Utils.printLog(useremail);
                        // The mail body gets the returned user name as both user_name and sendto,
                        // and the returned password as the message.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("apptype", "KEYCOFINDER");
                        jsonObject.put("user_name", useremail);
                        jsonObject.put("sendto", useremail);
                        jsonObject.put("message", userpassword);
                        // Two-letter language code of the device locale, for example "en".
                        jsonObject.put("language", Locale.getDefault().getLanguage());
                        jsonObject.put("subject", getString(R.string.txt_sub_keyco_finder_password_resetrequest));
                        sendEmailForPasswordRetrival(jsonObject);
                    } else if (statuscode == 406) {
                        Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.txt_mail_sent_failed_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The mail request goes out as a POST with a JSON body to a fixed server URL, with this
     * activity as the callback again.
     */
    private void sendEmailForPasswordRetrival(JSONObject jsonobject) {
        String url = DefaultConstants.KEYCO_EMAIL_SERVER_URL;
        SendRequestTask send = new SendRequestTask(this, getString(R.string.txt_Password_sending), true);
        send.setJSONObject(jsonobject);
        send.setRequestType("POST");
        send.execute(url, "");
    }

    @Override
    public void asyncResponseDelete(String response) {

    }
}
