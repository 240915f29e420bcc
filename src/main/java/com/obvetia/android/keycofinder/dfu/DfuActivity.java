/*
 * Firmware update of one tracker, started by ItemSettingMini with MAC_ADDRESS, FILE_NAME, FW_VERSION and
 * DEVICE_TYPE: downloads the firmware file from the server, sends it to the tracker through the DFU
 * library and shows the progress. Always finishes with resultCode 4 and DFU_RESULT (1 = success).
 */
package com.obvetia.android.keycofinder.dfu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.ui.mini.ItemSettingMini;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends AppCompatActivity {
    private static final String TAG = "DfuActivity";
    /**
     * All three come from the starting intent and are null if an extra is absent. fileName names
     * both the file asked of the server and the local copy.
     */
    private String deviceAddress, fileName, deviceType;
    private ProgressBar progressBar;
    private TextView txtStatus, txtPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        deviceAddress = getIntent().getStringExtra("MAC_ADDRESS");
        fileName = getIntent().getStringExtra("FILE_NAME");
        deviceType = getIntent().getStringExtra("DEVICE_TYPE");
        progressBar = (ProgressBar) findViewById(R.id.progress_dfu_id);
        txtStatus = (TextView) findViewById(R.id.txt_dfu_status_id);
        txtPercent = (TextView) findViewById(R.id.txt_dfu_percent_id);
        ((TextView) findViewById(R.id.txt_dfu_version_id)).setText(getString(R.string.txt_dfu_version, getIntent().getStringExtra("FW_VERSION")));

        // Leaving before the end counts as a failed update.
        setResult(ItemSettingMini.REQUEST_DFU_UPDATE, new Intent().putExtra("DFU_RESULT", 0));
        // Registered here and removed in onDestroy, so progress events reach this activity only
        // while it exists.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Query string: userkey from the saved session, then devtype and filename from the intent.
        String url = DefaultConstants.DEVICE_DOWNLOAD_FIRMWARE_INFO + "userkey=" + sharedPref.getString("USER_KEY", null)
                + "&devtype=" + deviceType + "&filename=" + fileName;
        new DownloadFirmwareTask().execute(url);
    }

    @Override
    protected void onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        super.onDestroy();
    }

    /**
     * message is a string resource id. The caller gets back whatever result was last set, which is
     * 0 unless the update completed.
     */
    private void updateFailed(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The same percent drives the bar and the text; 42 shows as "42%".
            progressBar.setProgress(percent);
            txtPercent.setText(percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Replaces the failure result stored in onCreate, just before finishing.
            setResult(ItemSettingMini.REQUEST_DFU_UPDATE, new Intent().putExtra("DFU_RESULT", 1));
            Toast.makeText(DfuActivity.this, R.string.txt_dfu_success, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.e(TAG, "DFU error " + error + ": " + message);
            updateFailed(R.string.txt_dfu_failed);
        }
    };

    // The file is kept only when the server answers with the firmware bytes, not a JSON refusal.
    private class DownloadFirmwareTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // getContentType already opens the connection and reads the headers. A type with
                // parameters, such as "application/octet-stream; charset=binary", still passes the
                // prefix check, while a JSON answer or a non-200 status returns null.
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("application/octet-stream")) {
                    Log.e(TAG, "firmware download refused: " + type);
                    connection.disconnect();
                    return null;
                }
                // Saved in app-private storage under the same name, overwriting an earlier file of
                // that name.
                File file = new File(getFilesDir(), fileName);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                connection.disconnect();
                return file;
            } catch (Exception e) {
                Log.e(TAG, "firmware download: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // If the user has already left, the update is not started even though the file
            // arrived.
            if (isFinishing()) {
                return;
            }
            if (file == null) {
                updateFailed(R.string.txt_dfu_download_failed);
                return;
            }
            txtStatus.setText(R.string.txt_dfu_uploading);
            // The DFU library receives the file as a zip package and reports back through
            // mDfuProgressListener. Its completion or error callback decides the result and ends
            // the screen.
            new DfuServiceInitiator(deviceAddress).setZip(file.getPath()).start(DfuActivity.this);
        }
    }
}
