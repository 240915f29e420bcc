// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.util.helper.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "KakaoSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
