/*
 * Stand-in for the Nordic DFU library's DfuServiceListenerHelper: keeps the registered listeners,
 * which DfuServiceInitiator (also a stand-in) calls on the main thread.
 */
package no.nordicsemi.android.dfu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class DfuServiceListenerHelper {
    private static final List<DfuProgressListener> listeners = new ArrayList<>();

    public static void registerProgressListener(Context context, DfuProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        listeners.remove(listener);
    }

    static List<DfuProgressListener> listeners() {
        return new ArrayList<>(listeners);
    }
}
