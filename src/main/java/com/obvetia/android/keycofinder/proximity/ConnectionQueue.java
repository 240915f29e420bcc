/*
 * Scans periodically for known tracker devices that are currently disconnected, as a TimerTask
 * whose run method is scheduled elsewhere. Each run first asks the database how many devices need
 * connecting and checks the service's isConnectAvailable flag. Only when both allow it does the
 * run start a Bluetooth LE scan and arm a one-shot timer to stop it. During the scan, the callback
 * records the MAC of every advertiser that has one of four accepted names and already exists in
 * the database. When the timer fires, the scan is stopped, and a broadcast is sent if any such MAC
 * has been collected.
 */
package com.obvetia.android.keycofinder.proximity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvetia.android.keycofinder.db.DBHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionQueue extends TimerTask {
    private static final String TAG = "ConnectionQueue";
    private final DBHelper dbHelper;
    Timer mScanTimer;
    ProximityService proximityService;
    /**
     * Scan window in milliseconds, used as the delay of the task that stops the scan.
     */
    private static final long SCAN_PERIOD_TIMEOUT = 3000;
    /**
     * MACs seen while scanning that also exist in the database, each held once. It is written from
     * the scan callback and read by the timer thread. Nothing here clears it, so a MAC found in an
     * earlier run still counts in later ones.
     */
    private ArrayList<String> mDBDeviceList;

    /**
     * The name must case-insensitively equal one of the four listed names, so "keyco_mini" is
     * accepted and "KEYCO" is not. A matching device is also checked against the database before
     * its MAC is recorded.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                String name = device.getName();
                String macAddress = device.getAddress();
                if ((name != null) && (name.length() > 2) && (!name.equals("null"))
                        && ((name.equalsIgnoreCase("SKC")) || (name.equalsIgnoreCase("KEYCO_CARD")) || (name.equalsIgnoreCase("KEYCO_MINI")) || (name.equalsIgnoreCase("SKM")))) {
                    if (dbHelper.checkIfMacExists(macAddress)) {
                        addedConnectedDevice(macAddress);
                    }
                }
            }
        }

    };

    public ConnectionQueue(ProximityService proximityService, DBHelper dbHelper) {
        this.proximityService = proximityService;
        this.dbHelper = dbHelper;
        mDBDeviceList = new ArrayList<>();
    }
    @Override
    public void run() {
        // A count of zero or less, or a cleared service flag, makes this run do nothing.
        int numOfDisConnectDevices = dbHelper.getConnectOrDisconnectDevices();
        Log.e(TAG, "numOfDisConnectDevices " + numOfDisConnectDevices + " isConnectAvailable " + proximityService.isConnectAvailable + " CONNECTION_TRY_COUNT");

        if ((numOfDisConnectDevices > 0) && (proximityService.isConnectAvailable)) {
            Log.e(TAG, "Run ConnectionQueue" );
            scanLeDevice(true);
            // Cancelling the previous timer keeps only one pending stop task, so a new run
            // restarts the full 3000 ms window.
            if(mScanTimer != null)
            {
                mScanTimer.cancel();
            }
            mScanTimer = new Timer();
            mScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The scan is stopped with the same callback instance that started it, which
                    // is why mLeScanCallback is a single field.
                    scanLeDevice(false);

                    Log.e(TAG, "startLeScan This mac in DB " + mDBDeviceList.toString() + " CONNECTION_TRY_COUNT");

                    // The intent carries no extras; a receiver has to read the MACs through
                    // getmDBDeviceList.
                    if (mDBDeviceList.size() > 0) {
                        Intent intent = new Intent("ACTION_SCAN_DISCONNECTED_DEVICE_FOUND");
                        LocalBroadcastManager.getInstance(proximityService).sendBroadcast(intent);
                    }
                }
            }, SCAN_PERIOD_TIMEOUT);
        }
    }

    private void scanLeDevice(final boolean enable) {
        BluetoothManager mBluetoothManager = (BluetoothManager) proximityService.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

        // When the adapter is off, neither a start nor a stop is issued.
        if (bluetoothAdapter.isEnabled()){
            if (enable) {
                Log.e(TAG, "startLeScan start");
                bluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                Log.e(TAG, "startLeScan stop");
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

    }

    public ArrayList<String> getmDBDeviceList() {
        return mDBDeviceList;
    }

    public void addedConnectedDevice(String mac)
    {
        if(!mDBDeviceList.contains(mac)) {
            mDBDeviceList.add(mac);
        }
    }
}
