// Stand-in for Google Play services (not the SDK itself).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
