/*
 * Alarm start and stop events that ProximityManager reports, each with the device that sent it.
 */
package com.obvetia.android.keycofinder.proximity;

import android.bluetooth.BluetoothDevice;

import com.obvetia.android.keycofinder.profile.BleManagerCallbacks;

public interface ProximityManagerCallbacks extends BleManagerCallbacks {
	void onAlarmTriggeredProximityManager(BluetoothDevice device);
	void onAlarmStoppedProximityManager(BluetoothDevice device);
}
