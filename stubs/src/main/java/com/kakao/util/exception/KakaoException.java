// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
