/*
 * Screen for one tracker, identified by a MAC address read from the starting intent.
 * updateDeviceUI rereads everything from the database and shared preferences: name, icon, status,
 * last-seen text, battery, stored coordinates and share visibility. Once the service binder is
 * held, it also sets the ring button label. It runs on creation, on binding, on connection events,
 * on battery reports and after settings return. A location broadcast overwrites only the
 * coordinates, and only while the tracker is connected. A delete result from settings removes the
 * tracker from the server, the service and the preferences, then returns to the central page.
 */
package com.obvetia.android.keycofinder.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.camera3.CameraActivity;
import com.obvetia.android.keycofinder.ui.keycoshare.ShareDeviceActivity;
import com.obvetia.android.keycofinder.ui.mini.ItemSettingMini;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.Locale;
import java.util.UUID;

/**
 * One tracker: name, icon, status, last-seen time, battery and last known location (as
 * coordinates), with its settings, share and camera screens.
 */
public class DeviceMapActivity extends BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> implements SendRequestTask.OnAsyncRequestComplete {
    /**
     * Request code for the settings screen started in actionDeviceSettings.
     */
    private static final int REQUEST_DEVICE_SETTING = 1;
    private DBHelper dbhelper;
    private SharedPreferences sharedPref;
    private String macAddress, notyType;
    /**
     * Own copy of the binder, set in onServiceBinded and cleared in onServiceUnbinded. While it is
     * null, ring taps do nothing and the button reads ring.
     */
    private ProximityService.ProximityBinder mService;
    private ImageView imgIcon;
    private TextView txtName, txtStatus, txtLastSeen, txtBattery, txtLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class registers its receiver and binds the service here. onServiceBinded runs
        // later and calls updateDeviceUI, which needs the views found below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_map);
        dbhelper = ((KeycoApplication) getApplicationContext()).getDbhelper();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The MAC comes under one of three keys, depending on the starter.
        macAddress = getIntent().getStringExtra("FROM_CENTRAL_PAGE");
        // The first key present wins: central page, then notification, then allow.
        if (macAddress == null) macAddress = getIntent().getStringExtra("NOTY_MAC_ADDRESS");
        if (macAddress == null) macAddress = getIntent().getStringExtra("ALLOW_DEVICE_ADDRESS");
        // Checked in onServiceBinded to decide whether to silence the phone alarm.
        notyType = getIntent().getStringExtra("NOTY_TYPE");
        imgIcon = findViewById(R.id.iv_device_icon_map_id);
        txtName = findViewById(R.id.txt_device_name_map_id);
        txtStatus = findViewById(R.id.txt_device_status_map_id);
        txtLastSeen = findViewById(R.id.txt_last_seen_map_id);
        txtBattery = findViewById(R.id.txt_battery_map_id);
        txtLocation = findViewById(R.id.txt_location_map_id);
        updateDeviceUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered with the system, not with LocalBroadcastManager, and only between onStart and
        // onStop, so location broadcasts are not applied while the screen is stopped.
        registerReceiver(mLocationBroadcastReceiver, new IntentFilter("com.obvetia.android.keycofinder.ACTION_LOCATION_UPDATE_DEVICE_MAP"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mLocationBroadcastReceiver);
    }

    private void updateDeviceUI() {
        txtName.setText(dbhelper.getDeviceNameByMacAddress(macAddress));
        imgIcon.setImageBitmap(Utils.base64ToBitmap(sharedPref.getString(macAddress + "ICON_TYPE_COLOR_BASE64", "")));
        // Status 1 shows connected, 0 shows disconnected, 2 shows connection in progress, and any
        // other value shows the user_is_connected text.
        int status = dbhelper.getConnectionStatus(macAddress);
        if (status == 1) {
            txtStatus.setText(R.string.txt_connected);
            txtStatus.setTextColor(Color.rgb(53, 157, 56));
        } else if (status == 0) {
            txtStatus.setText(R.string.txt_disconnected);
            txtStatus.setTextColor(Color.rgb(231, 20, 26));
        } else {
            txtStatus.setText(status == 2 ? R.string.connection_in_progress : R.string.user_is_connected);
            txtStatus.setTextColor(Color.rgb(255, 165, 0));
        }
        txtLastSeen.setText(getString(R.string.txt_last_seen) + sharedPref.getString(macAddress + "LAST_SEEN_TIME", ""));
        // contains is checked so that a stored level of 0 shows as 0% while an absent level shows
        // unknown.
        txtBattery.setText(sharedPref.contains(macAddress + "BATTERY_LEVEL")
                ? sharedPref.getInt(macAddress + "BATTERY_LEVEL", 0) + "%" : getString(R.string.txt_device_map_unknown));
        DeviceInfoModel deviceInfo = dbhelper.getdeviceSettings(macAddress);
        // With no settings row, the location text keeps its previous value.
        if (deviceInfo != null) {
            showLocation(deviceInfo.getLatitude(), deviceInfo.getLongitude());
        }
        // The ring state is only known once bound; before that the label reads ring.
        boolean ringing = mService != null && mService.isImmediateAlertOn(PermissionUtility.getBluetoothAdapter(this).getRemoteDevice(macAddress));
        ((Button) findViewById(R.id.btn_ring_map_id)).setText(ringing ? R.string.txt_device_map_stop_ring : R.string.txt_device_map_ring);
        // Only the primary owner sees the share button; a missing owner key hides it.
        boolean isOwner = "PRIMARY".equals(sharedPref.getString(macAddress + "DEVICE_OWNER", null));
        findViewById(R.id.btn_share_map_id).setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }

    private void showLocation(double lat, double lng) {
        // Locale.US keeps a dot as the decimal separator, with six decimals: 1.5 and -2.25 show as
        // 1.500000, -2.250000.
        txtLocation.setText(String.format(Locale.US, "%.6f, %.6f", lat, lng));
    }

    // While connected the tracker is beside the phone, so the phone's location is the tracker's.
    private final BroadcastReceiver mLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(ProximityService.LOCATION_CHANGE);
            // Without a location, or when the tracker is not connected, the whole screen reloads
            // from stored data instead.
            if (location != null && dbhelper.getConnectionStatus(macAddress) == 1) {
                showLocation(location.getLatitude(), location.getLongitude());
            } else {
                updateDeviceUI();
            }
        }
    };

    /** Rings the tracker, or stops it ringing; as on the registration screen, only a bound service and a connected tracker. */
    public void actionRingDevice(View view) {
        BluetoothDevice device = PermissionUtility.getBluetoothAdapter(this).getRemoteDevice(macAddress);
        // Ignored while unbound or while the tracker is not connected.
        if (mService == null || !mService.isConnected(device)) return;
        mService.toggleImmediateAlert(device);
        // Refreshes the button label to the new ring state.
        updateDeviceUI();
    }

    public void actionDeviceSettings(View view) {
        Intent intent = new Intent(this, ItemSettingMini.class);
        intent.putExtra("MAC_ADDRESS", macAddress);
        startActivityForResult(intent, REQUEST_DEVICE_SETTING);
    }

    public void actionShareDevice(View view) {
        startActivity(new Intent(this, ShareDeviceActivity.class).putExtra("MAC_ADDRESS", macAddress));
    }

    public void actionOpenCamera(View view) {
        startActivity(new Intent(this, CameraActivity.class).putExtra("MAC_ADDRESS", macAddress));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 with ACTION_DELETE set to DELETE marks a deletion.
        if (resultCode == 2 && data != null && "DELETE".equals(data.getStringExtra("ACTION_DELETE"))) {
            // ItemSettingMini already removed the DB row; the server forgets the tracker too.
            SendRequestTask task = new SendRequestTask(this, getString(R.string.txt_delete_keyco_ring), false);
            // The request runs in the background and this screen finishes without waiting;
            // asyncResponseDelete does nothing with the reply.
            task.setRequestType(SendRequestTask.DELETE);
            task.execute(DefaultConstants.DELETE_DEVICE_URL + "userkey=" + sharedPref.getString("USER_KEY", null)
                    + "&deveui=" + Utils.createDeviceui(macAddress), "");
            // When bound, the connection and the per-device server are also dropped. When unbound,
            // only the server request and the preference clean-up run.
            if (mService != null) {
                BluetoothDevice device = PermissionUtility.getBluetoothAdapter(this).getRemoteDevice(macAddress);
                mService.disconnect(device);
                mService.closeServer(device);
            }
            Utils.removeDevicePreferences(sharedPref, macAddress);
            // CLEAR_TOP with SINGLE_TOP reuses an existing central page and removes the screens
            // above it, this one included.
            startActivity(new Intent(this, CentralPageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else if (resultCode == ItemSettingMini.REQUEST_DFU_UPDATE) {
            updateDeviceUI();
        }
    }

    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {
        mService = binder;
        updateDeviceUI(); // the ring button's label
        // Opened from the phone-finder notification: the phone is ringing.
        if (mService != null && "PHONE_FINDER_NOTY".equals(notyType)) {
            mService.stopAllMediaAlarm();
        }
    }

    @Override
    protected void onServiceUnbinded() {
        // Until the service is bound again, updateDeviceUI shows the ring label and ring taps are
        // ignored.
        mService = null;
    }

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        // Its binder must be a ProximityBinder, the type parameter given to the base class.
        return ProximityService.class;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    protected UUID getFilterUUID() {
        return null;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // The event's device is not compared with macAddress, so an event for any tracker reloads
        // this screen.
        updateDeviceUI();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        updateDeviceUI();
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        updateDeviceUI();
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        // The level is saved under the reporting device's MAC, so a report from another tracker is
        // stored for that tracker while the refresh still shows this one's value.
        sharedPref.edit().putInt(device.getAddress() + "BATTERY_LEVEL", value).apply();
        updateDeviceUI();
    }

    /**
     * Replies to the delete request are not used by this screen.
     */
    @Override
    public void asyncResponseDelete(String response) {
    }

    @Override
    public void asyncResponsePost(String response) {
    }

    @Override
    public void asyncResponsePut(String response) {
    }

    @Override
    public void asyncResponseGet(String response) {
    }
}
