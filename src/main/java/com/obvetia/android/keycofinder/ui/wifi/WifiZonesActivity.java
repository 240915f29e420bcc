/*
 * Wi-Fi safe zones: the saved networks (DBHelper's WifiInfo table) in which ProximityService keeps
 * connect and link-loss notifications quiet while the WIFI_SAFEZONE preference is on. The network
 * the phone is on is added with the SSID in the form Utils.getWifiSSIDName returns, and its BSSID.
 */
package com.obvetia.android.keycofinder.ui.wifi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.ArrayList;

/**
 * The list shows SSIDs only. The BSSID is written to the DB when a network is added and is used
 * here only in the duplicate check.
 */
public class WifiZonesActivity extends AppCompatActivity {

    private DBHelper dbhelper;
    private SharedPreferences sharedPref;
    /**
     * Backing list of the adapter, so it is changed in place and the adapter is notified rather
     * than replaced.
     */
    private final ArrayList<String> ssidList = new ArrayList<>();
    private ArrayAdapter<String> ssidAdapter;
    private TextView txtCurrentWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_zones);
        dbhelper = ((KeycoApplication) getApplicationContext()).getDbhelper();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        txtCurrentWifi = (TextView) findViewById(R.id.txt_current_wifi_id);

        Switch swchSafeZone = (Switch) findViewById(R.id.swch_wifi_safezone_id);
        // The safe-zone setting counts as on when it has never been set.
        swchSafeZone.setChecked(sharedPref.getBoolean("WIFI_SAFEZONE", true));
        swchSafeZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; no confirm step exists.
                sharedPref.edit().putBoolean("WIFI_SAFEZONE", isChecked).apply();
            }
        });

        ssidAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ssidList);
        ListView listSsid = (ListView) findViewById(R.id.list_wifi_zones_id);
        listSsid.setAdapter(ssidAdapter);
        listSsid.setEmptyView(findViewById(R.id.txt_no_wifi_zones_id));
        listSsid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap asks before deleting; the position indexes ssidList, which the adapter
                // shows row for row.
                removeWifiDialog(ssidList.get(position));
            }
        });
        // From API 27 the SSID can be read only with the location permission.
        PermissionUtility.checkLocationPermission(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume so the label follows network changes made while the screen
        // was hidden; null means no Wi-Fi network.
        String ssid = Utils.getWifiSSIDName(this);
        txtCurrentWifi.setText(ssid == null ? getString(R.string.txt_wifi_not_connected) : getString(R.string.txt_wifi_current, ssid));
        updateList();
    }

    private void updateList() {
        ssidList.clear();
        // The DB is the single source, and the list is rebuilt from it after every change.
        ssidList.addAll(dbhelper.getWifiSSID());
        ssidAdapter.notifyDataSetChanged();
    }

    public void actionAddWifi(View view) {
        String ssid = Utils.getWifiSSIDName(this);
        // An empty SSID is treated like having no connection.
        if (ssid == null || ssid.isEmpty()) {
            Toast.makeText(this, R.string.txt_wifi_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The address of the access point the phone is currently connected to.
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        // A network counts as already saved if either its name or its access point address is
        // stored. So a second access point with a saved name is refused, and so is a saved access
        // point under a new name.
        if (dbhelper.ssidAvailable(ssid) || dbhelper.macAvailable(bssid)) {
            Toast.makeText(this, R.string.txt_wifi_already_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        dbhelper.addWifiSSID(ssid, bssid);
        updateList();
    }

    private void removeWifiDialog(final String ssid) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.txt_wifi_remove_zone, ssid))
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal goes by SSID, the only value the list holds, and the list is
                        // then reloaded from the DB.
                        dbhelper.removeSSID(ssid);
                        updateList();
                    }
                })
                .setNegativeButton(R.string.popup_no, null)
                .show();
    }
}
