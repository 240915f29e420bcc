/*
 * Shows a two-row list of Keyco device types to pair, with each row checked for an internet
 * connection before it opens its pairing screen. A navigation drawer sits beside the list; its
 * header shows the stored paired-device count and the signed-in email, and its items open web
 * pages or other screens, explain a setting, or start sign-out. Settings live in the default
 * shared preferences: two drawer switches write SILENT_MODE and FOREGROUND_MODE, and the
 * foreground switch also starts ProximityService. onCreate builds the list, the drawer and the
 * toolbar, then asks a locale-dependent question or requests fine location permission, whose
 * answer arrives in onRequestPermissionsResult. The deviceCount read during toolbar setup decides
 * both the toolbar button and what Back does.
 */
package com.obvetia.android.keycofinder.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.adapters.MyAdapterList;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.login.KakaoLogin;
import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.card.PairKeycoCard;
import com.obvetia.android.keycofinder.ui.mini.PairKeycoMini;
import com.obvetia.android.keycofinder.ui.wifi.WifiZonesActivity;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.Locale;
import java.util.UUID;

/**
 * This activity lists the Keyco device types that can be paired and hosts the navigation drawer with the app settings (silent mode, foreground mode, sign out).
 */
public class ObvetiaDeviceList extends BleMulticonnectProfileServiceReadyActivity implements NavigationView.OnNavigationItemSelectedListener{

    private static final String TAG = "ObvetiaDeviceList";
    private static final int REQUEST_SELECT_DEVICE = 1;
    private NavigationView leftNavigationView;
    private View headerLeftNav;
    private TextView headerTxtconnDevNum;
    private DBHelper dbhelper;
    /**
     * Paired-device count, set only in setLeftNavigationDrawerWithActionBar during onCreate; the
     * toolbar click and onBackPressed both branch on this stored value rather than reading the
     * database again.
     */
    private int deviceCount;
    /**
     * Kept in a field so that a still-showing earlier dialog can be dismissed before a new one
     * replaces it, and so that the button listeners can close it.
     */
    Dialog TxPowerAlert;
    /**
     * Request code sent with the fine location request and matched in onRequestPermissionsResult;
     * results for any other code are ignored there.
     */
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 3;
    private KeycoApplication KeycoApp;
    /**
     * Parallel to imageId: index i of the names is shown with index i of the images by the list
     * adapter.
     */
    String[] deviceTypeNames;
    private SwitchCompat mSwitchSilentMode, mSwitchForegroundMode;
    Integer[] imageId;
    ListView mListView;
    SharedPreferences sharedPref;
    /**
     * One editor, made in onCreate, is shared by both switch listeners and the locale dialog's Yes
     * button.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_nav_layout);
        // The same default preferences file that WelcomeActivity reads IS_SIGN_IN from and that
        // sign-out clears.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        // Must run before the adapter is built below, because the adapter takes the two arrays
        // this fills.
        initializeDeviceTypeItems();
        Bundle extras = getIntent().getExtras();
        // Only the presence of the FOREGROUND_SERVICE_NOTY key is checked, not its value; the
        // drawer is opened here before the rest of the screen is set up.
        if ((extras != null) && (extras.containsKey("FOREGROUND_SERVICE_NOTY"))) {
            Log.e(TAG, "Foreground service notification");
            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_solumdevicelist);
            drawer.openDrawer(GravityCompat.START);
        }
        leftNavigationView = (NavigationView) findViewById(R.id.nav_view_solumdevicelist);
        leftNavigationView.setNavigationItemSelectedListener(this);
        Menu menu = leftNavigationView.getMenu();
        MenuItem nav_addnew = menu.findItem(R.id.nav_add_new_keycofinder);
        nav_addnew.setVisible(false);
        MyAdapterList adapter = new MyAdapterList(this, deviceTypeNames, imageId);
        mListView = (ListView) findViewById(R.id.list_tracker);
        mListView.setAdapter(adapter);
        // Each switch lives inside the action view of a drawer menu item, so it is found through
        // that item's action view rather than through the activity layout.
        mSwitchSilentMode = (SwitchCompat) menu.findItem(R.id.nav_silentmode).getActionView().findViewById(R.id.drawer_switch);
        // Both switches take their stored values before their listeners are attached further down,
        // so this initial setChecked neither writes preferences nor starts the service.
        mSwitchSilentMode.setChecked(sharedPref.getBoolean("SILENT_MODE", false));

        mSwitchForegroundMode = (SwitchCompat) menu.findItem(R.id.nav_foregroundmode).getActionView().findViewById(R.id.foregroundmode_drawer_switch);
        // Foreground mode counts as on when nothing is stored, while silent mode counts as off.
        mSwitchForegroundMode.setChecked(sharedPref.getBoolean("FOREGROUND_MODE", true));
        leftNavigationView = (NavigationView) findViewById(R.id.nav_view_solumdevicelist);
        headerLeftNav = leftNavigationView.getHeaderView(0);
        headerTxtconnDevNum = (TextView) headerLeftNav.findViewById(R.id.txt_numberofdevice_connected_id);
        // Must follow the header lookup above, because it formats headerTxtconnDevNum's current
        // text with the device count.
        setLeftNavigationDrawerWithActionBar();
        displayUserMail();

        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both pairing screens are reached only when online; offline, a dialog with a
                // single OK button explains that a Keyco cannot be registered.
                if (PermissionUtility.checkInternetConnection(ObvetiaDeviceList.this)) {
                    // The row id follows the order set in initializeDeviceTypeItems: 0 is the card
                    // entry, and any other row opens the mini pairing screen.
                    if (parent.getItemIdAtPosition(position) == 0) {
                        startActivity(new Intent(ObvetiaDeviceList.this, PairKeycoCard.class));
                    } else {
                        startActivity(new Intent(ObvetiaDeviceList.this, PairKeycoMini.class));
                    }
                } else {
                    new AlertDialog.Builder(ObvetiaDeviceList.this).setMessage(R.string.txt_cant_register_keyco)
                            .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        // Once IS_KOREA is stored as true, the question is skipped; since askUserforTXChange is
        // the only path to checkLocationPermission in onCreate, no location request is made on
        // that launch either.
        if (!sharedPref.getBoolean("IS_KOREA", false)) {
            askUserforTXChange();
        }

        mSwitchSilentMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("SILENT_MODE", isChecked).apply();
            }
        });

        mSwitchForegroundMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(TAG, "Foreground service: " + isChecked);
                // commit writes synchronously, so the new value is stored before the service start
                // below, unlike the apply used for silent mode.
                editor.putBoolean("FOREGROUND_MODE", isChecked).commit();
                // From Android O a start from the app must use startForegroundService; the service
                // is started whether the switch was turned on or off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ObvetiaDeviceList.this.startForegroundService(new Intent(ObvetiaDeviceList.this, ProximityService.class));
                } else {
                    ObvetiaDeviceList.this.startService(new Intent(ObvetiaDeviceList.this, ProximityService.class));
                }
            }
        });

        TextView mVersionView = (TextView) headerLeftNav.findViewById(R.id.txt_version_id);
        mVersionView.setText(getString(R.string.txt_app_version) + ": 1.4.35");
    }

    /**
     * Makes the toolbar the action bar, attaches a drawer toggle and stores the paired-device
     * count that later decides both the toolbar icon and the click behaviour.
     */
    private void setLeftNavigationDrawerWithActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_solumdevicelist);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_solumdevicelist);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // With the built-in drawer indicator off, the custom icon set below is shown and its
        // clicks go to the toolbar navigation listener instead of toggling the drawer.
        toggle.setDrawerIndicatorEnabled(false);
        deviceCount = DBHelper.getDeviceCountFromDB();
        // The header's current text is the format pattern, so it must hold one integer
        // placeholder; with deviceCount 2 and a pattern containing %d, that spot reads 2.
        headerTxtconnDevNum.setText(String.format(headerTxtconnDevNum.getText().toString(), deviceCount));
        // No paired devices: show the drawer button, otherwise a back button
        if ((deviceCount) < 1) {
            toggle.setHomeAsUpIndicator(R.drawable.top_left_btn);
        } else {
            toggle.setHomeAsUpIndicator(R.drawable.key_backbutton);
        }

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same test as the icon choice above, so the click matches the icon: 0
                // devices opens the drawer, while 1 or more goes through onBackPressed, which
                // opens CentralPageActivity.
                if ((deviceCount) < 1) {
                    drawer.openDrawer(Gravity.LEFT);
                } else {
                    ObvetiaDeviceList.this.onBackPressed();
                }
            }
        });

        drawer.setDrawerListener(toggle);
        // Applies the toggle's indicator state to the toolbar once the toggle is attached to the
        // drawer.
        toggle.syncState();
        setTitle("");
    }

    /**
     * Reports only whether the fine location permission is granted; whether location services are
     * switched on is not checked.
     */
    private boolean isLocationEnabled() {
        boolean isFineLocation;
        isFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Log.e(TAG, "isLocationEnabled " + isFineLocation);
        return isFineLocation;
    }

    private void checkLocationPermission() {
        // Runtime permission requests exist only from Android M; on older versions nothing is
        // asked, because the permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() { return ProximityService.class; }

    @Override
    protected void onServiceBinded(BleMulticonnectProfileService.LocalBinder binder) {
    }

    @Override
    protected void onServiceUnbinded() {
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected UUID getFilterUUID() { return null; }

    /**
     * Row 0 is the card and row 1 the mini; the names come from string resources, so this needs
     * the activity's resources and runs from onCreate.
     */
    private void initializeDeviceTypeItems() {
        deviceTypeNames = new String[]{getString(R.string.txt_keyco_card), getString(R.string.txt_keyco_mini)};
        imageId = new Integer[]{
                R.drawable.select_card,
                R.drawable.select_mini,
        };
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION:
                // Only one permission is requested under this code, so index 0 is its result; an
                // interrupted request hands back none and counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                } else {
                    // A denial is not re-requested; the user only sees a notice that some
                    // functions are limited.
                    Utils.keycoCustomDialogOk(this, getString(R.string.txt_functionality_limited_msg));
                }
                break;
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) { }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) { }

    /**
     * The dialog appears only when the default locale equals Locale.KOREA, meaning Korean language
     * with country KR; any other locale goes straight to the permission check. Each button, and
     * the non-Korean path, ends by requesting fine location if it is not granted. Only Yes stores
     * IS_KOREA, so after No the question is asked again on the next onCreate.
     */
    private void askUserforTXChange() {
        Locale current = Locale.getDefault();
        // Replaces any dialog from an earlier call that is still showing, so two copies are never
        // stacked.
        if (TxPowerAlert != null && TxPowerAlert.isShowing()) {
            TxPowerAlert.dismiss();
        }
        Log.e(TAG, "CurrentLang " + current);
        if (current.equals(Locale.KOREA)) {
            TxPowerAlert = Utils.keycoCustomDialog(this, getString(R.string.txt_ask_tx_power_change));

            // The yes and no buttons come from the custom dialog's own layout, so they are looked
            // up on the dialog rather than on the activity.
            Button yesBtn = (Button) TxPowerAlert.findViewById(R.id.btn_alert_yes);
            Button noBtn = (Button) TxPowerAlert.findViewById(R.id.btn_alert_no);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putBoolean("IS_KOREA", true).apply();
                    Toast.makeText(ObvetiaDeviceList.this, R.string.txt_saved, Toast.LENGTH_SHORT).show();
                    if (!isLocationEnabled()) {
                        checkLocationPermission();
                    }
                    TxPowerAlert.dismiss();
                }
            });
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TxPowerAlert.dismiss();
                    if (!isLocationEnabled()) {
                        checkLocationPermission();
                    }
                }
            });
        } else {
            Log.e(TAG, "No korean language");
            if (!isLocationEnabled()) {
                checkLocationPermission();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * super.onBackPressed is never called, so Back does not finish this activity directly. With
     * either drawer open, it closes the start drawer. Otherwise a user with paired devices is sent
     * to CentralPageActivity, and a user without any sees the quit dialog.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_solumdevicelist);
        if (drawer.isDrawerOpen(GravityCompat.START) || (drawer.isDrawerOpen(Gravity.RIGHT))) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (deviceCount > 0) {
                startActivity(new Intent(ObvetiaDeviceList.this, CentralPageActivity.class));
            } else {
                Utils.keycoCustomDialog(this, getString(R.string.txt_quit_msg));
            }
        }
    }

    /**
     * The two switch items only show an explanation and return early, which leaves the drawer
     * open. Every other item, including an unmatched id, falls through to close the drawer.
     * Returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Log.e(TAG, "onNavigationItemSelected");
        int id = item.getItemId();
        if (id == R.id.nav_agreement) {
            clickWebLink(getString(R.string.txt_url_agreement_device));
        } else if (id == R.id.nav_faq) {
            clickWebLink(getString(R.string.txt_url_faq_device));
        } else if (id == R.id.nav_manual) {
            clickWebLink(getString(R.string.txt_url_manual_device));
        } else if (id == R.id.wifi_safe) {
            startActivity(new Intent(this, WifiZonesActivity.class));
        } else if (id == R.id.nav_silentmode) {
            Utils.showOKAlertMsg("", getString(R.string.txt_all_notifications_except_message_are_disabled), this);
            return true;
        } else if (id == R.id.nav_foregroundmode){
            Utils.showOKAlertMsg("", getString(R.string.txt_application_is_running_in_the_foreground_so_prevent_to_be_killed_by_os), this);
            return true;
        } else if (id == R.id.nav_feedback) {
            startActivity(new Intent(this, HelpAndFeedbackActivity.class));
        } else if (id == R.id.nav_signout) {
            signoutPopUp();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_solumdevicelist);
        if (drawer.isDrawerOpen(GravityCompat.START) || (drawer.isDrawerOpen(Gravity.RIGHT))) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * ACTION_VIEW hands the parsed URL to whatever app handles it; when offline, only a short
     * toast is shown.
     */
    private void clickWebLink(String url) {
        if (PermissionUtility.checkInternetConnection(this)) {
            Uri webpage = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Has the View-taking signature that XML onClick handlers use, and leads to the same dialog as
     * the drawer's sign-out item.
     */
    public void actionSignout(View v) {
        signoutPopUp();
    }

    /**
     * Sign-out needs an internet connection. On Yes while online, it signs out of each of the
     * three login libraries, clears the stored sign-in keys and opens SNSLoginActivity with
     * FROM_SIGNOUT set. finishAffinity then closes this activity and those below it in the task.
     * Offline, the dialog stays open and a long toast asks the user to check the connection.
     */
    private void signoutPopUp() {
        final Dialog signoutDialog = Utils.keycoCustomDialog(this, getString(R.string.allow_signout));
        final Button yesBtn = (Button) signoutDialog.findViewById(R.id.btn_alert_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionUtility.checkInternetConnection(ObvetiaDeviceList.this)) {
                    FirebaseAuth.getInstance().signOut();

                    LoginManager.getInstance().logOut();

                    KakaoLogin.signOut(ObvetiaDeviceList.this);

                    Toast.makeText(ObvetiaDeviceList.this, R.string.success_signout, Toast.LENGTH_SHORT).show();
                    // Clearing IS_SIGN_IN sends WelcomeActivity's Next button to the login screen
                    // on a later launch; clearing PROVIDER and CURRENT_USER_EMAIL empties what
                    // displayUserMail reads.
                    sharedPref.edit().remove("IS_SIGN_IN").apply();
                    sharedPref.edit().remove("PROVIDER").apply();
                    sharedPref.edit().remove("CURRENT_USER_EMAIL").apply();
                    Intent intent = new Intent(ObvetiaDeviceList.this, SNSLoginActivity.class);
                    intent.putExtra("FROM_SIGNOUT", true);
                    startActivity(intent);
                    ObvetiaDeviceList.this.finishAffinity();
                    signoutDialog.dismiss();
                } else {
                    Toast.makeText(ObvetiaDeviceList.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Each of the four known PROVIDER values shows the stored email with that provider's icon on
     * the left. An empty or unknown provider matches no case, so the header keeps the text its
     * layout set.
     */
    private void displayUserMail() {
        TextView userEmail = (TextView) headerLeftNav.findViewById(R.id.txt_username_id);
        String PROVIDER = sharedPref.getString("PROVIDER", "");
        String CURRENT_USER_EMAIL = sharedPref.getString("CURRENT_USER_EMAIL", "");

        switch (PROVIDER) {
            case "GOOGLE":
                userEmail.setText(CURRENT_USER_EMAIL);
                userEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.gg_ap), null, null, null);
                break;
            case "FACEBOOK":
                userEmail.setText(CURRENT_USER_EMAIL);
                userEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fb_ap), null, null, null);
                break;
            case "KAKAO":
                userEmail.setText(CURRENT_USER_EMAIL);
                userEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.kk_ap), null, null, null);
                break;
            case "LOCAL":
                userEmail.setText(CURRENT_USER_EMAIL);
                userEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.us_ap), null, null, null);
                break;
        }
    }

}
