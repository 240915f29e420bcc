/*
 * Turns incoming OneSignal push payloads into the app's own notifications instead of the library's
 * default display. onNotificationProcessing reads the payload's type, device address and
 * coordinates into instance fields, looks up the device name in the local database, and then calls
 * one of two builders that read those fields. A lost-and-found alert opens ActionOnNotiActivity
 * with map data, and its random notification ID is saved in default SharedPreferences under the
 * MAC address plus "LOST_NOTI_ID" so it can be cancelled later. A registration request posts an
 * ongoing notification, tagged with the MAC address, whose Allow and Reject buttons both open
 * ActionOnNotiActivity.
 */
package com.obvetia.android.keycofinder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;
import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.ui.ActionOnNotiActivity;
import com.obvetia.android.keycofinder.utility.Utils;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotificationExtenderService extends NotificationExtenderService {
    private static final String TAG = "NotifyExtenderService";
    /**
     * Holds the payload's "notificationtype"; only "LOST_FOUND_DEVICE" and
     * "ANOTHER_USER_TRYING_TO_REGISTER" lead to a notification.
     */
    private String NotiType;
    /**
     * Set once from Utils.createID() when the class loads; in this code it is only written to the
     * log.
     */
    public static int NOTIFICATION_ID_CROWD = Utils.createID();
    public static  int NOTIFICATION_ID_REGISTER_PERMISSION = 1111;
    /**
     * Each action string is set as both the intent action and the "action" extra;
     * ActionOnNotiActivity picks its branch from the intent action.
     */
    public static  final String PUSHNOTIMAP_ACTION = "com.obvetia.android.keycofinder.service.MyNotificationExtenderService.PUSHNOTIMAP_ACTION";
    public static final String ALLOW_ACTION = "com.obvetia.android.keycofinder.service.MyNotificationExtenderService.ALLOW_ACTION";
    public static final String REJECT_ACTION = "com.obvetia.android.keycofinder.service.MyNotificationExtenderService.REJECT_ACTION";
    private DBHelper dbhelper;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Runs on each received push. Every field the display methods read is filled in first, so the
     * order of the steps matters. Any missing key throws JSONException, which is caught, and then
     * nothing is displayed. An unknown device type, or a device absent from the database, also
     * shows nothing.
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        Log.e(TAG,"onNotificationProcessing");
        JSONObject data = receivedResult.payload.additionalData;
        Log.e(TAG,"Notification Result = "+data+" NOTIFICATION ID "+NOTIFICATION_ID_CROWD);
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        // Kept in fields because displayLostFoundNotification and cancelNotification use them later in
        // the same call.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();

        if (data != null) {
            String customKey = data.optString("customkey", null);
            try {
                // deveui, latitude and longitude are all read before the type is checked, so both
                // notification types need all three keys.
                NotiType = data.getString("notificationtype");
                lossMacAddress = data.getString("deveui");
                String macAddress = Utils.convertToMacAddressFormat(lossMacAddress);
                // A null name means the MAC is not in the local database, and the payload is then
                // ignored.
                lostDeviceName = dbhelper.getDeviceNameByMacAddress(macAddress);
                lossLatitude = Double.parseDouble(data.getString("latitude"));
                lossLongitude = Double.parseDouble(data.getString("longitude"));
                if(lostDeviceName !=null ){
                    if(NotiType.equals("LOST_FOUND_DEVICE")){
                        Log.i(TAG, "lostDeviceName " + lostDeviceName);
                        displayLostFoundNotification();
                    }else if(NotiType.equals("ANOTHER_USER_TRYING_TO_REGISTER")){
                        displayAllowRejectNotification();
                    }
                }
                Log.i(TAG, " macAddress " + macAddress + " lostDeviceName " + lostDeviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (customKey != null)
                Log.i(TAG, "customkey set with value: " + customKey);
        }
        return true; // Return true to stop the notification from displaying.
    }

    /**
     * Written by onNotificationProcessing and read by the display methods, so they hold the values
     * of the most recent payload only.
     */
    private String lossMacAddress;
    private double lossLatitude;
    private double lossLongitude;
    private String  lostDeviceName;
    private  KeycoApplication KeycoApp;

    private void displayPushNotification() {
        // The extender changes the notification that the library builds, instead of the service
        // building its own.
        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                return builder.setContentText(getString(R.string.txt_linkloss_devicefound)+ " \"" + lostDeviceName + "\"")
                        .setContentTitle(getString(R.string.app_name))
                        .setColor(new BigInteger("FF00FF00", 16).intValue())
                        .setSmallIcon(R.drawable.keyco_notification);
            }
        };
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d("OneSignalExample", "Notification displayed with id: " + displayedResult.androidNotificationId);
    }

    /**
     * Builds the lost-and-found notification. Tapping it opens ActionOnNotiActivity with the MAC
     * address, coordinates and the local time of receipt under the PUSHNOTIMAP_ACTION action.
     */
    private void displayLostFoundNotification() {

        Intent notifierIntent = new Intent(this,ActionOnNotiActivity.class);
        String deviceMacAdd= Utils.convertToMacAddressFormat(lossMacAddress);
        String lastTimeSeen;
        TimeZone timeZone = TimeZone.getDefault();
        // Zone IDs that start with "Europe/" get a day.month.year 24-hour format; every other zone
        // gets a month-name format with a 12-hour clock and AM/PM.
        if(timeZone.getID().contains("Europe")){
            lastTimeSeen = new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date());
        }else{
            lastTimeSeen = new SimpleDateFormat("MMM dd, h:mm a").format(new Date());
        }

        Log.e(TAG,"originalMac = "+deviceMacAdd);
        // Removes any earlier lost-and-found notification for the same device, so each device
        // shows at most one.
        cancelNotification(deviceMacAdd);

        notifierIntent.putExtra("MAC_ADD",deviceMacAdd);
        notifierIntent.putExtra("CROWD_GPS_LATITUDE",lossLatitude);
        notifierIntent.putExtra("CROWD_GPS_LONGITUDE",lossLongitude);
        notifierIntent.putExtra("CROWD_GPS_LAST_SEEN_TIME",lastTimeSeen);
        notifierIntent.putExtra("action", PUSHNOTIMAP_ACTION);
        notifierIntent.setAction(PUSHNOTIMAP_ACTION);

        // This single ID is used as both the PendingIntent request code and the notification ID,
        // and it is saved below so later cancels can find it.
        int requestId = Utils.createID();
        // With FLAG_ONE_SHOT the PendingIntent can be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestId, notifierIntent,
                PendingIntent.FLAG_ONE_SHOT);
        String longTxt = getString(R.string.txt_linkloss_devicefound)+ " \"" + lostDeviceName + "\"";

        // The colour is parsed with BigInteger because 0xFF00FF00 is above Integer.MAX_VALUE.
        // intValue keeps the low 32 bits, which gives opaque green in ARGB.
        Notification notify = new NotificationCompat.Builder(this,getString(R.string.channel_id))
                .setSmallIcon(R.drawable.keyco_notification)
                .setContentTitle(getString(R.string.app_name))
                .setColor(new BigInteger("FF00FF00", 16).intValue())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longTxt))
                .setContentText(longTxt)
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Build the notification and post it
        notificationManager.notify(requestId, notify);
        // Overwrites the stored ID for this MAC. Both this class and ActionOnNotiActivity read it
        // back to cancel the notification.
        editor.putInt(deviceMacAdd + "LOST_NOTI_ID", requestId).apply();

    }

    /**
     * Posts a notification that asks the owner to allow or reject another user's registration of
     * this device. Each button sends its own action to ActionOnNotiActivity.
     */
    private void displayAllowRejectNotification() {

        Intent allowIntent = new Intent(this,ActionOnNotiActivity.class);
        String deviceMacAdd= Utils.convertToMacAddressFormat(lossMacAddress);
        Log.e(TAG,"originalMac = "+deviceMacAdd);
        allowIntent.putExtra("MAC_ADD",deviceMacAdd);
        allowIntent.putExtra("action",ALLOW_ACTION);
        allowIntent.setAction(ALLOW_ACTION);

        // Both PendingIntents use a request code made from the MAC; their intent actions differ, so
        // Android treats them as two separate PendingIntents and the second does not replace the
        // first, and another device's request gets its own pair instead of this one's.
        int requestCode = deviceMacAdd.hashCode();
        final PendingIntent allowContentIntent = PendingIntent.getActivity(this, requestCode, allowIntent,
                PendingIntent.FLAG_ONE_SHOT);


        Intent rejectIntent = new Intent(this,ActionOnNotiActivity.class);
        rejectIntent.putExtra("MAC_ADD",deviceMacAdd);
        rejectIntent.putExtra("action",REJECT_ACTION);
        rejectIntent.setAction(REJECT_ACTION);

        final PendingIntent rejectContentIntent = PendingIntent.getActivity(this, requestCode, rejectIntent,
                PendingIntent.FLAG_ONE_SHOT);

        String longTxt = getString(R.string.allow_other_user)+ " \"" + lostDeviceName + "\"";
        // An ongoing notification cannot be swiped away. Only ActionOnNotiActivity cancels it,
        // using the same tag and ID.
        Notification notify = new NotificationCompat.Builder(this,getString(R.string.channel_id))
                .setSmallIcon(R.drawable.keyco_notification)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longTxt))
                .setContentText(longTxt)
                .addAction(R.drawable.cncle,
                        getString(R.string.txt_reject), rejectContentIntent)
                .addAction(R.drawable.cnfrm,
                        getString(R.string.txt_allow), allowContentIntent)
                .setOngoing(true).build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // The MAC tag plus the fixed ID gives each device its own request notification, and a
        // second request for the same device replaces the first.
        notificationManager.notify(deviceMacAdd, NOTIFICATION_ID_REGISTER_PERMISSION,notify);

    }

    /**
     * If no ID was stored for this MAC, getInt returns 0, and notification ID 0 is cancelled.
     */
    private void cancelNotification(String macAddress){
        NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = sharedPref.getInt(macAddress + "LOST_NOTI_ID", 0);
        notifyMgr.cancel(notificationId);
    }
}
