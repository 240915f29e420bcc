/*
 * Runs Google sign-in for SNSLoginActivity. A click on the Google button, allowed only when the
 * agreement box is ticked and the device is online, builds a new GoogleApiClient that asks for an
 * ID token for the configured web client id and for the email. It then starts the sign-in intent
 * with RC_SIGN_IN. The activity must pass its result to onActivityResult, which sends a successful
 * account to snsLoginActivity.firebaseAuthWithGoogle and drops failed results without a message.
 * signOut works on the client built by the last signInWithGoogle call.
 */
package com.obvetia.android.keycofinder.login;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.utility.PermissionUtility;

public class FirebaseGoogleLogin {

    /**
     * The activity's result goes through this code, so any other request the same activity starts
     * must not use 1, or its result will be read as a Google sign-in.
     */
    protected static final int RC_SIGN_IN = 1;
    private static final String TAG = "FirebaseGoogleLogin";
    private final SNSLoginActivity snsLoginActivity;
    private GoogleApiClient mGoogleApiClient;

    private Button googleLoginButton;
    private CheckBox mChkBoxAgreement;

    public FirebaseGoogleLogin(SNSLoginActivity snsLoginActivity) {
        this.snsLoginActivity = snsLoginActivity;
        findViewById(snsLoginActivity);
    }

    private void findViewById(SNSLoginActivity snsLoginActivity) {
        googleLoginButton = snsLoginActivity.findViewById(R.id.google_login_button);
        mChkBoxAgreement = snsLoginActivity.findViewById(R.id.chkbox_agreement_id);
        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChkBoxAgreement.isChecked()) {
                    if (PermissionUtility.checkInternetConnection(snsLoginActivity)) {
                        signInWithGoogle();
                    } else {
                        Toast.makeText(snsLoginActivity, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(snsLoginActivity, R.string.txt_please_check_agreement, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void signInWithGoogle() {
        // The previous client is disconnected before it is replaced, so repeated clicks don't pile
        // up old clients.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        // Asking for the ID token is what puts a token on the returned account; the email request
        // adds the address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(snsLoginActivity.getString(R.string.google_signin_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(snsLoginActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The activity is the one that gets the result, so it must call onActivityResult here for
        // sign-in to finish.
        snsLoginActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Cancelled or failed sign-ins stop here with no message.
            if (signInResult != null && signInResult.isSuccess()) {
                GoogleSignInAccount signInAccount = signInResult.getSignInAccount();
                snsLoginActivity.firebaseAuthWithGoogle(signInAccount);
            }
        }
    }

    /**
     * Uses mGoogleApiClient, which is set only after signInWithGoogle has run in this instance.
     * The result is only logged.
     */
    public void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.e(TAG, String.valueOf(status.getStatusMessage()));
                    }
                });
    }
}
