/*
 * Finds an unregistered card to pair by scanning with Bluetooth LE. onResume starts a scan and a
 * one-shot 5000 ms timer. Each scan result named SKC or KEYCO_CARD (in any case) whose MAC is not
 * already in the database goes into mDeviceStore and deviceList. When the timer fires, the first
 * device the store returns is accepted if its RSSI is above -65, and RegistrationSuccessCard opens
 * with its address; otherwise, or if nothing was found, the scan stops and a dialog offers to scan
 * again or leave. onPause cancels the timer and the scan.
 */
package com.obvetia.android.keycofinder.ui.card;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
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

public class ScanDeviceCard extends AppCompatActivity {

    private static final String TAG = "ScanDeviceActivity";

    /**
     * Milliseconds from starting the timer until the scan results are judged.
     */
    private static final long SCAN_PERIOD_TIMEOUT = 5000;
    public static final String OBVETIA_UUID = "7fe50c68-6698-4406-a533-0964848892a3";
    List<BluetoothDevice> deviceList;
    HashMap<String, String> deviceListMac = new HashMap<String, String>();
    Map<String, Integer> devRssiValues;
    /**
     * Signal cut-off in dBm, compared strictly. A best device at -60 passes, while -65 or -70
     * leads to the rescan dialog.
     */
    private static final int RSSI_LIMIT = -65;

    public static final String FIRMWARE_NAME1 = "SKC";
    public static final String FIRMWARE_NAME2 = "KEYCO_CARD";

    ImageView scanningball;
    AnimationDrawable mConnectingAnimDrawable;
    AnimationDrawable mScanningAnimProcessBall;
    Dialog alertDialog;

    private Timer mScanTimer;
    /**
     * Static, so it is shared by every instance and reassigned in each onCreate.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private int previousListSize = 0;
    private BLEDeviceStore mDeviceStore;

    private String deviceName;
    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_card);

        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();

        // Runs before the views are set up. If it calls finish, the rest of onCreate still runs.
        checkBleSupportAndInitialize();

        final Bundle extras = getIntent().getExtras();

        if(extras!=null)
        {
            deviceName = extras.getString(BluetoothDevice.EXTRA_NAME);
        }

        ImageView imageView = (ImageView) findViewById(R.id.iv_connecting_imgs_id);
        // The connecting animation starts at once. It is stopped by the timer on success or by
        // back navigation, and restarted by the dialog's Yes button.
        mConnectingAnimDrawable = (AnimationDrawable) imageView.getDrawable();
        mConnectingAnimDrawable.start();

        scanningball = (ImageView) findViewById(R.id.progressBar_id);

        deviceList = new ArrayList<BluetoothDevice>();
        devRssiValues = new HashMap<String, Integer>();
        mDeviceStore = new BLEDeviceStore();
    }

    private void supportActionBar()
    {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.txt_keyco_item_finder));

        ImageView arrow = (ImageView) findViewById(R.id.title_arrow_id);
        arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Walks the bonded devices. For a bonded card with a firmware name, and only when
     * dbhelper.checkIfDeviceCount() is true, it hands the card's address to
     * RegistrationSuccessCard and clears the task with finishAffinity. Unlike the scan path, it
     * checks neither the MAC against the database nor the RSSI.
     */
    private void getBondedDevicesToMap(){

        Set<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();

        if (btDevices != null) {
            for(BluetoothDevice dev : btDevices) {
                if(dev.getBondState() != BluetoothDevice.BOND_NONE) {
                    if (dev.getName().equalsIgnoreCase(FIRMWARE_NAME1) || dev.getName().equalsIgnoreCase(FIRMWARE_NAME2))
                    {
                        if(dbhelper.checkIfDeviceCount()){

                            scanLeDevice(false);
                            Intent connectedActivity = new Intent(ScanDeviceCard.this, RegistrationSuccessCard.class);
                            connectedActivity.putExtra("MAC_ADDRESS", dev.getAddress());
                            connectedActivity.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                            Log.e(TAG, dev.getName() + " " + dev.getAddress());
                            startActivity(connectedActivity);
                            finishAffinity();

                        }

                    }

                }
            }
        }
    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The callback may arrive on another thread, so its work is posted to the UI thread,
            // where the timer's check also runs; this keeps deviceList and the store on one
            // thread.
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            Log.e(TAG, device.getName() + " " + device.getAddress());

                            // Unnamed devices are skipped, as are cards whose MAC is already
                            // registered, so only new cards count as found.
                            if (device.getName() != null && device.getName().length() > 0) {
                                //to check firmware name
                                if (device.getName().equalsIgnoreCase(FIRMWARE_NAME1) || device.getName().equalsIgnoreCase(FIRMWARE_NAME2)) {

                                    if(!dbhelper.checkIfMacExists(device.getAddress())){

                                        addDeviceNew(device, rssi);
                                    }
                                }

                            }
                        }
                    }
            );
        }
    };

    /**
     * Adds a device only if no listed device has the same address, so a second report of one card
     * leaves the list unchanged; rssi is not used.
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


    /**
     * The store decides whether this report is a new device, and only then does deviceList grow.
     * deviceList therefore just tells the timer whether anything was found, while the store
     * supplies the device to use.
     */
    private void addDeviceNew(BluetoothDevice device, int rssi) {
        Log.e(TAG, "addDeviceNew");
        BLEDeviceModel newDevice = new BLEDeviceModel(device, rssi);
        if (mDeviceStore.addedDevice(newDevice, rssi)) {

            deviceList.add(device);
        }
    }

    private boolean isNewDeviceFound() {
        return deviceList.size() > 0;
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {

            // The ball drawable is fetched on the first enabled scan, so the field stays null
            // until then.
            mScanningAnimProcessBall = (AnimationDrawable) scanningball.getDrawable();
            mScanningAnimProcessBall.start();

            // Both lists are cleared so that a new scan, such as one from the rescan dialog, is
            // judged only on fresh results.
            deviceList.clear();
            mDeviceStore.clear();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void startScanTimer() {
        // A timer still pending, e.g. one a resume started behind the rescan dialog, is replaced.
        if (mScanTimer != null)
            mScanTimer.cancel();
        // A new Timer is created on each call, because a cancelled Timer cannot schedule again.
        mScanTimer = new Timer();
        mScanTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // A TimerTask runs on the Timer's own thread, so the check and all UI changes are
                // posted to the main thread.
                ScanDeviceCard.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isNewDeviceFound()) {
                            if(alertDialog!=null && alertDialog.isShowing())
                                alertDialog.dismiss();

                            if(mConnectingAnimDrawable != null)
                            {
                                mConnectingAnimDrawable.stop();
                            }

                            if(mScanningAnimProcessBall != null)
                            {
                                mScanningAnimProcessBall.stop();
                            }

                            // Cancelling ends the Timer's thread; its single task has already run.
                            mScanTimer.cancel();
                            scanLeDevice(false);
                            // This local list shadows the deviceList field and comes from the
                            // store. The log below labels it as RSSI order, and only its first
                            // entry is tried.
                            List<BLEDeviceModel> deviceList = mDeviceStore.getDeviceList();

                            for (BLEDeviceModel modedev : deviceList) {
                                Log.e(TAG, "Device List in RSSI order " + modedev.getmDevice().getAddress() + " RSSI:" + modedev.getmCurrentRssi());
                            }


                            // Relies on the store still holding the device it reported as added,
                            // which is what made isNewDeviceFound true.
                            BLEDeviceModel device = deviceList.get(0);

                            if (device.getmCurrentRssi() > RSSI_LIMIT) {

                                Intent connectedActivity = new Intent(ScanDeviceCard.this, RegistrationSuccessCard.class);
                                connectedActivity.putExtra("MAC_ADDRESS", device.getmDevice().getAddress());
                                connectedActivity.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                                // This screen is not finished here, so going back from the next
                                // screen returns to it, and onResume starts a new scan.
                                startActivity(connectedActivity);
                            }
                            else {
                                scanLeDevice(false);
                                scanDialog();
                            }

                        }
                        else
                        {
                            mScanTimer.cancel();
                            scanLeDevice(false);
                            scanDialog();
                        }

                    }
                });

            }
        }, SCAN_PERIOD_TIMEOUT);

    }

    /**
     * Builds the yes/no dialog through Utils.keycoCustomDialog and finds its two buttons by id, so
     * that layout must contain btn_alert_yes and btn_alert_no.
     */
    private void scanDialog()
    {
        alertDialog = Utils.keycoCustomDialog(ScanDeviceCard.this,getString(R.string.txt_do_you_want_to_scan_again));

        Button btnYes = (Button) alertDialog.findViewById(R.id.btn_alert_yes);
        Button btnNo = (Button) alertDialog.findViewById(R.id.btn_alert_no);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes restarts the same cycle as onResume: a new timer, the connecting animation
                // and a cleared scan.
                startScanTimer();
                mConnectingAnimDrawable.start();
                scanLeDevice(true);
                alertDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBluetoothAdapter.stopLeScan(mLeScanCallback);

                // No leaves the scan flow. When checkIfDeviceCount() is true it goes to
                // CentralPageActivity, otherwise back to PairKeycoCard, and finishAffinity then
                // drops this task's stack.
                if(dbhelper.checkIfDeviceCount())
                {
                    Intent iConnected = new Intent(ScanDeviceCard.this, CentralPageActivity.class);
                    startActivity(iConnected);

                }
                else {

                    Intent iPairYourKeyco = new Intent(ScanDeviceCard.this, PairKeycoCard.class);
                    startActivity(iPairYourKeyco);
                }

                alertDialog.dismiss();
                mScanTimer.cancel();
                finishAffinity();
            }
        });


        // Showing a dialog for a finishing activity can throw a window token exception, so the
        // dialog is shown only while this screen is not finishing.
        if (!isFinishing())
        {
            alertDialog.show();
        }
    }

    /**
     * Check if BLE is supported, if not then finish
     */
    private void checkBleSupportAndInitialize() {
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        }

        // Initializes a Bluetooth adapter.
        mBluetoothAdapter = PermissionUtility.getBluetoothAdapter(this);

        // A null adapter skips this and is finished by the check below.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == false) {
            // Turns Bluetooth on without asking the user. The switch happens asynchronously, so
            // Bluetooth may still be off when onResume starts the scan.
            mBluetoothAdapter.enable();
        }

        if (mBluetoothAdapter == null) {
            finish();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer and the scan start together so that the 5000 ms window covers this scan.
        startScanTimer();
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer stops with the scan; onResume starts both again.
        mScanTimer.cancel();
        scanLeDevice(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With no adapter onCreate finished this screen, and no scan ran.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }


    /**
     * Adds GATT-connected cards that have a firmware name and an unregistered MAC to deviceList
     * with rssi 0. It bypasses the store, so these devices never appear in the list the timer
     * picks from.
     */
    private void AddConnectedDevice()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        List<BluetoothDevice> connectedDevices =  bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

        if(connectedDevices!= null) {

            for (BluetoothDevice device : connectedDevices) {

                if (device.getName().equalsIgnoreCase(FIRMWARE_NAME1) || device.getName().equalsIgnoreCase(FIRMWARE_NAME2))
                {
                    if (!dbhelper.checkIfMacExists(device.getAddress())) {

                        addDevice(device, 0);
                    }
                }

            }
        }
    }


    @Override
    public void onBackPressed() {

        // Stops the timer and both animations before the default back handling, so no pending task
        // opens a screen after leaving.
        mScanTimer.cancel();
        mConnectingAnimDrawable.stop();
        mScanningAnimProcessBall.stop();

        super.onBackPressed();

    }

    public void actionOnBackPressed(View view)
    {
        onBackPressed();
    }

}
