/*
 * Static helpers a screen uses before scanning or picking images: a network check, the Bluetooth
 * adapter lookup, and two permission checks that start the system request when the permission is
 * missing. The request codes are the values the activity's permission-result callback receives, so
 * code matching a result must compare against the same numbers.
 */
package com.obvetia.android.keycofinder.utility;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtility {

    /**
     * Distinct codes let one activity tell the location answer (101) from the storage answer
     * (102).
     */
    private static final int REQUEST_LOCATION_PERMISSION = 101;
    private static final int REQUEST_READ_STORAGE_PERMISSION = 102;

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and the absence of an active network both count as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * True when the permission is granted; otherwise it is requested and false is returned.
     */
    public static boolean checkLocationPermission(Activity activity) {
        // Only ACCESS_FINE_LOCATION decides the result. The request asks for coarse location as
        // well, in the same system dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        // False means the request is pending. The caller learns the answer later, through the
        // activity's permission result with code 101.
        return false;
    }

    public static boolean checkReadextrnalStorage(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // As with location, false means the request is pending and its answer arrives with code
        // 102.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_READ_STORAGE_PERMISSION);
        return false;
    }
}
