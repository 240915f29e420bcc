// Stand-in for Firebase Auth (not the SDK itself).
package com.google.firebase.auth;

public interface AuthResult {
}
