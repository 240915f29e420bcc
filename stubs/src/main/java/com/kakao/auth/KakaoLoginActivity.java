// Stand-in for the Kakao SDK's login screen (not the SDK itself): finishes at once with a token for
// system property keyco.signin.uid, or fails / is cancelled when keyco.signin.result is fail / cancel.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KakaoLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = System.getProperty("keyco.signin.result", "ok");
        if (result.equals("ok")) {
            setResult(RESULT_OK, new Intent().putExtra("access_token",
                    "kakao-token-" + System.getProperty("keyco.signin.uid", "uid-1")));
        } else if (result.equals("fail")) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "Kakao login failed"));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
