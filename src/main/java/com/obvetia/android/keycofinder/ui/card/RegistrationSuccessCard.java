/*
 * Confirms a newly found card and lets the user test it before choosing an icon. onCreate resolves
 * the BluetoothDevice from the MAC_ADDRESS extra. Once the base activity binds the proximity
 * service, onServiceBinded connects to that device and sets its application type to 1; onPause,
 * onServiceUnbinded and back navigation set it to 0. Find sounds the device briefly, Next stops
 * the link-loss alarm and opens SelectIconCard with the name and address, and back disconnects a
 * connected device.
 */
package com.obvetia.android.keycofinder.ui.card;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityManager;
import com.obvetia.android.keycofinder.proximity.ProximityService;

import java.util.UUID;

public class RegistrationSuccessCard extends BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> {

    private static final String TAG = "RegistrationSuccess";
    /**
     * Null until onServiceBinded sets it; nothing in this class resets it to null.
     */
    private ProximityService.ProximityBinder mService = null;

    private BluetoothDevice mDevice = null;
    private String deviceName;
    String deviceAddress;
    private ImageView imgSucess;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_card);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();

        imgSucess = (ImageView) findViewById(R.id.img_sucess_id);
        Button next = (Button) findViewById(R.id.next_button_successfully);
        Button find = (Button) findViewById(R.id.find_device);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deviceAddress = extras.getString("MAC_ADDRESS");
            // getRemoteDevice throws IllegalArgumentException for a missing or malformed address,
            // so the MAC_ADDRESS extra must hold a valid Bluetooth address whenever extras are
            // present.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            deviceName = extras.getString(BluetoothDevice.EXTRA_NAME);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The alarm is stopped only once the service has bound; the navigation to
                // SelectIconCard happens either way.
                if(mService != null)
                {
                    mService.stopLinkLossAlarm(mDevice);
                }
                Intent i = new Intent(RegistrationSuccessCard.this, SelectIconCard.class);
                i.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                i.putExtra("MAC_ADDRESS", deviceAddress);

                startActivity(i);
            }
        });

        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps before the service binds are ignored.
                if (mService == null)
                    return;
                mService.toggleImmediateAlert(mDevice);

                // A Handler created here posts to the main thread's looper, so the second toggle
                // runs on the UI thread 2000 ms after the first.
                Handler handler = new Handler();

                // Toggle the alert off again after two seconds
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {



                        mService.toggleImmediateAlert(mDevice);

                    }
                }, 2000);
            }
        });

        imgSucess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the success image shows the device's MAC address as a short toast.
                Toast.makeText(RegistrationSuccessCard.this,deviceAddress,Toast.LENGTH_SHORT).show();
            }
        });

        TextView macAddress = (TextView) findViewById(R.id.txt_macadd_id);
        macAddress.setText(getString(R.string.txt_macid) + " : " + deviceAddress);

    }

    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {

        // Runs once the base activity has bound the service. connect and setApplicationType both
        // use mDevice, so this depends on onCreate having resolved it from the MAC_ADDRESS extra.
        mService = binder;
        Log.e(TAG, "device connecting start from RegistertionSucessCard...blemanager" + mDevice.getAddress());
        mService.connect(mDevice);

        mService.setApplicationType(mDevice,1);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    protected void onServiceUnbinded() {
        // The type is set back to 0 only while the device is still connected.
        if (mService != null &&  mService.isConnected(mDevice)) {

            mService.setApplicationType(mDevice,0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mService != null) {

            // Leaving the foreground resets the type to 0. Only onServiceBinded sets it to 1, so
            // resuming this screen does not restore it.
            mService.setApplicationType(mDevice,0);
        }
    }

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        // Tells the base activity which service class to bind; its binder is the ProximityBinder
        // named in the class declaration.
        return ProximityService.class;
    }

    @Override
    protected UUID getFilterUUID() {
        return ProximityManager.LINKLOSS_SERVICE_UUID;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

    }

    protected void onStart()
    {
        super.onStart();

        // Grows the success image from nothing to full size on both axes. With the linear
        // interpolator it reaches scale 0.5 after 750 of the 1500 ms, and it replays on every
        // start.
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(imgSucess, PropertyValuesHolder.ofFloat("scaleX", 0f, 1f), PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
        scaleAnim.setDuration(1500);
        scaleAnim.setInterpolator(new LinearInterpolator());
        scaleAnim.start();
    }

    /**
     * Same custom action bar setup as in PairKeycoCard, except that the arrow here triggers back
     * navigation.
     */
    private void supportActionBar()
    {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.txt_keyco_item_finder));

        ImageView arrow = (ImageView) findViewById(R.id.title_arrow_id);
        arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Only a connected device is disconnected, closed and reset to type 0 before the default
        // back handling finishes the screen.
        if (mService != null &&  mService.isConnected(mDevice)) {
            mService.disconnect(mDevice);
            mService.closeServer(mDevice);
            mService.setApplicationType(mDevice,0);

        }
        super.onBackPressed();
    }

    public void actionOnBackPressed(View view)
    {
        onBackPressed();
    }
}
