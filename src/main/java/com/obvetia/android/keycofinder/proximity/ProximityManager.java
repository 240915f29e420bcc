/*
 * Drives one Bluetooth LE tracker connection on top of BleManager, supplying its GATT callback.
 * Service discovery caches the Link Loss alert-level characteristic, which is required, and the
 * UART RX characteristic, which is optional. The connection setup queues a single HIGH_ALERT write
 * to the link-loss characteristic. The public write methods turn settings into UTF-8 text commands
 * ending in a newline and write them to the RX characteristic; each does nothing when disconnected
 * and only logs when that characteristic is missing. Notifications from the TX characteristic are
 * matched against two exact values and forwarded to ProximityManagerCallbacks as alarm start or
 * stop. Disconnection clears the cached characteristics so that later writes fall into the
 * not-found branches.
 */
package com.obvetia.android.keycofinder.proximity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.obvetia.android.keycofinder.profile.BleManager;
import com.obvetia.android.keycofinder.utility.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

public class ProximityManager extends BleManager<ProximityManagerCallbacks> {
	private final String TAG = "BleManagerPM";
	/**
     * Immediate Alert service UUID
     */
    public final static UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

    /**
     * Link Loss service UUID
     */
    public final static UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    
    /**
     * Alert level characteristic UUID (for Immediate alert as well for Link Loss service)
     */
    private final static UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    /**
     * Nordic UART Service UUID
     */
     
     public final static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * RX characteristic UUID
     */
     public final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * TX characteristic UUID
     */
     public final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");


    /**
     * Standard UUID of the Client Characteristic Configuration descriptor.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A value used to enable the High Alert of the alarm on the device.
     */
    private final static byte[] HIGH_ALERT = {0x02};
    /**
     * A value used to enable the Mild Alert of the alarm on the devise.
     */
    private final static byte[] MILD_ALERT = {0x01};
    /**
     * A value used to disable the alarm on the devise.
     */
    private final static byte[] NO_ALERT = {0x00};

    private BluetoothGattCharacteristic mAlertLevelCharacteristic;
    /**
     * These two fields are filled during service discovery and reset to null on disconnect. While
     * they are null, the write methods that use them only log a warning.
     */
    private BluetoothGattCharacteristic mLinklossCharacteristic;
    private BluetoothGattCharacteristic mAlertNUSCharacteristic;

    /**
     * Set once in the constructor; it receives the alarm events decoded in
     * onCharacteristicNotified.
     */
    private ProximityManagerCallbacks mCallbacks;
    /**
     * Last alert state that a write was issued for. It is reset on disconnect and read by
     * toggleImmediateAlert to choose the next state.
     */
    private boolean mAlertOn;
    /**
     * Last link-loss setting requested while connected. Unlike mAlertOn, it is not reset on
     * disconnect.
     */
    private boolean mDeviceLinkLossOn;

    private int mDeviceAlarmType;
    
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

    	@Override
    	protected Deque<Request> initGatt(final BluetoothGatt gatt) {
    		// The only queued request uses mLinklossCharacteristic, which is assigned only in
    		// isRequiredServiceSupported, so that check has to run before this queue is built.
    		final LinkedList<Request> requests = new LinkedList<Request>();
            requests.add(Request.newWriteRequest(mLinklossCharacteristic, HIGH_ALERT));
            // When making a request add it to the end of the queue, all the requests will be executed one by one, sequentially.
            return requests;
    	}

    	//Called as a result of discovering the services.
		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			// The Link Loss service with its alert level characteristic is required.
			final BluetoothGattService alertService = gatt.getService(LINKLOSS_SERVICE_UUID);
		    // If the service is absent, the field keeps its earlier value, which
		    // onDeviceDisconnected resets to null.
		    if (alertService != null) {
		    	mLinklossCharacteristic = alertService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
		    }
		    
		    return mLinklossCharacteristic != null;
		}
		@Override
		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			// Looks up the RX characteristic of the Nordic UART service.

			final BluetoothGattService immediateAlertService = gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID);
			if (immediateAlertService != null) {
				mAlertLevelCharacteristic = immediateAlertService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
			}
			final BluetoothGattService alertNUSService= gatt.getService(RX_SERVICE_UUID);
		    if (alertNUSService != null) {
		    	mAlertNUSCharacteristic = alertNUSService.getCharacteristic(RX_CHAR_UUID);
		    }
		    
		    // The result only reports whether RX was found; the later NUS writes depend on this
		    // field being non-null.
		    return mAlertNUSCharacteristic != null;
		}
		@Override
		protected void onDeviceDisconnected() {
			Log.v(TAG, "onDeviceDisconnected");
			Utils.appendLog(TAG+"onDeviceDisconnected");
			// mDeviceLinkLossOn is left untouched here, so writeDeviceSepartion keeps returning
			// the last requested value across reconnects.
			mAlertNUSCharacteristic = null;
			mLinklossCharacteristic = null;
			mAlertLevelCharacteristic = null;
			mAlertOn = false;
		}

        @Override
        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            //called when characteristic has been sent to the device.
            Log.v(TAG,"Characteristics sent "+gatt.getDevice());
            Utils.appendLog(TAG+"Characteristics sent "+gatt.getDevice());
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,String valueRead) {

            Log.i(TAG, "onCharacteristicNotified " + characteristic.getUuid() + ", value: " + valueRead);
            // Only TX notifications are examined. valueRead is compared as the whole formatted
            // string, including the "(0x) " prefix and the hyphens, so any other content or
            // formatting matches neither branch and is ignored.
            if (isUARTReadCharacteristic(characteristic)) {
                // The first value reports the alarm as stopped and the second reports it as
                // triggered, each with the notifying device.
                if (valueRead.equals("(0x) 46-49-4E-44-30-0D-0A")) {
                    Log.i(TAG, "Received: FIND0/r/n");
                    mCallbacks.onAlarmStoppedProximityManager(gatt.getDevice());
                } else if (valueRead.equals("(0x) 46-49-4E-44-31-0D-0A")){
                    Log.i(TAG, "Received: FIND1/r/n");
                    mCallbacks.onAlarmTriggeredProximityManager(gatt.getDevice());
                }
            }
        }

    };

    /**
     * Returns false for null instead of throwing, and true only when the UUID equals TX_CHAR_UUID.
     */
    private boolean isUARTReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        if(characteristic == null)
            return false;

        UUID characteristicUuid = characteristic.getUuid();

        if(TX_CHAR_UUID.equals(characteristicUuid)) {
            return true;
        }
        return false;
    }

    /**
     * Acts only on bonded devices; an unbonded device returns without any log. A missing service
     * or characteristic is logged and ends the call before notifications are enabled.
     */
    protected void enableTXNotification(BluetoothGatt mGatt)
    {
        Log.e(TAG, "enableTXNotification");
        if(mGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            BluetoothGattService RxService = mGatt.getService(RX_SERVICE_UUID);
            if (RxService == null) {
                Log.v(TAG, "Rx service not found!");
                return;
            }
            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
            if (TxChar == null) {
                Log.e(TAG, "Tx charateristic not found!");
                Utils.appendLog(TAG+"Tx charateristic not found!");
                return;
            }
            super.enableNotifications(TxChar);
        }
    }

	
    /**
     * Constructor
     */
    public ProximityManager(final Context context, final ProximityManagerCallbacks callbacks) {
    	super(context);
    	mCallbacks = callbacks;
    }

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return mGattCallback;
	}
	
	/**
	 * Returning true makes the connection use autoConnect = true, as the inline comment states.
	 */
	protected boolean shouldAutoConnect() {
		// Connect to the device using autoConnect flag = true.
		return true;
	}

    /**
     * Toggles the item alert over the NUS characteristic. This method returns the state of the
     * alert after toggling it.
     *
     * @return the new alert state
     */
    public boolean toggleImmediateAlert(int type) {
    	// Writes the opposite of mAlertOn. The returned state changes only if the write path ran,
    	// which requires a connection, the RX characteristic and no encoding failure. For example,
    	// with mAlertOn false and type 2, "ALERT2\n" is written and true is returned; while
    	// disconnected, false comes back unchanged.
    	writeNUSItemAlert(!mAlertOn, type);
        return mAlertOn;
    }
   
    public boolean writeDeviceSepartion(boolean enabled) {
        // When disconnected, the stored flag is returned and neither it nor the device is changed.
        if(!isConnected()) {
            return mDeviceLinkLossOn;
        }
        // The flag is updated before the characteristic check. A missing characteristic therefore
        // still reports the requested state, and the return value is never the outcome of the
        // write.
        mDeviceLinkLossOn = enabled;

        if (mLinklossCharacteristic != null) {
            // true writes HIGH_ALERT and false writes NO_ALERT; MILD_ALERT is never chosen here.
            mLinklossCharacteristic.setValue(enabled ? HIGH_ALERT : NO_ALERT);
            writeCharacteristic(mLinklossCharacteristic);
        } else {
            Log.w(TAG, "Link loss Level Characteristic is not found");
            Utils.appendLog(TAG+"Link loss Level Characteristic is not found");
        }
        return mDeviceLinkLossOn;
    }

    /**
     * Sends "DISCONSOUNDON\n" or "DISCONSOUND0\n". It returns nothing, so the caller cannot tell
     * whether the command went out.
     */
    public void writeMiniDisconnection(boolean enabled) {
        //reject if not connected
        if (!isConnected()) {
            Log.e(TAG, "Device is disconnected");
        } else {
            if (mAlertNUSCharacteristic != null) {
                String writeValue;
                if (enabled)
                    writeValue = "DISCONSOUNDON"+"\n";
                else
                    writeValue = "DISCONSOUND0"+"\n";
                try {
                    byte[] data = writeValue.getBytes("UTF-8");
                    Log.e(TAG, "Value written "+writeValue);
                    mAlertNUSCharacteristic.setValue(data);
                    writeCharacteristic(mAlertNUSCharacteristic);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "UnsupportedEncoding Exception during writing command");
                }
            } else {
                Log.w(TAG, "NUS Characteristic is not found");
            }
        }
    }

    /**
     * Sends the argument exactly as given, with no newline added, unlike the other commands. It
     * returns writeCharacteristic's result, or false when disconnected, when RX is missing, or
     * when encoding fails.
     */
    public boolean writeXpower(String command) {
        //reject if not connected
        if (!isConnected()) {
            Log.e(TAG, "Device is disconnected");
            return false;
        }
        if (mAlertNUSCharacteristic != null) {
            boolean result = false;
            try {
                byte[] data = command.getBytes("UTF-8");
                Log.e(TAG, "Value written "+command);
                mAlertNUSCharacteristic.setValue(data);
                result = writeCharacteristic(mAlertNUSCharacteristic);
                Log.e(TAG, "Value result "+result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "UnsupportedEncoding Exception during writing command");
            }
            return result;
        } else {
            Log.w(TAG, "NUS Characteristic is not found");
            return false;
        }
    }

    /**
     * Writes Immediate Alert level to the characteristic
     *
     * @param enabled true to turn the alert on, false otherwise
     */
    public void writeImmediateAlert(final boolean enabled) {
        if(!isConnected())
        	return ;
        // mAlertOn changes only after a write is issued, so a missing characteristic leaves the
        // recorded state unchanged.
        if (mAlertLevelCharacteristic != null) {
            mAlertLevelCharacteristic.setValue(enabled ? HIGH_ALERT : NO_ALERT);
            writeCharacteristic(mAlertLevelCharacteristic);
            mAlertOn = enabled;
        } else {
            Log.w(TAG, "Immediate Alert Level Characteristic is not found");
            Utils.appendLog(TAG+"Immediate Alert Level Characteristic is not found");
        }

    }

    public void writeNUSItemAlert(final boolean enabled,int type) {
        if(!isConnected())
            return ;
        if (mAlertNUSCharacteristic != null) {
            String writeValue;

            // Type 3 maps to ALERT3 and type 2 to ALERT2. Any other value, including 0 or a
            // negative number, maps to ALERT1. When disabled, the type is ignored and ALERT0 is
            // sent.
            if (enabled) {
                if (type == 3)
                    writeValue = "ALERT3"+"\n";
                else if (type == 2)
                    writeValue = "ALERT2"+"\n";
                else
                    writeValue = "ALERT1"+"\n";

            }
            else
                writeValue = "ALERT0"+"\n";

            try {
                byte[] data = writeValue.getBytes("UTF-8");
                Log.e(TAG, "Value written "+writeValue);
                mAlertNUSCharacteristic.setValue(data);
                writeCharacteristic(mAlertNUSCharacteristic);
                // mAlertOn is set whatever writeCharacteristic returns, so it records the command
                // that was sent rather than a confirmed device state.
                mAlertOn = enabled;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "UnsupportedEncoding Exception during writing command");
            }
        } else {
            Log.w(TAG, "NUS Characteristic is not found");
            Utils.appendLog(TAG+"NUS Characteristic is not found");
        }
    }

    public void writeNUSAlertDuration(final int type) {
        if(!isConnected())
            return ;
        if (mAlertNUSCharacteristic != null) {
            String writeValue;
            // Types 0 through 9 become the matching digit, so 4 gives "ALTIME4\n". Any other
            // value, such as 10 or -1, gives "ALTIMEA\n".
            if (type == 0)
                writeValue = "ALTIME0"+"\n";
            else if (type==1)
                writeValue = "ALTIME1"+"\n";
            else if (type==2)
                writeValue = "ALTIME2"+"\n";
            else if (type==3)
                writeValue = "ALTIME3"+"\n";
            else if (type==4)
                writeValue = "ALTIME4"+"\n";
            else if (type==5)
                writeValue = "ALTIME5"+"\n";
            else if (type==6)
                writeValue = "ALTIME6"+"\n";
            else if (type==7)
                writeValue = "ALTIME7"+"\n";
            else if (type==8)
                writeValue = "ALTIME8"+"\n";
            else if (type==9)
                writeValue = "ALTIME9"+"\n";
            else
                writeValue = "ALTIMEA"+"\n";
            try {
                byte[] data = writeValue.getBytes("UTF-8");
                Log.e(TAG, "Value written " + writeValue);
                Utils.appendLog(TAG+" Value written " + writeValue);
                mAlertNUSCharacteristic.setValue(data);
                writeCharacteristic(mAlertNUSCharacteristic);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "UnsupportedEncoding Exception during writing command");
            }
        } else {
            // This is the only write method that starts service rediscovery when RX is missing.
            // The command itself is not retried once rediscovery completes.
            super.startRediscovery();
            Log.w(TAG, "NUS Characteristic is not found");
            Utils.appendLog(TAG+"NUS Characteristic is not found");
        }
    }

    public boolean isAlertEnabled() {
        return mAlertOn;
    }

    /**
     * Runs only when forced or when the device is not bonded. The hidden no-argument refresh
     * method is looked up and invoked by reflection, and any exception is logged and swallowed, so
     * the caller continues either way.
     */
    protected void refreshDeviceCache(final BluetoothGatt gatt, final boolean force) {
    	/*
		 * There is a refresh() method in BluetoothGatt class but for now it's hidden. We will call it using reflections.
		 */
    	if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
	    	Log.e(TAG, "gatt.refresh() (hidden)");
	    	try {
	    		final Method refresh = gatt.getClass().getMethod("refresh");
	    		if (refresh != null) {
	    			// The reflective call returns an Object, which is cast to Boolean only so the
	    			// result can be logged.
	    			final boolean success = (Boolean) refresh.invoke(gatt);
	    			Log.i(TAG, "Refreshing result: " + success);
	    		}
	    	} catch (Exception e) {
	    		Log.e(TAG, "An exception occurred while refreshing device", e);
	    	}
    	}
    }
}
