package com.obvetia.android.keycofinder.ui.mini;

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

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityManager;
import com.obvetia.android.keycofinder.proximity.ProximityService;

import java.util.UUID;

/**
 * Shows that a device was registered successfully.
 */
public class RegistrationSuccessMini extends BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> {
    /**
     * Log tag shared by every log call in this activity.
     */
    private static final String TAG                            = "RegistrationSuccess";
    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;
    String deviceAddress;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private String deviceName;
    private ImageView imgSucess;

    private ProximityService.ProximityBinder mService = null;

    private BluetoothDevice mDevice = null;

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart()
     * 
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *            null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_mini);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();

        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();

        Button nextButton = (Button) findViewById(R.id.next_button_successfully);
        imgSucess = (ImageView) findViewById(R.id.img_sucess_id);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            deviceAddress = extras.getString("MAC_ADDRESS");
            // Only reached when extras exist; a missing "MAC_ADDRESS" extra leaves deviceAddress
            // null, and mDevice then stays null unless the lookup succeeds, which later calls such
            // as onServiceBinded dereference directly.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

            deviceName = extras.getString(BluetoothDevice.EXTRA_NAME);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm is stopped only when the service is already bound; a tap before
                // binding moves on without touching the device.
                if (mService != null)
                    mService.stopLinkLossAlarm(mDevice);
                Intent selectIconIntent = new Intent(RegistrationSuccessMini.this, SelectIconMini.class);
                selectIconIntent.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                // SelectIconMini receives the same two extras this screen was started with, so the
                // name and address pass unchanged along the registration flow.
                selectIconIntent.putExtra("MAC_ADDRESS", deviceAddress);
                startActivity(selectIconIntent);
            }
        });

        imgSucess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps before the service binds are ignored, since there is no binder to send the
                // alert through.
                if (mService == null)
                    return;
                // The alert is switched on here and the delayed call below switches it off again,
                // so one tap gives a roughly 2000 ms alert. Two quick taps interleave the toggles,
                // leaving the alert state following the number of toggles rather than the taps.
                mService.toggleImmediateAlert(mDevice);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the handler of the thread that created it, the UI thread here,
                        // and uses whatever mService holds when the delay ends.
                        mService.toggleImmediateAlert(mDevice);
                    }
                }, 2000);
            }
        });

        // Shows the raw address; when no extras were given this reads "... : null".
        String macText = getString(R.string.txt_macid) + " : " + deviceAddress;
        TextView txtMacaddid = (TextView) findViewById(R.id.txt_macadd_id);
        txtMacaddid.setText(macText);
    }

    /**
     * Not used here.
     * 
     * @param savedInstanceState
     *            value is unused
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    /**
     * Not used here.
     * 
     * @param device
     *            value is unused
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    /**
     * Not used here.
     * 
     * @param device
     *            value is unused
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    /**
     * When the BLE service is bound, we connect the device through it.
     * 
     * @param binder
     *            The binder of the BLE service.
     */
    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {
        // The binder is kept so click handlers and lifecycle methods can reach the service after
        // binding.
        mService = binder;
        // mDevice must be non-null here; this assumes the activity was started with a
        // "MAC_ADDRESS" extra.
        Log.e(TAG,"device connecting start from RegistertionSucessMini...blemanager"+ mDevice.getAddress());
        mService.connect(mDevice);
        // Application type 1 is set right after connecting; onPause, onServiceUnbinded and
        // onBackPressed set it back to 0 for connected devices.
        mService.setApplicationType(mDevice, 1);
    }

    /**
     * Called after onCreate(Bundle) or after onRestart() when the activity
     * had been stopped, but is now again being displayed to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // create an animatior object for scaling in both X and Y axes direction

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(
                imgSucess,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));

        // With a linear interpolator the image grows evenly from scale 0 to 1 over 1.5 s, reaching
        // half size at 750 ms.
        scaleDown.setDuration(1500);

        scaleDown.setInterpolator(new LinearInterpolator());

        // start the animation
        scaleDown.start();
    }

    /**
     * When the service is unbound we notify the BLE service that the APP is no
     * longer connected.
     */
    @Override
    protected void onServiceUnbinded() {
        // The type is reset only while the device is still connected, so a dropped link is left as
        // it is.
        if (mService != null && mService.isConnected(mDevice)) {
            mService.setApplicationType(mDevice, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs every time the screen leaves the foreground, so type 0 is set even if the user then
        // returns; onServiceBinded is the only place that sets type 1 again.
        if (mService != null && mService.isConnected(mDevice)) {
            mService.setApplicationType(mDevice, 0);
        }
    }

    /**
     * Get Class of the BLE service.
     * 
     * @return Class of the BLE service.
     * @see ProximityService
     */
    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        return ProximityService.class;
    }

    /**
     * We will only get devices including LinkLoss Service.
     * 
     * @return LinkLoss UUID
     */
    @Override
    protected UUID getFilterUUID() {

        // Filter used by the base class when it looks for devices; only devices offering this
        // service UUID are considered.
        return ProximityManager.LINKLOSS_SERVICE_UUID;
    }

    private void supportActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView action_bar_title = (TextView) findViewById(R.id.action_bar_title);
        action_bar_title.setText(getString(R.string.txt_keyco_item_finder));
        ImageView img = (ImageView) findViewById(R.id.title_arrow_id);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Order matters: disconnect, close the server, then mark the type as 0, all before the
        // activity is popped. An unbound service or a disconnected device skips the teardown
        // entirely.
        if (mService != null && mService.isConnected(mDevice)) {
            mService.disconnect(mDevice);
            mService.closeServer(mDevice);
            mService.setApplicationType(mDevice, 0);
        }
        super.onBackPressed();
    }

    /**
     * Meant for a layout onClick attribute, so the signature has to stay public with a single View
     * parameter.
     */
    public void actionOnBackPressed(View view) {

        onBackPressed();
    }
} // end of class
