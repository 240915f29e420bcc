// Stand-in for the OneSignal SDK's NotificationExtenderService (not the SDK itself), a plain Service that
// works on the main thread. A push arrives as a start with String extra "payload" (EXTRA_PAYLOAD) holding
// {"title":"..","body":"..","additionalData":{..}}. When onNotificationProcessing returns false the
// notification is shown as the SDK would; opening it restarts this service with action ACTION_OPENED and
// the same payload, which calls the OneSignal.NotificationOpenedHandler given to init().
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

public abstract class NotificationExtenderService extends Service {
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String ACTION_OPENED = "com.onesignal.NotificationOpened";
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";

    private String json;
    private OSNotificationPayload payload;
    private boolean displayed;

    /**
     * Only the extender is kept; the SDK class also lets androidNotificationId be set to replace
     * an existing notification.
     */
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        json = intent == null ? null : intent.getStringExtra(EXTRA_PAYLOAD);
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                payload = new OSNotificationPayload();
                payload.title = o.optString("title", null);
                payload.body = o.optString("body", null);
                payload.additionalData = o.optJSONObject("additionalData");
                if (ACTION_OPENED.equals(intent.getAction())) {
                    OSNotificationOpenResult result = new OSNotificationOpenResult();
                    result.notification = new OSNotification();
                    result.notification.payload = payload;
                    result.action = new OSNotificationAction();
                    result.action.type = OSNotificationAction.ActionType.Opened;
                    // Only the handler runs here; the OneSignal SDK by default also brings up the
                    // app's launcher activity when a notification is opened.
                    OneSignal.handleNotificationOpen(result);
                } else {
                    OSNotificationReceivedResult receivedResult = new OSNotificationReceivedResult();
                    receivedResult.payload = payload;
                    displayed = false;
                    if (!onNotificationProcessing(receivedResult) && !displayed)
                        displayNotification(new OverrideSettings());
                }
            } catch (JSONException e) {
                Log.e("OneSignal", "push payload is not JSON: " + json, e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected final OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        displayed = true;
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = new Random().nextInt(Integer.MAX_VALUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent openIntent = new Intent(this, getClass()).setAction(ACTION_OPENED).putExtra(EXTRA_PAYLOAD, json);
        int icon = getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_popup_reminder)
                .setContentTitle(payload.title != null ? payload.title
                        : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(payload.body)
                .setContentIntent(PendingIntent.getService(this, result.androidNotificationId, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        if (overrideSettings.extender != null)
            builder.extend(overrideSettings.extender);
        NotificationManagerCompat.from(this).notify(result.androidNotificationId, builder.build());
        return result;
    }
}
