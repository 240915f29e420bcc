/*
 * Shows a crowd-sourced sighting of a tracker, built once in onCreate from the extras of the
 * Intent that opened it. The MAC extra is looked up in the local DB for the stored device name,
 * the coordinates are printed to six decimals, and the last-seen time gets a label prefix. Nothing
 * is stored or sent.
 */
package com.obvetia.android.keycofinder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;

import java.util.Locale;

/**
 * Where another user's phone saw a lost tracker (crowd GPS push), shown as coordinates. The MAC
 * and the last-seen time may be missing.
 */
public class PushNotiMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_noti_map);
        DBHelper dbhelper = ((KeycoApplication) getApplicationContext()).getDbhelper();
        Intent intent = getIntent();
        String macAddress = intent.getStringExtra("NOTY_CROWD_GPS_MACADD");
        String lastSeenTime = intent.getStringExtra("NOTY_LAST_SEEN_TIME");
        // A missing coordinate extra reads as 0, so that coordinate shows as 0.000000 rather than
        // failing.
        double lat = intent.getDoubleExtra("NOTY_CROWD_GPS_LATITUDE", 0);
        // Locale.US keeps the decimal point a dot whatever the phone's language.
        double lng = intent.getDoubleExtra("NOTY_CROWD_GPS_LONGITUDE", 0);
        ((TextView) findViewById(R.id.txt_device_name_push_map_id)).setText(dbhelper.getDeviceNameByMacAddress(macAddress));
        ((TextView) findViewById(R.id.txt_location_push_map_id)).setText(String.format(Locale.US, "%.6f, %.6f", lat, lng));
        ((TextView) findViewById(R.id.txt_last_seen_push_map_id)).setText(
                lastSeenTime == null ? "" : getString(R.string.txt_last_seen) + lastSeenTime);
    }
}
