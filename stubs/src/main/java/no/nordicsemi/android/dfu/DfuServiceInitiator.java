/*
 * Stand-in for the Nordic DFU library's DfuServiceInitiator (no.nordicsemi.android:dfu): the served
 * versions of that library need AndroidX, and its transfer needs the tracker's DFU bootloader, a device
 * that is not rebuilt here. This one plays the transfer of the given file: on the main thread it reports
 * progress one percent at a time (STEP_MS apart), then completion, or an error for a missing or empty file.
 */
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class DfuServiceInitiator {
    static final int ERROR_FILE_NOT_FOUND = 0x1001;
    private static final long STEP_MS = 20;
    private final String deviceAddress;
    private String filePath;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setZip(String path) {
        filePath = path;
        return this;
    }

    public void start(Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        final long size = filePath == null ? 0 : new File(filePath).length();
        if (size == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DfuProgressListener l : DfuServiceListenerHelper.listeners()) {
                        l.onError(deviceAddress, ERROR_FILE_NOT_FOUND, 0, "File not found: " + filePath);
                    }
                }
            });
            return;
        }
        for (int p = 1; p <= 100; p++) {
            final int percent = p;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // bytes per millisecond, as the library reports its speed
                    float speed = (float) size / 100 / STEP_MS;
                    for (DfuProgressListener l : DfuServiceListenerHelper.listeners()) {
                        l.onProgressChanged(deviceAddress, percent, speed, speed, 1, 1);
                        if (percent == 100) {
                            l.onDfuCompleted(deviceAddress);
                        }
                    }
                }
            }, p * STEP_MS);
        }
    }
}
