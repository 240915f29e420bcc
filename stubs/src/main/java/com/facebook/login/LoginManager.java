// Stand-in for the Facebook SDK (not the SDK itself): logInWithReadPermissions opens FacebookActivity for
// result with request code 0xface; its result reaches the registered FacebookCallback through the
// CallbackManager the app feeds from onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("access_token");
                if (resultCode == Activity.RESULT_OK && token != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(token)));
                } else if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        // The stand-in keeps no Facebook session between logins.
    }
}
