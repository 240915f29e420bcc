// Stand-in for Google Play services tasks (not the SDK itself).
package com.google.android.gms.tasks;

public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(null);
    }
}
