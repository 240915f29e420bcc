// Stand-in for the Kakao SDK (not the SDK itself): open() shows KakaoLoginActivity for result (request
// code 0x4b41); handleActivityResult opens the session and tells the callbacks, ignoring other codes.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final int REQUEST_CODE = 0x4b41;
    private static final Session currentSession = new Session();
    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private String accessToken;

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public void close() {
        accessToken = null;
    }

    /** Opens from the token kept by an earlier login, if any. */
    public boolean checkAndImplicitOpen() {
        // The token is kept only in memory, unlike the Kakao SDK's stored token, so this opens
        // only after a login in this process.
        if (isOpened()) {
            for (ISessionCallback callback : new ArrayList<>(callbacks))
                callback.onSessionOpened();
        }
        return isOpened();
    }

    public void open(AuthType authType, Activity activity) {
        // authType is ignored; the SDK uses it to pick KakaoTalk or account login.
        activity.startActivityForResult(new Intent(activity, KakaoLoginActivity.class), REQUEST_CODE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE)
            return false;
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = token;
            for (ISessionCallback callback : new ArrayList<>(callbacks))
                callback.onSessionOpened();
        } else {
            KakaoException exception = new KakaoException(data != null && data.hasExtra("error")
                    ? data.getStringExtra("error") : "CANCELED_OPERATION");
            for (ISessionCallback callback : new ArrayList<>(callbacks))
                callback.onSessionOpenFailed(exception);
        }
        return true;
    }
}
