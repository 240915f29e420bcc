// Stand-in for the OneSignal SDK (not the SDK itself).
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
