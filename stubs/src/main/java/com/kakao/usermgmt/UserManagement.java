// Stand-in for the Kakao SDK (not the SDK itself): me() answers on the main thread with the profile of
// system properties keyco.signin.uid / .email / .name while the session is open.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(final MeV2ResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!Session.getCurrentSession().isOpened()) {
                    callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
                    return;
                }
                // Answers from system properties, or their defaults, instead of Kakao's servers.
                String uid = System.getProperty("keyco.signin.uid", "uid-1");
                long id;
                try {
                    id = Long.parseLong(uid);
                } catch (NumberFormatException e) {
                    // A non-numeric uid hashes to an unsigned 32-bit id; a hash of -1 gives
                    // 4294967295.
                    id = uid.hashCode() & 0xffffffffL;  // Kakao ids are numbers
                }
                callback.onSuccess(new MeV2Response(id, System.getProperty("keyco.signin.email", "user@example.com"),
                        System.getProperty("keyco.signin.name", "Keyco User")));
            }
        });
    }

    public void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleteLogout();
            }
        });
    }
}
