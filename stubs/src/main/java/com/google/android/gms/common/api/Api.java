// Stand-in for Google Play services (not the SDK itself).
package com.google.android.gms.common.api;

public final class Api<O> {
}
