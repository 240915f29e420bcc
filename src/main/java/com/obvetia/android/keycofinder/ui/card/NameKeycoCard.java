/*
 * Names a newly added card tracker, registers it with the server, and stores it locally. The next
 * button builds a DeviceInfoModel and, when online, POSTs a registration query. asyncResponsePost
 * then handles the reply: on 200 it saves the device to the database, records a last-seen time and
 * PUTs the icon; on 406 or any other code it drops the link and shows a dialog. asyncResponsePut
 * on 200 seeds per-device preferences and opens the central page. The bound ProximityService
 * binder gets application type 1 for the device, and back and failure paths reset it to 0.
 */
package com.obvetia.android.keycofinder.ui.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.model.KeycoFinderSettings;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityManager;
import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NameKeycoCard Activity is for configuring the KEYCO Card to name the Card.
 */
public class NameKeycoCard extends BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> implements SendRequestTask.OnAsyncRequestComplete {
    private static final String TAG = "NameKeycoCard";
    /**
     * Shared database helper taken from the application object.
     */
    private DBHelper dbhelper;
    private SharedPreferences sharedPref;
    /**
     * One editor is reused by both response handlers; each apply or commit writes all of its
     * pending puts.
     */
    SharedPreferences.Editor editor;
    /**
     * deviceAddress is the raw MAC from the extra and prefixes every per-device preference key,
     * e.g. the MAC followed by LAST_SEEN_TIME. registerDeviceToServer has a local of the same name
     * in the converted form, which leaves this field unchanged.
     */
    String userDeviceName, deviceAddress;
    private KeycoApplication KeycoApp;
    /**
     * Fixed coordinates, both sent in the registration query and saved in the device record.
     */
    public static final double DEFAULT_LATITUDE = 37.292198;
    public static final double DEFAULT_LONGITUDE = 127.148410;
    private DeviceInfoModel deviceInfo;

    private BluetoothDevice mDevice = null;
    private ProximityService.ProximityBinder mService = null;
    /**
     * Base64 icon read from preferences; it is shown on screen and later sent in the settings PUT.
     */
    private String strBase64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_your_card);

        KeycoApp = (KeycoApplication) this.getApplicationContext();
        dbhelper=KeycoApp.getDbhelper();

        Bundle b = getIntent().getExtras();

        if (b != null) {
            deviceAddress = b.getString("MAC_ADDRESS");
            //to create BluetoothDevice object so that we can connect for Link Loss functionality
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            userDeviceName = b.getString(BluetoothDevice.EXTRA_NAME);

        }
        ImageView iconImage =(ImageView) findViewById(R.id.img_title_name_your_keyco_id);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();

        // The key is the MAC followed by ICON_TYPE_COLOR_BASE64; showDialogForAlreadyRegistered
        // removes the same key.
        strBase64 = sharedPref.getString(deviceAddress + "ICON_TYPE_COLOR_BASE64", null);
        Bitmap bitmapImg = Utils.base64ToBitmap(strBase64);
        iconImage.setImageBitmap(bitmapImg);
        Button nextButton = (Button) findViewById(R.id.next_button_nameyourkeyco);
        final EditText  deviceName =(EditText) findViewById(R.id.edt_device_name_id);


         nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                userDeviceName=deviceName.getText().toString();
                // Only an empty field is rejected; a name of just spaces passes the length check.
                if(userDeviceName.length()>0){
                        deviceInfo = new DeviceInfoModel();
                        deviceInfo.setDeviceMacAddress(mDevice.getAddress());
                        deviceInfo.setProductType("CARD");
                        deviceInfo.setDeviceName(userDeviceName);
                        deviceInfo.setLongitude(DEFAULT_LONGITUDE);
                        deviceInfo.setLatitude(DEFAULT_LATITUDE);
                        deviceInfo.setLinkLossStatusNoti(0);

                        // Without a connection a toast is shown and nothing is sent, but the built
                        // deviceInfo is kept for the next tap.
                        if (PermissionUtility.checkInternetConnection(NameKeycoCard.this)){
                            registerDeviceToServer();
                        } else {
                            Toast.makeText(NameKeycoCard.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                }else{
                    Toast.makeText(NameKeycoCard.this, R.string.txt_plese_enter_device_name, Toast.LENGTH_SHORT).show();
                }

            }
        });
        //handle keyboard done button.
        deviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and returns true to consume the event; other actions
                // return false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {
        mService = binder;
        mService.setApplicationType(mDevice, 1);
    }

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        return ProximityService.class;
    }

    @Override
    protected UUID getFilterUUID() {
        // The link-loss service UUID is passed to the base class as its filter.
        return ProximityManager.LINKLOSS_SERVICE_UUID;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

    }


    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    protected void onServiceUnbinded() {

    }

    /**
     * Method to registerDeviceToServer
     */
    private void registerDeviceToServer() {
        String url = DefaultConstants.DEVICE_REGISTER_URL_POST;
        String deviceAddress = mDevice.getAddress();
        // Converts the MAC with Utils.createDeviceui, the same form uploadDeviceIconToServer
        // sends.
        deviceAddress = Utils.createDeviceui(deviceAddress);
        String userkey = sharedPref.getString("USER_KEY", null);

        String requestUrl = url + "userkey=" + userkey + "&deveui=" + deviceAddress + "&devname=" + Uri.encode(userDeviceName) + "&devtype=CARD&latitude=" + DEFAULT_LATITUDE + "&longitude=" + DEFAULT_LONGITUDE;

        SendRequestTask sendRequestTask = new SendRequestTask(this, getString(R.string.txt_registering_device), true);
        sendRequestTask.setRequestType("POST");
        Log.e(TAG, "Request URL = " + url);
        sendRequestTask.execute(requestUrl, "");

    }
    //back button event of activity
    @Override
    public void onBackPressed()
    {
        // mService is null until binding finishes, so the link is torn down only when the service
        // is bound and connected; a bound service gets application type 0 either way.
        if (mService != null && mService.isConnected(mDevice)) {
            mService.disconnect(mDevice);
            mService.closeServer(mDevice);
        }
        if (mService != null)
            mService.setApplicationType(mDevice, 0);

        super.onBackPressed();
    }
    //custom back button event of activity
    public void actionOnBackPressed(View view)
    {
        // Has the public View-parameter signature needed for an android:onClick handler set in a
        // layout.
        onBackPressed();
    }
    //Support Action bar diaplay properties
    private void supportActionBar(){
        getSupportActionBar().setDisplayOptions(getSupportActionBar().DISPLAY_SHOW_CUSTOM);
        //removing shadow on toolbar
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        // These views are looked up after setCustomView, so they come from the inflated custom
        // bar.
        TextView title_keyco = (TextView) findViewById(R.id.action_bar_title);
        //setting for title
        title_keyco.setText(getString(R.string.txt_keyco_item_finder));
        // set the listener to handle click event
        ImageView title_arrow = (ImageView) findViewById(R.id.title_arrow_id);
        title_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });
    }

    @Override
    public void asyncResponseGet(String response) {

    }

    @Override
    public void asyncResponsePost(String output) {

        // A null output is treated as no reply and shows the internet-connection toast.
        // getString("status") and getInt("statuscode") throw JSONException if either key is
        // missing; the retry dialog then shows, as for a failed registration.
        if(output!=null) {
            try {
                JSONObject jsonObject = new JSONObject(output);
                Log.e(TAG, "Status from server = " + jsonObject.toString());
                String strStatus = jsonObject.getString("status");
                int statusCode=jsonObject.getInt("statuscode");
                if (jsonObject.length() > 0) {
                    if (statusCode==200) {
                        // Updating an existing MAC instead of inserting keeps one row per device
                        // when registration is repeated.
                        if(dbhelper.checkIfMacExists(mDevice.getAddress())){
                            dbhelper.updateDeviceName(mDevice.getAddress(),deviceInfo.getDeviceName());
                            dbhelper.updateLocation(mDevice.getAddress(),deviceInfo.getLatitude(),deviceInfo.getLongitude());

                        }else {
                            dbhelper.insertDeviceInfo(deviceInfo);
                        }
                        String time;
                        TimeZone current = TimeZone.getDefault();
                        // Time zones whose ID contains "Europe", such as Europe/Berlin, get the
                        // day.month style with 24-hour time; all others get a month name with
                        // 12-hour time and AM/PM.
                        if (current.getID().contains("Europe")) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");
                            time = simpleDateFormat.format(new Date());
                        } else {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, h:mm a");
                            time = simpleDateFormat.format(new Date());
                        }
                        // commit writes synchronously, so the last-seen time is stored before the
                        // icon upload begins.
                        editor.putString(deviceAddress + "LAST_SEEN_TIME", time).commit();
                        // The icon PUT is chained here, so it runs only after a 200 registration
                        // reply.
                        uploadDeviceIconToServer();
                    }else if(statusCode == 406) {
                        // 406 is handled as already registered: the link and server are closed
                        // before the conflict dialog opens.
                        if (mService != null && mService.isConnected(mDevice)) {
                            mService.disconnect(mDevice);
                            mService.closeServer(mDevice);
                            //to disable profile service from application side for reconnecting automatically
                            mService.setApplicationType(mDevice, 0);
                        }

                        //show the dialog for already registered device
                        showDialogForAlreadyRegistered(mDevice.getAddress());


                    }else{
                        // Any other status code closes the link the same way, then shows the retry
                        // dialog.
                        if (mService != null && mService.isConnected(mDevice)) {
                            mService.disconnect(mDevice);
                            mService.closeServer(mDevice);
                            //to disable profile service from application side for reconnecting automatically
                            mService.setApplicationType(mDevice, 0);
                        }
                        //show unsuccess dialog for any other error
                        showDialogForUnsuccess();

                    }
                    }
                }catch(JSONException e) {
                    e.printStackTrace();
                    showDialogForUnsuccess();
                }
        }else{
            Toast.makeText(this,R.string.txt_please_check_internet_connection,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Only the user key, the converted address, the icon and a few fixed values are filled in; the
     * other settings are sent as null.
     */
    private void uploadDeviceIconToServer() {
        String userKey = sharedPref.getString("USER_KEY", null);
        String deviceui = Utils.createDeviceui(mDevice.getAddress());

        KeycoFinderSettings setting = new KeycoFinderSettings(userKey, deviceui, null, null, null
                , null, null, null,"100","1.0.0",strBase64,null,0);
        String url = DefaultConstants.USER_UPDATE_SETTING_URL_PUT;
        SendRequestTask sendRequestTask = new SendRequestTask(this, getString(R.string.txt_registering_device), false);
        sendRequestTask.setRequestType("PUT");
        sendRequestTask.setJSONObject(setting.toJSON());
        sendRequestTask.execute(url, "");

    }

    @Override
    public void asyncResponseDelete(String response) {

    }

    /**
     * Method to showDialogForUnsuccess dialog
     */
    private void showDialogForUnsuccess() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.key_icon_card_notification)
                .setTitle(R.string.app_name)
                .setMessage(R.string.crowd_registration_failed)
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }

                )
                .setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //go back to ObvetiaDeviceList Activity Page
                        Intent intent = new Intent(NameKeycoCard.this, ObvetiaDeviceList.class);
                        startActivity(intent);
                        // close all activity
                        finishAffinity();
                    }
                })
                .show();
    }

    /**
     * Method to show Dialog_for_already_registered dialog
     */
    private void showDialogForAlreadyRegistered(String deviceAddress) {
        // Only the OK button is wired. The parameter shadows the field, so the listener uses
        // NameKeycoCard.this.deviceAddress to build the raw-MAC preference key.
        final Dialog dialog = Utils.keycoCustomDialogOk(this, getString(R.string.crowd_device_registration_confict) + "\n\n" + deviceAddress);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the stored icon so a later setup of this device starts without it.
                sharedPref.edit().remove(NameKeycoCard.this.deviceAddress + "ICON_TYPE_COLOR_BASE64").apply();
                // go back to ObvetiaDeviceList Activity Page
                Intent intent = new Intent(NameKeycoCard.this, ObvetiaDeviceList.class);
                startActivity(intent);
                // close all activity
                finishAffinity();
                dialog.dismiss();
            }
        };
        Button yesButton = (Button) dialog.findViewById(R.id.btn_alert_yes);
        yesButton.setOnClickListener(onClickListener);

    }

    @Override
    public void asyncResponsePut(String output) {
        // Only a 200 status goes on; other codes leave the user on this screen with no message, and
        // a reply that is no JSON or lacks status or statuscode shows the retry dialog.
        if(output!=null) {
            try {
                JSONObject jsonObject = new JSONObject(output);
                Log.e(TAG, "Status from server = " + jsonObject.toString());
                String strStatus = jsonObject.getString("status");
                int statusCode=jsonObject.getInt("statuscode");
                if (jsonObject.length() > 0) {
                    if (statusCode == 200) {
                        // Seeds defaults for the new device: owner PRIMARY, crowd and range alerts
                        // off, alarm time 3 and sensitive mode off. All keys are prefixed by the
                        // raw MAC, and CURRENT_DEVICE_ADDRESS points to it.
                        editor.putString(deviceAddress + "DEVICE_OWNER", "PRIMARY").apply();
                        editor.putBoolean(deviceAddress + "CROWD_NOTI_ALERT", false).apply();
                        editor.putString("CURRENT_DEVICE_ADDRESS", deviceAddress).apply();
                        editor.putInt(deviceAddress + "ALARM_TIME", 3).apply();
                        editor.putBoolean(deviceAddress + "PHONE_OUT_RANGE_ALERT", false).apply();
                        editor.putBoolean(deviceAddress + "PHONE_IN_RANGE_ALERT", false).apply();
                        editor.putBoolean(deviceAddress + "SENSITIVE_MODE", false).apply();
                        Intent intent = new Intent(this, CentralPageActivity.class);
                        //putting the extra device name to display in the central screen
                        intent.putExtra(BluetoothDevice.EXTRA_NAME, userDeviceName);
                        intent.putExtra("DEVICE_FROM_NAME_ACTIVITY", deviceAddress);
                        intent.putExtra("FROM_NAME_ACTIVITY","FROM_NAME_ACTIVITY");
                        startActivity(intent);
                        // finishAffinity clears the setup screens so back from the central page
                        // does not return here.
                        finishAffinity();

                    }

                    }
            }catch(JSONException e) {
                e.printStackTrace();
                showDialogForUnsuccess();
            }
        }else{
            Toast.makeText(this,R.string.txt_please_check_internet_connection,Toast.LENGTH_SHORT).show();
        }
    }
}
