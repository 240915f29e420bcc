/*
 * Handles taps on notifications that OneSignal displays. It copies the payload's coordinates and
 * formatted device address into fields and always opens PushNotiMapActivity in a fresh task with
 * them. Button presses are only logged and do not change what gets opened.
 */
package com.obvetia.android.keycofinder.service;

import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.obvetia.android.keycofinder.ui.PushNotiMapActivity;
import com.obvetia.android.keycofinder.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    private static final String TAG = "OneSignalExample";
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // ActionTaken means a notification button was pressed; the button ID is only logged.
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
        Log.e(TAG,"Notification Open Result = "+data);
        if (data != null) {
            String customKey = data.optString("customkey", null);
            try {
                // A key that is missing stops parsing at that point. Fields already set keep their
                // new values, and the rest keep values from an earlier tap or their defaults (0.0
                // or null).
                lossLatitude = Double.parseDouble(data.getString("latitude"));
                lossLongitude = Double.parseDouble(data.getString("longitude"));
                String macAddres = data.getString("deveui");
                lossMacAddress = Utils.convertToMacAddressFormat(macAddres);
                Log.i(TAG," Latitude: "+lossLatitude+" Longitude "+lossLongitude+" macAddress "+macAddres);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (customKey != null)
                Log.i(TAG, "customkey set with value: " + customKey);
        }

        if (actionType == OSNotificationAction.ActionType.ActionTaken){
            Log.i(TAG, "Button pressed with id: " + result.action.actionID);
        }
        // The application context from FacebookSdk is used as the launch context. A start from
        // outside an activity needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK also removes any
        // existing activities in that task.
        Intent mIntent = new Intent(FacebookSdk.getApplicationContext(),PushNotiMapActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extra keys are the same ones ActionOnNotiActivity sends to PushNotiMapActivity.
        mIntent.putExtra("NOTY_CROWD_GPS_LATITUDE",lossLatitude);
        mIntent.putExtra("NOTY_CROWD_GPS_LONGITUDE",lossLongitude);
        mIntent.putExtra("NOTY_CROWD_GPS_MACADD",lossMacAddress);
        FacebookSdk.getApplicationContext().startActivity(mIntent);
    }
    private String lossMacAddress;
    private double lossLatitude;
    private double lossLongitude;
}
