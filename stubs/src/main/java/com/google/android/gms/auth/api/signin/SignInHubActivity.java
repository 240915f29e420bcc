// Stand-in for Google Sign-In's account picker (not the SDK itself): finishes at once with the identity
// of system property keyco.signin.uid, or fails / is cancelled when keyco.signin.result is fail / cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = System.getProperty("keyco.signin.result", "ok");
        String uid = System.getProperty("keyco.signin.uid", "uid-1");
        if (result.equals("ok")) {
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, uid)
                    .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "google-id-token-" + uid));
        } else if (result.equals("fail")) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
