// Stand-in for Firebase Auth (not the SDK itself). Also serves as a provider entry of getProviderData().
package com.google.firebase.auth;

import java.util.List;

/**
 * Phone number is always null here, whatever the sign-in, unlike Firebase, which reports a linked
 * number.
 */
public class FirebaseUser implements UserInfo {
    private final String providerId;
    private final String uid;
    private final String displayName;
    private final String email;
    private final List<UserInfo> providerData;

    FirebaseUser(String providerId, String uid, String displayName, String email, List<UserInfo> providerData) {
        this.providerId = providerId;
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.providerData = providerData;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
