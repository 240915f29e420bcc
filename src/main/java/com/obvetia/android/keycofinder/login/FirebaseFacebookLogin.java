/*
 * Connects the Facebook button of SNSLoginActivity to the Facebook SDK. A click starts a login
 * that asks only for the "email" permission, and only when the agreement checkbox is ticked and
 * the device is online. The login result reaches the activity's onActivityResult, which must pass
 * it on to this class's onActivityResult so the CallbackManager can deliver it to the registered
 * callback. On success the access token goes to snsLoginActivity.handleFacebookAccessToken; cancel
 * and error are only logged.
 */
package com.obvetia.android.keycofinder.login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.utility.PermissionUtility;

import java.util.Arrays;

class FirebaseFacebookLogin {
    private final CallbackManager callbackManager;
    private static final String TAG = "FirebaseFacebookLogin";
    private Button fbLoginButton;
    private CheckBox mChkBoxAgreement;

    /**
     * Binds the button before it registers the callback. The LoginManager is a shared singleton,
     * so each new instance registers its own callback manager on it.
     */
    public FirebaseFacebookLogin(SNSLoginActivity snsLoginActivity) {
        findViewById(snsLoginActivity);
        // Register the Facebook login callback
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.e(TAG, "facebook:onSuccess:" + loginResult);
                        snsLoginActivity.handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "facebook:onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e(TAG, "facebook:onError", error);
                    }
                });
    }

    private void findViewById(SNSLoginActivity snsLoginActivity) {
        fbLoginButton = snsLoginActivity.findViewById(R.id.fb_login_button);
        mChkBoxAgreement = snsLoginActivity.findViewById(R.id.chkbox_agreement_id);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The agreement check comes before the connectivity check, so an unticked box
                // always shows the agreement toast.
                if (mChkBoxAgreement.isChecked()) {
                    if (PermissionUtility.checkInternetConnection(snsLoginActivity)) {
                        LoginManager.getInstance().logInWithReadPermissions(
                                snsLoginActivity, Arrays.asList("email"));
                    } else {
                        Toast.makeText(snsLoginActivity, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(snsLoginActivity, R.string.txt_please_check_agreement, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Without this forwarding, none of the callback methods registered in the constructor is ever
     * called.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
