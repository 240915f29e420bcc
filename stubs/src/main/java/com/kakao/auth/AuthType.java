// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
