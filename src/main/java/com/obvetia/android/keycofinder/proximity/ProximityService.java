/*
 * Keeps several BLE tags connected in a background service and reacts to their events with alarms,
 * vibration, notifications and server updates. Tag events come in through the manager callbacks,
 * bound UI code sends commands through ProximityBinder, and local broadcasts bring in fused
 * locations and scan results. A round-robin reconnect in connectingDisconnectedDevice shares
 * connectingDeviceAddress, isConnectAvailable, isFromConnectqueueScan and the static
 * CONNECTION_TRY_COUNT. Connect, ready, disconnect, link-loss and failback-timer events all
 * restart that round. Each device's sound lives in mMediaPlayerList, and setAlarmType must load a
 * player before playAlarm starts it.
 */
package com.obvetia.android.keycofinder.proximity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.MyUnHandleException;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.model.KeycoFinderSettings;
import com.obvetia.android.keycofinder.profile.BleManager;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.service.BackgroundLocationService2;
import com.obvetia.android.keycofinder.service.CrowdGPSTask;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the multi-connection profile service, so each tag gets its own ProximityManager from
 * initializeManager. The service receives manager events, GATT server events and the completion of
 * SendRequestTask calls. Server requests share the single serverRequestType field, which
 * asyncResponsePut reads back.
 */
public class ProximityService extends BleMulticonnectProfileService implements ProximityManagerCallbacks, ProximityServerManagerCallbacks, SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "ProximityService";

    private static final String ACTION_DISCONNECT = "no.nordicsemi.android.nrftoolbox.proximity.ACTION_DISCONNECT";
    private static final String ACTION_SILENT = "no.nordicsemi.android.nrftoolbox.proximity.ACTION_SILENT";
    private static final String ACTION_FIND = "no.nordicsemi.android.nrftoolbox.proximity.ACTION_FIND";

    private static final String PROXIMITY_GROUP_ID = "proximity_connected_tags";

    private static final int OPEN_ACTIVITY_REQ = 0;
    private static final int DISCONNECT_REQ = 1;
    private static final int FIND_REQ = 2;
    private static final int SILENT_REQ = 3;

    /**
     * Id passed to cancelNotifications, both untagged and tagged with each managed device address;
     * per-event notifications use random ids from Utils.createID instead.
     */
    private static final int NOTIFICATION_ID = 1000;
    /**
     * With mAttempt starting at 0, onGattServerFailed retries opening the GATT server once, 2000
     * ms later, and gives up on the second failure.
     */
    private static final int MAX_ATTEMPTS = 1;

    public static final String LOCATION_CHANGE = "com.obvetia.android.keycofinder.proximity.LOCATION_CHANGE";
    public static final String ACTION_LOCATION_UPDATE = "com.obvetia.android.keycofinder.proximity.ACTION_LOCATION_UPDATE";
    public static final String FUSED_ACTION_LOCATION_UPDATE = "com.obvetia.android.keycofinder.proximity.BG_ACTION_LOCATION_UPDATE";
    /**
     * 1 * 60 * 1000 * 2 = 120000 ms: the crowd GPS task first runs two minutes after
     * onServiceCreated, then every 300000 ms (five minutes) per CROWD_SCAN_FRQ.
     */
    private static final long CROWD_SCAN_START_TIME = 1 * 60 * 1000 * 2;
    private static final long CROWD_SCAN_FRQ = 1 * 60 * 1000 * 5;
    /**
     * The connection queue task first runs after 60000 ms (one minute) and then every 5000 ms per
     * CONNECTIONQUEUE_SCAN_FRQ.
     */
    private static final long CONNECTIONQUEUE_SCAN_START_TIME = 1 * 60 * 1000;
    private static final long CONNECTIONQUEUE_SCAN_FRQ = 1 * 1000 * 5;


    /**
     * Preferences are keyed per tag by prefixing the MAC address, e.g. address +
     * "PHONE_FINDER_ON"; setAlarmType reassigns both fields and onAlarmTriggered reassigns
     * sharedPref, all to the default preferences again.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    private PowerManager mPowerManager;
    /**
     * Acquired by TurnOnScreen and released and set back to null by TurnOffScreen, so a non-null
     * value means a lock object exists, though it may not be held.
     */
    private PowerManager.WakeLock mWakeLock; //Force screen on
    private Vibrator mVibrator;
    /**
     * Captured in setAlarmType just before playAlarm raises the stream to maximum; one value
     * serves all devices, so the most recent setAlarmType call decides what stopAlarm and
     * stopAllAlarm restore.
     */
    private int mOriginalVolume;  // Original alarm stream volume, restored when the alarm stops
    private ProximityServerManager mServerManager;
    /**
     * Counts GATT server open retries in onBluetoothEnabled against MAX_ATTEMPTS.
     */
    private int mAttempt;
    private final ProximityBinder mBinder = new ProximityBinder();
    /**
     * Shared by all devices: arming it for one device in startDeviceReadyFailBackTimer cancels any
     * countdown still running for another.
     */
    private TimerTask deviceReadyFailBackTimerTask;
    private Timer deviceReadyFailBackTimer;
    /**
     * Fires 2200 ms after onBluetoothEnabled if the GATT server has neither opened nor finally
     * failed, so the base class still gets its enable callback.
     */
    private TimerTask gattServerFailBackTimerTask;
    private Timer gattServerFailBackTimer;
    /**
     * Static delay before showLinkLoss runs; onLinklossOccur rewrites it to 0 or 5000 ms for each
     * link loss, depending on the tag's SENSITIVE_MODE setting.
     */
    private static int DELAY_NOTI = 5 * 1000;
    /**
     * Entries are created or reused in setAlarmType and stay in the map, stopped, until
     * releaseAlarm releases them all and clears it.
     */
    HashMap<String, MediaPlayer> mMediaPlayerList = new HashMap<String, MediaPlayer>();// Media players keyed by device address
    HashMap<String, Boolean> mDeviceConnnectList = new HashMap<String, Boolean>();
    /**
     * Set right after a request is started and read in asyncResponsePut, which resets it to 0;
     * overlapping requests share it, so a response sees the type of the most recently started
     * request.
     */
    private int serverRequestType = 0;
    LinkedHashMap<String, DeviceInfoModel> deviceListMac = new LinkedHashMap<String, DeviceInfoModel>();
    /**
     * Holds devices added through addDevice, with at most one entry per address.
     */
    ArrayList<BluetoothDevice> devicesList = new ArrayList<>();

    /**
     * Written by CallStateListener; playAlarm raises the volume but starts no player while this is
     * true.
     */
    private boolean isPhoneOnCall = false;
    private CallStateListener mCallStateListener;
    /**
     * True between onBluetoothDisabled and onBluetoothEnabled; while true, onLinklossOccur shows
     * the link loss without DELAY_NOTI, and onDeviceConnected posts its notification to the main
     * looper instead of calling it directly.
     */
    private boolean isBLETurnedOff;

    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;
    Location fusedLocation;
    private CrowdGPSTask myCrowdTask;
    private ConnectionQueue myConnectionQueue;
    private Timer myTimer;
    private Timer myConnectionQueueTimer;
    /**
     * Address most recently passed to mBinder.connect by connectingDisconnectedDevice, or null
     * after resetQueueValues; callbacks compare against it to decide whether the pending attempt
     * is finished.
     */
    private String connectingDeviceAddress;

    /**
     * Static attempt counter for the current reconnect round; connectingDisconnectedDevice
     * increments it and stops the round once it exceeds three times the candidate list size.
     */
    private static int CONNECTION_TRY_COUNT = 0;
    /**
     * Last fused location received; onDestroy uses it to stamp connected tags, and stores nothing
     * if no fix has arrived yet.
     */
    private Location mCurrentLocation;

    /**
     * Set together through ProximityBinder.setApplicationType; onAlarmTriggered rings a tag that
     * is not in the database only when appType is 1 and currDevice has the same address.
     */
    private int appType;
    private BluetoothDevice currDevice;

    public static final int CONNECTED_STATUS_PUT_REQUEST = 2;
    public static final int LINKLOSS_PUT_REQUEST = 1;
    public static final int CROWD_PUT_REQUEST = 3;
    public static final int REMOVE_LINKLOSS_PUT_REQUEST = 4;
    /**
     * True while no reconnect attempt is pending; connectingDisconnectedDevice clears it when it
     * issues a connect, and events for connectingDeviceAddress, or resetQueueValues, set it again.
     */
    boolean isConnectAvailable = true;
    /**
     * Chooses the candidate list for connectingDisconnectedDevice: the connection queue's list
     * when true, otherwise the database list; the scan broadcast sets it and resetQueueValues
     * clears it.
     */
    private boolean isFromConnectqueueScan;

    /**
     * Toggles the per-tag PHONE_FINDER_ON flag. If the flag is set, the alarm stops and the flag
     * is cleared; otherwise the alarm starts, the tag is marked connected (1) in the database and
     * the flag is set. Example: the first event with no stored flag (default false) rings, and the
     * next one stops it.
     */
    @Override
    public void onAlarmTriggeredProximityManager(BluetoothDevice mBluetoothDevice) {

        boolean isPhoneFinderOnOff = false;
        isPhoneFinderOnOff = sharedPref.getBoolean(mBluetoothDevice.getAddress() + "PHONE_FINDER_ON", false);
        if (isPhoneFinderOnOff) {
            onAlarmStopped(mBluetoothDevice);
            editor.putBoolean(mBluetoothDevice.getAddress() + "PHONE_FINDER_ON", false).apply();
        } else {
            onAlarmTriggered(mBluetoothDevice);
            dbhelper.updateConnectStatus(mBluetoothDevice.getAddress(), 1);
            editor.putBoolean(mBluetoothDevice.getAddress() + "PHONE_FINDER_ON", true).apply();
        }
    }


    /**
     * Uses the same toggle as onAlarmTriggeredProximityManager, so a stop event also starts the
     * alarm when PHONE_FINDER_ON is false; this path leaves the database connect status unchanged.
     */
    @Override
    public void onAlarmStoppedProximityManager(BluetoothDevice mBluetoothDevice) {
        boolean isPhoneFinderOnOff = false;
        isPhoneFinderOnOff = sharedPref.getBoolean(mBluetoothDevice.getAddress() + "PHONE_FINDER_ON", false);
        if (isPhoneFinderOnOff) {
            onAlarmStopped(mBluetoothDevice);
            editor.putBoolean(mBluetoothDevice.getAddress() + "PHONE_FINDER_ON", false).apply();
        } else {
            onAlarmTriggered(mBluetoothDevice);
            editor.putBoolean(mBluetoothDevice.getAddress() + "PHONE_FINDER_ON", true).apply();
        }
    }


    /**
     * Compares addresses rather than object identity, so two BluetoothDevice instances for the
     * same tag produce one entry.
     */
    private void addDevice(BluetoothDevice device) {
        boolean deviceFound = false;

        // Search existence of the device in the devices list
        for (BluetoothDevice d : devicesList) {
            if (d.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            devicesList.add(device);
        }
    }

    /**
     * Keeps isPhoneOnCall in step with the call state; a ringing call also stops all alarms first,
     * while an answered (off-hook) call only marks the phone busy.
     */
    private class CallStateListener extends PhoneStateListener {

        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                stopAllAlarm();
                isPhoneOnCall = true;
                Log.e(TAG, "CallStateListener CALL_STATE_RINGING");//A call is ringing
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                isPhoneOnCall = true;
                Log.e(TAG, "CallStateListener CALL_STATE_OFFHOOK");//A call is active
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                isPhoneOnCall = false;
                Log.e(TAG, "CallStateListener CALL_STATE_IDLE");
            }
        }
    }

    /**
     * Each method looks up the device's ProximityManager through getBleManager and casts it; most
     * return false or do nothing when there is no manager or it is not connected.
     */
    public class ProximityBinder extends BleMulticonnectProfileService.LocalBinder {
        /**
         * Writes the configured alert duration to the remote device and toggles its Immediate Alert
         * using the configured alarm sound.
         *
         * @param device the remote device
         * @return the result of the toggle request from the device's manager
         */
        public boolean toggleImmediateAlert(BluetoothDevice device) {

            final ProximityManager manager = (ProximityManager) getBleManager(device);

            // Defaults apply when nothing is stored: sound index 1 and alarm time 10. The duration
            // is written to the tag before the toggle request carries the sound index.
            int connectedDeviceAlarmSound = sharedPref.getInt(device.getAddress() + "DEVICE_ALARM_SOUND", 1);
            Log.e(TAG, "DEVICE_ALARM_SOUND " + connectedDeviceAlarmSound);

            int connectedDeviceAlarmTime = sharedPref.getInt(device.getAddress() + "DEVICE_ALARM_TIME", 10);
            manager.writeNUSAlertDuration(connectedDeviceAlarmTime);
            return manager.toggleImmediateAlert(connectedDeviceAlarmSound);
        }

        /**
         * Forwards the flag to the tag's manager and does nothing if the device has no manager.
         */
        public void pWriteMiniDisconnection(BluetoothDevice device, boolean append) {

            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null) {
                manager.writeMiniDisconnection(append);
            }
        }

        /**
         * Sends the literal command "TXPWR_0\n" through writeXpower; the returned status lets
         * sendTXPower record TX_POWER_CHANGED only on success.
         */
        public boolean pWriteXpower(BluetoothDevice device) {

            boolean txWriteStatus = false;
            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null) {
                txWriteStatus = manager.writeXpower("TXPWR_0\n");
            }
            return txWriteStatus;
        }

        /**
         * Sends the literal "DISCONSOUNDF\n" through the same writeXpower path and returns false
         * without a manager.
         */
        public boolean pWriteDisconnF(BluetoothDevice device) {

            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null) {
                return manager.writeXpower("DISCONSOUNDF\n");
            }
            return false;
        }

        /**
         * Returns whether the Immediate Alert has been turned on.
         *
         * @return true if Immediate Alert is ON, false otherwise
         */
        public boolean isImmediateAlertOn(BluetoothDevice device) {
            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null)
                return manager.isAlertEnabled();
            return false;
        }

        /**
         * Passing a null URI makes setAlarmType load the tag's stored ALARM_SOUND or the bundled
         * default before playAlarm starts it.
         */
        public void startLinkLossAlarm(BluetoothDevice device, boolean loop) {
            setAlarmType(device, null);
            playAlarm(device, loop, false);
        }

        public void stopLinkLossAlarm(BluetoothDevice device) {

            stopAlarm(device);
        }

        /**
         * Returns false when the manager is missing or not connected, so callers cannot tell that
         * case apart from a failed write.
         */
        public boolean writeDeviceSepartion(BluetoothDevice device, boolean isEnable) {

            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null && manager.isConnected()) {
                return manager.writeDeviceSepartion(isEnable);
            }
            return false;
        }

        public void writeDeviceAlarmDuration(BluetoothDevice device, int duration) {
            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null && manager.isConnected()) {
                manager.writeNUSAlertDuration(duration);
            }
        }

        public void setBatteryNotifications(BluetoothDevice device, boolean enable) {
            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null && manager.isConnected()) {
                manager.setBatteryNotifications(enable);
            }
        }

        public void readBatteryLevel(BluetoothDevice device) {
            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null && manager.isConnected()) {
                manager.readBatteryLevel();
            }
        }

        /**
         * Returns false when the tag has no connected manager; otherwise returns the manager's
         * result for the firmware version request.
         */
        public boolean deviceInfoReadFirmwareVersion(BluetoothDevice device, boolean enable) {
            final ProximityManager manager = (ProximityManager) getBleManager(device);
            if (manager != null && manager.isConnected()) {
                Log.e(TAG, "deviceInfoReadFirmwareVersion " + device.getAddress());
                return manager.deviceInfoFirmwareVersion(enable);
            }
            return false;
        }

        /**
         * Goes through closeGattServer, which cancels notifications and removes the tag's bond;
         * mServerManager is left open.
         */
        public void closeServer(BluetoothDevice device) {
            closeGattServer(device);
        }

        public void setAlarmFromApp(BluetoothDevice device, Uri uri) {
            setAlarmType(device, uri);
        }

        public void setApplicationType(BluetoothDevice device, int type) {
            Log.e(TAG, "RegistrationFinal Screen " + device.getAddress() + " AppType= " + type);
            setAppType(device, type);
        }

        /**
         * Null devices are ignored, so bondDevice always receives a device.
         */
        public void pairbondDevice(BluetoothDevice device) {
            if (device != null) {
                bondDevice(device);
            }
        }

        public void stopAllMediaAlarm() {
            stopAllAlarm();
        }

    }

    /**
     * Holds one type and device pair; each call replaces the previous one.
     */
    private void setAppType(BluetoothDevice device, int atype) {

        appType = atype;
        currDevice = device;
    }

    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    /**
     * Called by the base service for each managed device; every manager reports back to this
     * service through ProximityManagerCallbacks.
     */
    @Override
    protected BleManager<ProximityManagerCallbacks> initializeManager() {
        Log.e(TAG, "initializeManager()");
        return new ProximityManager(this, this);
    }

    /**
     * On a scan-found broadcast, and only while no attempt is pending, starts a fresh round over
     * the connection queue list. The empty address is in no list, so indexOf returns -1 and the
     * round begins at index 0: with queue [A, B], A is connected first.
     */
    private BroadcastReceiver scanConnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "scanConnectActionBroadcastReceiver " + intent.getAction());
            switch (intent.getAction()) {
                case "ACTION_SCAN_DISCONNECTED_DEVICE_FOUND": {
                    Log.e(TAG, "CONNECTION_TRY_COUNT isConnectAvailable " + isConnectAvailable);
                    if (isConnectAvailable) {
                        Log.e(TAG, "fired ACTION_SCAN_DISCONNECTED_DEVICE_FOUND broadcast " + "CONNECTION_TRY_COUNT ");
                        CONNECTION_TRY_COUNT = 0;
                        isFromConnectqueueScan = true;
                        connectingDisconnectedDevice("");
                    }
                    break;
                }
            }
        }
    };
    /**
     * For each stored tag flagged by showLinkLoss, saves the fix, clears the flag so the tag gets
     * one update per link loss, and sends a link-loss PUT. It then forwards the fix to the map
     * screen and posts any crowd-found tags. BackgroundLocationService2 is stopped even when the
     * broadcast had no location.
     */
    private BroadcastReceiver mLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "mLocationBroadcastReceiver onReceive()");
            fusedLocation = intent.getParcelableExtra("FUSED_LOCATION_UPDATE");
            intent.getIntExtra("CALL_FROM", 0);
            Log.e(TAG, "fusedLocation " + fusedLocation);
            if (fusedLocation != null) {
                mCurrentLocation = fusedLocation;
                if (mCurrentLocation != null) {
                    LinkedHashMap<String, DeviceInfoModel> deviceList = dbhelper.getDeviceListFromDB();
                    Set<?> set = deviceList.entrySet();
                    Iterator<?> iterator = set.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry mentry = (Map.Entry) iterator.next();
                        DeviceInfoModel dim = (DeviceInfoModel) mentry.getValue();
                        Log.e(TAG, " Read connected device status " + dbhelper.getTrackDisconnectedDeviceStatus(dim.getDeviceMacAddress()));
                        // trackDisconnectedStatusNoti is set to 1 only in showLinkLoss, so only
                        // tags that lost their link since the last fix get this location.
                        if (dbhelper.getTrackDisconnectedDeviceStatus(dim.getDeviceMacAddress()) == 1) {
                            dbhelper.updateLocation(dim.getDeviceMacAddress(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                            dbhelper.trackDisconnectedStatusNoti(dim.getDeviceMacAddress(), 0);
                            linklossLocationUpdateToServer(dim.getDeviceMacAddress(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        }
                    }

                    // Sent with Context.sendBroadcast rather than LocalBroadcastManager, with the
                    // location under LOCATION_CHANGE and CALL_FROM set to "GOOGLE_PLAY_SERVICE".
                    Intent deviceMapIntent = new Intent("com.obvetia.android.keycofinder.ACTION_LOCATION_UPDATE_DEVICE_MAP");
                    deviceMapIntent.putExtra(LOCATION_CHANGE, fusedLocation);
                    deviceMapIntent.putExtra("CALL_FROM", "GOOGLE_PLAY_SERVICE");
                    ProximityService.this.sendBroadcast(deviceMapIntent);

                    // Tags collected by the crowd GPS task are posted together with this fix, then
                    // the task's list is cleared so the next fix does not resend them.
                    ArrayList<String> lostDeviceList = myCrowdTask.getmDeviceList();
                    Log.e(TAG, "lostDeviceList size " + lostDeviceList.size());
                    if (lostDeviceList.size() > 0) {

                        crowdLossitemLocationInfo(lostDeviceList, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        myCrowdTask.getmDeviceList().clear();
                    }
                }
            }
            // Each fix ends the location service; showLinkLoss starts it again at the next link
            // loss.
            stopService(new Intent(ProximityService.this, BackgroundLocationService2.class));
        }
    };

    /**
     * POSTs the crowd JSON built from the lost list; serverRequestType is set after execute, on
     * the same thread, before any response callback can read it.
     */
    private void crowdLossitemLocationInfo(ArrayList<String> mDeviceList, double latitude, double longitude) {

        String url = DefaultConstants.USER_MULTIPLE_CROWD_GPS_URL;
        SendRequestTask sendAsyncTask = new SendRequestTask(ProximityService.this, "Updating Crowd Location ...", false);
        sendAsyncTask.setRequestType("POST");
        sendAsyncTask.setJSONObject(getCrowdUserlistAddressToJSON(mDeviceList, latitude, longitude));
        sendAsyncTask.execute(new String[]{url, ""});
        serverRequestType = CROWD_PUT_REQUEST;
    }

    /**
     * Builds {"deveui": [...], "latitude": x, "longitude": y}, converting each MAC with
     * Utils.createDeviceui in list order. An empty list gives an empty array, and a JSONException
     * returns whatever was added so far.
     */
    private JSONObject getCrowdUserlistAddressToJSON(ArrayList<String> mDeviceList, double latitude, double longitude) {
        JSONArray jsonArray;
        final JSONObject jsonObject = new JSONObject();
        jsonArray = new JSONArray();
        try {

            for (int i = 0; i < mDeviceList.size(); i++) {
                String productId = mDeviceList.get(i);
                productId = Utils.createDeviceui(productId);
                jsonArray.put(productId);
            }

            jsonObject.put("deveui", jsonArray);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends one tag's link-loss location as query parameters on a PUT. The timestamp uses the
     * pattern "yyyy-MM-dd HH:mm:ss" in the default time zone, and its one space is replaced with
     * %20 so the query string has no blank. Latitude and longitude are appended through
     * Double.toString.
     */
    private void linklossLocationUpdateToServer(String deviceMac, double latitude, double longitude) {

        String deviceui = Utils.createDeviceui(deviceMac);
        String updatedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String url = DefaultConstants.USER_LOCATION_UPDATE_URL + "deveui=" + deviceui + "&latitude=" + latitude + "&longitude=" + longitude + "&linkloss_time=" + updatedTime.replace(" ", "%20");
        SendRequestTask sendAsyncTask = new SendRequestTask(ProximityService.this, "Updating Location ...", false);
        sendAsyncTask.setRequestType("PUT");
        sendAsyncTask.execute(new String[]{url, ""});
        serverRequestType = LINKLOSS_PUT_REQUEST;

    }

    /**
     * Loads preferences and the database helper before starting the timers, so the scheduled tasks
     * have both. Any previous crowd task and timer are cancelled first, and fresh TimerTask
     * objects are created because a Java TimerTask cannot be scheduled twice. The crowd task runs
     * after 2 minutes and then every 5; the connection queue runs after 1 minute and then every 5
     * seconds.
     */
    @Override
    protected void onServiceCreated() {
        Log.v(TAG, "onServiceCreated");

        // Install the app's uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new MyUnHandleException(this));

        mServerManager = new ProximityServerManager(this);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationBroadcastReceiver,
                new IntentFilter(FUSED_ACTION_LOCATION_UPDATE));
        LocalBroadcastManager.getInstance(this).registerReceiver(scanConnectActionBroadcastReceiver,
                new IntentFilter("ACTION_SCAN_DISCONNECTED_DEVICE_FOUND"));
        registerCallStateListener();
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        if (myCrowdTask != null)
            myCrowdTask.cancel();
        if (myTimer != null)
            myTimer.cancel();
        myCrowdTask = new CrowdGPSTask(ProximityService.this, dbhelper);
        myTimer = new Timer();
        myTimer.schedule(myCrowdTask, CROWD_SCAN_START_TIME, CROWD_SCAN_FRQ);

        myConnectionQueue = new ConnectionQueue(ProximityService.this, dbhelper);
        myConnectionQueueTimer = new Timer();
        myConnectionQueueTimer.schedule(myConnectionQueue, CONNECTIONQUEUE_SCAN_START_TIME, CONNECTIONQUEUE_SCAN_FRQ);


    }

    /**
     * Keeps the listener in mCallStateListener so onServiceStopped can unregister the same
     * instance with LISTEN_NONE.
     */
    private void registerCallStateListener() {
        TelephonyManager telephonyManager;
        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        mCallStateListener = new CallStateListener();
        telephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Teardown order: notifications, media players, both local receivers, both repeating timers,
     * then call-state listening, and finally the base class. Cancelling a Timer also ends its
     * background thread.
     */
    @Override
    public void onServiceStopped() {

        Log.v(TAG, "onServiceStopped");
        Utils.appendLog(TAG + "onServiceStopped");

        cancelNotifications();
        releaseAlarm();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanConnectActionBroadcastReceiver);
        myTimer.cancel();
        myConnectionQueueTimer.cancel();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
        super.onServiceStopped();
    }

    /**
     * Before destruction, each stored tag with connection status 1 gets LAST_SEEN_TIME and the
     * current location, and its MAC goes into one batch PUT. Time zones whose ID contains "Europe"
     * (e.g. "Europe/Paris") get a day-first 24-hour format, and others (e.g. "America/Chicago")
     * get "MMM dd, h:mm a". Without a known location, nothing is stored or sent.
     */
    @Override
    public void onDestroy() {
        String lastSeenTime = "";
        ArrayList<String> linklossmacList = new ArrayList<>();
        LinkedHashMap<String, DeviceInfoModel> deviceList = dbhelper.getDeviceListFromDB();
        Set<?> set = deviceList.entrySet();
        Iterator<?> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            DeviceInfoModel dim = (DeviceInfoModel) mentry.getValue();
            String macAddress = dim.getDeviceMacAddress();
            if (dbhelper.getConnectionStatus(macAddress) == 1) {
                String currTimeZoneID = TimeZone.getDefault().getID();
                String dateFormat;
                if (currTimeZoneID.contains("Europe")) {
                    dateFormat = "dd. MM.yy, HH:mm";
                    lastSeenTime = new SimpleDateFormat(dateFormat).format(new Date());
                } else {
                    dateFormat = "MMM dd, h:mm a";
                    lastSeenTime = new SimpleDateFormat(dateFormat).format(new Date());
                }
                if (mCurrentLocation != null) {
                    // commit writes synchronously, so the last-seen value is stored before the
                    // method continues toward super.onDestroy.
                    editor.putString(macAddress + "LAST_SEEN_TIME", lastSeenTime).commit();
                    dbhelper.updateLocation(dim.getDeviceMacAddress(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    linklossmacList.add(dim.getDeviceMacAddress());
                } else {
                    Log.e(TAG, "mCurrentLocation " + mCurrentLocation + " no location update at onDestroy() ");
                }
            }
        }
        if (mCurrentLocation != null) {
            removeLinklossLocationUpdateToServer(linklossmacList, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            Log.e(TAG, "Location update while killing Lati: " + mCurrentLocation.getLatitude() + " Long: " + mCurrentLocation.getLongitude());

            // The JSON body was already copied from the list into a JSONArray, so clearing the
            // list here leaves the request unchanged.
            linklossmacList.clear();
        }
        super.onDestroy();
    }

    /**
     * Sends every connected tag's final location in one PUT and marks the request as
     * REMOVE_LINKLOSS_PUT_REQUEST for asyncResponsePut.
     */
    private void removeLinklossLocationUpdateToServer(ArrayList<String> macList, double latitude, double longitude) {

        String url = DefaultConstants.USER_MULTIPLE_LOCATION_UPDATE_URL;
        SendRequestTask sendAsyncTask = new SendRequestTask(ProximityService.this, "Updating Location ...", false);
        sendAsyncTask.setRequestType("PUT");
        sendAsyncTask.setJSONObject(getLocationUpdateLinklossDevicesListToJSON(macList, latitude, longitude));
        sendAsyncTask.execute(new String[]{url, ""});
        serverRequestType = REMOVE_LINKLOSS_PUT_REQUEST;

    }

    /**
     * Same deveui, latitude and longitude shape as the crowd payload, plus linkloss_time as a
     * plain "yyyy-MM-dd HH:mm:ss" string in the default time zone (no URL encoding, since it goes
     * in the body).
     */
    private JSONObject getLocationUpdateLinklossDevicesListToJSON(ArrayList<String> macList, double latitude, double longitude) {
        JSONArray jsonArray;
        final JSONObject jsonObject = new JSONObject();
        jsonArray = new JSONArray();
        try {

            for (int i = 0; i < macList.size(); i++) {
                String productId = macList.get(i);
                productId = Utils.createDeviceui(productId);
                jsonArray.put(productId);
            }

            jsonObject.put("deveui", jsonArray);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            String updatedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            jsonObject.put("linkloss_time", updatedTime);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Stops each player that is playing and restores the alarm volume after each stop.
     * PHONE_FINDER_ON is cleared for every address in the map, playing or not, and then the wake
     * lock is released. Players are stopped, not released, and setAlarmType resets them before
     * reuse.
     */
    public void stopAllAlarm() {
        Iterator iterator = mMediaPlayerList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            MediaPlayer mediaPlayer = ((MediaPlayer) pair.getValue());
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOriginalVolume, 0);
            }
            editor.putBoolean(((String) pair.getKey()) + "PHONE_FINDER_ON", false).apply();
        }
        TurnOffScreen();
    }

    /**
     * Clears the reconnect state, arms a 2200 ms failback and then opens the GATT server on the
     * service handler. Success cancels the failback and calls the base onBluetoothEnabled. Failure
     * closes the server and retries once after 2000 ms; after the last failure the failback is
     * cancelled, a toast is shown and the base method is still called.
     */
    @Override
    protected void onBluetoothEnabled() {

        Log.v(TAG, "onBluetoothEnabled");
        isBLETurnedOff = false;
        resetQueueValues();
        Utils.appendLog(TAG + "onBluetoothEnabled");

        //Check failBackTimer
        if (gattServerFailBackTimer != null && gattServerFailBackTimerTask != null) {
            gattServerFailBackTimerTask.cancel();
            gattServerFailBackTimer.cancel();
        }

        //Failback timer: continue with the default handling if the GATT server does not open in time
        gattServerFailBackTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "!!!!!!!!!" + "OpenGattServerNot started !!!!!!!!!!!");
                ProximityService.super.onBluetoothEnabled();
            }
        };

        gattServerFailBackTimer = new Timer();
        gattServerFailBackTimer.schedule(gattServerFailBackTimerTask, 2200L);

        getHandler().post(new Runnable() {
            @Override
            public void run() {

                // The Runnable keeps a reference to itself so onGattServerFailed can repost the
                // same open attempt.
                final Runnable retry = this;
                mServerManager.openGattServer(ProximityService.this, new ProximityServerManager.OnServerOpenCallback() {
                    @Override
                    public void onGattServerOpen() {
                        if (gattServerFailBackTimer != null && gattServerFailBackTimerTask != null) {
                            Log.e(TAG, "Cancelling failback timer");
                            gattServerFailBackTimerTask.cancel();
                            gattServerFailBackTimer.cancel();
                        }

                        ProximityService.super.onBluetoothEnabled();
                    }

                    @Override
                    public void onGattServerFailed(int errorCode) {
                        mServerManager.closeGattServer();
                        // Example with MAX_ATTEMPTS 1: first failure, mAttempt 0 < 1, so it
                        // becomes 1 and the open is retried after 2000 ms; on the second failure 1
                        // < 1 is false and the service proceeds without the server.
                        if (mAttempt < MAX_ATTEMPTS) {
                            mAttempt++;
                            getHandler().postDelayed(retry, 2000);
                        } else {
                            if (gattServerFailBackTimer != null && gattServerFailBackTimerTask != null) {
                                gattServerFailBackTimerTask.cancel();
                                gattServerFailBackTimer.cancel();
                            }

                            showToast("Proximity server Error");
                            Log.e(TAG, "Proximity server Error");
                            ProximityService.super.onBluetoothEnabled();
                        }
                    }
                });


            }
        });

    }

    /**
     * Cancels both failback timers so neither a reconnect nor a late base onBluetoothEnabled runs
     * while the adapter is off; isBLETurnedOff makes later link losses show without delay.
     */
    @Override
    protected void onBluetoothDisabled() {
        Log.e(TAG, "onBluetoothDisabled");
        isBLETurnedOff = true;
        //Check deviceReadyFailBackTimer onBluetoothDisabled
        if (deviceReadyFailBackTimer != null && deviceReadyFailBackTimerTask != null) {
            deviceReadyFailBackTimerTask.cancel();
            deviceReadyFailBackTimer.cancel();
            Log.e(TAG, "onBluetoothDisabled " + "deviceReadyFailBackTimer canceled" + " !!!!!!!!!!! ");
        }

        //Check gattServerFailBackTimer onBluetoothDisabled
        if (gattServerFailBackTimer != null && gattServerFailBackTimerTask != null) {
            gattServerFailBackTimerTask.cancel();
            gattServerFailBackTimer.cancel();
            Log.e(TAG, "onBluetoothDisabled " + "gattServerFailBackTimer canceled" + " !!!!!!!!!!! ");
        }


        super.onBluetoothDisabled();
    }

    /**
     * A rebinding client clears the fixed-id service notifications.
     */
    @Override
    protected void onRebind() {
        Log.e(TAG, "onRebind()");
        cancelNotifications();
    }

    @Override
    public void onUnbind() {
        Log.e(TAG, "onUnbind()");
    }

    /**
     * Marks a stored tag connected, resets the attempt counter, removes the tag from the
     * connection queue list and arms the 15 s device-ready failback before the base class handles
     * the connection. The connect notification is shown directly, or posted to the main looper
     * when Bluetooth was just off. The server status update is always posted.
     */
    @Override
    public void onDeviceConnected(final BluetoothDevice device) {

        //Checked Device connected & update status in db
        if (dbhelper.checkIfMacExists(device.getAddress())) {
            dbhelper.updateConnectStatus(device.getAddress(), 1);
        }
        CONNECTION_TRY_COUNT = 0;
        myConnectionQueue.getmDBDeviceList().remove(device.getAddress());
        //Fall back if onDeviceReady is not called in time
        startDeviceReadyFailBackTimer(device);

        super.onDeviceConnected(device);

        Log.e(TAG, "onDeviceConnected is now connected =" + dbhelper.getConnectionStatus(device.getAddress()));
        Log.e(TAG, "onDeviceConnected ");
        Utils.appendLog(TAG + "onDeviceConnected");

        if (!isBLETurnedOff) {
            showConnectNoti(device);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Showing connection noti after delay ");
                    Utils.appendLog(TAG + "Showing connection noti after delay ");
                    showConnectNoti(device);
                }
            }, 0L);
        }


        // The zero-delay post runs after this callback returns; only tags in the database send
        // connection_state=1.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dbhelper.checkIfMacExists(device.getAddress())) {
                    updateConnectionStateServer(device, 1);
                }
            }
        }, 0L);
    }

    /**
     * Runs only when showLinkLoss left the link-loss flag at 1, and resets it to 0, so each link
     * loss yields at most one connected notification. The stored NOTI_ID (the link-loss
     * notification) is cancelled before the new one is built.
     */
    public void showConnectNoti(BluetoothDevice device) {
        Log.e(TAG, "showConnectNoti()");
        String macAddress = device.getAddress();
        int status = dbhelper.getLinkLossNotiStatus(macAddress);
        if (status == 1) {

            if (dbhelper.checkIfMacExists(device.getAddress())) {
                dbhelper.updateLinkLossStatusNoti(macAddress, 0);
                cancelNotification(device, "NOTI_ID");
                createNotificationForConnectedDevice(device);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

        Log.e(TAG, "onServicesDiscovered()");
        super.onServicesDiscovered(device, optionalServicesFound);
    }

    /**
     * Marks a stored tag disconnected, posts a settings upload, and shows the link loss after
     * DELAY_NOTI (immediately when Bluetooth is off). showLinkLoss checks the connection again, so
     * a tag that reconnects within the delay raises no alert. The ready failback is cancelled, and
     * the reconnect round continues if this tag was the pending attempt.
     */
    @Override
    public void onLinklossOccur(BluetoothDevice device) {


        Log.e(TAG, "linkloss is called");
        Utils.appendLog(TAG + "linkloss is called");

        //Checked Device connected & update status in db
        if (dbhelper.checkIfMacExists(device.getAddress())) {
            dbhelper.updateConnectStatus(device.getAddress(), 0);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    uploadDeviceSettingToServer(device);
                }
            });

            //Delay the link loss alert unless sensitive mode is on
            boolean isSensitiveMode = sharedPref.getBoolean(device.getAddress() + "SENSITIVE_MODE", false);
            if (isSensitiveMode) {
                // Sensitive mode true gives a 0 ms delay, false gives 5000 ms. The field is static
                // and shared, so the value set for one tag is the one the next postDelayed below
                // uses.
                DELAY_NOTI = 0;
            } else {
                DELAY_NOTI = 5 * 1000;
            }

            Log.e(TAG, "linkloss with Delay =" + DELAY_NOTI + " " + isSensitiveMode);
        }

        // Show the link loss right away if Bluetooth was turned off, otherwise after the delay
        if (isBLETurnedOff) {
            showLinkLoss(device);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLinkLoss(device);
                }
            }, DELAY_NOTI);

        }

        //Cancel the deviceReadyFailBackTimer
        if (deviceReadyFailBackTimer != null && deviceReadyFailBackTimerTask != null) {
            deviceReadyFailBackTimerTask.cancel();
            deviceReadyFailBackTimer.cancel();
            Log.e(TAG, "!!!!!!!!!" + "deviceReadyFailBackTimer canceled" + " !!!!!!!!!!! " + device.getAddress());
        }

        // Frees the attempt slot only when the lost tag is the one being connected; otherwise a
        // pending attempt for another tag keeps isConnectAvailable false.
        if (connectingDeviceAddress != null && connectingDeviceAddress.equals(device.getAddress())) {
            isConnectAvailable = true;
        }
        Log.e(TAG, "connectingDeviceAddress " + connectingDeviceAddress + "==" + device.getAddress() + " isConnectAvailable " + isConnectAvailable);
        if (isConnectAvailable) {
            connectingDisconnectedDevice(device.getAddress());
        }
    }

    /**
     * Runs only if the tag is still disconnected and stored. It stops the tag's alarm, sets the
     * link-loss flag for showConnectNoti and the tracking flag for the location receiver, and
     * starts the location service. It then replaces the stored notification and stamps
     * LAST_SEEN_TIME before the base class is told.
     */
    public void showLinkLoss(BluetoothDevice device) {
        if (!isConnected(device)) {
            if (dbhelper.checkIfMacExists(device.getAddress())) {
                Log.e(TAG, "Now disconnected so changes status in db");

                stopAlarm(device); // stop any running alarm
                String macAdd = device.getAddress();
                dbhelper.updateLinkLossStatusNoti(macAdd, 1);
                dbhelper.trackDisconnectedStatusNoti(macAdd, 1);
                Log.e(TAG, "Write in db" + dbhelper.getTrackDisconnectedDeviceStatus(macAdd));
                // From Android O on, a service started while the app is in the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(ProximityService.this, BackgroundLocationService2.class));

                } else {
                    startService(new Intent(ProximityService.this, BackgroundLocationService2.class));
                }
                cancelNotification(device, "NOTI_ID");
                createLinklossNotification(device);


                String lastSeenTime;
                String currTimeZoneID = TimeZone.getDefault().getID();
                String dateFormat;
                if (currTimeZoneID.contains("Europe")) {
                    dateFormat = "dd.MM.yy, HH:mm";
                    lastSeenTime = new SimpleDateFormat(dateFormat).format(new Date());
                } else {
                    dateFormat = "MMM dd, h:mm a";
                    lastSeenTime = new SimpleDateFormat(dateFormat).format(new Date());
                }
                editor.putString(macAdd + "LAST_SEEN_TIME", lastSeenTime).commit();
                super.onLinklossOccur(device);
            }
        }
    }

    /**
     * Does not change the database or notifications; it only frees the attempt slot when this tag
     * was pending and then moves the round on from its address.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

        Log.e(TAG, "onDeviceDisconnected");
        Utils.appendLog(TAG + "onDeviceDisconnected");
        if (connectingDeviceAddress != null && connectingDeviceAddress.equals(device.getAddress())) {
            isConnectAvailable = true;
        }
        Log.e(TAG, "connectingDeviceAddress " + connectingDeviceAddress + "==" + device.getAddress() + " isConnectAvailable " + isConnectAvailable);
        if (isConnectAvailable) {
            connectingDisconnectedDevice(device.getAddress());
        }
    }

    /**
     * Key presses are routed in a fixed order: the per-tag IS_CAMERA_OPEN flag, then the global
     * IS_RECORDER_OPEN and IS_VIDEO_OPEN flags, each sending a local broadcast. Otherwise a stored
     * tag rings in a loop and gets a finder notification. A tag that is not stored rings without a
     * notification only when it matches currDevice with appType 1.
     */
    @Override
    public void onAlarmTriggered(BluetoothDevice dev) {
        Log.e(TAG, "onAlarmTriggered");
        Utils.appendLog(TAG + "onAlarmTriggered");

        String macAddress = dev.getAddress();


        // Preferences are fetched again here, but editor keeps the instance from its last
        // assignment.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        //Camera Key
        if (sharedPref.getBoolean(macAddress + "IS_CAMERA_OPEN", false)) {
            Log.e("CameraTest", "startCAMERA_EVENT");
            Intent camera = new Intent();
            camera.setAction("com.obvetia.android.keycofinder.CAMERA_ACTION");
            LocalBroadcastManager.getInstance(ProximityService.this).sendBroadcast(camera);
        }

        //Voice Memo Key
        else if (sharedPref.getBoolean("IS_RECORDER_OPEN", false)) {
            Log.e(TAG, "IS_RECORDER_OPEN");
            Intent recordAudio = new Intent();
            recordAudio.setAction("com.obvetia.android.keycofinder.RECORDER_ACTION");
            LocalBroadcastManager.getInstance(ProximityService.this).sendBroadcast(recordAudio);
        }
        //Record Video
        else if (sharedPref.getBoolean("IS_VIDEO_OPEN", false)) {
            Log.e(TAG, "IS_VIDEO_OPEN");
            Intent recordVideo = new Intent();
            recordVideo.setAction("com.obvetia.android.keycofinder.VIDEO_ACTION");
            LocalBroadcastManager.getInstance(ProximityService.this).sendBroadcast(recordVideo);
        } else {
            if ((dbhelper.checkIfMacExists(dev.getAddress()))) {
                Log.e(TAG, "KEYCOPress");
                setAlarmType(dev, null);
                playAlarm(dev, true, true);
                createNotificationForKeycoPress(dev);
            } else {
                if ((appType == 1) && (null != currDevice)) {
                    if (currDevice.getAddress().equals(macAddress)) {
                        Log.e(TAG, "onAlarmTriggered apptype");
                        Utils.appendLog(TAG + "onAlarmTriggered apptype");
                        setAlarmType(dev, null);
                        playAlarm(dev, true, true);
                    } else {
                        Log.e(TAG, "No Valid Event");
                    }
                } else {
                    Log.e(TAG, "No Valid Event");
                }
            }
        }
    }


    /**
     * Checks the same flags in the same order and sends the same action strings as
     * onAlarmTriggered, so receivers get one action for both start and stop. Otherwise the tag's
     * alarm stops and the screen wake lock is released.
     */
    @Override
    public void onAlarmStopped(BluetoothDevice dev) {
        Log.e(TAG, "onAlarmStopped");
        Utils.appendLog(TAG + "onAlarmStopped");
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (sharedPref.getBoolean(dev.getAddress() + "IS_CAMERA_OPEN", false)    // Camera key mode
                ) {

            Log.e("CameraTest", "stopCAMERA_EVENT");
            Intent camera = new Intent();
            // set action
            camera.setAction("com.obvetia.android.keycofinder.CAMERA_ACTION");
            // send broadcast
            LocalBroadcastManager.getInstance(ProximityService.this).sendBroadcast(camera);

        } else if (sharedPref.getBoolean("IS_RECORDER_OPEN", false)        // Audio recording mode
                ) {

            Intent recordAudio = new Intent();
            // set action
            recordAudio.setAction("com.obvetia.android.keycofinder.RECORDER_ACTION");
            // send broadcast
            LocalBroadcastManager.getInstance(ProximityService.this).sendBroadcast(recordAudio);

        } else if (sharedPref.getBoolean("IS_VIDEO_OPEN", false)        // Video recording mode
                ) {

            Intent recordVideo = new Intent();
            // set action
            recordVideo.setAction("com.obvetia.android.keycofinder.VIDEO_ACTION");
            // send broadcast
            LocalBroadcastManager.getInstance(ProximityService.this).sendBroadcast(recordVideo);

        } else {
            stopAlarm(dev);
            TurnOffScreen();
        }
    }

    /**
     * Nothing happens when WIFI_SAFEZONE (default true) is on and the current Wi-Fi SSID is a
     * stored safe zone. With PHONE_IN_RANGE_ALERT off, the previous notification is only
     * cancelled. Otherwise sound and vibration follow the tag's check boxes unless SILENT_MODE is
     * on, and the text notification follows INTORANGE_TXT_CHKBOX.
     */
    private void createNotificationForConnectedDevice(BluetoothDevice device) {
        Log.e(TAG, "createNotificationForConnectedDevice");
        Utils.appendLog(TAG + "createNotificationForConnectedDevice");

        //wifi check
        boolean safeZoneOnOff = sharedPref.getBoolean("WIFI_SAFEZONE", true);
        if (safeZoneOnOff && IsWifiSSIDExist(getApplicationContext())) {
            Log.e(TAG, "SafeZone so no notification");
            return;
        }

        String macAddress = device.getAddress();
        boolean isInOfRangeEnabled = sharedPref.getBoolean(device.getAddress() + "PHONE_IN_RANGE_ALERT", false);

        if (isInOfRangeEnabled) {
            int notiId = Utils.createID();
            // The new random id is committed under NOTI_ID so that cancelNotification can remove
            // this notification later.
            editor.putInt(macAddress + "NOTI_ID", notiId).commit();

            final NotificationCompat.Builder notificationBuilder = getNotificationBuilder("CONNECT_NOTY", macAddress, notiId);
            notificationBuilder.setColor(getResources().getColor(R.color.keyco_notification_color));

            notificationBuilder.setShowWhen(true).setOngoing(false);


            notificationBuilder.setContentTitle(dbhelper.getDeviceNameByMacAddress(macAddress) + getString(R.string.txt_is_connected));


            Log.e(TAG, "isInOfRangeEnabled: " + isInOfRangeEnabled);
            Utils.appendLog(TAG + "isInOfRangeEnabled: " + isInOfRangeEnabled);
            final int alarmTime = sharedPref.getInt(macAddress + "ALARM_TIME", 3);
            Log.e(TAG, "alaramTime: " + alarmTime);
            Utils.appendLog(TAG + "alaramTime: " + alarmTime);

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Log.e(TAG, "audio manager normal: " + (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
            Log.e(TAG, "audio manager vibration: " + (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
            Utils.appendLog(TAG + "audio manager normal: " + (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
            Utils.appendLog(TAG + "audio manager vibration: " + (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
            final boolean intoRangeSound = sharedPref.getBoolean(macAddress + "INTORANGE_SOUND_CHKBOX", true);
            final boolean intoRangeVibration = sharedPref.getBoolean(macAddress + "INTORANGE_VIBRATION_CHKBOX", true);

            boolean isSilentModeEnabled = sharedPref.getBoolean("SILENT_MODE", false);
            if (!isSilentModeEnabled) {

                if (intoRangeVibration) {
                    // Pattern {1000, alarmTime * 1000} with repeat -1: wait 1 s, then vibrate
                    // once; with the default ALARM_TIME of 3, that is a 3000 ms vibration.
                    mVibrator.vibrate(new long[]{1000, alarmTime * 1000}, -1);
                }

                if (intoRangeSound) {
                    setAlarmType(device, null);
                    playAlarm(device, true, false);

                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The looping sound is stopped after alarmTime * 1000 ms, e.g. 3000 ms by
                    // default, giving a bounded in-range chime.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopAlarm(device);
                        }
                    }, alarmTime * 1000);
                }

            }


            final Notification notification = notificationBuilder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            final boolean isInOfTxtEnabled = sharedPref.getBoolean(macAddress + "INTORANGE_TXT_CHKBOX", true);
            if (isInOfTxtEnabled)
                notificationManager.notify(notiId, notification);


        } else {
            cancelNotification(device, "NOTI_ID");
        }
    }

    /**
     * Same safe-zone suppression as the connect notification. Sound and vibration run only when
     * PHONE_OUT_RANGE_ALERT is on and SILENT_MODE is off; the sound goes through the binder's
     * link-loss alarm and is stopped after alarmTime seconds.
     */
    private void createLinklossNotification(BluetoothDevice device) {
        String macAddress = device.getAddress();
        // SafeZone check
        boolean safeZoneOnOff = sharedPref.getBoolean("WIFI_SAFEZONE", true);
        if (safeZoneOnOff && IsWifiSSIDExist(getApplicationContext())) {
            Log.e(TAG, "SafeZone so no notification");
            return;
        }
        int notiId = Utils.createID();
        editor.putInt(macAddress + "NOTI_ID", notiId).commit();


        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder("LINKLOSS_NOTY", macAddress, notiId);
        notificationBuilder.setColor(getResources().getColor(R.color.keyco_notification_color));


        final boolean isOutOfRangeEnabled = sharedPref.getBoolean(macAddress + "PHONE_OUT_RANGE_ALERT", false);
        Log.e(TAG, "isOutOfRangeEnabled: " + isOutOfRangeEnabled);
        Utils.appendLog(TAG + "isOutOfRangeEnabled: " + isOutOfRangeEnabled);
        boolean isSilentModeEnabled = sharedPref.getBoolean("SILENT_MODE", false);
        Log.e(TAG, "isSilentModeEnabled: " + isSilentModeEnabled);
        Utils.appendLog(TAG + "isSilentModeEnabled: " + isSilentModeEnabled);

        int alarmTime = sharedPref.getInt(macAddress + "ALARM_TIME", 3);
        Log.e(TAG, "alaramTime: " + alarmTime);
        Utils.appendLog(TAG + "alaramTime: " + alarmTime);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.e(TAG, "audio manager normal: " + (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
        Log.e(TAG, "audio manager vibration: " + (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
        Utils.appendLog(TAG + "audio manager normal: " + (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
        Utils.appendLog(TAG + "audio manager vibration: " + (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));

        final boolean outOfRangeSound = sharedPref.getBoolean(macAddress + "OUTRANGE_SOUND_CHKBOX", true);
        final boolean outOfRangeVibration = sharedPref.getBoolean(macAddress + "OUTRANGE_VIBRATION_CHKBOX", true);
        if (isOutOfRangeEnabled && !isSilentModeEnabled) {

            if (outOfRangeVibration) {
                mVibrator.vibrate(new long[]{1000, alarmTime * 1000}, -1);
            }
            if (outOfRangeSound) {
                mBinder.startLinkLossAlarm(device, true);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBinder.stopLinkLossAlarm(device);
                    }
                }, alarmTime * 1000);
            }

        }
        notificationBuilder.setShowWhen(true).setOngoing(false);

        notificationBuilder.setContentTitle(dbhelper.getDeviceNameByMacAddress(macAddress) +
                getString(R.string.txt_is_disconnected));

        final Notification notification = notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        final boolean isOutOfOfTxtEnabled = sharedPref.getBoolean(macAddress + "OUTRANGE_TXT_CHKBOX", true);
        // Truth table: out-of-range alert off posts the notification regardless of the text box;
        // alert on posts it only when OUTRANGE_TXT_CHKBOX is true (default true).
        if (isOutOfOfTxtEnabled || !isOutOfRangeEnabled)
            notificationManager.notify(notiId, notification);

    }

    /**
     * Replaces the tag's previous finder notification with a high-priority alarm-category one that
     * flashes a red light 100 ms on and 100 ms off. It is posted with no safe-zone, silent-mode or
     * check-box test, and the screen is woken when it is off.
     */
    public void createNotificationForKeycoPress(BluetoothDevice device) {
        cancelNotification(device, "FINDER_NOTI_ID");
        String macAddress = device.getAddress();
        int notiId = Utils.createID();
        editor.putInt(macAddress + "FINDER_NOTI_ID", notiId).commit();

        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder("PHONE_FINDER_NOTY", macAddress, notiId);
        notificationBuilder.setColor(getResources().getColor(R.color.keyco_notification_color));
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
        notificationBuilder.setLights(Color.RED, 100, 100);

        boolean isSilentModeEnabled = sharedPref.getBoolean("SILENT_MODE", false);
        Log.e(TAG, "isSilentModeEnabled: " + isSilentModeEnabled);
        Utils.appendLog(TAG + "isSilentModeEnabled: " + isSilentModeEnabled);


        int alarmTime = sharedPref.getInt(macAddress + "ALARM_TIME", 3);
        Log.e(TAG, "alaramTime: " + alarmTime);
        Utils.appendLog(TAG + "alaramTime: " + alarmTime);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.e(TAG, "audio manager vibrate: " + (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
        Utils.appendLog(TAG + "audio manager vibrate: " + (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));

        notificationBuilder.setShowWhen(true).setOngoing(false);
        notificationBuilder.setContentTitle(
                getString(R.string.txt_phone_finder_alert) + " " + dbhelper.getDeviceNameByMacAddress(macAddress));
        final Notification notification = notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notiId, notification);
        boolean screenOnOff = Utils.isScreenOn(getApplicationContext());
        // A wake lock is taken only when the screen is off; stopAlarm, stopAllAlarm and
        // onAlarmStopped release it through TurnOffScreen.
        if (!screenOnOff) {
            TurnOnScreen();
        }


    }

    /**
     * Tapping opens DeviceMapActivity with the MAC and notification type. Using the notification
     * id as the PendingIntent request code keeps intents for different notifications apart, and
     * FLAG_UPDATE_CURRENT replaces the extras if an id repeats. Auto-cancel removes the
     * notification on tap.
     */
    private NotificationCompat.Builder getNotificationBuilder(String notyType, String mac, int notifiId) {

        Intent intent = new Intent(this, DeviceMapActivity.class);
        intent.putExtra("NOTY_MAC_ADDRESS", mac);
        intent.putExtra("NOTY_TYPE", notyType);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notifiId /* request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT); /* flags */


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ProximityService.this, getString(R.string.channel_id));

        builder.setContentIntent(pendingIntent)
                .setAutoCancel(true);


        builder.setSmallIcon(R.drawable.keyco_notification);
        return builder;
    }

    /**
     * Cancels only the fixed NOTIFICATION_ID, untagged and tagged with each managed address;
     * notifications with random ids are removed through cancelNotification.
     */
    private void cancelNotifications() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        for (BluetoothDevice device : getManagedDevices()) {
            notificationManager.cancel(device.getAddress(), NOTIFICATION_ID);
        }
    }

    /**
     * Cancels the id stored under address + key; if no id was stored, the default 0 is used.
     */
    private void cancelNotification(BluetoothDevice device, String notiIdKey) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(sharedPref.getInt(device.getAddress() + notiIdKey, 0));
    }

    /**
     * Releases every player and empties the map, so any later setAlarmType creates new players.
     */
    private void releaseAlarm() {
        Iterator iterator = mMediaPlayerList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            MediaPlayer mediaPlayer = ((MediaPlayer) pair.getValue());
            mediaPlayer.release();
        }
        mMediaPlayerList.clear();

    }

    /**
     * Every caller in this class runs setAlarmType for the same tag first, which leaves a reset
     * player with its data source in the map; prepare then loads it synchronously before start.
     * The alarm stream is raised to its maximum even while a call is active, when no player
     * starts.
     */
    private void playAlarm(BluetoothDevice device, boolean loop, boolean stopTimer) {

        Log.e(TAG, " playAlarm ");
        Utils.appendLog(TAG + " playAlarm ");
        String macAddress = device.getAddress();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        Log.e(TAG, "maxVolume= " + maxVolume + " mOriginal= " + mOriginalVolume);

        // Maximum volume is set before playback; the level saved in setAlarmType is what stopAlarm
        // puts back.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, -100);
        try {

            if (!isPhoneOnCall) {

                MediaPlayer mediaPlayer = mMediaPlayerList.get(macAddress);
                mediaPlayer.setLooping(loop);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else {
                Log.e(TAG, "CallStateListener Phone is busy on call");
            }
        } catch (final IllegalStateException e) {
            Log.e(TAG, "Prepare Alarm failed: ", e);
            Utils.appendLog(TAG + "Prepare Alarm failed: " + e);
        } catch (final IOException e) {
            Log.e(TAG, "Prepare Alarm failed: ", e);
            Utils.appendLog(TAG + "Prepare Alarm failed: " + e);
        }

    }


    /**
     * Returns early without touching the wake lock when the tag never had a player. Volume is
     * restored only if the player was playing; the stopped player stays in the map for
     * setAlarmType to reset.
     */
    public void stopAlarm(final BluetoothDevice dev) {
        String macAddress = dev.getAddress();
        MediaPlayer mediaPlayer = mMediaPlayerList.get(macAddress);
        if (mediaPlayer == null)
            return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOriginalVolume, 0);
        }
        TurnOffScreen();
    }

    /**
     * Falls back to "Proximity device" when the tag reports a null or empty name.
     */
    private String getDeviceName(final BluetoothDevice device) {
        Log.e(TAG, "getDeviceName()");
        String name = device.getName();

        if (TextUtils.isEmpty(name))
            name = "Proximity device";

        return name;
    }

    /**
     * With a null URI, the tag's stored ALARM_SOUND is used; null or "Default" selects the bundled
     * raw alarm through an android.resource URI, and any other string is parsed as a URI. The
     * tag's player is reused or created, reset to idle, set to the alarm stream and given the
     * source. The current alarm volume is saved for restoring.
     */
    private void setAlarmType(BluetoothDevice device, Uri albumSongPath) {

        Log.e(TAG, " setAlarmType");
        Utils.appendLog(TAG + " setAlarmType");
        String macAddress = device.getAddress();
        if (albumSongPath == null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            editor = sharedPref.edit();
            String songPath = sharedPref.getString(macAddress + "ALARM_SOUND", null);

            if (songPath == null || songPath.equals("Default")) {
                Log.v(TAG, " selected Default sound");
                albumSongPath = Uri.parse("android.resource://com.obvetia.android.keycofinder/" + R.raw.alarm);
            } else {
                Log.v(TAG, " selected sound= " + songPath);
                albumSongPath = Uri.parse(songPath);
            }
        }

        MediaPlayer mediaPlayer;
        if (!mMediaPlayerList.containsKey(macAddress)) {
            mediaPlayer = new MediaPlayer();
        } else {

            mediaPlayer = mMediaPlayerList.get(macAddress);
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // reset returns a used player to the idle state, the only state where MediaPlayer accepts
        // setDataSource.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setLooping(true);
        // If setting the source fails, the player is still stored without one, and the later
        // prepare in playAlarm throws IllegalStateException, which playAlarm catches and logs.
        try {

            mediaPlayer.setDataSource(this, albumSongPath);
        } catch (final IOException e) {
            Log.e(TAG, "Initialize Alarm failed: ", e);
            Utils.appendLog(TAG + "Initialize Alarm failed: " + e);
        } catch (final SecurityException e) {
            Log.e(TAG, "Initialize Alarm failed: ", e);
            Utils.appendLog(TAG + "Initialize Alarm failed: " + e);
        }

        mMediaPlayerList.put(macAddress, mediaPlayer);

    }


    /**
     * Cancels the fixed-id notifications and then unpairs the tag; the GATT server held by
     * mServerManager is not closed here.
     */
    private void closeGattServer(final BluetoothDevice device) {

        Log.e(TAG, "closeGattServer");
        Utils.appendLog(TAG + "closeGattServer");
        cancelNotifications();
        removeBond(device);
    }

    /**
     * Looks up createBond by reflection and invokes it on the device; the Boolean result is
     * logged, and any exception from lookup or call is logged and swallowed.
     */
    public void bondDevice(BluetoothDevice device) {
        Log.e(TAG, "bondDevice()");
        try {
            Method method = Class.forName("android.bluetooth.BluetoothDevice").getMethod("createBond");
            Boolean retVal = (Boolean) method.invoke(device);
            Log.e(TAG, "Pair initates status-->" + retVal);
            Utils.appendLog(TAG + "Pair initates status-->" + retVal);
        } catch (Exception e) {
            Log.e(TAG, "Exception Pair" + e.getMessage());
            Utils.appendLog(TAG + "Exception Pair" + e.getMessage());
        }
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection, since it is not public API; failures
     * such as a missing method are logged and swallowed.
     */
    public void removeBond(BluetoothDevice device) {
        Log.e(TAG, "removeBond");
        try {
            Method method = Class.forName("android.bluetooth.BluetoothDevice").getMethod("removeBond");
            Boolean retVal = (Boolean) method.invoke(device);
            Log.e(TAG, "Pair initates status-->" + retVal);
            Utils.appendLog(TAG + "Pair initates status-->" + retVal);
        } catch (Exception e) {
            Log.e(TAG, "Exception Pair" + e.getMessage());
            Utils.appendLog(TAG + "Exception Pair" + e.getMessage());
        }
    }

    /**
     * Returns true when a running process named like this app's package has IMPORTANCE_FOREGROUND;
     * a null process list returns false.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        String myPackageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && runningAppProcess.processName.equals(myPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tapping opens the central page when the database holds at least one tag, otherwise the
     * device list. Request code 9999 keeps this intent separate from the per-notification ones,
     * and priority is high on Android N and later, minimum before.
     */
    private Notification buildForegroundNotification() {

        Intent intent;
        if ((DBHelper.getDeviceCountFromDB()) > 0) {
            intent = new Intent(ProximityService.this, CentralPageActivity.class);
        } else {
            intent = new Intent(ProximityService.this, ObvetiaDeviceList.class);
        }
        intent.putExtra("FOREGROUND_SERVICE_NOTY", "FOREGROUND_SERVICE_NOTY");
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 9999 /* request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT); /* flags */

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_id));

        builder.setSmallIcon(R.drawable.spc_ap);
        builder.setShowWhen(true).setOngoing(false);
        builder.setColor(getResources().getColor(R.color.keyco_notification_color));
        builder.setGroup("service_connected_tags");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            builder.setPriority(Notification.PRIORITY_MIN);
        }
        builder.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.txt_service_is_running));
        builder.setContentText(getString(R.string.click_to_disable_foreground_mode));
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * True only when the current SSID is non-null, non-empty and stored by the database helper; a
     * disconnected Wi-Fi, with a null or empty name, never counts as a safe zone.
     */
    public boolean IsWifiSSIDExist(Context context) {
        String wifiSsid = Utils.getWifiSSIDName(context);
        if (wifiSsid != null && !wifiSsid.equalsIgnoreCase("")) {
            boolean isSsidExist = dbhelper.ssidAvailable(wifiSsid);
            if (!isSsidExist) {
                return false;
            } else
                return true;
        }
        return false;
    }

    /**
     * A screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the display on and is held with
     * no timeout. A held lock is not acquired again, which keeps the reference count at one so the
     * single release in TurnOffScreen frees it. Errors are only logged.
     */
    private void TurnOnScreen() {

        try {
            if (mWakeLock == null) {
                mPowerManager = (PowerManager) getApplicationContext().getSystemService(this.POWER_SERVICE);
                mWakeLock = mPowerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "keyCoFinder:wakeLockTag");
                mWakeLock.acquire();
            } else if (mWakeLock != null) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "there was an issue acquiring wake lock e=" + e);
        }
    }


    /**
     * Nulling the field after release makes the next TurnOnScreen build a new lock.
     */
    private void TurnOffScreen() {
        // Release the wake lock that keeps the screen on
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Requests the firmware version, then posts the MINI disconnection setting at 2000 ms and the
     * TX power write at 3000 ms. A ready tag cancels the ready failback; if it was the pending
     * attempt, the counter resets, it leaves the queue list and the slot is freed before the round
     * moves on.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {

        Log.e(TAG, "onDeviceReady");
        mBinder.deviceInfoReadFirmwareVersion(device, true);

        final Handler handlerDcon = new Handler(Looper.getMainLooper());
        handlerDcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Mini DisconSound " + device.getAddress());
                sendDisconnSoundMini(device);
            }
        }, 2000L);

        final Handler handlerTxPower = new Handler(Looper.getMainLooper());
        handlerTxPower.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "TX Power " + device.getAddress());
                sendTXPower(device);
            }
        }, 3000L);


        if (deviceReadyFailBackTimer != null && deviceReadyFailBackTimerTask != null) {
            deviceReadyFailBackTimerTask.cancel();
            deviceReadyFailBackTimer.cancel();
            Log.e(TAG, "!!!!!!!!!" + "deviceReadyFailBackTimer canceled" + " !!!!!!!!!!! " + device.getAddress());
        }
        if (connectingDeviceAddress != null && connectingDeviceAddress.equals(device.getAddress())) {
            CONNECTION_TRY_COUNT = 0;
            myConnectionQueue.getmDBDeviceList().remove(device.getAddress());
            isConnectAvailable = true;
        }
        Log.e(TAG, "connectingDeviceAddress " + connectingDeviceAddress + "==" + device.getAddress() + " isConnectAvailable " + isConnectAvailable);
        if (isConnectAvailable) {
            connectingDisconnectedDevice(device.getAddress());
        }
    }

    /**
     * Runs only when the last firmware digit from the stored FIRMWARE_VERSION (default "1.0.0") is
     * above 2, the stored product type is "MINI" and the tag is still connected. KEYCO_ALERT then
     * decides whether true or false is written.
     */
    public void sendDisconnSoundMini(BluetoothDevice device) {
        int firmwareVersionNum = Utils.getLastDigitFirmwareVersion(sharedPref.getString(device.getAddress() + "FIRMWARE_VERSION", "1.0.0"));
        if (firmwareVersionNum > 2) {
            String productType = dbhelper.getProductTypeByMacAddress(device.getAddress());
            Log.e(TAG, "Disconnection test= " + productType);
            if ((productType != null) && (productType.equals("MINI"))) {
                if (sharedPref.getBoolean(device.getAddress() + "KEYCO_ALERT", false)) {
                    Log.e(TAG, "Test disconnection sound");
                    if ((device != null) && (mBinder != null) && (mBinder.isConnected(device))) {
                        Log.e(TAG, "Sent DisconnectON");
                        mBinder.pWriteMiniDisconnection(device, true);
                    }
                } else {
                    if ((device != null) && (mBinder != null) && (mBinder.isConnected(device))) {
                        Log.e(TAG, "Sent DisconnectOFF");
                        mBinder.pWriteMiniDisconnection(device, false);
                    }
                }
            }

        }
    }

    /**
     * Applies only when IS_KOREA is set, the firmware digit is above 2 and TX_POWER_CHANGED is not
     * yet stored for the tag. The flag is saved only after a successful write, so a failed or
     * skipped write is tried again at the next onDeviceReady.
     */
    public void sendTXPower(BluetoothDevice device) {
        boolean txWriteStatus = false;
        if (sharedPref.getBoolean("IS_KOREA", false)) {
            int firmwareVersionNum = Utils.getLastDigitFirmwareVersion(sharedPref.getString(device.getAddress() + "FIRMWARE_VERSION", "1.0.0"));
            if (firmwareVersionNum > 2) {
                if ((!sharedPref.getBoolean(device.getAddress() + "TX_POWER_CHANGED", false))) {
                    if ((mBinder != null) && (device != null) && (mBinder.isConnected(device))) {
                        txWriteStatus = mBinder.pWriteXpower(device);
                    }
                    Log.e(TAG, "TX Power  onDeviceConnected" + device.getAddress() + " Yes pressed Country Korea= true");

                    if (txWriteStatus) {
                        Log.e(TAG, "TX Power changed onDeviceConnected " + device.getAddress());
                        editor.putBoolean(device.getAddress() + "TX_POWER_CHANGED", true).apply();
                    }

                } else {
                    Log.e(TAG, "TX Power already changed for onDeviceConnected " + device.getAddress());
                }
            }

        } else {
            Log.e(TAG, "TX Power Country is not Korea");
        }
    }

    /**
     * Sends userkey, deveui and connection_state as query parameters on a PUT, and marks the
     * request as CONNECTED_STATUS_PUT_REQUEST.
     */
    private void updateConnectionStateServer(BluetoothDevice device, int state) {

        String deviceInfoUpdateUrl = DefaultConstants.DEVICE_UPDATE_CONNECTION_STATE;

        String deviceui = Utils.createDeviceui(device.getAddress());
        String url = deviceInfoUpdateUrl + "userkey=" + sharedPref.getString("USER_KEY", null) +
                "&deveui=" + deviceui +
                "&connection_state=" + state;

        Log.e(TAG, "updateConnectionState deveui=" + deviceui + " connection_state=" + state);

        SendRequestTask sendAsyncTask = new SendRequestTask(ProximityService.this, getString(R.string.txt_saving_setting_changes), false);
        sendAsyncTask.setRequestType("PUT");
        sendAsyncTask.execute(new String[]{url, ""});
        serverRequestType = CONNECTED_STATUS_PUT_REQUEST;
    }

    /**
     * Uploads only user key, deveui, battery level (default 100), firmware version (default
     * "1.0.0") and a sound value of 0; the other settings fields are null. serverRequestType is
     * not changed, so the response is handled under whatever type is set at that moment.
     */
    private void uploadDeviceSettingToServer(BluetoothDevice device) {

        String userkey, fwver;

        userkey = sharedPref.getString("USER_KEY", null);
        String deviceui = Utils.createDeviceui(device.getAddress());
        fwver = sharedPref.getString(device.getAddress() + "FIRMWARE_VERSION", "1.0.0");
        int keycoSound = 0;
        int battery_level = sharedPref.getInt(device.getAddress() + "BATTERY_LEVEL", 100);


        final String batteryPercentage = String.valueOf(battery_level);
        final KeycoFinderSettings kFSettings = new KeycoFinderSettings(userkey, deviceui, null,
                null, null, null, null, null, batteryPercentage, fwver, null, null, keycoSound);

        String url = DefaultConstants.USER_UPDATE_SETTING_URL_PUT;

        SendRequestTask sendAsyncTask = new SendRequestTask(ProximityService.this, this.getString(R.string.txt_registering_device), false);
        sendAsyncTask.setRequestType("PUT");
        sendAsyncTask.setJSONObject(kFSettings.toJSON());
        sendAsyncTask.execute(new String[]{url, ""});

    }

    /**
     * Parses "status" and "statuscode" and only logs the status on either outcome; a missing key
     * throws JSONException, which is caught and printed.
     */
    @Override
    public void asyncResponsePost(String str) {

        if (str != null) {
            // The response holds "status" and "statuscode"

            try {
                JSONObject jObj = new JSONObject(str);
                if (jObj.length() > 0) {
                    String status;
                    status = jObj.getString("status");
                    int code = jObj.getInt("statuscode");
                    if (code == 200) {
                        Log.e(TAG, "asyncResponsePost: " + status);
                    } else {
                        Log.e(TAG, "asyncResponsePost: " + status);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void asyncResponseGet(String str) {

    }

    /**
     * Reads "status" and "statuscode", chooses a branch by the request type recorded when the
     * request was sent, and logs it. Any non-empty response object resets serverRequestType to 0.
     */
    @Override
    public void asyncResponsePut(String str) {

        if (str != null) {
            // The response holds "status" and "statuscode"

            try {
                JSONObject jObj = new JSONObject(str);
                if (jObj.length() > 0) {
                    String status;
                    status = jObj.getString("status");
                    int code = jObj.getInt("statuscode");
                    if (serverRequestType == LINKLOSS_PUT_REQUEST) {
                        if (code == 200) {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        } else {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        }
                    } else if (serverRequestType == REMOVE_LINKLOSS_PUT_REQUEST) {
                        if (code == 200) {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        } else {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        }
                    } else if (serverRequestType == CONNECTED_STATUS_PUT_REQUEST) {
                        if (code == 200) {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        } else {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        }
                    } else if (serverRequestType == CROWD_PUT_REQUEST) {
                        if (code == 200) {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        } else {
                            Log.e(TAG, "asyncResponsePut: " + status);
                        }

                    }

                    serverRequestType = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void asyncResponseDelete(String str) {

    }

    /**
     * Replaces any running ready-failback with a 15000 ms countdown for this tag. If
     * onDeviceReady, a link loss or Bluetooth off has not cancelled it, the task runs on the Timer
     * thread, frees the slot if the tag is the pending attempt and moves the round on from its
     * address.
     */
    public void startDeviceReadyFailBackTimer(final BluetoothDevice device) {
        try {
            if (deviceReadyFailBackTimer != null && deviceReadyFailBackTimerTask != null) {
                deviceReadyFailBackTimerTask.cancel();
                deviceReadyFailBackTimer.cancel();
                Log.e(TAG, "!!!!!!!!!" + "deviceReadyFailBackTimer canceled" + " !!!!!!!!!!! " + device.getAddress());
            }
            deviceReadyFailBackTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // onDeviceReady was not called in time
                    Log.e(TAG, "!!!!!!!!!" + "onDeviceReady not started" + " !!!!!!!!!!! " + device.getAddress());
                    if (connectingDeviceAddress != null && connectingDeviceAddress.equals(device.getAddress())) {
                        isConnectAvailable = true;
                    }
                    Log.e(TAG, "connectingDeviceAddress " + connectingDeviceAddress + "==" + device.getAddress() + " isConnectAvailable " + isConnectAvailable);
                    if (isConnectAvailable) {
                        connectingDisconnectedDevice(device.getAddress());
                    }
                }
            };
            deviceReadyFailBackTimer = new Timer();
            Log.e(TAG, "onDeviceConnecting " + "deviceReadyFailBackTimer started" + "  " + device.getAddress());
            deviceReadyFailBackTimer.schedule(deviceReadyFailBackTimerTask, 15000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call counts one attempt and rebuilds the candidate list. While the count is at most
     * size * 3, it connects the entry after the given address and wraps from last to first.
     * Example with [A, B, C]: from B it connects C, from C it wraps to A, and from "" it connects
     * A; the 10th call resets. An empty list resets on the first call because 1 > 0.
     */
    public void connectingDisconnectedDevice(String connectingDevice) {

        String device = connectingDevice;
        ArrayList<String> macList = new ArrayList<>();
        CONNECTION_TRY_COUNT++;
        if (isFromConnectqueueScan) {
            macList.addAll(myConnectionQueue.getmDBDeviceList());
        } else {
            macList.addAll(getDisconnectDeviceListFromDB());
        }

        if (CONNECTION_TRY_COUNT <= macList.size() * 3) {
            int counter = macList.size();
            for (int itr = 0; itr < counter; itr++) {
                // indexOf gives -1 for "" or an address not in the list, so index + 1 selects the
                // first entry.
                int index = macList.indexOf(device);
                if (index == counter - 1) {
                    device = macList.get(0);
                    if (PermissionUtility.getBluetoothAdapter(ProximityService.this).isEnabled()) {
                        Log.e(TAG, "device connecting start " + "isFromConnectqueueScan " + isFromConnectqueueScan + " " + device + " CONNECTION_TRY_COUNT " + CONNECTION_TRY_COUNT);
                        mBinder.connect(PermissionUtility.getBluetoothAdapter(ProximityService.this).getRemoteDevice(device));
                        connectingDeviceAddress = device;
                        // Blocks further rounds until a connect, ready, disconnect, link-loss or
                        // failback event for connectingDeviceAddress, or resetQueueValues, makes
                        // the slot available again.
                        isConnectAvailable = false;
                        break;
                    } else
                        break;
                } else {
                    if (PermissionUtility.getBluetoothAdapter(ProximityService.this).isEnabled()) {
                        device = macList.get(index + 1);
                        Log.e(TAG, "device connecting start " + "isFromConnectqueueScan " + isFromConnectqueueScan + " " + device + " CONNECTION_TRY_COUNT " + CONNECTION_TRY_COUNT);
                        mBinder.connect(PermissionUtility.getBluetoothAdapter(ProximityService.this).getRemoteDevice(device));
                        connectingDeviceAddress = macList.get(index + 1);
                        isConnectAvailable = false;
                        break;
                    }
                }
            }
        } else {
            // The count was already incremented for this call, so one is subtracted to log the
            // attempts actually made.
            Log.e(TAG, "CONNECTION_TRY_COUNT finished with count " + (CONNECTION_TRY_COUNT - 1));
            resetQueueValues();
        }
    }

    /**
     * Returns all reconnect state to idle and empties the connection queue's list, so the next
     * queue scan starts from fresh data.
     */
    private void resetQueueValues() {
        isConnectAvailable = true;
        isFromConnectqueueScan = false;
        CONNECTION_TRY_COUNT = 0;
        connectingDeviceAddress = null;
        myConnectionQueue.getmDBDeviceList().clear();
    }

    /**
     * Returns stored tags in the database map's order, skipping those whose
     * getCountItemRingerRequest is 1; connection status is not checked here.
     */
    private ArrayList<String> getDisconnectDeviceListFromDB() {
        ArrayList<String> macList = new ArrayList<>();
        LinkedHashMap<String, DeviceInfoModel> deviceList = dbhelper.getDeviceListFromDB();
        Set<?> set = deviceList.entrySet();
        Iterator<?> iterator = set.iterator();
        macList.clear();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            String macAddress = (String) mentry.getKey();
            Log.e(TAG, "blemanager connectingDisconnectedDevice " + macAddress + " " + deviceList.get(macAddress).getCountItemRingerRequest());
            if (deviceList.get(macAddress).getCountItemRingerRequest() != 1) {
                macList.add(macAddress);
            }
        }
        return macList;
    }
}
