/*
 * Base activity for screens that drive the multi-connection profile service. onCreate first lets
 * the subclass build its view, then registers one local receiver for the service's broadcast
 * actions, and then starts and binds the service. When the binder arrives it is cast to E, kept in
 * mService and passed to onServiceBinded. Each broadcast is routed by its action, and for
 * connection state by its state extra, to one BleManagerCallbacks method, with the device taken
 * from the intent. onDestroy unregisters the receiver, tells the service whether a configuration
 * change is under way, calls onServiceUnbinded while a binder is held, then unbinds.
 */
package com.obvetia.android.keycofinder.profile.multiconnect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.obvetia.android.keycofinder.profile.BleManagerCallbacks;

import java.util.UUID;

/**
 * Base of the screens that use the profile service: starts and binds it, hands the binder to the
 * subclass and relays the service's local broadcasts to the BleManagerCallbacks methods.
 */
public abstract class BleMulticonnectProfileServiceReadyActivity<E extends BleMulticonnectProfileService.LocalBinder>
		extends AppCompatActivity implements BleManagerCallbacks {

	/**
	 * Binder of the bound service. It is null before onServiceConnected and after a disconnect or
	 * onDestroy, so subclasses receive it only through onServiceBinded.
	 */
	private E mService;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// A null binder leaves mService null and onServiceBinded uncalled.
			if (service == null)
				return;
			// The unchecked cast holds only if getServiceClass names a service whose binder is of
			// type E; any other binder throws ClassCastException here.
			mService = (E) service;
			onServiceBinded(mService);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// onServiceUnbinded runs only if a binder was handed out. onDestroy clears mService
			// for the same reason, so each onServiceBinded is followed by at most one unbind call.
			if (mService != null)
				onServiceUnbinded();
			mService = null;
		}
	};

	/**
	 * Handles exactly the actions added to the filter in onCreate. The device is null if the
	 * intent carries no EXTRA_DEVICE.
	 */
	private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final BluetoothDevice device = intent.getParcelableExtra(BleMulticonnectProfileService.EXTRA_DEVICE);
			final String action = intent.getAction();
			if (BleMulticonnectProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
				// A missing state extra defaults to STATE_DISCONNECTED, so that broadcast reaches
				// onDeviceDisconnected. A state value outside the five cases matches nothing and
				// is dropped.
				switch (intent.getIntExtra(BleMulticonnectProfileService.EXTRA_CONNECTION_STATE, BleMulticonnectProfileService.STATE_DISCONNECTED)) {
					case BleMulticonnectProfileService.STATE_CONNECTING:
						onDeviceConnecting(device);
						break;
					case BleMulticonnectProfileService.STATE_CONNECTED:
						onDeviceConnected(device);
						break;
					case BleMulticonnectProfileService.STATE_DISCONNECTING:
						onDeviceDisconnecting(device);
						break;
					case BleMulticonnectProfileService.STATE_DISCONNECTED:
						onDeviceDisconnected(device);
						break;
					case BleMulticonnectProfileService.STATE_LINK_LOSS:
						onLinklossOccur(device);
						break;
				}
			} else if (BleMulticonnectProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
				// Without the primary flag the device is reported unsupported. With it, the
				// secondary flag (false when absent) says whether optional services were found.
				if (intent.getBooleanExtra(BleMulticonnectProfileService.EXTRA_SERVICE_PRIMARY, false))
					onServicesDiscovered(device, intent.getBooleanExtra(BleMulticonnectProfileService.EXTRA_SERVICE_SECONDARY, false));
				else
					onDeviceNotSupported(device);
			} else if (BleMulticonnectProfileService.BROADCAST_DEVICE_READY.equals(action)) {
				onDeviceReady(device);
			} else if (BleMulticonnectProfileService.BROADCAST_BOND_STATE.equals(action)) {
				// Only BOND_BONDED calls onBonded. Any other value, including a missing extra read
				// as BOND_NONE, calls onBondingRequired.
				if (intent.getIntExtra(BleMulticonnectProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED)
					onBonded(device);
				else
					onBondingRequired(device);
			} else if (BleMulticonnectProfileService.BROADCAST_BATTERY_LEVEL.equals(action)) {
				// A broadcast without a battery level is delivered as -1.
				onBatteryValueReceived(device, intent.getIntExtra(BleMulticonnectProfileService.EXTRA_BATTERY_LEVEL, -1));
			} else if (BleMulticonnectProfileService.BROADCAST_RSSI_LEVEL.equals(action)) {
				// A broadcast without an RSSI is delivered as 0.
				onRssiValueReceived(device, intent.getIntExtra(BleMulticonnectProfileService.EXTRA_RSSI_LEVEL, 0));
			} else if (BleMulticonnectProfileService.BROADCAST_FIRMWARE_VALUE.equals(action)) {
				// The firmware string is null when the extra is absent.
				onFirmwareValueReceived(device, intent.getStringExtra(BleMulticonnectProfileService.EXTRA_FIRMWARE_VALUE));
			} else if (BleMulticonnectProfileService.BROADCAST_ERROR.equals(action)) {
				// The message is null and the code is 0 when their extras are absent.
				onError(device, intent.getStringExtra(BleMulticonnectProfileService.EXTRA_ERROR_MESSAGE),
						intent.getIntExtra(BleMulticonnectProfileService.EXTRA_ERROR_CODE, 0));
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any receiver or binding exists, so the subclass's view is built before any
		// callback can arrive.
		onCreateView(savedInstanceState);

		final IntentFilter filter = new IntentFilter();
		filter.addAction(BleMulticonnectProfileService.BROADCAST_CONNECTION_STATE);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_SERVICES_DISCOVERED);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_DEVICE_READY);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_BOND_STATE);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_BATTERY_LEVEL);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_RSSI_LEVEL);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_FIRMWARE_VALUE);
		filter.addAction(BleMulticonnectProfileService.BROADCAST_ERROR);
		// The registration is local to this process and is undone in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, filter);

		// The service outlives this screen, so it is started as well as bound. The binder arrives
		// asynchronously, after the subclass's onCreate has finished.
		final Intent service = new Intent(this, getServiceClass());
		startService(service);
		// Flag 0 means the bind itself does not create the service; startService above does that,
		// so the service keeps running after unbindService.
		bindService(service, mServiceConnection, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
		if (mService != null) {
			// Reported before the unbind so the service knows whether this destroy is a recreation
			// such as a rotation.
			mService.setActivityIsChangingConfiguration(isChangingConfigurations());
			onServiceUnbinded();
			mService = null;
		}
		// Called whether or not a binder ever arrived, since bindService was issued in onCreate
		// either way.
		unbindService(mServiceConnection);
	}

	protected abstract void onCreateView(final Bundle savedInstanceState);

	/**
	 * The class started and bound in onCreate; its binder must be of type E.
	 */
	protected abstract Class<? extends BleMulticonnectProfileService> getServiceClass();

	/**
	 * Receives the non-null binder each time the service connects.
	 */
	protected abstract void onServiceBinded(E binder);

	/**
	 * Called from onServiceDisconnected or onDestroy, and only while a binder is held.
	 */
	protected abstract void onServiceUnbinded();

	/** The service UUID the screen's device offers, or null. */
	protected abstract UUID getFilterUUID();

	@Override
	public abstract void onDeviceConnected(final BluetoothDevice device);

	@Override
	public abstract void onDeviceDisconnected(final BluetoothDevice device);

	/**
	 * The optional callbacks below do nothing by default; only the connected and disconnected
	 * callbacks must be implemented.
	 */
	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {
	}

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
	}

	@Override
	public void onLinklossOccur(final BluetoothDevice device) {
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
	}

	@Override
	public void onRssiValueReceived(final BluetoothDevice device, final int rssi) {
	}

	@Override
	public void onFirmwareValueReceived(final BluetoothDevice device, final String value) {
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {
	}

	@Override
	public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
		return false;
	}
}
