// Stand-in for the Facebook SDK's login screen (not the SDK itself): finishes at once with a token for
// system property keyco.signin.uid, or fails / is cancelled when keyco.signin.result is fail / cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = System.getProperty("keyco.signin.result", "ok");
        if (result.equals("ok")) {
            setResult(RESULT_OK, new Intent().putExtra("access_token",
                    "fb-token-" + System.getProperty("keyco.signin.uid", "uid-1")));
        } else if (result.equals("fail")) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "Facebook login failed"));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
