/*
 * Chooses the screen after start or sign-in by first asking the server for the account's trackers
 * through SNSLoginActivity.requestDeviceList, whose reply arrives in asyncResponseGet. There each
 * listed device is rebuilt in the local DB by BackupFromServer, and local trackers missing from
 * the reply are removed along with their preferences. openNextScreen then starts the next activity
 * and finishes this one. Without a connection the sync is skipped and the local DB alone decides
 * the next screen. Only the GET reply is used, so the POST, PUT and DELETE callbacks stay empty.
 */
package com.obvetia.android.keycofinder.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.login.BackupFromServer;
import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Restores the account's trackers from the server into the local DB, then opens the main screen
 * (or the add-device list when there are none). After a sign-in the main screen gets
 * FROM_LOGIN_ACTIVITY so it connects the restored trackers.
 */
public class SyncServerActivity extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "SyncServerActivity";
    private DBHelper dbhelper;
    private SharedPreferences sharedPref;
    private boolean fromLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_server);
        dbhelper = ((KeycoApplication) getApplicationContext()).getDbhelper();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Only the presence of the extra is tested; its value is never read.
        fromLogin = getIntent().hasExtra("FROM_SNS_LOCAL_LOGIN");
        if (PermissionUtility.checkInternetConnection(this)) {
            // asyncResponseGet opens the next screen once the reply arrives, so onCreate does not
            // open it on this path.
            SNSLoginActivity.requestDeviceList(this, sharedPref);
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            // Offline, the local DB stays as it is and decides the next screen.
            openNextScreen();
        }
    }

    @Override
    public void asyncResponseGet(String response) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Any other status code leaves the local DB untouched, and the next screen still
                // opens below.
                if (jsonObject.getInt("statuscode") == 200) {
                    JSONArray deviceList = jsonObject.getJSONArray("keycofinderdevicelist");
                    // Collects the device_eui of every entry before its restore is tried, so a
                    // restore that fails never causes the local copy to be deleted below.
                    Set<String> listed = new HashSet<>();
                    for (int i = 0; i < deviceList.length(); i++) {
                        listed.add(deviceList.getJSONObject(i).optString("device_eui"));
                        // One bad entry is logged and skipped, so the rest of the list is still
                        // restored.
                        try {
                            new BackupFromServer(dbhelper, deviceList.getJSONObject(i), sharedPref);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "device not restored: " + e);
                        }
                    }
                    // A tracker the server no longer lists for this account (unshared, or deleted
                    // on another phone) leaves the phone with its per-tracker preferences.
                    for (String mac : dbhelper.getDeviceListFromDB().keySet()) {
                        // Local keys are MACs while the server lists EUIs, so each MAC is
                        // converted with Utils.createDeviceui before the lookup.
                        if (!listed.contains(Utils.createDeviceui(mac))) {
                            dbhelper.removeDevice(mac);
                            Utils.removeDevicePreferences(sharedPref, mac);
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error partway through the list keeps any entries already restored and
                // skips the removal pass.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
        // Runs on every outcome, including a null reply or a failed parse, so the user never stays
        // on this screen.
        openNextScreen();
    }

    private void openNextScreen() {
        Intent intent;
        // When checkIfDeviceCount is true the main screen opens; otherwise the device list opens
        // so a tracker can be added.
        if (dbhelper.checkIfDeviceCount()) {
            intent = new Intent(this, CentralPageActivity.class);
            if (fromLogin) {
                intent.putExtra("FROM_LOGIN_ACTIVITY", "FROM_LOGIN_ACTIVITY");
            }
        } else {
            intent = new Intent(this, ObvetiaDeviceList.class);
        }
        // Clearing the task removes this screen and everything under it, so Back does not return
        // to the sync or login flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Only the GET reply matters here; the remaining callbacks exist to satisfy the interface.
     */
    @Override
    public void asyncResponsePost(String response) {
    }

    @Override
    public void asyncResponsePut(String response) {
    }

    @Override
    public void asyncResponseDelete(String response) {
    }
}
