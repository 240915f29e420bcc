// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.util;

public enum OptionalBoolean {
    TRUE, FALSE, NONE
}
