/*
 * Declares the notifications a Bluetooth LE manager sends to its listener, each carrying the
 * BluetoothDevice concerned so one listener can tell several devices apart. Connection steps,
 * bonding, service discovery, readings and errors each have their own method.
 */
package com.obvetia.android.keycofinder.profile;

import android.bluetooth.BluetoothDevice;

public interface BleManagerCallbacks {
    void onDeviceConnecting(final BluetoothDevice device);

    void onDeviceConnected(final BluetoothDevice device);

    void onDeviceReady(final BluetoothDevice device);

    void onDeviceDisconnecting(final BluetoothDevice device);

    void onDeviceDisconnected(final BluetoothDevice device);

    void onLinklossOccur(final BluetoothDevice device);

    void onBatteryValueReceived(final BluetoothDevice device, final int value);

    void onRssiValueReceived(BluetoothDevice device, int rssi);

    void onFirmwareValueReceived(final BluetoothDevice device, final String value);

    void onBondingRequired(final BluetoothDevice device);

    void onBonded(final BluetoothDevice device);

    void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound);

    void onDeviceNotSupported(final BluetoothDevice device);

    void onError(final BluetoothDevice device, final String message, final int errorCode);

    /**
     * Unlike the other methods this one returns a value, answering whether battery level
     * notifications should be turned on for the given device.
     */
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);
}
