// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.util.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Utility {
    /** Null when the package, or the signatures asked for, cannot be read (Robolectric has none). */
    public static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            return (flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null ? null : info;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
