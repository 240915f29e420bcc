/*
 * Sharing of one tracker by its owner (extra MAC_ADDRESS): asks the server for a share link for an
 * invitee e-mail and hands it on through the share sheet, and lists the accounts the tracker is
 * shared with (ShareUserAdapter, the active one marked), each removable.
 */
package com.obvetia.android.keycofinder.ui.keycoshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.model.GenerateShareLinkModel;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for three replies. The GET reply fills the shared-user list, the POST
 * reply carries the share link, and the DELETE reply, which follows a removal, only triggers a
 * reload of the list.
 */
public class ShareDeviceActivity extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "ShareDeviceActivity";
    private String macAddress;
    /**
     * Kept from the tap until the POST reply, which puts it in the mail's recipient field; a
     * second tap before the reply overwrites it.
     */
    private String inviteeEmail;
    private SharedPreferences sharedPref;
    private EditText edtInviteeEmail;
    private ListView listSharedUsers;
    /**
     * Both collections are refilled from each GET reply and handed to the adapter, with user keys
     * looked up by e-mail, so a duplicated e-mail keeps only the last key listed.
     */
    private final ArrayList<String> sharedUserEmails = new ArrayList<>();
    private final HashMap<String, String> sharedUserKeys = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        macAddress = getIntent().getStringExtra("MAC_ADDRESS");
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        edtInviteeEmail = (EditText) findViewById(R.id.edt_share_email_id);
        listSharedUsers = (ListView) findViewById(R.id.list_shared_users_id);
        listSharedUsers.setEmptyView(findViewById(R.id.txt_share_nobody_id));
        ((TextView) findViewById(R.id.txt_share_device_name_id)).setText(
                ((KeycoApplication) getApplicationContext()).getDbhelper().getDeviceNameByMacAddress(macAddress));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the list shows changes made while the screen was hidden.
        requestSharedUsers();
    }

    private void requestSharedUsers() {
        if (!PermissionUtility.checkInternetConnection(this)) {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // The user key and the tracker's EUI go in the query string; with no stored USER_KEY,
        // string concatenation inserts the text null.
        String url = DefaultConstants.DEVICE_SHARE_GET_SECONDARY_USER + "userkey=" + sharedPref.getString("USER_KEY", null)
                + "&deveui=" + Utils.createDeviceui(macAddress);
        SendRequestTask request = new SendRequestTask(this, getString(R.string.retrieve_device_info), false);
        request.setRequestType(SendRequestTask.GET);
        request.execute(url, "");
    }

    public void actionSendShareLink(View view) {
        String email = edtInviteeEmail.getText().toString().trim();
        // The address is trimmed before the check, and an invalid one only marks the field with an
        // error.
        if (!Utils.isEmailValid(email)) {
            edtInviteeEmail.setError(getString(R.string.error_invalid_email));
            return;
        }
        if (!PermissionUtility.checkInternetConnection(this)) {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        inviteeEmail = email;
        GenerateShareLinkModel model = new GenerateShareLinkModel(sharedPref.getString("USER_KEY", null),
                Utils.createDeviceui(macAddress), email);
        SendRequestTask request = new SendRequestTask(this, getString(R.string.txt_share_generating_link), true);
        request.setRequestType(SendRequestTask.POST);
        request.setJSONObject(model.toJSON());
        request.execute(DefaultConstants.DEVICE_SHARE_GENERATE_LINK_POST, "");
    }

    @Override
    public void asyncResponsePost(String response) {
        if (response == null) {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getInt("statuscode") == 200) {
                // The server's link goes into the text and the invitee into the recipients, and
                // the chooser lets the user pick the sending app.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_EMAIL, new String[]{inviteeEmail});
                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_share_link_subject));
                send.putExtra(Intent.EXTRA_TEXT, obj.getString("link"));
                startActivity(Intent.createChooser(send, getString(R.string.txt_share_chooser)));
                // Returning here skips the failure toast that every other path reaches.
                return;
            }
            // A non-200 status is logged, and like a parse failure it falls through to the failure
            // toast.
            Log.e(TAG, "share link: " + response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, R.string.txt_share_link_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void asyncResponseGet(String response) {
        if (response == null) {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            // On a non-200 reply the list keeps whatever it showed before.
            if (obj.getInt("statuscode") != 200) {
                Log.e(TAG, "shared users: " + response);
                return;
            }
            JSONArray users = obj.getJSONArray("secondaryuserlist");
            String activeUserEmail = null;
            // Cleared before refilling so a reload replaces the entries instead of adding to them.
            sharedUserEmails.clear();
            sharedUserKeys.clear();
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                String email = user.getString("email");
                sharedUserEmails.add(email);
                sharedUserKeys.put(email, user.getString("user_key"));
                // optBoolean reads a missing flag as false; if several users are active, the last
                // one in the list is the one marked.
                if (user.optBoolean("active")) {
                    activeUserEmail = email;
                }
            }
            // Each reply sets a new adapter instead of notifying the old one.
            listSharedUsers.setAdapter(new ShareUserAdapter(this, sharedUserEmails, activeUserEmail, sharedUserKeys, macAddress));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The adapter removed the row already; the list is read again so it shows the server's state.
    @Override
    public void asyncResponseDelete(String response) {
        requestSharedUsers();
    }

    @Override
    public void asyncResponsePut(String response) {

    }
}
