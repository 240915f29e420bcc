// Stand-in for the Facebook SDK (not the SDK itself).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
