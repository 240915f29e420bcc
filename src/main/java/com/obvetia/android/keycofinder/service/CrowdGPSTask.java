package com.obvetia.android.keycofinder.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obvetia.android.keycofinder.db.DBHelper;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Scans briefly for trackers that are not the user's (someone's lost item near this phone). Their
 * MACs stay in the list until ProximityService posts them with the next location fix, which is
 * asked for here when any were seen.
 */
public class CrowdGPSTask extends TimerTask {
	private static final long SCAN_PERIOD = 3000;

	private final Context mContext;
	private final DBHelper mDbHelper;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Only used on the main thread. */
	private final ArrayList<String> mDeviceList = new ArrayList<>();

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			final String name = device != null ? device.getName() : null;
			if (name != null && (name.equalsIgnoreCase("SKC") || name.equalsIgnoreCase("KEYCO_CARD")
					|| name.equalsIgnoreCase("KEYCO_MINI") || name.equalsIgnoreCase("SKM"))) {
				final String mac = device.getAddress();
				if (!mDbHelper.checkIfMacExists(mac) && !mDeviceList.contains(mac))
					mDeviceList.add(mac);
			}
		}
	};

	public CrowdGPSTask(final Context context, final DBHelper dbHelper) {
		mContext = context;
		mDbHelper = dbHelper;
	}

	/** Called on the timer thread; the scan runs on the main thread. */
	@Override
	public void run() {
		mHandler.post(this::scan);
	}

	private void scan() {
		final BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null || !adapter.isEnabled())
			return;
		adapter.startLeScan(mLeScanCallback);
		mHandler.postDelayed(() -> {
			adapter.stopLeScan(mLeScanCallback);
			if (!mDeviceList.isEmpty()) {
				final Intent service = new Intent(mContext, BackgroundLocationService2.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					mContext.startForegroundService(service);
				else
					mContext.startService(service);
			}
		}, SCAN_PERIOD);
	}

	public ArrayList<String> getmDeviceList() {
		return mDeviceList;
	}
}
