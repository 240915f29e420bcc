// Stand-in for Firebase Auth (not the SDK itself): signs in from the keyco.signin.* system properties.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/**
 * Sign-in never fails and ignores the credential's token, taking the user from keyco.signin.*
 * system properties instead of Firebase's server check.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = System.getProperty("keyco.signin.uid", "uid-1");
        String name = System.getProperty("keyco.signin.name", "Keyco User");
        String email = System.getProperty("keyco.signin.email", "user@example.com");
        UserInfo provider = new FirebaseUser(credential.providerId, uid, name, email,
                Collections.<UserInfo>emptyList());
        currentUser = new FirebaseUser("firebase", uid, name, email, Collections.singletonList(provider));
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
