package com.obvetia.android.keycofinder.proximity;

import android.bluetooth.BluetoothDevice;

/**
 * Alert level changes a remote device writes to the phone's Immediate Alert service.
 */
public interface ProximityServerManagerCallbacks {
	void onAlarmTriggered(BluetoothDevice device);

	void onAlarmStopped(BluetoothDevice device);
}
