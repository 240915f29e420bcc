/*
 * Scans for Bluetooth LE devices whose advertised name matches one of four firmware names and
 * whose address is not yet in the database, and collects them in deviceList and mDeviceStore. A
 * one-shot timer started in onResume fires after SCAN_PERIOD_TIMEOUT and stops the scan. If a
 * device was found and the first entry of the store's list has an RSSI above RSSI_LIMIT, it opens
 * RegistrationSuccessMini with that MAC address and the incoming name. Otherwise it shows a dialog
 * that either rescans or leaves. onResume starts the timer and scan together and onPause cancels
 * both, so each visible period gets a fresh scan.
 */
package com.obvetia.android.keycofinder.ui.mini;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.BLEDeviceModel;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.utility.BLEDeviceStore;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDeviceMini extends AppCompatActivity {
    /**
     * Delay in milliseconds between scheduling the timer and deciding on the scan result.
     */
    private static final long SCAN_PERIOD_TIMEOUT = 5000;
    public static final String OBVETIA_UUID = "7fe50c68-6698-4406-a533-0964848892a3";
    /**
     * Advertised names are compared case-insensitively against these four, so "keyco_mini" also
     * matches.
     */
    public static final String FIRMWARE_NAME1 = "KEYCO_MINI";
    public static final String FIRMWARE_NAME2 = "SKM";
    public static final String FIRMWARE_NAME3 = "KEYCO_RING";
    public static final String FIRMWARE_NAME4 = "tkr";
    private BLEDeviceStore mDeviceStore;
    private static final String  TAG ="ScanDeviceActivity";
    private static BluetoothAdapter mBluetoothAdapter;
    AnimationDrawable mConnectingAnimDrawable, mScanningAnimProcessBall;
    Dialog alertDialog;
    ImageView scanningball;
    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;
     private Timer mScanTimer;
    private String deviceName;
    Map<String, Integer> devRssiValues;
    /**
     * Signal threshold in dBm, compared strictly: -60 passes, while -65 and -72 lead to the rescan
     * dialog.
     */
    private static final int RSSI_LIMIT = -65;
    /**
     * Only its size is read, through isNewDeviceFound. The device actually chosen comes from
     * mDeviceStore.
     */
    List<BluetoothDevice> deviceList;
    HashMap<String, String> deviceListMac = new HashMap<String, String>();
    private int previousListSize = 0;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_mini);
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        // finish() here does not stop onCreate, so the view setup below still runs when BLE is
        // missing.
        checkBleSupportAndInitialize();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Stays null without extras and is forwarded unchanged to the registration screen.
            deviceName = extras.getString(BluetoothDevice.EXTRA_NAME);
        }

        ImageView connectball = (ImageView) findViewById(R.id.iv_connecting_imgs_id);
        // The cast requires the layout to give this image an AnimationDrawable.
        mConnectingAnimDrawable = (AnimationDrawable) connectball.getDrawable();
        mConnectingAnimDrawable.start();
        scanningball = (ImageView) findViewById(R.id.progressBar_id);
        deviceList = new ArrayList<BluetoothDevice>();
        devRssiValues = new HashMap<String, Integer>();
        mDeviceStore = new BLEDeviceStore();

    }

    /**
     * Results are posted to the UI thread, so the filtering and the changes to deviceList and
     * mDeviceStore happen on the same thread as the timer's check.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("ScanDeviceActivity",device.getName() + " " + device.getAddress());
                    // Devices with a null or empty name are dropped before the name comparison.
                    if (device.getName() != null && device.getName().length() > 0 &&
                            (device.getName().equalsIgnoreCase(FIRMWARE_NAME1) ||
                                    device.getName().equalsIgnoreCase(FIRMWARE_NAME2) ||
                                    device.getName().equalsIgnoreCase(FIRMWARE_NAME3) ||
                                    device.getName().equalsIgnoreCase(FIRMWARE_NAME4)
                                   )) {
                        // Devices whose MAC is already registered in the database are ignored, so
                        // rescans never offer them again.
                        if (!dbhelper.checkIfMacExists(device.getAddress()))
                            addDeviceNew(device,rssi);
                    }
                }

            });


        }
    };


    /**
     * Adds a device only if no entry in deviceList has the same address, found by a linear scan.
     * The RSSI argument is not used.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            deviceList.add(device);
        }

    }
    private void addDeviceNew(BluetoothDevice device, int rssi){
        Log.e(TAG, "addDeviceNew");
        BLEDeviceModel bleDevice = new BLEDeviceModel(device, rssi);
        // The store decides whether this is an addition. deviceList grows only when it reports
        // true, so a repeated report of the same device does not grow the list unless the store
        // accepts it.
        boolean added = mDeviceStore.addedDevice(bleDevice,rssi);
        if(added){
            deviceList.add(device);
        }
    }

    /**
     * True once any device has been accepted since the last scan start, because scanLeDevice(true)
     * clears the list.
     */
    private boolean isNewDeviceFound() {
        return deviceList.size() > 0;
    }

    private void supportActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView action_bar_title = (TextView) findViewById(R.id.action_bar_title);
        action_bar_title.setText(getString(R.string.txt_keyco_item_finder));
        ImageView img = (ImageView) findViewById(R.id.title_arrow_id);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Opens the registration screen for a bonded KEYCO device.
     */
    private void getBondedDevicesToMap() {
        // Bonded devices are matched on the first two firmware names only. A match also needs a
        // bond state other than BOND_NONE and a true result from dbhelper.checkIfDeviceCount().
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {


                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE
                        &&
                        (bluetoothDevice.getName().equalsIgnoreCase(FIRMWARE_NAME1) ||
                                bluetoothDevice.getName().equalsIgnoreCase(FIRMWARE_NAME2))
                        && dbhelper.checkIfDeviceCount()
                        ) {
                    // For a match, the scan stops and the registration screen opens.
                    // finishAffinity then closes this activity and the ones below it in the task.
                    scanLeDevice(false);
                    Intent registrationIntent = new Intent(ScanDeviceMini.this, RegistrationSuccessMini.class);
                    registrationIntent.putExtra("MAC_ADDRESS", bluetoothDevice.getAddress());
                    registrationIntent.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                    Log.e("ScanDeviceActivity",bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
                    startActivity(registrationIntent);
                    finishAffinity();
                }


            }
        }

    }

    // Starts or stops the LE scan
    private void scanLeDevice(boolean enable) {
        if (enable) {
            // Each enabled scan restarts the progress animation and clears both collections, so
            // results from an earlier scan cannot be chosen.
            mScanningAnimProcessBall = (AnimationDrawable) scanningball.getDrawable();
            mScanningAnimProcessBall.start();
            deviceList.clear();
            mDeviceStore.clear();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Cancelling any earlier Timer first means only the latest schedule can fire, for example when
     * onResume runs again or the dialog's yes button is pressed.
     */
    public void startScanTimer() {
        if (mScanTimer != null)
            mScanTimer.cancel();
        mScanTimer = new Timer();
        // A one-shot task that runs once, SCAN_PERIOD_TIMEOUT ms after scheduling. Each call
        // cancels the previous Timer and creates a new one, kept in mScanTimer.
        mScanTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // If something was found, all feedback is stopped and the scan ends before
                        // a device is chosen.
                        if (isNewDeviceFound()) {
                            if (alertDialog != null && alertDialog.isShowing())
                                alertDialog.dismiss();

                            if (mConnectingAnimDrawable != null)
                                mConnectingAnimDrawable.stop();

                            if (mScanningAnimProcessBall != null)
                                mScanningAnimProcessBall.stop();

                            // Cancelling the Timer also ends its thread, because the task runs
                            // only once.
                            mScanTimer.cancel();

                            scanLeDevice(false);

                            List<BLEDeviceModel> deviceLsitInRSSIOrder = mDeviceStore.getDeviceList();
                            for(BLEDeviceModel bleDeviceModel : deviceLsitInRSSIOrder) {
                                Log.e(TAG,"Device List in RSSI order "+bleDeviceModel.getmDevice().getAddress()+" RSSI:"+bleDeviceModel.getmCurrentRssi());
                            }

                            // The first entry of the store's list is the candidate. Every entry is
                            // logged above for inspection.
                            BLEDeviceModel device = deviceLsitInRSSIOrder.get(0);

                            int rssi = device.getmCurrentRssi();

                           // Example: a candidate at -58 opens registration while this activity
                           // stays open, and one at -72 shows the rescan dialog instead.
                           if (rssi > RSSI_LIMIT) {
                                Intent registrationIntent = new Intent(ScanDeviceMini.this, RegistrationSuccessMini.class);
                                registrationIntent.putExtra("MAC_ADDRESS", device.getmDevice().getAddress());
                                registrationIntent.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                                startActivity(registrationIntent);
                            } else {
                                scanLeDevice(false);
                                scanDialog();
                            }
                        } else {
                            // Nothing was accepted in the scan window, so the user is asked
                            // whether to scan again.
                            mScanTimer.cancel();
                            scanLeDevice(false);
                            scanDialog();
                        }


                    }
                });
            }
        }, SCAN_PERIOD_TIMEOUT);
    }

    private void scanDialog() {
        // The dialog's layout must contain btn_alert_yes and btn_alert_no, or the lookups below
        // return null.
        alertDialog = Utils.keycoCustomDialog(ScanDeviceMini.this, getString(R.string.txt_do_you_want_to_scan_again));
        final Button yesButton = (Button) alertDialog.findViewById(R.id.btn_alert_yes);
        final Button noButton = (Button) alertDialog.findViewById(R.id.btn_alert_no);

        // Yes restarts the timer, the connecting animation and a cleared scan, then closes the
        // dialog.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScanTimer();
                mConnectingAnimDrawable.start();
                scanLeDevice(true);
                alertDialog.dismiss();
            }
        });
        // No stops scanning and goes to the central page when the database check reports devices,
        // or to the pairing screen otherwise. It then clears this task.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (dbhelper.checkIfDeviceCount())
                    startActivity(new Intent(ScanDeviceMini.this, CentralPageActivity.class));
                else
                    startActivity(new Intent(ScanDeviceMini.this, PairKeycoMini.class));
                alertDialog.dismiss();
                mScanTimer.cancel();
                finishAffinity();

            }
        });

        // Stops the timer callback from showing a dialog on an activity that is already closing.
        if (!isFinishing())
            alertDialog.show();
    }

    /**
     * Checks BLE support and gets the Bluetooth adapter.
     */
    private void checkBleSupportAndInitialize() {
        // finish() only schedules closing, so the BLE check returns after it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
            return;
        }
        // The adapter is kept in a static field shared by all instances of this activity.
        mBluetoothAdapter = PermissionUtility.getBluetoothAdapter(this);

        // Turns Bluetooth on if it is off.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // enable() only requests Bluetooth to turn on, so a scan started soon after may run
            // before the adapter is ready.
            mBluetoothAdapter.enable();
        }

        // A phone without Bluetooth has no adapter.
        if (mBluetoothAdapter == null) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is scheduled just before scanning, so the timeout runs from roughly the start
        // of the scan.
        startScanTimer();
        scanLeDevice(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // mScanTimer is set in onResume, which always runs before onPause, so it is non-null here.
        mScanTimer.cancel();
        scanLeDevice(false);
    }

    @Override
    public void onStop() {
        super.onStop();
            // Stops scanning again after onPause, since stopLeScan for a callback that is no
            // longer scanning has no effect.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter may be null when checkBleSupportAndInitialize found no Bluetooth.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private void AddConnectedDevice() {
        // Lists devices with a GATT connection and adds the unregistered ones whose name matches
        // the first two firmware names. They go through addDevice with RSSI 0, which skips
        // mDeviceStore.
        BluetoothManager bluetoothManager = (BluetoothManager)this.getApplicationContext().getSystemService(this.getApplicationContext().BLUETOOTH_SERVICE);
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

        if (devices != null) {
            for (BluetoothDevice bluetoothDevice : devices) {


                if (!bluetoothDevice.getName().equalsIgnoreCase(FIRMWARE_NAME1) && !bluetoothDevice.getName().equalsIgnoreCase(FIRMWARE_NAME2))
                    continue;
                if (dbhelper.checkIfMacExists(bluetoothDevice.getAddress()))
                    continue;
                addDevice(bluetoothDevice, 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the pending timer and both animations before the normal back handling closes the
        // screen.
        mScanTimer.cancel();
        mConnectingAnimDrawable.stop();
        mScanningAnimProcessBall.stop();
        super.onBackPressed();

    }

    /**
     * Takes a View so it can be used as a click handler, then delegates to onBackPressed.
     */
    public void actionOnBackPressed(View view) {
        onBackPressed();
    }

} // end of class
