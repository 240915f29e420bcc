// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
