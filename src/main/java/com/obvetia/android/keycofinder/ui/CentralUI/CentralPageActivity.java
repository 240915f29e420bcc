/*
 * Runs the main device screen: it lists the devices stored in the local database, keeps them in
 * step with the bound ProximityService and a remote server, and hosts the navigation drawer with
 * settings, links and sign-out. onCreate reads how the screen was opened and builds the drawer and
 * list, onStart registers two receivers and refreshes, and onServiceBinded then connects or
 * renames devices depending on the caller and drops managed devices the database no longer holds.
 * Server calls go through SendRequestTask, whose replies arrive in asyncResponsePost and
 * asyncResponsePut, where PUT replies are told apart by the shared serverRequestType field.
 * deviceListfromDB is the single list that the adapter, the database reload, the JSON request and
 * sign-out all work on.
 */
package com.obvetia.android.keycofinder.ui.CentralUI;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.login.KakaoLogin;
import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.service.BackgroundLocationService2;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.HelpAndFeedbackActivity;
import com.obvetia.android.keycofinder.ui.ObvetiaDeviceList;
import com.obvetia.android.keycofinder.ui.wifi.WifiZonesActivity;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralPageActivity extends BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> implements NavigationView.OnNavigationItemSelectedListener, SendRequestTask.OnAsyncRequestComplete {
    /**
     * Application object, used here only to reach the shared DBHelper.
     */
    private KeycoApplication KeycoApp;
    private final static String TAG = CentralPageActivity.class.getSimpleName();
    private View headerLeftNav;
    private NavigationView leftNavigationView;
    private TextView headerTxtconnDevNum;
    private ListView listView;
    private AlertDialog alertDialog;
    private MenuItem mSilentMode;
    private SwitchCompat mSwitchSilentMode, mSwitchForegroundMode;
    /**
     * Rows shown by the list. The same object is passed to the adapter in onCreate and is only
     * cleared and refilled afterwards, never reassigned, so notifyDataSetChanged always refers to
     * the list the adapter was given.
     */
    ArrayList<DeviceInfoModel> deviceListfromDB = new ArrayList<>();
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor sharedPrefEditor;
    private DBHelper dbhelper;
    /**
     * parentActivity holds the value of the launch extra, not the extra's key. It gates the
     * connect logic in onServiceBinded and the location forwarding in the receiver. Both are set
     * to null after a successful connection-state PUT, which ends the flow started from the naming
     * screen.
     */
    private String parentActivity, deviceFromNameActivity;
    private BluetoothAdapter mBtAdapter = null;
    private CentralPageAdapter centralPageAdapter;
    /**
     * Binder from the base class. It stays null until onServiceBinded runs, so every use outside
     * that method checks it or relies on it having run.
     */
    private ProximityService.ProximityBinder mService;
    /**
     * Tells which PUT is in flight, so asyncResponsePut can interpret the reply. It is 0 when
     * idle, and each PUT sender sets it right after starting its task.
     */
    private int serverRequestType = 0;
    /**
     * The two values of serverRequestType. They chain: a successful location PUT can trigger a
     * connection-state PUT.
     */
    public static final int LOCATION_PUT_REQUEST = 1, CONNECTSTATE_PUT_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The DB helper and preferences are fetched before any view work, because the list load
        // and the header below read them.
        super.onCreate(savedInstanceState);
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sharedPrefEditor = sharedPref.edit();
        mBtAdapter = PermissionUtility.getBluetoothAdapter(CentralPageActivity.this);
        setContentView(R.layout.activity_central_page);
        // Only one launch case applies. The notification extra takes priority, and the last branch
        // reads FROM_LOGIN_ACTIVITY, which yields null if that key is absent, leaving
        // onServiceBinded with nothing to do.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("FOREGROUND_SERVICE_NOTY")) {
                Log.e(TAG,"Foreground service notification");
                DrawerLayout drawerCenter = findViewById(R.id.central_page_drawer_layout);
                // Opened from the foreground-service notification, the screen starts with the
                // drawer showing, where the foreground switch lives.
                drawerCenter.openDrawer(Gravity.START);
            }else if (bundle.containsKey("FROM_NAME_ACTIVITY")) {
                // onServiceBinded compares this value with the literal "FROM_NAME_ACTIVITY", so
                // the caller must put that exact text as the value for anything to happen.
                parentActivity = bundle.getString("FROM_NAME_ACTIVITY");
                deviceFromNameActivity = bundle.getString("DEVICE_FROM_NAME_ACTIVITY");
            } else {
                parentActivity = bundle.getString("FROM_LOGIN_ACTIVITY");
            }
        }
        // The order matters: the toolbar must be set up before the views are bound, and
        // bindViewById must run before onClickListener and displayNavigationHeader, which use the
        // views and switches it finds.
        setLeftNavigationDrawerWithActionBar();
        bindViewById();
        onClickListener();
        getDeviceListFromDB();
        Log.e(TAG, "Total device in list= " + deviceListfromDB.size());
        centralPageAdapter = new CentralPageAdapter(this, deviceListfromDB);
        listView.setAdapter(centralPageAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CentralPageActivity.this, DeviceMapActivity.class);
                // position indexes deviceListfromDB directly, so the list and the adapter rows
                // must stay in the same order. The MAC address is passed under the extra key
                // "FROM_CENTRAL_PAGE".
                intent.putExtra("FROM_CENTRAL_PAGE", deviceListfromDB.get(position).getDeviceMacAddress());
                startActivity(intent);
            }
        });

        displayNavigationHeader();
        // Called for its side effect of checking or requesting location permission. Its result is
        // ignored here and checked again in onServiceBinded.
        PermissionUtility.checkLocationPermission(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart()");

        // This only asks the user to turn Bluetooth on and does not wait. Connection attempts
        // later in onServiceBinded also test isEnabled themselves.
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableIntent);
        }

        IntentFilter filter = new IntentFilter("com.obvetia.android.keycofinder.ACTION_LOCATION_UPDATE_DEVICE_MAP");
        // Each registerReceiver in onStart is matched by an unregisterReceiver in onStop, so both
        // receivers only run while the screen is started.
        registerReceiver(mLocationBroadcastReceiver, filter);

        IntentFilter filterInternet = new IntentFilter();
        filterInternet.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mInternetBroadcastReceiver, filterInternet);

        // This refreshes every time the screen returns to the foreground. It reloads the database
        // rows, asks the server for active users and resyncs the drawer switches.
        updateListUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // These must stay paired with the registrations in onStart; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(mLocationBroadcastReceiver);
        unregisterReceiver(mInternetBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.central_page_drawer_layout);
        // Back first closes an open drawer, and only when it is closed shows the quit confirmation
        // dialog.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Utils.keycoCustomDialog(CentralPageActivity.this, getString(R.string.txt_quit_msg));
        }
    }

    private void onClickListener() {
        leftNavigationView.setNavigationItemSelectedListener(this);
        mSwitchSilentMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the value is stored by the time any other reader
                // checks SILENT_MODE.
                sharedPrefEditor.putBoolean("SILENT_MODE", isChecked).commit();

            }
        });

        mSwitchForegroundMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(TAG, "Foreground service: " + isChecked);
                // This is committed before the service start below, so the new FOREGROUND_MODE
                // value is already stored when ProximityService starts. The service is started
                // whether the switch turned on or off.
                sharedPrefEditor.putBoolean("FOREGROUND_MODE", isChecked).commit();
                // Android 8.0 (O) and later require startForegroundService to start a service from
                // the app in the background; older versions use startService.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(new Intent(CentralPageActivity.this, ProximityService.class));
                }else{
                    startService(new Intent(CentralPageActivity.this, ProximityService.class));
                }
            }
        });

    }

    private void bindViewById() {
        leftNavigationView = findViewById(R.id.nav_view);
        // The drawer's first header view holds the connected-count text, the user name and the
        // version label.
        headerLeftNav = leftNavigationView.getHeaderView(0);
        headerTxtconnDevNum = headerLeftNav.findViewById(R.id.txt_numberofdevice_connected_id);
        final Menu menu = leftNavigationView.getMenu();
        mSilentMode = menu.findItem(R.id.nav_silentmode);
        // The switches live in the action views of their menu items, so they must be found through
        // the item, not through the activity layout.
        mSwitchSilentMode = (SwitchCompat) mSilentMode.getActionView().findViewById(R.id.drawer_switch);
        MenuItem nav_foregroundmode = menu.findItem(R.id.nav_foregroundmode);
        mSwitchForegroundMode = (SwitchCompat) nav_foregroundmode.getActionView().findViewById(R.id.foregroundmode_drawer_switch);
        listView = findViewById(R.id.listview_activity_main_page_id);

        TextView txtVersion = headerLeftNav.findViewById(R.id.txt_version_id);
        String versionName = "1.4.35";
        // The version label combines a localized prefix with the fixed string above, for example
        // "<prefix>: 1.4.35".
        txtVersion.setText(getString(R.string.txt_app_version)+": "+versionName);
    }

    private void getDeviceListFromDB() {
        // Clearing first keeps the list object the adapter holds. Rows follow the iteration order
        // of the map returned by DBHelper, which a LinkedHashMap keeps as insertion order.
        deviceListfromDB.clear();
        LinkedHashMap<String, DeviceInfoModel> mDeviceList = new LinkedHashMap<>();
        mDeviceList = dbhelper.getDeviceListFromDB();
        for (String key : mDeviceList.keySet()) {
            deviceListfromDB.add(mDeviceList.get(key));
        }
    }

    /**
     * This reloads the rows, repaints, starts the shared-user POST when online, and resyncs the
     * header and switches from preferences.
     */
    private void updateListUI() {
        getDeviceListFromDB();
        centralPageAdapter.notifyDataSetChanged();
        if (PermissionUtility.checkInternetConnection(this)) {
            // The reply arrives in asyncResponsePost, which may set device statuses to 3 and
            // repaint again.
            requestShareUserList();
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
        // The raw template resource is set back first, so the format call below always works on a
        // fresh placeholder. For example, with 2 rows the placeholder is filled with 2.
        headerTxtconnDevNum.setText(getString(R.string.txt_you_have_num_device_connected));
        headerTxtconnDevNum.setText(String.format(headerTxtconnDevNum.getText().toString(), deviceListfromDB.size()));
        // The defaults are: silent mode off and foreground mode on. The listeners were attached in
        // onCreate, so a setChecked that changes a switch state runs them. The foreground one then
        // writes the preference again and starts ProximityService.
        mSwitchSilentMode.setChecked(sharedPref.getBoolean("SILENT_MODE", false));
        mSwitchForegroundMode.setChecked(sharedPref.getBoolean("FOREGROUND_MODE",true));
    }

    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {
        Log.e(TAG, "onServiceBinded");
        this.mService = binder;
        if (this.mService != null) {
            // Without a recorded caller, only the cleanup after this block runs.
            if (parentActivity != null) {
                if (parentActivity.equals("FROM_NAME_ACTIVITY")) {
                    if (PermissionUtility.checkLocationPermission(this)) {
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            // Location tracking starts only when permission is granted. The device
                            // connect below goes ahead either way.
                            startForegroundService(new Intent(this, BackgroundLocationService2.class));
                        }else{
                            startService(new Intent(this, BackgroundLocationService2.class));
                        }
                    }
                    // deviceFromNameActivity is the MAC address from the naming screen. A status
                    // of 1 is stored when the device is already connected; otherwise 0 is stored
                    // and a connection is requested.
                    BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceFromNameActivity);
                    if (this.mService.isConnected(device)) {
                        dbhelper.updateConnectStatus(device.getAddress(), 1);
                    } else {
                        dbhelper.updateConnectStatus(device.getAddress(), 0);
                        this.mService.connect(device);
                    }
                    this.mService.renamePairedDevice(device);

                } else if (parentActivity.equals("FROM_LOGIN_ACTIVITY")) {
                    // In the first pass every stored device is renamed, whether or not it is
                    // connected.
                    for (int i = 0; i < deviceListfromDB.size(); i++) {
                        BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceListfromDB.get(i).getDeviceMacAddress());
                        this.mService.renamePairedDevice(device);
                    }
                    // In the second pass, break stops after the first device that is neither
                    // connected nor blocked by Bluetooth being off, so each bind starts at most
                    // one new connection. For example, with rows A (connected), B and C, only B is
                    // connected here.
                    for (int i = 0; i < deviceListfromDB.size(); i++) {
                        BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceListfromDB.get(i).getDeviceMacAddress());
                        if (!this.mService.isConnected(device) && mBtAdapter.isEnabled()) {
                            Log.e(TAG, "device connecting start from centralpageadapter...blemanager" + device);
                            this.mService.connect(device);
                            break;
                        } else {
                            Log.e(TAG, device.getAddress()+" already running in blemanager");
                        }
                    }
                }
            }
            // This runs for every bind with a non-null binder, whatever the caller. It drops
            // service-managed devices missing from the database and silences any media alarm.
            removeUnwantedDevices();
            this.mService.stopAllMediaAlarm();
        }
        // This runs even when the binder is null, so the list still reloads from the database.
        updateListUI();
    }

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        // Tells the base class which service to bind. The bound binder arrives in onServiceBinded.
        return ProximityService.class;
    }

    @Override
    protected void onServiceUnbinded() {
        Log.e(TAG, "onServiceUnbinded");
    }

    @Override    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override    protected UUID getFilterUUID() {
        // Returning null passes no UUID filter to the base class.
        return null;
    }


    @Override    public void onDeviceConnecting(BluetoothDevice device) {
        Log.e(TAG, "onDeviceConnecting");
        // The adapter rebuilds its rows when notified. None of these connection callbacks change
        // deviceListfromDB or the database here.
        centralPageAdapter.notifyDataSetChanged();
    }

    @Override    public void onDeviceConnected(BluetoothDevice device) {
        Log.e(TAG, "onDeviceConnected");
        centralPageAdapter.notifyDataSetChanged();
    }

    @Override    public void onDeviceDisconnected(BluetoothDevice device) {
        Log.e(TAG, "onDeviceDisconnected");
        centralPageAdapter.notifyDataSetChanged();
    }

    @Override    public void onLinklossOccur(BluetoothDevice device) {
        Log.e(TAG, "linkloss is called");
        centralPageAdapter.notifyDataSetChanged();
    }

    @Override    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        Log.e(TAG, "onBatteryValueReceived : " + value);
        // The key is the MAC address followed by BATTERY_LEVEL, for example
        // "00:11:22:33:44:55BATTERY_LEVEL". DeleteAllSharedPreferences removes the same key on
        // sign-out.
        sharedPrefEditor.putInt(device.getAddress() + "BATTERY_LEVEL", value).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The options item and the toolbar image both open the same device list screen.
        if (id == R.id.item_addnewdevice_id) {
            Intent intent = new Intent(CentralPageActivity.this, ObvetiaDeviceList.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLeftNavigationDrawerWithActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_central_page);
        ImageView addDeviceImg = toolbar.findViewById(R.id.share_device_id_central_page);
        addDeviceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CentralPageActivity.this, ObvetiaDeviceList.class);
                startActivity(intent);
            }
        });
        setSupportActionBar(toolbar);
        // An empty title keeps the toolbar showing only its custom views.
        setTitle("");
        final DrawerLayout drawer = findViewById(R.id.central_page_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // With the default indicator turned off, toolbar navigation clicks go to the listener set
        // below, which opens the drawer, and the custom icon replaces the hamburger.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.top_left_btn);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });
        drawer.setDrawerListener(toggle);
        // This syncs the indicator with the drawer's current open or closed state.
        toggle.syncState();
    }

    private void displayNavigationHeader() {
        TextView txtUserName = headerLeftNav.findViewById(R.id.txt_username_id);
        String type, userEmail;
        type = sharedPref.getString("PROVIDER", "");
        userEmail = sharedPref.getString("CURRENT_USER_EMAIL", "");
        // PROVIDER picks the icon shown next to the email. An empty or unmatched value leaves the
        // name view as the layout defines it.
        switch (type) {
            case "GOOGLE":
                txtUserName.setText(userEmail);
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.gg_ap), null, null, null);
                break;
            case "FACEBOOK":
                txtUserName.setText(userEmail);
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fb_ap), null, null, null);
                break;
            case "KAKAO":
                txtUserName.setText(userEmail);
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kk_ap), null, null, null);
                break;
            case "LOCAL":
                txtUserName.setText(userEmail);
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.us_ap), null, null, null);
                break;
        }
        // This formats the header text the view holds when called. updateListUI resets it to the
        // template before formatting again.
        headerTxtconnDevNum.setText(String.format(headerTxtconnDevNum.getText().toString(), deviceListfromDB.size()));
    }

    @Override    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Items that only show a message, or that open the sign-out dialog, set close to false so
        // the drawer stays open behind them.
        boolean close = true;
        int id = item.getItemId();
        if (id == R.id.nav_add_new_keycofinder) {
            Intent intent = new Intent(this, ObvetiaDeviceList.class);
            startActivity(intent);
        } else if (id == R.id.wifi_safe) {
            Intent intent = new Intent(CentralPageActivity.this, WifiZonesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_silentmode) {
            Utils.showOKAlertMsg("", getString(R.string.txt_all_notifications_except_message_are_disabled), this);
            close = false;
        } else if (id == R.id.nav_foregroundmode) {
            Utils.showOKAlertMsg("", getString(R.string.txt_application_is_running_in_the_foreground_so_prevent_to_be_killed_by_os), this);
            close = false;
        }else if (id == R.id.nav_manual) {
            clickWebLink(getString(R.string.txt_url_manual_device));
        } else if (id == R.id.nav_faq) {
            clickWebLink(getString(R.string.txt_url_faq_device));
        } else if (id == R.id.nav_agreement) {
            clickWebLink(getString(R.string.txt_url_agreement_device));
        } else if (id == R.id.nav_feedback) {
            Intent intent = new Intent(CentralPageActivity.this, HelpAndFeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_signout) {
            close = false;
            signoutPopUp();
        }
        if (close) {
            DrawerLayout drawer = findViewById(R.id.central_page_drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        // Returning true marks the item as handled and selected.
        return true;
    }

    /**
     * The View parameter lets this be bound as a layout onClick handler.
     */
    public void actionSignout(View view) {
        signoutPopUp();
    }

    private void signoutPopUp() {
        // The dialog is built and shown by Utils. Only its yes button is wired here.
        final Dialog dialog = Utils.keycoCustomDialog(CentralPageActivity.this, getString(R.string.allow_signout));
        Button btnyes = dialog.findViewById(R.id.btn_alert_yes);
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, sign-out stops here: the dialog stays, and the stored
                // login and devices are kept.
                if (PermissionUtility.checkInternetConnection(CentralPageActivity.this)) {
                    FirebaseAuth.getInstance().signOut();
                    LoginManager.getInstance().logOut();
                    // This runs while mService may still be bound, so the devices are disconnected
                    // through the service before the screen finishes.
                    deleteAllDeviceDB();
                    Toast.makeText(CentralPageActivity.this, R.string.success_signout, Toast.LENGTH_LONG).show();
                    KakaoLogin.signOut(CentralPageActivity.this);
                } else {
                    Toast.makeText(CentralPageActivity.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Removing these keys clears the stored login. SNSLoginActivity receives
                // FROM_SIGNOUT=true.
                sharedPrefEditor.remove("IS_SIGN_IN").apply();
                sharedPrefEditor.remove("PROVIDER").apply();
                sharedPrefEditor.remove("CURRENT_USER_EMAIL").apply();

                Intent mainAct = new Intent(getApplicationContext(), SNSLoginActivity.class);
                // CLEAR_TASK together with NEW-task-style clearing removes this screen from the
                // back stack, and finish() ends it directly as well.
                mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainAct.putExtra("FROM_SIGNOUT", true);
                startActivity(mainAct);
                finish();
                dialog.dismiss();
            }
        });
    }

    private void removeUnwantedDevices() {
        List<BluetoothDevice> connectedDevs = mService.getManagedDevices();
        // Loops over a copy, so the loop does not depend on the service's list staying the same
        // while devices are disconnected and closed.
        List<BluetoothDevice> removeConDev = new ArrayList<>(connectedDevs);
        for (int i = 0; i < removeConDev.size(); i++) {
            BluetoothDevice device = removeConDev.get(i);
            // Keeps a managed device only when its MAC address is still in the database, for
            // example one removed on another screen gets disconnected here.
            if (null != device && !dbhelper.checkIfMacExists(device.getAddress())) {
                if (null != mService) {
                    mService.disconnect(device);
                    mService.closeServer(device);
                }
            }
        }
    }

    private void deleteAllDeviceDB() {
        // The count is taken once. The list is not changed inside the loop and is cleared after
        // it.
        int total_devices = deviceListfromDB.size();
        Log.e(TAG, "total_devices= " + total_devices);
        for (int i = 0; i < total_devices; i++) {
            BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceListfromDB.get(i).getDeviceMacAddress());
            String address = device.getAddress();
            // Service-side cleanup is skipped when no binder is bound, but the preferences and
            // database rows are still removed.
            if (null != mService) {
                mService.stopLinkLossAlarm(device);
                mService.disconnect(device);
                mService.closeServer(device);
            }
            DeleteAllSharedPreferences(address);
            dbhelper.removeDevice(address);
        }
        // cancelAll removes every notification this app has posted, not only the device ones.
        cancelNotificationAll();
        deviceListfromDB.clear();
        // The list is emptied and repainted so the screen shows no devices before it finishes.
        centralPageAdapter.notifyDataSetChanged();
    }

    private void DeleteAllSharedPreferences(String address) {
        // Per-device keys are the MAC address followed by a suffix, matching how they are written,
        // for example address + "BATTERY_LEVEL".
        sharedPrefEditor.remove(address + "ICON_TYPE_COLOR").apply();
        sharedPrefEditor.remove(address + "ICON_TYPE_COLOR_BASE64").apply();
        sharedPrefEditor.remove(address + "CAMERA_URI").apply();
        sharedPrefEditor.remove(address + "PHONE_ALERT").apply();
        sharedPrefEditor.remove(address + "BATTERY_LEVEL").apply();
        sharedPrefEditor.remove(address + "KEYCO_ALERT").apply();
        sharedPrefEditor.remove(address + "PHONE_OUT_RANGE_ALERT").apply();
        sharedPrefEditor.remove(address + "PHONE_IN_RANGE_ALERT").apply();
        sharedPrefEditor.remove(address + "LAST_SEEN_TIME").apply();
        sharedPrefEditor.remove(address + "ALARM_TIME").apply();
        sharedPrefEditor.remove(address + "ALARM_TITLE").apply();
        sharedPrefEditor.remove(address + "ALARM_SOUND").apply();
        sharedPrefEditor.remove(address + "FIRMWARE_VERSION").apply();
        sharedPrefEditor.remove(address + "IS_CAMERA_OPEN").apply();
        sharedPrefEditor.remove(address + "DEVICE_ALARM_TIME").apply();
        sharedPrefEditor.remove(address + "DEVICE_ALARM_SOUND").apply();
        sharedPrefEditor.remove(address + "CROWD_NOTI_ALERT").apply();
        sharedPrefEditor.remove(address + "OUTRANGE_TXT_CHKBOX").apply();
        sharedPrefEditor.remove(address + "OUTRANGE_SOUND_CHKBOX").apply();
        sharedPrefEditor.remove(address + "OUTRANGE_VIBRATION_CHKBOX").apply();
        sharedPrefEditor.remove(address + "INTORANGE_TXT_CHKBOX").apply();
        sharedPrefEditor.remove(address + "INTORANGE_SOUND_CHKBOX").apply();
        sharedPrefEditor.remove(address + "INTORANGE_VIBRATION_CHKBOX").apply();
        sharedPrefEditor.remove(address + "TX_POWER_CHANGED").apply();
        sharedPrefEditor.remove(address + "DEVICE_OWNER").apply();
        sharedPrefEditor.remove(address + "NOTI_ID").apply();
        sharedPrefEditor.remove(address + "FINDER_NOTI_ID").apply();
        sharedPrefEditor.remove(address + "LOST_NOTI_ID").apply();
        sharedPrefEditor.remove(address + "SENSITIVE_MODE").apply();
        sharedPrefEditor.remove(address + "PHONE_FINDER_ON").apply();
        // CURRENT_DEVICE_ADDRESS has no prefix, so it is removed once per device call, with the
        // same result.
        sharedPrefEditor.remove("CURRENT_DEVICE_ADDRESS").apply();
    }

    private void cancelNotificationAll() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void clickWebLink(String webURL) {
        // The browser is opened only when online; otherwise a toast is shown instead.
        if (PermissionUtility.checkInternetConnection(this)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }

    }

    private final BroadcastReceiver mLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override            public void onReceive(Context context, Intent intent) {
            // The location comes from the ProximityService.LOCATION_CHANGE extra. A broadcast
            // without it is ignored.
            Location location = intent.getParcelableExtra(ProximityService.LOCATION_CHANGE);
            if (location != null) {
                Log.e(TAG, "Activity Location received " + location.getLatitude() + " " + location.getLongitude());
                Log.e(TAG, "parentActivity " + parentActivity);
                // Forwarding happens only while the naming-screen flow is active. It stores the
                // location locally first, then PUTs it, and the reply is handled as
                // LOCATION_PUT_REQUEST.
                if (parentActivity!=null && parentActivity.equals("FROM_NAME_ACTIVITY")) {
                    dbhelper.updateLocation(deviceFromNameActivity, location.getLatitude(), location.getLongitude());
                    entryPointLocationUpdateToServer(deviceFromNameActivity, location.getLatitude(), location.getLongitude());
                }
            }
        }
    };

    private void requestShareUserList() {
        Log.e(TAG, "requestShareUserList");
        String url = DefaultConstants.USER_ACTIVE_INFO_URL_POST;
        SendRequestTask tasks = new SendRequestTask(this, getString(R.string.retrieve_device_info), false);
        // The body is built from the current rows, so the caller reloads them first.
        tasks.setJSONObject(getActiveUserlistAddressToJSON());
        tasks.setRequestType("POST");
        tasks.execute(url, "");
    }

    /**
     * This builds {"deveui": [...]} with one converted identifier per stored MAC address, in list
     * order. An empty list gives an empty array. If an exception occurs, the object is returned as
     * far as it was built.
     */
    private JSONObject getActiveUserlistAddressToJSON() {
        JSONObject reqJson = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < deviceListfromDB.size(); i++) {
                String devEui = deviceListfromDB.get(i).getDeviceMacAddress();
                array.put(Utils.createDeviceui(devEui));
            }
            reqJson.put("deveui", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reqJson;
    }

    private void updateConnectionStateServer(BluetoothDevice device, int connectionState) {
        String url = DefaultConstants.DEVICE_UPDATE_CONNECTION_STATE;
        String deveui = Utils.createDeviceui(device.getAddress());
        // The values are added as query parameters to the base URL, for example
        // userkey=...&deveui=...&connection_state=1.
        url = url + "userkey=" + sharedPref.getString("USER_KEY", null) + "&deveui=" + deveui + "&connection_state=" + connectionState;
        // the user key stays out of the log
        Log.e(TAG, "updateConnectionState = deveui=" + deveui + "&connection_state=" + connectionState);
        SendRequestTask tasks = new SendRequestTask(this, getString(R.string.txt_saving_setting_changes), false);
        tasks.setRequestType("PUT");
        tasks.execute(url, "");
        // This marks the reply as a connection-state response, whose success in asyncResponsePut
        // ends the naming-screen flow.
        serverRequestType = CONNECTSTATE_PUT_REQUEST;
    }

    private void entryPointLocationUpdateToServer(String deviceMac, double lat, double lng) {
        String deveui = Utils.createDeviceui(deviceMac);
        // The local time is formatted with a space between date and time. That single space is
        // replaced with %20 below so it can go in the URL.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String url = DefaultConstants.USER_LOCATION_UPDATE_URL + "deveui=" + deveui + "&latitude=" + lat + "&longitude=" + lng + "&linkloss_time=" + timeStamp.replace(" ", "%20");
        // Unlike the other requests, this task is built with true as its third argument and a
        // fixed text label.
        SendRequestTask tasks = new SendRequestTask(this, "Updating Location ...", true);
        tasks.setRequestType("PUT");
        tasks.execute(url, "");
        serverRequestType = LOCATION_PUT_REQUEST;
    }

    @Override
    public void asyncResponseGet(String result) {

    }

    @Override
    public void asyncResponsePost(String result) {
        if (result != null) {
            try {
                JSONObject jResult = new JSONObject(result);
                Log.e(TAG, "shared user list = " + jResult.toString());
                jResult.getString("status");
                // getString and getInt throw JSONException when a key is missing, which skips the
                // whole update via the catch below.
                int msgCode = jResult.getInt("statuscode");
                if (jResult.length() > 0) {
                    if (msgCode == 200) {
                        String userKey = sharedPref.getString("USER_KEY", null);
                        JSONArray jArray = jResult.getJSONArray("activeuserdevicelist");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonObject = jArray.getJSONObject(i);
                            String device_eui = Utils.convertToMacAddressFormat(jsonObject.getString("device_eui"));
                            String active_user = jsonObject.getString("active_user");
                            // if device is not belong to user and device is not connected
                            if(!active_user.equals(userKey) &&  !active_user.equals("null")){
                                if(dbhelper.getConnectionStatus(device_eui) != 1){
                                    dbhelper.updateConnectStatus(device_eui, 3);
                                    Log.e(TAG, "updateConnectStatus to 3 for "+device_eui);
                                }
                            }
                        }
                        centralPageAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void asyncResponsePut(String result) {
        if (result != null) {
            try {
                JSONObject jResult = new JSONObject(result);
                if (jResult.length() > 0) {
                    String msg = jResult.getString("status");
                    int msgCode = jResult.getInt("statuscode");

                    // The reply is matched to the last PUT sent. With the field at 0, the reply is
                    // parsed but otherwise ignored.
                    if (serverRequestType == LOCATION_PUT_REQUEST) {
                        if (msgCode == 200) {
                            serverRequestType = 0;
                            Log.e(TAG, "Location data asyncResponsePut: " + msg);
                            // Only when the device is still connected is the connection state 1
                            // reported, which starts the second PUT in the chain.
                            BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceFromNameActivity);
                            if (null != device && null != mService && mService.isConnected(device)) {
                                updateConnectionStateServer(device, 1);
                            }
                        } else {
                            Log.e(TAG, "asyncResponsePut: " + msg);
                        }
                    }
                    else if(serverRequestType == CONNECTSTATE_PUT_REQUEST){
                        if (msgCode == 200) {
                            serverRequestType = 0;
                            // Clearing these ends the naming-screen flow, so later location
                            // broadcasts are no longer forwarded.
                            deviceFromNameActivity = null;
                            parentActivity = null;
                            Log.e(TAG, "updateConnectionState asyncResponsePut: " + msg);
                        } else {
                            Log.e(TAG, "asyncResponsePut: " + msg);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void asyncResponseDelete(String result) {

    }

    private final BroadcastReceiver mInternetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On each connectivity change the dialog is shown when offline and dismissed when back
            // online.
            if (!PermissionUtility.checkInternetConnection(CentralPageActivity.this)) {
                // One no-internet dialog at a time: the one showing is the one dismissed on reconnect.
                if (alertDialog == null || !alertDialog.isShowing())
                    noInternetAlertDialog();
            } else {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }
    };

    void noInternetAlertDialog()
    {
        // The dialog is kept in the field so the connectivity receiver can check whether it is
        // showing and dismiss it.
        alertDialog = new AlertDialog.Builder(CentralPageActivity.this)
                // set icon
                .setIcon(R.drawable.no_wifi_icon)
                // set title
                .setTitle(R.string.txt_no_internet_available)
                .setMessage(R.string.txt_no_internet_description)
                // set positive button
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only closes the dialog. A later connectivity change while still
                        // offline shows it again.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
