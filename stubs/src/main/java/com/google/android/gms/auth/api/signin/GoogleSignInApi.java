// Stand-in for Google Sign-In (not the SDK itself). The sign-in intent opens SignInHubActivity, whose
// result the app hands back through onActivityResult to getSignInResultFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    static final String EXTRA_ID = "id";
    static final String EXTRA_ID_TOKEN = "idToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null)
            return null;
        String id = data.getStringExtra(EXTRA_ID);
        return new GoogleSignInResult(id == null ? null
                : new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Status("signed out"));
    }
}
