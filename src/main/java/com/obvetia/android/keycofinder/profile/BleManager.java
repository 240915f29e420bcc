/*
 * Drives one Bluetooth LE connection and turns GATT events into calls on the E callbacks. connect
 * opens the gatt, and a successful connection starts service discovery. The first discovery queues
 * the subclass's initGatt requests plus a battery read, and reports onDeviceReady once that queue
 * drains. Each BluetoothGattCallback event is reposted to the main thread, so mQueue, mBusy and
 * the flags are touched only there. setGattCallbacks must run before connect, because connect
 * calls mCallbacks right away.
 */
package com.obvetia.android.keycofinder.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT client for one device. Public calls may come from any thread; GATT events and all state
 * changes are handled on the main thread, and GATT operations run one at a time from a queue.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
	private static final String TAG = "BleManager";
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	private final Context mContext;
	/**
	 * Main-thread handler, used both to move calls off other threads and to deliver GATT events in
	 * order.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<Request> mQueue = new LinkedList<>();
	private E mCallbacks;
	private BluetoothDevice mDevice;
	/**
	 * The volatile fields are written on the main thread but read from any thread: by the public
	 * getters, by enqueue and by getCharacteristic.
	 */
	private volatile BluetoothGatt mGatt;
	private volatile boolean mConnected;
	private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Holds -1 until a battery value arrives; after that it ranges from 0 to 255.
	 */
	private volatile int mBatteryValue = -1;
	/**
	 * mUserDisconnected tells a requested disconnection from a link loss. mServicesDiscovered
	 * marks the first discovery of a connection. mInitInProgress lasts from that discovery until
	 * the queue first empties. mBusy is true while one GATT operation awaits its callback.
	 */
	private boolean mUserDisconnected, mServicesDiscovered, mInitInProgress, mBusy, mBondReceiverRegistered;

	public BleManager(final Context context) {
		mContext = context;
	}

	protected abstract BleManagerGattCallback getGattCallback();

	/**
	 * When true, the gatt is opened with autoConnect, and a gatt kept after a link loss is left to
	 * reconnect by itself.
	 */
	protected boolean shouldAutoConnect() {
		return false;
	}

	protected void refreshDeviceCache(final BluetoothGatt gatt, final boolean force) {
	}

	/**
	 * Hook run when the device is ready to have its TX notifications enabled: during the
	 * connection setup and again when the device becomes bonded.
	 */
	protected void enableTXNotification(final BluetoothGatt gatt) {
	}

	public void setGattCallbacks(final E callbacks) {
		mCallbacks = callbacks;
	}

	public void connect(final BluetoothDevice device) {
		runOnMain(() -> {
			// A call made while a connection exists or is under way is ignored.
			if (mGatt != null && mConnectionState != BluetoothProfile.STATE_DISCONNECTED)
				return;
			mDevice = device;
			mUserDisconnected = false;
			mConnectionState = BluetoothProfile.STATE_CONNECTING;
			// The bond receiver stays registered across reconnects until close.
			if (!mBondReceiverRegistered) {
				mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
				mBondReceiverRegistered = true;
			}
			mCallbacks.onDeviceConnecting(device);
			// A gatt survives a disconnection only after a link loss with Bluetooth on, and it is
			// reused here instead of opening a second one.
			if (mGatt != null) {
				// An autoConnect gatt kept after a link loss reconnects by itself.
				if (!shouldAutoConnect())
					mGatt.connect();
				return;
			}
			// From Android M the LE transport is requested explicitly; older versions take no
			// transport argument.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				mGatt = device.connectGatt(mContext, shouldAutoConnect(), getGattCallback(), BluetoothDevice.TRANSPORT_LE);
			else
				mGatt = device.connectGatt(mContext, shouldAutoConnect(), getGattCallback());
			if (mGatt == null) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				mCallbacks.onError(device, "connectGatt failed", BluetoothGatt.GATT_FAILURE);
			}
		});
	}

	/**
	 * A disconnection asked for here is reported as onDeviceDisconnected, never as a link loss.
	 */
	public void disconnect() {
		runOnMain(() -> {
			// Set even when nothing is connected, so the next disconnection event closes the gatt
			// and is reported as onDeviceDisconnected.
			mUserDisconnected = true;
			if (mGatt != null && mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
				mCallbacks.onDeviceDisconnecting(mDevice);
				mGatt.disconnect();
			}
		});
	}

	/**
	 * Releases the gatt; a later connect() opens a new one. A closed gatt gets no more events, so
	 * a pending user disconnection is reported from here.
	 */
	public void close() {
		runOnMain(() -> {
			if (mBondReceiverRegistered) {
				mContext.unregisterReceiver(mBondReceiver);
				mBondReceiverRegistered = false;
			}
			// Captured before closeGatt and markDisconnected, since markDisconnected clears
			// mConnected.
			final boolean report = mConnected && mUserDisconnected;
			closeGatt();
			if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED)
				markDisconnected();
			if (report) {
				final BluetoothDevice device = mDevice;
				// Posted rather than called, so the report comes after the current main-thread
				// work.
				mHandler.post(() -> mCallbacks.onDeviceDisconnected(device));
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public int getBatteryValue() {
		return mBatteryValue;
	}

	public boolean readBatteryLevel() {
		// Returns false when not connected or when the device lacks the battery characteristic.
		// Otherwise the value arrives later through onBatteryValueReceived.
		return enqueue(Request.READ, getCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL), null);
	}

	public void setBatteryNotifications(final boolean enable) {
		enqueue(enable ? Request.NOTIFY : Request.STOP_NOTIFY, getCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL), null);
	}

	public boolean deviceInfoFirmwareVersion(final boolean enable) {
		// With enable false nothing is queued and false is returned. The string arrives through
		// onFirmwareValueReceived.
		return enable && enqueue(Request.READ, getCharacteristic(DEVICE_INFO_SERVICE, FIRMWARE_REVISION), null);
	}

	/**
	 * Queues a write of the value the characteristic holds now.
	 */
	protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		return characteristic != null && enqueue(Request.WRITE, characteristic, characteristic.getValue());
	}

	protected boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
		return enqueue(Request.NOTIFY, characteristic, null);
	}

	protected void startRediscovery() {
		// Refreshes the cache through the hook, then discovers again. Because mServicesDiscovered
		// is already set, the result only reruns the service checks.
		runOnMain(() -> {
			if (mGatt != null && mConnected) {
				refreshDeviceCache(mGatt, true);
				mGatt.discoverServices();
			}
		});
	}

	private boolean enqueue(final int type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
		// Checked on the caller's thread, so true means only that the request was handed to the
		// queue; a disconnection clears that queue.
		if (!mConnected || characteristic == null)
			return false;
		final Request request = new Request(type, characteristic, value);
		runOnMain(() -> {
			mQueue.add(request);
			nextRequest();
		});
		return true;
	}

	private void nextRequest() {
		// Loops until one request has started or the queue is empty. A request that cannot start
		// is dropped silently and the next one is tried. Example with [READ battery, NOTIFY
		// battery]: the read starts and the loop stops. onCharacteristicRead clears mBusy and
		// calls back here, and the notify starts. onDescriptorWrite clears mBusy, the queue is
		// empty, and onDeviceReady fires once.
		while (!mBusy) {
			final Request request = mQueue.poll();
			if (request == null) {
				if (mInitInProgress) {
					mInitInProgress = false;
					mCallbacks.onDeviceReady(mDevice);
				}
				return;
			}
			mBusy = execute(request);
		}
	}

	private boolean execute(final Request request) {
		final BluetoothGattCharacteristic characteristic = request.characteristic;
		if (mGatt == null)
			return false;
		switch (request.type) {
			case Request.WRITE:
				Log.i(TAG, "Write " + characteristic.getUuid() + " " + format(request.value));
				// The value is put back just before the write, because the characteristic object
				// is shared and may have been changed since the request was queued.
				characteristic.setValue(request.value);
				return mGatt.writeCharacteristic(characteristic);
			case Request.READ:
				return mGatt.readCharacteristic(characteristic);
			default:
				// NOTIFY and STOP_NOTIFY switch local delivery, then write the CCCD; a
				// characteristic without that descriptor is skipped.
				final boolean enable = request.type == Request.NOTIFY;
				final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
				if (!mGatt.setCharacteristicNotification(characteristic, enable) || descriptor == null)
					return false;
				descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				return mGatt.writeDescriptor(descriptor);
		}
	}

	private void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			if (mConnected)
				return;
			mConnected = true;
			mConnectionState = BluetoothProfile.STATE_CONNECTED;
			mServicesDiscovered = false;
			mCallbacks.onDeviceConnected(mDevice);
			// Discovery is started only for the current gatt; its result continues in
			// onServicesDiscovered.
			if (mGatt == gatt && !gatt.discoverServices())
				mCallbacks.onError(mDevice, "Service discovery not started", BluetoothGatt.GATT_FAILURE);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Read before markDisconnected, which clears it; it tells a lost link from a failed
			// attempt.
			final boolean wasConnected = mConnected;
			markDisconnected();
			// A gatt that is not closed keeps reconnecting on its own (autoConnect); after a
			// failed attempt or with Bluetooth off it is useless.
			if (!wasConnected || mUserDisconnected || !BluetoothAdapter.getDefaultAdapter().isEnabled())
				closeGatt();
			// Only a connection that was up and not ended by disconnect() counts as a link loss. A
			// failed attempt is reported as onDeviceDisconnected.
			if (wasConnected && !mUserDisconnected)
				mCallbacks.onLinklossOccur(mDevice);
			else
				mCallbacks.onDeviceDisconnected(mDevice);
		} else if (status != BluetoothGatt.GATT_SUCCESS) {
			mCallbacks.onError(mDevice, "Error on connection state change", status);
		}
	}

	private void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
		final BleManagerGattCallback callback = getGattCallback();
		if (status != BluetoothGatt.GATT_SUCCESS) {
			mCallbacks.onError(mDevice, "Error on discovering services", status);
			return;
		}
		if (mServicesDiscovered) {
			// Rediscovery only refreshes the cached characteristics.
			callback.isRequiredServiceSupported(gatt);
			callback.isOptionalServiceSupported(gatt);
			return;
		}
		mServicesDiscovered = true;
		// An unsupported device is dropped. close runs inline here and nulls mGatt, so post
		// ignores the later disconnection event, and onDeviceNotSupported is the only report.
		if (!callback.isRequiredServiceSupported(gatt)) {
			final BluetoothDevice device = mDevice;
			gatt.disconnect();
			close();
			mCallbacks.onDeviceNotSupported(device);
			return;
		}
		mCallbacks.onServicesDiscovered(mDevice, callback.isOptionalServiceSupported(gatt));
		// Setup queue order: the subclass's requests first, then anything enableTXNotification
		// queues, then the battery read and the optional battery notification.
		final Deque<Request> requests = callback.initGatt(gatt);
		if (requests != null)
			mQueue.addAll(requests);
		enableTXNotification(gatt);
		final BluetoothGattCharacteristic battery = getCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL);
		if (battery != null) {
			mQueue.add(new Request(Request.READ, battery, null));
			if (mCallbacks.shouldEnableBatteryLevelNotifications(mDevice))
				mQueue.add(new Request(Request.NOTIFY, battery, null));
		}
		// Set after queuing, so onDeviceReady fires when this batch drains, even when the batch is
		// empty.
		mInitInProgress = true;
		nextRequest();
	}

	private void onValue(final BluetoothGattCharacteristic characteristic, final byte[] value, final boolean notified) {
		if (value == null)
			return;
		if (BATTERY_LEVEL.equals(characteristic.getUuid()) && value.length > 0) {
			// Masked to read the byte as unsigned: 0x64 gives 100, and 0xC8 gives 200 rather than
			// -56.
			mBatteryValue = value[0] & 0xFF;
			mCallbacks.onBatteryValueReceived(mDevice, mBatteryValue);
		} else if (FIRMWARE_REVISION.equals(characteristic.getUuid())) {
			// Decoded as UTF-8, with surrounding whitespace trimmed.
			mCallbacks.onFirmwareValueReceived(mDevice, new String(value, StandardCharsets.UTF_8).trim());
		}
		// Notifications of any characteristic also reach the subclass, with the value in hex as
		// format writes it.
		if (notified)
			getGattCallback().onCharacteristicNotified(mGatt, characteristic, format(value));
	}

	private void markDisconnected() {
		mConnected = false;
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		// Pending requests are dropped, not resent, and the busy and setup flags are reset, so the
		// next connection starts from an empty queue.
		mQueue.clear();
		mBusy = false;
		mInitInProgress = false;
		getGattCallback().onDeviceDisconnected();
	}

	private void closeGatt() {
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(final UUID serviceUuid, final UUID characteristicUuid) {
		// mGatt is read once into a local because another thread may null it between the checks.
		final BluetoothGatt gatt = mGatt;
		final BluetoothGattService service = gatt != null ? gatt.getService(serviceUuid) : null;
		return service != null ? service.getCharacteristic(characteristicUuid) : null;
	}

	private void runOnMain(final Runnable runnable) {
		// On the main thread the work runs at once and has taken effect on return; from any other
		// thread it is posted in call order.
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			mHandler.post(runnable);
	}

	/** Runs a GATT event on the main thread, unless it comes from a gatt no longer in use. */
	private void post(final BluetoothGatt gatt, final Runnable runnable) {
		mHandler.post(() -> {
			if (gatt == mGatt)
				runnable.run();
		});
	}

	/** "(0x) " and each byte as two upper-case hex digits, joined by "-". */
	private static String format(final byte[] value) {
		// {0x01, 0xAB} gives "(0x) 01-AB"; a null or empty array gives "(0x) ".
		final StringBuilder builder = new StringBuilder("(0x) ");
		for (int i = 0; value != null && i < value.length; i++) {
			if (i > 0)
				builder.append('-');
			builder.append(String.format("%02X", value[i]));
		}
		return builder.toString();
	}

	private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bond broadcasts for other devices are ignored by comparing MAC addresses.
			if (device == null || mDevice == null || !device.getAddress().equals(mDevice.getAddress()))
				return;
			// A missing state counts as BOND_NONE, which, like any state other than bonding or
			// bonded, is ignored.
			final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			if (state == BluetoothDevice.BOND_BONDING) {
				mCallbacks.onBondingRequired(device);
			} else if (state == BluetoothDevice.BOND_BONDED) {
				mCallbacks.onBonded(device);
				if (mConnected && mGatt != null)
					enableTXNotification(mGatt);
			}
		}
	};

	/** One queued GATT operation; a write keeps its own copy of the value. */
	public static final class Request {
		/**
		 * Type codes for execute's switch; anything other than WRITE or READ is handled as a
		 * notification change.
		 */
		private static final int WRITE = 0, READ = 1, NOTIFY = 2, STOP_NOTIFY = 3;
		private final int type;
		private final BluetoothGattCharacteristic characteristic;
		private final byte[] value;

		private Request(final int type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
			this.type = type;
			this.characteristic = characteristic;
			this.value = value != null ? value.clone() : null;
		}

		/**
		 * The constructor is private, so this is the only way for outside code to build a request,
		 * for example for the deque initGatt returns.
		 */
		public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
			return new Request(WRITE, characteristic, value);
		}
	}

	protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

		/**
		 * Returns the requests to run once after the first discovery of each connection; null adds
		 * nothing.
		 */
		protected abstract Deque<Request> initGatt(final BluetoothGatt gatt);

		/**
		 * false makes onServicesDiscovered drop the device with onDeviceNotSupported.
		 */
		protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			return false;
		}

		/** Called on every disconnection, expected or not. */
		protected abstract void onDeviceDisconnected();

		protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}

		protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final String valueRead) {
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			post(gatt, () -> BleManager.this.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			post(gatt, () -> BleManager.this.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			// Copied on the calling thread before posting, since a later operation may overwrite
			// the shared characteristic's value before the main thread runs.
			final byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : null;
			post(gatt, () -> {
				mBusy = false;
				// A failed read frees the queue but reports nothing.
				if (status == BluetoothGatt.GATT_SUCCESS)
					onValue(characteristic, value, false);
				nextRequest();
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			post(gatt, () -> {
				mBusy = false;
				if (status == BluetoothGatt.GATT_SUCCESS)
					onCharacteristicWrite(gatt, characteristic);
				else
					mCallbacks.onError(mDevice, "Error on writing characteristic", status);
				nextRequest();
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			post(gatt, () -> {
				// The descriptor write status is not checked; the queue simply moves on.
				mBusy = false;
				nextRequest();
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// The older callback forwards to the three-argument form, which newer Android versions
			// call with the value directly.
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
			final byte[] copy = value != null ? value.clone() : null;
			post(gatt, () -> onValue(characteristic, copy, true));
		}
	}
}
