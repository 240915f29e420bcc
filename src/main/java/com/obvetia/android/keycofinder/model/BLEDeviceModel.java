/*
 * Pairs a BluetoothDevice with the last signal strength read for it; the device reference is fixed
 * at construction, while the RSSI can be replaced in place through setmCurrentRssi.
 */
package com.obvetia.android.keycofinder.model;

import android.bluetooth.BluetoothDevice;

public class BLEDeviceModel {
    private final BluetoothDevice mDevice;
    private int mCurrentRssi;

    public BluetoothDevice getmDevice() {
        return mDevice;
    }

    public int getmCurrentRssi() {
        return mCurrentRssi;
    }

    public void setmCurrentRssi(int mCurrentRssi) {
        this.mCurrentRssi = mCurrentRssi;
    }

    public BLEDeviceModel(BluetoothDevice device,int currentRssi) {
        mDevice = device;
        mCurrentRssi = currentRssi;
    }
}
