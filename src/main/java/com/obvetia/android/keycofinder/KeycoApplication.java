/*
 * Sets up process-wide state when the app process starts. It publishes itself in a static field,
 * prepares and opens the database through DBHelper, creates the notification channel on Android O
 * and later, and starts the OneSignal and Facebook SDKs. All of this runs in onCreate, so it is
 * done before any activity or service of the process is created.
 */
package com.obvetia.android.keycofinder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.service.MyNotificationOpenedHandler;
import com.onesignal.OneSignal;

import java.io.IOException;

/**
 * Opens the one shared database before any activity or service runs.
 */
public class KeycoApplication extends Application {

    // Read by MyUnHandleException, which has no context of its own at crash time.
    public static ContextWrapper globalApplicationContext;

    private DBHelper dbhelper;

    @Override
    public void onCreate() {
        globalApplicationContext = this;
        super.onCreate();

        dbhelper = new DBHelper(this);
        try {
            // A failure here is only printed; openDataBase below still runs.
            dbhelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dbhelper.openDataBase();

        // Services post on this channel even when WelcomeActivity never ran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW makes posts on this channel appear without sound.
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .init();
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * Returns the helper opened in onCreate; it is null only before onCreate has run.
     */
    public DBHelper getDbhelper() {
        return dbhelper;
    }
}
