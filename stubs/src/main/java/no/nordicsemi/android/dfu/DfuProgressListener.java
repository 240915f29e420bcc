/*
 * Stand-in for the Nordic DFU library's listener (no.nordicsemi.android:dfu): only the callbacks
 * DfuActivity uses.
 */
package no.nordicsemi.android.dfu;

public interface DfuProgressListener {
    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onDfuCompleted(String deviceAddress);

    void onError(String deviceAddress, int error, int errorType, String message);
}
