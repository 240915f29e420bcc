/*
 * Receives taps from the notifications built by MyNotificationExtenderService and acts on them
 * without showing its own layout. onCreate reads the MAC address and map extras, then branches on
 * the intent action: Allow, Reject or the lost-and-found map. Each branch first cancels the
 * matching notification, either by the MAC tag with the fixed request ID or by the ID stored in
 * SharedPreferences.
 */
package com.obvetia.android.keycofinder.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.service.MyNotificationExtenderService;

public class ActionOnNotiActivity extends AppCompatActivity {
    String macAddress,action;
    private static final String TAG = "ActionOnNotiActivity";
    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private double lossLatitude;
    private double lossLongitude;
    private String lastTimeSeen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();
        // The extra keys must match those MyNotificationExtenderService sets. Allow and Reject
        // intents carry no coordinates, so getDouble returns 0.0 for them.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            macAddress = extra.getString("MAC_ADD");
            action = extra.getString("action");
            lossLatitude = extra.getDouble("CROWD_GPS_LATITUDE");
            lossLongitude = extra.getDouble("CROWD_GPS_LONGITUDE");
            lastTimeSeen = extra.getString("CROWD_GPS_LAST_SEEN_TIME");

            Log.e(TAG,"mac_add = "+macAddress +" action= "+action);

            // Branches on the intent action, not on the "action" extra, which is only logged.
            if(MyNotificationExtenderService.ALLOW_ACTION.equals(getIntent().getAction())){
                Log.e(TAG,"AllowAction "+macAddress );
                cancelNotificationAllow(macAddress);
                // Only a device that is still in the local database goes on to AllowAction.
                if (dbhelper.checkIfMacExists(macAddress)) {
                    AllowAction();
                }
            }else if(MyNotificationExtenderService.REJECT_ACTION.equals(getIntent().getAction())){
                Log.e(TAG,"RejectAction  "+macAddress );
                cancelNotificationAllow(macAddress);
                RejectAction();
            }else if(MyNotificationExtenderService.PUSHNOTIMAP_ACTION.equals(getIntent().getAction())){
                cancelNotification(macAddress);
                if (dbhelper.checkIfMacExists(macAddress)) {
                    Intent intent = new Intent(getApplicationContext(),PushNotiMapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // These keys match the ones MyNotificationOpenedHandler sends, plus the
                    // last-seen time, which only this path provides.
                    intent.putExtra("NOTY_CROWD_GPS_LATITUDE",lossLatitude);
                    intent.putExtra("NOTY_CROWD_GPS_LONGITUDE",lossLongitude);
                    intent.putExtra("NOTY_CROWD_GPS_MACADD",macAddress);
                    intent.putExtra("NOTY_LAST_SEEN_TIME",lastTimeSeen);
                    getApplicationContext().startActivity(intent);
                }
            }
        }
        finish();
    }

    /**
     * finishAffinity closes this activity and the activities below it in the same task.
     */
    public void RejectAction(){
        this.finishAffinity();
    }

    /**
     * Passes the MAC address to DeviceMapActivity and closes this task's activities. The log text
     * says the user must delete the device from the list.
     */
    public void AllowAction(){

        Log.e(TAG,"User has to delete device from his list ");

        Intent intent  = new Intent(this, DeviceMapActivity.class);
        intent.putExtra("ALLOW_DEVICE_ADDRESS",macAddress);
        startActivity(intent);
        this.finishAffinity();
    }

    /**
     * Cancels by the ID stored under MAC plus "LOST_NOTI_ID"; it cancels ID 0 when nothing was
     * stored.
     */
    private void cancelNotification(String macAddress){
        NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = sharedPref.getInt(macAddress + "LOST_NOTI_ID", 0);
        notifyMgr.cancel(notificationId);
    }
    /**
     * Tag and ID must both match what the service used when it posted the notification.
     */
    private void cancelNotificationAllow(String macAddress){
        NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(macAddress,MyNotificationExtenderService.NOTIFICATION_ID_REGISTER_PERMISSION);
    }
}
