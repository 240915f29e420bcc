/*
 * Runs as an Android service that keeps one BLE manager per Bluetooth device, connects devices
 * listed in the app database, and relays each manager's callbacks to the app as local broadcasts.
 * Bound clients get a LocalBinder whose methods look up the device's manager in mBleManagers.
 * mManagedDevices holds the devices loaded from the database and shrinks as devices disconnect or
 * prove unsupported. The FOREGROUND_MODE preference decides whether a notification keeps the
 * service in the foreground while no client is bound. onCreate builds both collections before the
 * binder or receiver can use them, onServiceStopped nulls them at destroy time, and subclasses
 * supply the manager type through initializeManager.
 */
package com.obvetia.android.keycofinder.profile.multiconnect;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.profile.BleManager;
import com.obvetia.android.keycofinder.profile.BleManagerCallbacks;
import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service registers itself as the callbacks object of every manager it creates, so all
 * per-device events arrive in the BleManagerCallbacks methods below.
 */
public abstract class BleMulticonnectProfileService extends Service implements BleManagerCallbacks {
	private static final String TAG = "ProximityServiceSuper";
	/**
	 * 2 * 60 * 1000 = 120000 ms between repeated alarm deliveries that start ProximityService
	 * after this service is destroyed.
	 */
	private static final long ALARM_REPEAT_TIME =2 * 60 * 1000;// 2 minutes
	private static final long ALARM_TRIGGER_TIME = 5000;
	/**
	 * True from onBind or onRebind until onUnbind. It decides whether stopSelf runs after the last
	 * disconnect and whether battery notifications are requested.
	 */
	protected boolean mBinded;

	/**
	 * Default shared preferences. FOREGROUND_MODE (default true) is read here, and per-device
	 * firmware versions are written through editor.
	 */
	SharedPreferences sharedPref;
	SharedPreferences.Editor editor;
	private DBHelper dbhelper;
	private KeycoApplication KeycoApp;
	private final static String ACTION_SERVICE_START= "com.obvetia.android.keycofinder.profile.multiconnect.START_SERVICE";

	/** BLE managers of the managed devices, one per device */
	private HashMap<BluetoothDevice, BleManager<BleManagerCallbacks>> mBleManagers;
	/**
	 * Filled from the database by getManagedDeviceList. Entries are removed on disconnect, on an
	 * unsupported device or through the binder's disconnect, and the field is set to null in
	 * onServiceStopped.
	 */
	private List<BluetoothDevice> mManagedDevices;

	/** Set by the bound Activity while it is changing configuration. */
	private boolean mActivityIsChangingConfiguration;

	/**
	 * Created in onCreate, which runs on the main thread. The Bluetooth-on reconnect and showToast
	 * post to it, and onDestroy clears and nulls it.
	 */
	private Handler mHandler;

	/**
	 * Cached copy of the FOREGROUND_MODE preference, read again from sharedPref each time it is
	 * checked.
	 */
	boolean isForeground;

	protected Handler getHandler() {
		return mHandler;
	}

	/**
	 * Binder handed to bound clients. As an inner class, each instance works on the service's own
	 * collections, so getBinder can return a fresh one per call.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns a list of Bluetooth devices that are in managed state.
		 * @return list of managed devices of this profile
		 */
		public final List<BluetoothDevice> getManagedDevices() {
			Log.e(TAG,"getManagedDevices()");
			// Read-only view over the live list, so later additions and removals show through
			// while callers cannot modify it.
			return Collections.unmodifiableList(mManagedDevices);
		}

		/**
		 * Connects to the given device, creating a manager for it if there is none yet.
		 *
		 * @param bleDevice the BluetoothDevice to connect to
		 */
		public void connect(final BluetoothDevice bleDevice) {
			Log.e(TAG,"connect");

			Log.e(TAG,"isConnected "+bleDevice+" "+isConnected(bleDevice));

			// The lookup relies on BluetoothDevice equality by address, so a device object
			// obtained again from the adapter finds the same manager.
			final BleManager manager = mBleManagers.get(bleDevice);

			Log.e(TAG,"manager mBleManagers "+mBleManagers.size());
			if (manager != null) {
				manager.connect(bleDevice);
			} else {
				// A manager is created once per device and kept in the map for reuse by later
				// calls. This path does not add the device to mManagedDevices.
				final BleManager newManager = initializeManager();
				mBleManagers.put(bleDevice, newManager);
				// The callbacks are set before connect so that connection events from this manager
				// reach this service's BleManagerCallbacks methods.
				newManager.setGattCallbacks(BleMulticonnectProfileService.this);
				newManager.connect(bleDevice);
			}
		}

		/**
		 * Disconnects from the device if connected and removes it from the managed devices.
		 * @param bleDevice device to disconnect from
		 */
		public void disconnect(final BluetoothDevice bleDevice) {
			Log.e(TAG,"disconnect");
			final BleManager<BleManagerCallbacks> manager = mBleManagers.get(bleDevice);
			// A manager that is not connected is not closed. Either way the device leaves the
			// managed list, while its manager stays in mBleManagers.
			if (manager != null && manager.isConnected()) {
				manager.disconnect();
				manager.close();
			}
			mManagedDevices.remove(bleDevice);
		}

		public final boolean isConnected(final BluetoothDevice bleDevice) {
			// False for a null map, an unknown device, or a manager that reports not connected.
			if ( mBleManagers != null && mBleManagers.get(bleDevice) != null) return  mBleManagers.get(bleDevice).isConnected();
			return false;
		}

		public final int getConnectionState(final BluetoothDevice bleDevice) { 
			final BleManager<BleManagerCallbacks> manager = mBleManagers.get(bleDevice);
			// An unknown device is reported as disconnected.
			if(manager != null) return manager.getConnectionState(); 
			else return BluetoothProfile.STATE_DISCONNECTED; 
		}

		/**
		 * Returns -1 when no manager exists for the device; otherwise returns the manager's cached
		 * value.
		 */
		public int getBatteryValue(final BluetoothDevice device) {
			final BleManager<BleManagerCallbacks> manager = mBleManagers.get(device);
			if (manager != null) {
				return manager.getBatteryValue();
			} else {
				return -1;
			}
		}

		public boolean readBatteryValue(final BluetoothDevice device) {
			final BleManager<BleManagerCallbacks> manager = mBleManagers.get(device);

			if (manager != null) {
				// Returns the manager's result, or false when the device has no manager.
				return manager.readBatteryLevel();
			} else {
				return false;
			}
		}

		/**
		 * Asks the device's manager to enable battery notifications. The method returns false on
		 * both paths, so its result does not report whether notifications were enabled.
		 */
		synchronized public boolean setBatteryLevelNotification(final BluetoothDevice device) {
			Log.d(TAG, "BLEx :- BatteryLevel Notification enabled");
			final BleManager<BleManagerCallbacks> manager = mBleManagers.get(device);

			if (manager != null) {
				manager.setBatteryNotifications(true);
			} 
			return false;
		}

		public final void setActivityIsChangingConfiguration(final boolean changing) {
			// While true, onRebind and onUnbind skip their subclass hooks.
			mActivityIsChangingConfiguration = changing;
		}

		/**
		 * Looks up the stored name by MAC address and applies it through BluetoothDevice's
		 * setAlias, found by reflection. Any exception, from the lookup or from the reflective
		 * call, is logged and yields false.
		 */
		public boolean renamePairedDevice(final BluetoothDevice bluetoothDevice) {
			try {
				String name = dbhelper.getDeviceNameByMacAddress(bluetoothDevice.getAddress());
				Method method = bluetoothDevice.getClass().getMethod("setAlias", String.class);
				method.invoke(bluetoothDevice, name);
				return true;
			} catch (Exception e) {
				Log.d(TAG, "error renaming device:" + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Returns a new binder on each call. onBluetoothEnabled also uses it to reach connect.
	 */
	protected LocalBinder getBinder() {
		return new LocalBinder();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding removes the foreground notification; onUnbind puts it back when foreground mode
		// is on.
		mBinded = true;
		stopForeground(true);
		return getBinder();
	}

	@Override
	public final void onRebind(Intent intent) {
		// onRebind is called here only because onUnbind returns true. A rebind during a
		// configuration change skips the onRebind hook.
		mBinded = true;
		Log.e(TAG,"onRebind");

		stopForeground(true);
		if (!mActivityIsChangingConfiguration) {
			onRebind();
			for (BleManager<BleManagerCallbacks> manager : mBleManagers.values()) {
			}
		}

	}

	/**
	 * Hook for subclasses; it is empty here.
	 */
	protected void onRebind() {

	}

	/**
	 * Called when UI has been unbinded.
	 */
	@Override
	public final boolean onUnbind(final Intent intent) {
		mBinded = false;
		Log.v(TAG, "onUnbind");
		// When the last client unbinds, the service returns to the foreground if FOREGROUND_MODE
		// is true or unset, using the same notification id 9999 as onServiceStarted.
		isForeground = sharedPref.getBoolean("FOREGROUND_MODE", true);
		if (isForeground) {
			startForeground(9999,buildForegroundNotification());
		}
		// Configuration changes are skipped, so a recreated Activity does not trigger the unbind
		// hook.
		if (!mActivityIsChangingConfiguration) {
			// Only notify subclasses when there are still managed devices
			if (!mManagedDevices.isEmpty()) {

				onUnbind();

				for (BleManager<BleManagerCallbacks> manager : mBleManagers.values()) {
				}
			}
		}

		// Returning true asks the system to call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	protected void onUnbind() {
		Log.e(TAG, "onUnbind()");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG," mHandler "+mHandler+" mManagedDevices "+mManagedDevices
				+" KeycoApp "+KeycoApp);
		mHandler = new Handler();

		Log.e(TAG,"onCreate");
		// Both collections must exist before the receiver, the binder or getManagedDeviceList
		// touches them.
		mBleManagers = new HashMap<>();
		mManagedDevices = new ArrayList();

		KeycoApp = (KeycoApplication) getApplicationContext();
		dbhelper = KeycoApp.getDbhelper();
		// sharedPref must be set before onServiceStarted, which reads FOREGROUND_MODE from it.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = sharedPref.edit();

		onServiceStarted();

		// Receives adapter state changes until onDestroy unregisters it.
		registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		onServiceCreated();

		// devices stored as connected are marked as unknown until their state is checked again
		LinkedHashMap<String, DeviceInfoModel> deviceList = dbhelper.getDeviceListFromDB();
		for (Map.Entry<String, DeviceInfoModel> record : deviceList.entrySet()) {
			String deviceMacAddress = record.getValue().getDeviceMacAddress();
			final int status = dbhelper.getConnectionStatus(deviceMacAddress);
			// Example: a device stored with status 1 becomes 2 here, and 15 seconds later
			// updateDeviceAndLinkLossNoti rewrites it to 1 or 0.
			if (status==1){
				dbhelper.updateConnectStatus(deviceMacAddress,2);
				Log.e(TAG,"connection change to unknown "+deviceMacAddress);
			}
		}


		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth on, the managed devices are loaded and one is connected now. With it off,
		// the receiver does the same once the adapter reports STATE_ON.
		if (adapter.isEnabled()) {
			getManagedDeviceList(adapter);
			onBluetoothEnabled();
		}

		// Schedules the deferred check that settles the status-2 entries written above.
		updatePhysicalStateFGtoBG();
	}


	/**
	 * Uses its own main-looper handler, so removeCallbacksAndMessages on mHandler in onDestroy
	 * does not cancel this 15000 ms task.
	 */
	private void updatePhysicalStateFGtoBG() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateDeviceAndLinkLossNoti();
			}
		},15000);// 15 second delay before the stored connection states are checked
	}

	/**
	 * Settles every database entry left at status 2: it becomes 0 when Bluetooth is off or the
	 * device has no connected manager, and 1 when it does. Entries with any other status are left
	 * unchanged.
	 */
	private void updateDeviceAndLinkLossNoti(){
		Log.e(TAG,"updateDeviceAndLinkLossNoti");
		LinkedHashMap<String, DeviceInfoModel> deviceList = dbhelper.getDeviceListFromDB();

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		for (Map.Entry<String, DeviceInfoModel> record : deviceList.entrySet()) {

			String deviceMacAddress = record.getValue().getDeviceMacAddress();

			final int connectionStatus = dbhelper.getConnectionStatus(deviceMacAddress);
			if (connectionStatus==2) {
				Log.e(TAG,"connection state in db "+deviceMacAddress);
				if (bluetoothAdapter.isEnabled()) {
					BluetoothDevice pairedDevice = bluetoothAdapter.getRemoteDevice(deviceMacAddress);

					// isConnected checks only this service's managers, so a device without a
					// manager counts as disconnected.
					if (pairedDevice!=null && !isConnected(pairedDevice)) {
						Log.e(TAG,"Found device got disconnected in background "+deviceMacAddress);
						dbhelper.updateConnectStatus(deviceMacAddress,0);
					} else {
						// device is still in connected state, maintain device connection state on UI
						dbhelper.updateConnectStatus(deviceMacAddress,1);
						Log.e(TAG,"Maintain the connection state "+deviceMacAddress);
					}

				}else {
					// Bluetooth is off, so the device is stored as disconnected
					Log.e(TAG,"BT is off");
					dbhelper.updateConnectStatus(deviceMacAddress,0);
				}
			}else{
				Log.e(TAG,"Device State is already changed for "+deviceMacAddress+" status= "+dbhelper.getConnectionStatus(deviceMacAddress));

			}
		}
	}

	/**
	 * Adds one BluetoothDevice per database MAC key to mManagedDevices and skips those already
	 * present. Because BluetoothDevice compares by address, calling again after Bluetooth turns on
	 * adds no duplicates. Example: three stored addresses, one of them already managed, add two
	 * devices.
	 */
	private void getManagedDeviceList(BluetoothAdapter bluetoothAdapter) {
		Log.e(TAG,"getManagedDeviceList");
		KeycoApplication keycoApplication = (KeycoApplication) getApplicationContext();
		DBHelper dbhelper = keycoApplication.getDbhelper();
		LinkedHashMap<String, DeviceInfoModel> deviceList = new LinkedHashMap<String, DeviceInfoModel>();
		deviceList = dbhelper.getDeviceListFromDB();
		Log.e(TAG,"Total device in list= "+deviceList.size());

		for (String deviceMacAddress:deviceList.keySet()){
			BluetoothDevice pairedDevice = bluetoothAdapter.getRemoteDevice(deviceMacAddress);
			Log.e(TAG,"mManagedDevice ="+mManagedDevices+" BluetoothDevice= "+pairedDevice);
			if (!mManagedDevices.contains(pairedDevice)) mManagedDevices.add(pairedDevice);
		}

		Log.e(TAG,"getManagedDeviceList ManagedDeviceCount= "+mManagedDevices.size());

	}

	/**
	 * Called when service has been created.
	 */
	protected void onServiceCreated() {
		Log.e(TAG, "onServiceCreated()");
		// Repeats the assignments onCreate made just before, so dbhelper is set even when a
		// subclass replaces the call order.
		KeycoApp = (KeycoApplication) getApplicationContext();
		dbhelper = KeycoApp.getDbhelper();
	}

	/**
	 * Called when service has been started. Puts the service in foreground if foreground mode is enabled.
	 */
	protected void onServiceStarted() {

		// A missing preference means foreground mode is on.
		isForeground = sharedPref.getBoolean("FOREGROUND_MODE",true);
		Log.e(TAG,"onServiceStarted foreground service : "+ isForeground);

		if (isForeground) startForeground(9999,buildForegroundNotification());

	}

	/**
	 * Builds the notification passed to startForeground. The Activity it opens receives the extra
	 * FOREGROUND_SERVICE_NOTY.
	 */
	private Notification buildForegroundNotification(){

		Intent intent;
		// The notification opens CentralPageActivity when any device is stored, and
		// ObvetiaDeviceList otherwise.
		if (DBHelper.getDeviceCountFromDB()>0) {
			intent = new Intent(this, CentralPageActivity.class);
		}else {
			intent = new Intent(this, ObvetiaDeviceList.class);
		}

		intent.putExtra("FOREGROUND_SERVICE_NOTY","FOREGROUND_SERVICE_NOTY");
		// For the same target Activity, FLAG_UPDATE_CURRENT updates the extras of the existing
		// PendingIntent with request code 9999 instead of keeping the old ones.
		PendingIntent notificationIntent = PendingIntent.getActivity(this, 9999, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder serviceNotification= new NotificationCompat.Builder(this,getString(R.string.channel_id));
		serviceNotification.setSmallIcon(R.drawable.spc_ap);
		serviceNotification.setShowWhen(true).setOngoing(false);
		serviceNotification.setColor(getResources().getColor(R.color.black));
		serviceNotification.setGroup("service_connected_tags");

		// Priority is HIGH from Android 7.0 (API 24) on, and MIN on earlier versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			serviceNotification.setPriority(NotificationCompat.PRIORITY_HIGH);
		} else {
			serviceNotification.setPriority(NotificationCompat.PRIORITY_MIN);
		}

		serviceNotification.setContentTitle(getString(R.string.app_name) + " "+ getString(R.string.txt_service_is_running));
		serviceNotification.setContentText(getString(R.string.click_to_disable_foreground_mode));
		serviceNotification.setContentIntent(notificationIntent);
		return serviceNotification.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// ignored, so a restart with a null intent is handled the same way.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.e(TAG, "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
		// When the app's task is removed and foreground mode is off, ProximityService is stopped.
		// With foreground mode on, it keeps running.
		isForeground = sharedPref.getBoolean("FOREGROUND_MODE",true);
		if (!isForeground)stopService(new Intent(this, ProximityService.class));


	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy() Service Destroyed");

		// Managers are closed and the collections nulled before the receiver is unregistered. The
		// restart alarm is then set, and pending handler work is dropped so that no posted
		// runnable runs against the null collections.
		onServiceStopped();
		unregisterReceiver(mBluetoothStateBroadcastReceiver);

		startServicewithAlarm();
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;

	}

	/**
	 * Sets a repeating RTC_WAKEUP alarm that starts ProximityService every ALARM_REPEAT_TIME
	 * (120000 ms). Request code 0 with flags 0 yields the same PendingIntent on each call, so a
	 * later setRepeating replaces the earlier alarm.
	 */
	private void startServicewithAlarm() {
		Log.e(TAG, "startServiceAgain 2 "+" called restart");

		final Intent service = new Intent(this, ProximityService.class);
		final PendingIntent pendingIntent = PendingIntent.getService(this, 0, service, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					ALARM_TRIGGER_TIME, ALARM_REPEAT_TIME, pendingIntent);
		} else {
			Log.e(TAG, "startServicewithAlarm() service not started so alarm is null");
		}
	}

	/**
	 * Called when service has been stopped. Closes all managers and clears the device lists.
	 */
	protected void onServiceStopped() {
		Log.e(TAG,"onServiceStopped");
		Log.e(TAG, "Service destroyed");
		// Every manager is closed before the map is cleared. Afterwards both fields are null,
		// which isConnected and onBluetoothEnabled check for.
		for (BleManager<BleManagerCallbacks> manager : mBleManagers.values()) {
			manager.close();
		}
		mBleManagers.clear();
		mManagedDevices.clear();
		mBleManagers = null;
		mManagedDevices = null;
	}

	/**
	 * Called when the Bluetooth adapter has been disabled.
	 */
	protected void onBluetoothDisabled() {

	}

	/**
	 * Called when BT adapter has been enabled. Connects the first managed device that is not stored as connected.
	 */
	protected void onBluetoothEnabled() {
		// Connects at most one device per call: the first managed device, in list order, whose
		// stored status is not 1. Example: statuses 1, 0, 2 connect only the second device. Any
		// exception is logged and swallowed.
		try {
			if (mManagedDevices != null) {
				Log.e(TAG,"onBluetoothEnabled device "+mManagedDevices.size());
				for (BluetoothDevice device : mManagedDevices) {
					if (dbhelper.getConnectionStatus(device.getAddress()) != 1) {
						Log.e(TAG, "device connecting start from Blemulticonnectprofileservice...blemanager" + device.getAddress());
						// Going through the binder creates a manager on first use.
						getBinder().connect(device);
						return;
					}
				}
			}else {
				Log.e(TAG,"mManagedDevices is null");
			}
		}catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
	}

	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {

		// Sent through LocalBroadcastManager, so only receivers in this app's process get it. Each
		// connection broadcast carries the device and one STATE_ value.
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		Log.e(TAG,"onDeviceConnected");
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

	}

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
		Log.e(TAG,"onDeviceDisconnecting");

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		Log.e(TAG,"onDeviceDisconnected");
		// The device is removed first so the emptiness check below already counts it as gone.
		mManagedDevices.remove(device);
		// Notify user about changing the state to DISCONNECTED
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		// While a client is bound, the service keeps running even with no devices left.
		if (!mBinded && mManagedDevices.isEmpty()) {
			// No managed devices left and nothing is bound, so the service may stop
			stopSelf();
		}
	}
	@Override
	public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
		// Battery notifications are requested only while a client is bound.
		return mBinded;
	}

	@Override
	public void onLinklossOccur(BluetoothDevice device) {
		Log.e(TAG,"onLinklossOccur");

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		// Link loss is reported as STATE_LINK_LOSS (-1), outside the 0 to 4 range of the other
		// states.
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_LINK_LOSS);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, boolean optionalServicesFound) {
		Log.e(TAG,"onServicesDiscovered");

		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(EXTRA_DEVICE, device);
		// Primary is true on this path; the secondary flag carries whether optional services were
		// found.
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		Log.e(TAG,"onDeviceReady");

		final Intent broadcast = new Intent(BROADCAST_DEVICE_READY);
		broadcast.putExtra(EXTRA_DEVICE, device);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		Log.e(TAG,"onDeviceNotSupported");

		// An unsupported device leaves both collections. The broadcast reuses
		// BROADCAST_SERVICES_DISCOVERED with both service flags false, which separates it from a
		// successful discovery.
		mManagedDevices.remove(device);
		mBleManagers.remove(device);
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
		final Intent broadcast = new Intent(BROADCAST_BATTERY_LEVEL);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_BATTERY_LEVEL, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onRssiValueReceived(final BluetoothDevice device, final int value) {
		final Intent broadcast = new Intent(BROADCAST_RSSI_LEVEL);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_RSSI_LEVEL, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onFirmwareValueReceived(final BluetoothDevice device, String firmwareValue) {
		final Intent broadcast = new Intent(BROADCAST_FIRMWARE_VALUE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_FIRMWARE_VALUE, firmwareValue);
		Log.e(TAG," onFirmwareValueReceived Firmware Version ="+firmwareValue);
		// A non-null version is stored under a key made of the device address followed by
		// FIRMWARE_VERSION.
		if (firmwareValue!=null)
			editor.putString(device.getAddress()+"FIRMWARE_VERSION",firmwareValue).apply();
		else
			sharedPref.getString(device.getAddress()+"FIRMWARE_VERSION","1.0.0");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
		showToast("onBondingRequired");

		final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		// The bond broadcasts carry BOND_BONDING here and BOND_BONDED in onBonded.
		broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBonded(BluetoothDevice device) {
		showToast("onBonded");

		final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onError(BluetoothDevice device, String message, int errorCode) {
		// Errors are forwarded with the device, message and code as received.
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_DEVICE, device);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	protected void showToast(final int messageResId) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	protected void showToast(final String message) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * Returns null when no manager has been created for the device.
	 */
	protected BleManager<? extends BleManagerCallbacks> getBleManager(final BluetoothDevice device) {
		return mBleManagers.get(device);
	}

	/**
	 * Called by LocalBinder.connect for each device that has no manager yet. The returned instance
	 * is stored for that one device and connected to it.
	 */
	protected abstract BleManager initializeManager();

	protected List<BluetoothDevice> getManagedDevices() {
		return Collections.unmodifiableList(mManagedDevices);
	}

	/**
	 * Builds a new list of the managed devices whose manager reports connected, in managed-list
	 * order, and returns a read-only wrapper over that snapshot.
	 */
	protected List<BluetoothDevice> getConnectedDevices() {
		Log.e(TAG,"getConnectedDevices()");

		List<BluetoothDevice> list = new ArrayList();
		for (BluetoothDevice device :mManagedDevices) {
			if ( mBleManagers != null && mBleManagers.get(device) != null &&
					mBleManagers.get(device).isConnected()) {
				list.add(device);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Returns false once onServiceStopped has nulled the map, or when the device has no connected
	 * manager.
	 */
	protected boolean isConnected(BluetoothDevice device) {
		Log.e(TAG,"isConnected()");
		if (mBleManagers == null){
			return false;
		} else {
			BleManager<BleManagerCallbacks> bleManager = mBleManagers.get(device);
			if (bleManager != null && bleManager.isConnected()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/* Broadcasts */

	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
	/**
	 * Action strings that receivers register for with LocalBroadcastManager; the EXTRA_ keys below
	 * name the values each broadcast carries.
	 */
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_DEVICE_READY = "no.nordicsemi.android.nrftoolbox.DEVICE_READY";
	public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_RSSI_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_RSSI_LEVEL";
	public static final String BROADCAST_FIRMWARE_VALUE = "no.nordicsemi.android.nrftoolbox.BROADCAST_FIRMWARE_VALUE";
	public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";

	public static final String EXTRA_DEVICE = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE";
	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_RSSI_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_RSSI_LEVEL";
	public static final String EXTRA_FIRMWARE_VALUE = "no.nordicsemi.android.nrftoolbox.EXTRA_FIRMWARE_VALUE";
	public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";

	/**
	 * Values sent in EXTRA_CONNECTION_STATE.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTING = 3;
	public static final int STATE_RSSI = 4;
	public static final int STATE_LINK_LOSS = -1;

	/**
	 * Bluetooth state changed listener.
	 */
	private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.e(TAG,"mBluetoothStateBroadcastReceiver");

			// Missing extras default to STATE_OFF.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
			switch (state) {
				// Reloading waits 600 ms on mHandler, then rebuilds the managed list from the
				// database and connects one device.
				case BluetoothAdapter.STATE_ON:
					// Reload the managed devices and reconnect after a short delay
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							getManagedDeviceList(BluetoothAdapter.getDefaultAdapter());
							onBluetoothEnabled();
						}
					}, 600);
					break;
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					// onBluetoothDisabled runs once per shutdown. The ON to TURNING_OFF broadcast
					// calls it, and the following TURNING_OFF to OFF broadcast is skipped because
					// its previous state is TURNING_OFF.
					if (previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF)
						onBluetoothDisabled();
					break;
			}
		}
	};

}
