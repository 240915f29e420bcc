// Stand-in for the OneSignal SDK (not the SDK itself): init() gives this install a player id (a UUID kept
// in the "OneSignal" preferences) and keeps the handler that NotificationExtenderService calls when a
// notification it showed is opened.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler notificationOpenedHandler;
    private static String userId;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static PermissionSubscriptionState getPermissionSubscriptionState() {
        return new PermissionSubscriptionState(new OSSubscriptionState(userId));
    }

    static void handleNotificationOpen(OSNotificationOpenResult result) {
        // An open that comes before init() is dropped here, whereas the OneSignal SDK holds it and
        // delivers it once the handler is set.
        if (notificationOpenedHandler != null)
            notificationOpenedHandler.notificationOpened(result);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler handler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            notificationOpenedHandler = handler;
            SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            userId = prefs.getString("GT_PLAYER_ID", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("GT_PLAYER_ID", userId).apply();
            }
        }
    }

    public static class PermissionSubscriptionState {
        private final OSSubscriptionState subscriptionStatus;

        PermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
            this.subscriptionStatus = subscriptionStatus;
        }

        public OSSubscriptionState getSubscriptionStatus() {
            return subscriptionStatus;
        }
    }
}
