// Stand-in for the OneSignal SDK (not the SDK itself).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
