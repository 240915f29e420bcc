/*
 * Connects the Kakao button of SNSLoginActivity to the Kakao SDK's current Session. A click,
 * allowed only when the agreement box is ticked and the device is online, swaps in a fresh session
 * callback and opens the session with AuthType.KAKAO_LOGIN_ALL when checkAndImplicitOpen returns
 * false. When the session opens, SessionCallback calls snsLoginActivity.handleKakaoAccessToken;
 * failures are only logged. The activity must pass activity results to onActivityResult so the
 * Session can finish a login, and must call onDestroy to remove the callback.
 */
package com.obvetia.android.keycofinder.login;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.utility.PermissionUtility;

public class KakaoLogin {
    private static final String TAG = "KakoLogin";
    private SessionCallback callback;
    private final SNSLoginActivity snsLoginActivity;
    private Button kakaoLoginButton;
    private CheckBox mChkBoxAgreement;

    KakaoLogin(SNSLoginActivity snsLoginActivity) {
        this.snsLoginActivity = snsLoginActivity;
        bindViewById(snsLoginActivity);
    }

    private void bindViewById(SNSLoginActivity snsLoginActivity) {
        kakaoLoginButton = snsLoginActivity.findViewById(R.id.kakao_login_button);
        mChkBoxAgreement = snsLoginActivity.findViewById(R.id.chkbox_agreement_id);
        kakaoLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChkBoxAgreement.isChecked()) {
                    if (PermissionUtility.checkInternetConnection(snsLoginActivity)) {
                        // Removing the old callback before adding a new one keeps repeated clicks
                        // from calling handleKakaoAccessToken more than once per session open. On
                        // the first click, callback is still null.
                        Session.getCurrentSession().removeCallback(callback);
                        callback = new SessionCallback();
                        Session.getCurrentSession().addCallback(callback);
                        // When checkAndImplicitOpen returns false, an explicit login is started
                        // with this activity.
                        if (!Session.getCurrentSession().checkAndImplicitOpen())
                            Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, snsLoginActivity);
                    } else {
                        Toast.makeText(snsLoginActivity, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(snsLoginActivity, R.string.txt_please_check_agreement, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The Session takes the result when it belongs to it. The true/false it returns is not
        // used.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
        }
    }

    /**
     * Asks the Kakao SDK to log out and logs when it finishes.
     */
    public static void signOut(Activity activity) {
        UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
                Log.e(TAG, " kakao onCompleteLogout called" );
            }
        });
    }

    /**
     * Removes the callback from the session, which outlives this object; callback is still null if
     * the button was never clicked.
     */
    public void onDestroy() {
        Session.getCurrentSession().removeCallback(callback);
    }

    private class SessionCallback implements ISessionCallback {

        @Override
        public void onSessionOpened() {
            snsLoginActivity.handleKakaoAccessToken();
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            // A null exception is ignored; any other is only logged.
            if (exception != null) {
                Logger.e(exception);
            }
        }
    }

}
