/*
 * Stand-in for the Nordic DFU library's DfuProgressListenerAdapter: empty callbacks.
 */
package no.nordicsemi.android.dfu;

/**
 * Covers only three events, unlike the library's adapter, which has more.
 */
public class DfuProgressListenerAdapter implements DfuProgressListener {
    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
    }
}
