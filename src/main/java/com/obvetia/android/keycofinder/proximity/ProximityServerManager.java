/*
 * Hosts a GATT server on the phone offering one primary service that holds a single alert level
 * characteristic, writable without response. openGattServer closes any earlier server, opens a new
 * one and adds the service, then reports the outcome synchronously through OnServerOpenCallback.
 * Each write from a remote device is answered if it asks for a response. Its first byte is then
 * turned into onAlarmTriggered (non-zero) or onAlarmStopped (zero), posted to the main thread for
 * the callbacks given at construction.
 */
package com.obvetia.android.keycofinder.proximity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Phone-side GATT server with the Immediate Alert service, so that a tracker can make the phone
 * ring by writing an alert level to it.
 */
public class ProximityServerManager {
	private static final String TAG = "ProximityServerManager";
	private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

	private final ProximityServerManagerCallbacks mCallbacks;
	/**
	 * Server callbacks may arrive off the main thread; this handler delivers the alarm callbacks
	 * on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null while no server is open; set by openGattServer and cleared by closeGattServer.
	 */
	private BluetoothGattServer mServer;

	public interface OnServerOpenCallback {
		void onGattServerOpen();

		void onGattServerFailed(int errorCode);
	}

	public ProximityServerManager(final ProximityServerManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void openGattServer(final Context context, final OnServerOpenCallback callback) {
		// Closing first means a repeated open replaces the old server instead of leaving two open.
		closeGattServer();
		final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing BluetoothManager and a failed open both end as GATT_FAILURE below.
		mServer = manager != null ? manager.openGattServer(context, mServerCallback) : null;
		if (mServer == null) {
			callback.onGattServerFailed(BluetoothGatt.GATT_FAILURE);
			return;
		}
		final BluetoothGattService service = new BluetoothGattService(ProximityManager.IMMEDIATE_ALERT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// The outcome callback follows this boolean result directly; onServiceAdded is not
		// overridden.
		if (mServer.addService(service))
			callback.onGattServerOpen();
		else
			callback.onGattServerFailed(BluetoothGatt.GATT_FAILURE);
	}

	public void closeGattServer() {
		if (mServer != null) {
			mServer.close();
			mServer = null;
		}
	}

	private final BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback() {
		@Override
		public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic,
												 final boolean preparedWrite, final boolean responseNeeded, final int offset, final byte[] value) {
			// Local copy, so a concurrent closeGattServer cannot null the field between the check
			// and the call.
			final BluetoothGattServer server = mServer;
			// The response goes out before the characteristic and value are checked, so writes
			// that are then ignored are still acknowledged.
			if (responseNeeded && server != null)
				server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
			// Writes to any other characteristic, or with no bytes, are ignored.
			if (!ALERT_LEVEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) || value == null || value.length == 0)
				return;
			Log.i(TAG, "Alert level " + value[0] + " from " + device.getAddress());
			// Only the first byte counts: 0 stops the alarm, and any other value, for example 1 or
			// 2, triggers it.
			final boolean alarm = value[0] != 0;
			mHandler.post(() -> {
				if (alarm)
					mCallbacks.onAlarmTriggered(device);
				else
					mCallbacks.onAlarmStopped(device);
			});
		}
	};
}
