/*
 * Edits the stored settings of one tracker, identified by the MAC address passed in the launching
 * intent. onCreate binds the widgets, attaches listeners and then fills every widget from
 * SharedPreferences keys built as the MAC followed by a suffix, with the name taken from DBHelper.
 * Edits stay in widgets and pref* fields until Save, which sends a PUT through SendRequestTask
 * and, on a 200 reply, writes the preferences, pushes the KEYCO alert flag to the device through
 * the bound ProximityService and finishes. A GET for firmware info runs at startup and can offer a
 * DFU update, while the ringtone picker, the icon picker and DFU report back through
 * onActivityResult.
 */
package com.obvetia.android.keycofinder.ui.mini;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.dfu.DfuActivity;
import com.obvetia.android.keycofinder.model.KeycoFinderSettings;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileService;
import com.obvetia.android.keycofinder.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.obvetia.android.keycofinder.proximity.ProximityManager;
import com.obvetia.android.keycofinder.proximity.ProximityService;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.ThemedProgressDialog;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the plain views and as the receiver of SendRequestTask replies,
 * so the PUT save and the firmware GET both return to this object through asyncResponsePut and
 * asyncResponseGet.
 */
public class ItemSettingMini extends
        BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> implements View.OnClickListener, SendRequestTask.OnAsyncRequestComplete {

    private static final String TAG = "ItemSettingActivity";

    private Switch mSwchSensitiveMode;
    private Switch mSwchKeycoOutrangeAlert;
    private TextView mBatteryLevel, mAlarmTitle;
    /**
     * isSettingChanged becomes true only in setSettingBtnEnable and controls whether back press
     * asks before leaving; isDeviceToneSelected becomes true once the tone spinner is touched and
     * decides whether the tone is written on save and how onStart restores the spinner.
     */
    private boolean isSettingChanged, isDeviceToneSelected;
    private EditText mDeviceName;
    /**
     * Zero-based spinner position of the device tone, only 0, 1 or 2 from onItemSelected; it is
     * stored and sent as position plus one.
     */
    private int deviceAlarmSound;
    /**
     * deviceAddress is the prefix of every per-device preference key, so two devices never share a
     * setting.
     */
    private String userImageUri, deviceAddress;
    private TextView mAlarmDuration,
            mDeviceAlarmDuration;
    private ImageView mLoudnesstest;
    ImageView mChangeIcon;
    private LinearLayout rangeLayout, loudnessLayout;
    private String prefAlarmTitle, prefUriRingTone;
    /**
     * Request code for the system ringtone picker; its result is matched on requestCode, unlike
     * the icon and DFU results.
     */
    private int RQS_RINGTONEPICKER = 1;
    private SeekBar mDeviceSeekbarAlarmDuration;
    SeekBar mSeekbarAlarmDuration;
    /**
     * prefAlarmTime and prefDeviceAlarmTime hold the seekbar values shown with a seconds label;
     * they are filled by the seekbar callbacks, not read back from preferences on save.
     */
    private int batteryLevel, prefAlarmTime, prefDeviceAlarmTime;
    private TextView tvFirmwareVersion;
    TextView mCustomAlarmSound;
    Button mDeleteDevice;
    private Button mSaveDevice;
    private KeycoApplication KeycoApp;
    private Switch mSwchOutRangeAlert, mSwchInRangeAlert, mSwchCrowdNotiAlert;
    private ImageView mRangetest, mEditIcon;
    ImageView mBatteryIcon;
    private boolean prefOutRangeSwichStatus, prefIntoRangeSwitchStatus;
    private String alarmTitle;
    private LinearLayout mOutOfRangeOptions, mIntoRangeOptions, mKeycoSoundLayout;
    private CheckBox mOutRangeTxtCheckBox, mOutRangeSoundCheckBox, mOutRangeVibrationCheckBox,
            mIntoRangeTxtCheckBox, mIntoRangeSoundCheckBox, mIntoRangeVibrationCheckBox, mKeycoSeperatCheckBox;
    private ImageView mKeycoEdit;
    /**
     * Locked or editable state of the name and icon; true means locked, as the views start.
     */
    private boolean KEYCO_EDIT_FLAG = true;

    /**
     * Remote device for deviceAddress, set only when the service binds; it stays null until then.
     */
    private BluetoothDevice device;
    private String deviceName;
    private DBHelper dbhelper;
    private Spinner spinnerdevicetones;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    private TextView updatefwtxt;
    private AlertDialog lowBatteryDialog;
    private ThemedProgressDialog dialog;
    /**
     * Binder from ProximityService, null until onServiceBinded; calls to it are guarded in some
     * places and assumed bound in others.
     */
    private ProximityService.ProximityBinder mService = null;
    /**
     * Base64 icon returned by the icon picker, null until the user picks one; when present it is
     * written to ICON_TYPE_COLOR_BASE64 on save.
     */
    private String prefUserIconId = null;
    /**
     * Used both as a request code and as the result code this screen returns with the MAC, and
     * onActivityResult matches the DFU screen's result code against it.
     */
    public static final int REQUEST_DFU_UPDATE = 4;
    public static final int REQUEST_SELECT_DEVICE_ICON = 3;
    /**
     * Appended as the state parameter of the crowd notification URL; nothing in this class assigns
     * it.
     */
    private static int CROWD_PUSH_NOTI_STATE;
    private boolean isCrowdNotiChanged;
    String deviceIconId;
    /**
     * Firmware version from the server reply, stored only after the DFU screen reports success.
     */
    private String mNewFirmwareVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collapsingtoolbarlayout_mini);
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();

        // All settings live in the default SharedPreferences, and the single editor here is reused
        // for every write.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();

        //getting passed values from intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without the extra, deviceAddress stays null and string concatenation turns every key
            // prefix into the text null.
            deviceAddress = bundle.getString("MAC_ADDRESS");
        }

        //bind all view's
        bindViewById();
        // Listeners are attached before updateSettingUI on purpose: the seekbar callbacks are what
        // copy the stored durations into prefAlarmTime and prefDeviceAlarmTime, and the isPressed
        // checks keep the loading setChecked calls from enabling Save.
        onClickListener();
        onTouchListener();
        //update all setting changes
        updateSettingUI();


    }

    private void bindViewById() {

        updatefwtxt = (TextView) findViewById(R.id.txt_fw_version_update_txt_id);
        //loudness & Range test
        loudnessLayout = (LinearLayout) findViewById(R.id.ll_loudness_test_id);
        rangeLayout = (LinearLayout) findViewById(R.id.ll_range_test_id);
        mRangetest = (ImageView) findViewById(R.id.iv_range_test_id);
        mLoudnesstest = (ImageView) findViewById(R.id.iv_loudness_test_id);
        mChangeIcon = (ImageView) findViewById(R.id.change_icon_value);
        mEditIcon = (ImageView) findViewById(R.id.edit_icon);
        // The icon stays unclickable until the edit toggle (mKeycoEdit) unlocks it together with
        // the name field.
        mEditIcon.setEnabled(false);
        mBatteryIcon = (ImageView) findViewById(R.id.img_battery_icon_id);
        mBatteryLevel = (TextView) findViewById(R.id.txt_battery_level_id);

        //initialize switch alerts
        mSwchKeycoOutrangeAlert = (Switch) findViewById(R.id.swch_keyco_outrangealarm_id);
        mSwchCrowdNotiAlert = (Switch) findViewById(R.id.swch_crowd_pushnoti_id);
        mSwchOutRangeAlert = (Switch) findViewById(R.id.swch_phone_outrangealert_id);
        mSwchInRangeAlert = (Switch) findViewById(R.id.swch_phone_intorange_alert_id);
        mKeycoSeperatCheckBox = (CheckBox) findViewById(R.id.cb_keyco_id);

        //initialization of seekBar
        mSeekbarAlarmDuration = (SeekBar) findViewById(R.id.seekbar_alarm_duration_id);
        mDeviceSeekbarAlarmDuration = (SeekBar) findViewById(R.id.device_seekbar_alarm_duration_id);
        mCustomAlarmSound = (TextView) findViewById(R.id.txt_custom_alarm_sound_id);
        //initialization of buttons
        mDeleteDevice = (Button) findViewById(R.id.btn_delete_device_id);
        mSaveDevice = (Button) findViewById(R.id.btn_save_device_id);
        //initialization of text
        mAlarmDuration = (TextView) findViewById(R.id.txt_alarm_duration_id);
        mDeviceAlarmDuration = (TextView) findViewById(R.id.txt_device_alarm_duration_id);
        // Same view id as mCustomAlarmSound, so both fields refer to one TextView that shows the
        // alarm title and opens the ringtone picker.
        mAlarmTitle = (TextView) findViewById(R.id.txt_custom_alarm_sound_id);

        mDeviceName = (EditText) findViewById(R.id.device_name);
        tvFirmwareVersion = (TextView) findViewById(R.id.txt_fw_version_value_id);
        //initialization of image view
        mKeycoEdit = (ImageView) findViewById(R.id.img_keyco_edit_id);
        spinnerdevicetones = (Spinner) findViewById(R.id.spinner_custom_alarm_sound_id);
        mOutOfRangeOptions = (LinearLayout) findViewById(R.id.ll_outofrange_options_id);
        mIntoRangeOptions = (LinearLayout) findViewById(R.id.ll_intorange_options_id);
        mOutRangeTxtCheckBox = (CheckBox) findViewById(R.id.checkbox_out_txt_id);
        mOutRangeSoundCheckBox = (CheckBox) findViewById(R.id.checkbox_out_sound_id);
        mOutRangeVibrationCheckBox = (CheckBox) findViewById(R.id.checkbox_out_vibration_id);
        mIntoRangeTxtCheckBox = (CheckBox) findViewById(R.id.checkbox_into_txt_id);
        mIntoRangeSoundCheckBox = (CheckBox) findViewById(R.id.checkbox_into_sound_id);
        mIntoRangeVibrationCheckBox = (CheckBox) findViewById(R.id.checkbox_into_vibration_id);
        mKeycoSoundLayout = (LinearLayout) findViewById(R.id.keyco_sound_layout_id);
        mSwchSensitiveMode = (Switch) findViewById(R.id.toggle_sensitive_id);
    }


    private void onClickListener() {

        //implementing click listener to different objects.
        mRangetest.setOnClickListener(this);
        mLoudnesstest.setOnClickListener(this);
        mSwchKeycoOutrangeAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only for a user touch, so setChecked calls made while loading
                // do not mark the settings as changed.
                if (buttonView.isPressed()) {
                    setSettingBtnEnable();
                }

            }
        });
        mSwchCrowdNotiAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    setSettingBtnEnable();
                }
            }
        });

        mSwchSensitiveMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    setSettingBtnEnable();
                }
            }
        });


        mSwchOutRangeAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    setSettingBtnEnable();
                    // The out-of-range checkbox group is shown only while its switch is on; the
                    // checkboxes keep their states either way and are still saved.
                    if (mSwchOutRangeAlert.isChecked()) {
                        mOutOfRangeOptions.setVisibility(View.VISIBLE);
                    } else {
                        mOutOfRangeOptions.setVisibility(View.GONE);
                    }
                }
            }
        });
        mSwchInRangeAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    setSettingBtnEnable();
                    if (mSwchInRangeAlert.isChecked()) {
                        mIntoRangeOptions.setVisibility(View.VISIBLE);
                    } else {
                        mIntoRangeOptions.setVisibility(View.GONE);
                    }
                }

            }
        });
        mKeycoSeperatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only recolors the label and shows a toast; this checkbox does not enable Save
                // and is neither loaded nor saved here.
                if (isChecked) {
                    mKeycoSeperatCheckBox.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    mKeycoSeperatCheckBox.setTextColor(getResources().getColor(R.color.black));
                }
                Toast.makeText(ItemSettingMini.this, "KEYCO ringtones needed", Toast.LENGTH_SHORT).show();

            }
        });

        //set on seekbar changed listener
        mSeekbarAlarmDuration.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mDeviceSeekbarAlarmDuration.setOnSeekBarChangeListener(mDeviceSeekBarChangeListener);
        mCustomAlarmSound.setOnClickListener(this);
        mDeleteDevice.setOnClickListener(this);
        mSaveDevice.setOnClickListener(this);
        mChangeIcon.setOnClickListener(this);

        mDeviceName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name only shows a toast and never enables Save; a non-empty name
                // enables Save only when it differs from the name loaded from the DB, so the
                // setText in updateSettingUI does not count as an edit.
                if (s.length() > 0) {
                    if (!s.toString().equals(deviceName)) {
                        setSettingBtnEnable();
                    }

                } else {
                    Toast.makeText(ItemSettingMini.this, R.string.txt_plese_enter_device_name, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });
        rangeLayout.setOnClickListener(this);
        loudnessLayout.setOnClickListener(this);
        mEditIcon.setOnClickListener(this);

        mDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is shown while typing and hidden again when the keyboard's Done
                // action closes the keyboard.
                mDeviceName.setCursorVisible(true);
            }
        });

        mDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done; any other action returns false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mDeviceName.setCursorVisible(false);
                    return true;
                }
                return false;
            }
        });

        mKeycoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between unlocked (name and icon enabled, blue border, dark key image)
                // and locked (both disabled, no border, light key image), flipping the flag
                // each time.
                if (KEYCO_EDIT_FLAG) {
                    mKeycoEdit.setImageResource(R.drawable.key_icon_ics_drk);
                    mEditIcon.setEnabled(true);
                    mDeviceName.setEnabled(true);
                    mDeviceName.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue_border1));
                    mEditIcon.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue_border1));
                    KEYCO_EDIT_FLAG = false;
                } else {
                    mKeycoEdit.setImageResource(R.drawable.key_icon_ics_lit);
                    mEditIcon.setEnabled(false);
                    mDeviceName.setEnabled(false);
                    mDeviceName.setBackground(null);
                    mEditIcon.setBackground(null);
                    KEYCO_EDIT_FLAG = true;
                }

            }

        });

        // An OnClickListener rather than an OnCheckedChangeListener, so only user clicks on the
        // six alert checkboxes mark the settings as changed, never setChecked during loading.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingBtnEnable();
            }
        };

        mOutRangeTxtCheckBox.setOnClickListener(listener);
        mOutRangeSoundCheckBox.setOnClickListener(listener);
        mOutRangeVibrationCheckBox.setOnClickListener(listener);
        mIntoRangeTxtCheckBox.setOnClickListener(listener);
        mIntoRangeSoundCheckBox.setOnClickListener(listener);
        mIntoRangeVibrationCheckBox.setOnClickListener(listener);
    }

    private void onTouchListener() {
        //the tone counts as chosen by the user only once the spinner has been touched
        spinnerdevicetones.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isDeviceToneSelected = true;
                setSettingBtnEnable();
                // Returning false lets the spinner go on to handle the touch and open its
                // dropdown.
                return false;
            }
        });

        spinnerdevicetones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                // Every case stores the position itself, so positions 0 to 2 map straight to
                // deviceAlarmSound and any other position leaves the last value.
                switch (position) {
                    case 0:
                        deviceAlarmSound = position;
                        break;
                    case 1:
                        deviceAlarmSound = position;
                        break;
                    case 2:
                        deviceAlarmSound = position;
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fills every widget from the stored per-device settings, keeps the loaded title and ringtone
     * URI as the pending values, hides features that the stored firmware lacks, then starts the
     * firmware info request.
     */
    private void updateSettingUI() {

        Log.v(TAG, "updateSettingUI");
        deviceName = dbhelper.getDeviceNameByMacAddress(deviceAddress);


        // Defaults used before any save: phone alarm 3, device alarm 10, all alert checkboxes on,
        // every switch off.
        int phoneAlarmTime = sharedPref.getInt(deviceAddress + "ALARM_TIME", 3);
        // setProgress reaches mSeekBarChangeListener when the value differs from the bar's current
        // progress, which sets prefAlarmTime and the label; the stored value equals the new one
        // there, so Save stays disabled.
        mSeekbarAlarmDuration.setProgress(phoneAlarmTime);

        int deviceAlarmTime = sharedPref.getInt(deviceAddress + "DEVICE_ALARM_TIME", 10);
        mDeviceSeekbarAlarmDuration.setProgress(deviceAlarmTime);


        boolean mCrowdNotification = sharedPref.getBoolean(deviceAddress + "CROWD_NOTI_ALERT", false);
        // setChecked fires the switch listeners, but isPressed is false here, so nothing is marked
        // changed.
        mSwchCrowdNotiAlert.setChecked(mCrowdNotification);

        boolean keycoOutrangeAlert = sharedPref.getBoolean(deviceAddress + "KEYCO_ALERT", false);
        mSwchKeycoOutrangeAlert.setChecked(keycoOutrangeAlert);


        boolean prefOutRangeTxt = sharedPref.getBoolean(deviceAddress + "OUTRANGE_TXT_CHKBOX", true);
        boolean prefOutRangeSound = sharedPref.getBoolean(deviceAddress + "OUTRANGE_SOUND_CHKBOX", true);
        boolean prefOutRangeVibration = sharedPref.getBoolean(deviceAddress + "OUTRANGE_VIBRATION_CHKBOX", true);

        boolean prefIntoRangeTxt = sharedPref.getBoolean(deviceAddress + "INTORANGE_TXT_CHKBOX", true);
        boolean prefIntoRangeSound = sharedPref.getBoolean(deviceAddress + "INTORANGE_SOUND_CHKBOX", true);
        boolean prefIntoRangeVibration = sharedPref.getBoolean(deviceAddress + "INTORANGE_VIBRATION_CHKBOX", true);
        boolean sensitivity = sharedPref.getBoolean(deviceAddress + "SENSITIVE_MODE", false);
        mSwchSensitiveMode.setChecked(sensitivity);


        mOutRangeTxtCheckBox.setChecked(prefOutRangeTxt);
        mOutRangeSoundCheckBox.setChecked(prefOutRangeSound);
        mOutRangeVibrationCheckBox.setChecked(prefOutRangeVibration);

        mIntoRangeTxtCheckBox.setChecked(prefIntoRangeTxt);
        mIntoRangeSoundCheckBox.setChecked(prefIntoRangeSound);
        mIntoRangeVibrationCheckBox.setChecked(prefIntoRangeVibration);

        boolean outRangeSwitchStatus = sharedPref.getBoolean(deviceAddress + "PHONE_OUT_RANGE_ALERT", false);
        mSwchOutRangeAlert.setChecked(outRangeSwitchStatus);
        // The option groups are only made visible here, never hidden, so they keep whatever
        // visibility the layout gives them when the switch is off.
        if (mSwchOutRangeAlert.isChecked()) {
            mOutOfRangeOptions.setVisibility(View.VISIBLE);
        }

        boolean intoRangeSwitchStatus = sharedPref.getBoolean(deviceAddress + "PHONE_IN_RANGE_ALERT", false);
        mSwchInRangeAlert.setChecked(intoRangeSwitchStatus);
        if (mSwchInRangeAlert.isChecked()) {
            mIntoRangeOptions.setVisibility(View.VISIBLE);
        }


        userImageUri = sharedPref.getString(deviceAddress + "CAMERA_URI", null);

        // A stored camera URI wins over the base64 icon; the icon branch decodes whatever string
        // is found, including null when nothing is stored.
        if (userImageUri != null) {
            mEditIcon.setImageURI(Uri.parse(userImageUri));
        } else {

            // updateSettingUI runs only from onCreate, before any icon pick, so here
            // prefUserIconId is still null and the stored base64 icon is used.
            if (prefUserIconId != null) {
                deviceIconId = prefUserIconId;
            } else {
                deviceIconId = sharedPref.getString(deviceAddress + "ICON_TYPE_COLOR_BASE64", null);
            }

            Bitmap deviceIcon = Utils.base64ToBitmap(deviceIconId);

            mEditIcon.setImageBitmap(deviceIcon);

        }


        alarmTitle = sharedPref.getString(deviceAddress + "ALARM_TITLE", "Default");
        mAlarmTitle.setText(alarmTitle);
        // This setText fires the TextWatcher, which does not enable Save because the text equals
        // deviceName.
        mDeviceName.setText(deviceName);
        //save data for first time
        prefAlarmTitle = alarmTitle;
        //get and save the ringtone uri
        prefUriRingTone = sharedPref.getString(deviceAddress + "ALARM_SOUND", "Default");
        // With nothing stored the version string is 1.0.0, and that string is what the server's
        // version is later compared with.
        String firmwareVersion = sharedPref.getString(deviceAddress + "FIRMWARE_VERSION", "1.0.0");


        int currfirmversion = Utils.getLastDigitFirmwareVersion(firmwareVersion);

        // The KEYCO sound section stays visible only when Utils.getLastDigitFirmwareVersion
        // returns 8 or more for the stored version.
        if (currfirmversion < 8) {
            mKeycoSoundLayout.setVisibility(View.GONE);
        }

        tvFirmwareVersion.setText(firmwareVersion);

        //check device firmware update


        getFirmwareInfoFromServer();

    }


    /**
     * Maps a percentage to one of four icons, for example 45 falls in 31 to 60 and shows
     * key_icon_bat40; values below 0 or above 100 show the unknown icon and leave the old text.
     */
    private void setBatteryLavelImg(int batteryLevel) {

        if (batteryLevel >= 0 && batteryLevel <= 30) {
            mBatteryIcon.setImageResource(R.drawable.key_icon_bat20);
            mBatteryLevel.setText(batteryLevel + "%");
        } else if (batteryLevel > 30 && batteryLevel <= 60) {
            mBatteryIcon.setImageResource(R.drawable.key_icon_bat40);
            mBatteryLevel.setText(batteryLevel + "%");
        } else if (batteryLevel > 60 && batteryLevel <= 90) {
            mBatteryIcon.setImageResource(R.drawable.key_icon_bat60);
            mBatteryLevel.setText(batteryLevel + "%");
        } else if (batteryLevel > 90 && batteryLevel <= 100) {
            mBatteryIcon.setImageResource(R.drawable.key_icon_bat80);
            mBatteryLevel.setText(batteryLevel + "%");
        } else {
            mBatteryIcon.setImageResource(R.drawable.key_icon_bat_unknown);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();


        //get battery level
        batteryLevel = sharedPref.getInt(deviceAddress + "BATTERY_LEVEL", 100);
        // Uses the last stored level (100 if none) until the service reports a fresh value through
        // onBatteryValueReceived.
        setBatteryLavelImg(batteryLevel);
        // The warning shows only for 1 to 19 percent here; a stored 0 shows no dialog.
        if (batteryLevel < 20 && batteryLevel > 0) {
            AlertLowBattery();
        }

        // onStart also runs when returning from the ringtone, icon or DFU screens, so a tone the
        // user already picked is restored instead of being reset from the stored one.
        if (isDeviceToneSelected) {
            spinnerdevicetones.setSelection(deviceAlarmSound);
        } else {
            deviceAlarmToneAdapter();
            // The stored tone is one-based: the default 1 selects position 0, and a stored 3
            // selects position 2.
            int selectedtone = sharedPref.getInt(deviceAddress + "DEVICE_ALARM_SOUND", 1) - 1;
            spinnerdevicetones.setSelection(selectedtone);
        }

    }

    /**
     * A new adapter resets the spinner's selection, which is why it is created only on the branch
     * that then selects the stored tone.
     */
    private void deviceAlarmToneAdapter() {
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.device_melody_ringtones));
        spinnerdevicetones.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {
        mService = binder;
        // The device is looked up only after binding, so anything that needs device or mService is
        // valid only from here on.
        device = PermissionUtility.getBluetoothAdapter(this).getRemoteDevice(deviceAddress);
    }

    @Override
    protected void onServiceUnbinded() {
        Log.e(TAG, "ServiceUnbinded");
    }

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        return ProximityService.class;
    }

    @Override
    protected UUID getFilterUUID() {
        return ProximityManager.LINKLOSS_SERVICE_UUID;
    }


    /**
     * Handles the icon, alarm-sound, Save and Delete views; the range and loudness views are
     * registered too but fall through with no case.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.edit_icon:
                Intent changeIconIntent = new Intent(ItemSettingMini.this, SelectIconMini.class);
                changeIconIntent.putExtra("FROM_ACTIVITY", "ITEM_SETTING_ACTIVITY");
                changeIconIntent.putExtra("MAC_ADDRESS", deviceAddress);
                startActivityForResult(changeIconIntent, REQUEST_SELECT_DEVICE_ICON);
                break;

            case R.id.txt_custom_alarm_sound_id:
                //pick the alarm sound with the ringtone picker
                boolean isFileAccessGranted = PermissionUtility.checkReadextrnalStorage(ItemSettingMini.this);
                // Without storage read access the picker is not opened; the permission helper is
                // left to handle the request.
                if (isFileAccessGranted) {
                    startRingTonePicker();
                }
                break;
            case R.id.btn_delete_device_id:
                deleteDeviceDialog();
                break;
            case R.id.btn_save_device_id:
                // Online saves go to the server first and the local write happens only after a 200
                // reply; the non-cancelable progress dialog is dismissed when the reply arrives.
                if (PermissionUtility.checkInternetConnection(ItemSettingMini.this)) {
                    dialog = new ThemedProgressDialog(ItemSettingMini.this, getString(R.string.txt_saving_setting_changes));
                    dialog.setCancelable(false);
                    dialog.show();
                    // save user setting changes
                    updateSettingChangesToServer();
                } else {
                    new AlertDialog.Builder(ItemSettingMini.this)
                            .setMessage(R.string.txt_cant_save_setting_data)
                            .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Offline, confirming the dialog skips the server and writes
                                    // the settings only to the phone.
                                    updateSettingChangesToLocal();
                                }
                            }).show();
                }
                break;
        }
    }


    /**
     * Writes every pending setting to the per-device preferences, pushes the KEYCO alert flag to
     * the device only when it changed, saves the icon and name, returns the MAC to the caller and
     * closes the screen; an empty name stops it before the result is set.
     */
    private void updateSettingChangesToLocal() {

        Log.v(TAG, "savingUserSetting");

        // The tone is written only if the spinner was touched, stored one-based, so position 0 is
        // saved as 1.
        if (isDeviceToneSelected)
            editor.putInt(deviceAddress + "DEVICE_ALARM_SOUND", deviceAlarmSound + 1).apply();

        editor.putInt(deviceAddress + "DEVICE_ALARM_TIME", prefDeviceAlarmTime).apply();
        // Writes back the battery level already held in batteryLevel, so the stored value matches
        // what this screen last showed.
        editor.putInt(deviceAddress + "BATTERY_LEVEL", batteryLevel).commit();

        editor.putString(deviceAddress + "ALARM_TITLE", prefAlarmTitle).apply();
        editor.putString(deviceAddress + "ALARM_SOUND", prefUriRingTone).apply();

        editor.putInt(deviceAddress + "ALARM_TIME", prefAlarmTime).commit();

        editor.putBoolean(deviceAddress + "CROWD_NOTI_ALERT", mSwchCrowdNotiAlert.isChecked()).commit();
        boolean Notificationstate = sharedPref.getBoolean(deviceAddress + "CROWD_NOTI_ALERT", false);
        Log.e(TAG, "CROWD_NOTI_ALERT " + Notificationstate);

        editor.putBoolean(deviceAddress + "PHONE_OUT_RANGE_ALERT", mSwchOutRangeAlert.isChecked()).commit();
        editor.putBoolean(deviceAddress + "PHONE_IN_RANGE_ALERT", mSwchInRangeAlert.isChecked()).commit();
        boolean outRangeAlertstate = sharedPref.getBoolean(deviceAddress + "PHONE_OUT_RANGE_ALERT", false);
        boolean inRangeAlertstate = sharedPref.getBoolean(deviceAddress + "PHONE_IN_RANGE_ALERT", false);
        Log.e(TAG, "PHONE_OUT_RANGE_ALERT" + outRangeAlertstate);
        Log.e(TAG, "PHONE_IN_RANGE_ALERT" + inRangeAlertstate);


        editor.putBoolean(deviceAddress + "OUTRANGE_TXT_CHKBOX", mOutRangeTxtCheckBox.isChecked()).commit();
        editor.putBoolean(deviceAddress + "OUTRANGE_SOUND_CHKBOX", mOutRangeSoundCheckBox.isChecked()).commit();
        editor.putBoolean(deviceAddress + "OUTRANGE_VIBRATION_CHKBOX", mOutRangeVibrationCheckBox.isChecked()).commit();

        editor.putBoolean(deviceAddress + "INTORANGE_TXT_CHKBOX", mIntoRangeTxtCheckBox.isChecked()).commit();
        editor.putBoolean(deviceAddress + "INTORANGE_SOUND_CHKBOX", mIntoRangeSoundCheckBox.isChecked()).commit();
        editor.putBoolean(deviceAddress + "INTORANGE_VIBRATION_CHKBOX", mIntoRangeVibrationCheckBox.isChecked()).commit();




        Log.e(TAG, "OUTRANGE_TXT_CHKBOX" + sharedPref.getBoolean(deviceAddress + "OUTRANGE_TXT_CHKBOX", true));
        Log.e(TAG, "OUTRANGE_SOUND_CHKBOX" + sharedPref.getBoolean(deviceAddress + "OUTRANGE_SOUND_CHKBOX", true));
        Log.e(TAG, "OUTRANGE_VIBRATION_CHKBOX" + sharedPref.getBoolean(deviceAddress + "OUTRANGE_VIBRATION_CHKBOX", true));
        Log.e(TAG, "INTORANGE_TXT_CHKBOX" + sharedPref.getBoolean(deviceAddress + "INTORANGE_TXT_CHKBOX", true));
        Log.e(TAG, "INTORANGE_SOUND_CHKBOX" + sharedPref.getBoolean(deviceAddress + "INTORANGE_SOUND_CHKBOX", true));
        Log.e(TAG, "INTORANGE_VIBRATION_CHKBOX" + sharedPref.getBoolean(deviceAddress + "INTORANGE_VIBRATION_CHKBOX", true));

        editor.putBoolean(deviceAddress + "SENSITIVE_MODE", mSwchSensitiveMode.isChecked()).commit();

        boolean keycoalertSettingOld = sharedPref.getBoolean(deviceAddress + "KEYCO_ALERT", false);

        boolean keycoalertSettingNew = mSwchKeycoOutrangeAlert.isChecked();
        Log.e(TAG, "previous = " + keycoalertSettingOld + "  new =" + keycoalertSettingNew);

        // Compares the stored flag with the switch before writing, so the device is sent a write
        // only when the setting actually changed.
        if (keycoalertSettingOld != keycoalertSettingNew) {
            editor.putBoolean(deviceAddress + "KEYCO_ALERT", mSwchKeycoOutrangeAlert.isChecked()).commit();
            keycoalertSettingOld = sharedPref.getBoolean(deviceAddress + "KEYCO_ALERT", false);
            Log.e(TAG, "KEYCO_ALERT " + keycoalertSettingOld);

            // Reads the flag just committed and sends true or false through
            // pWriteMiniDisconnection; if the service is not bound the preference still changes
            // but nothing reaches the device.
            if (sharedPref.getBoolean(deviceAddress + "KEYCO_ALERT", false)) {
                if (mService != null) {
                    mService.pWriteMiniDisconnection(device, true);
                }
            } else {
                if (mService != null) {
                    mService.pWriteMiniDisconnection(device, false);
                }

            }
        }

        /*1.Device icon */
        if (prefUserIconId != null) {
            // Only an icon picked in this session replaces the stored base64 icon; a camera URI is
            // left as it is.
            editor.putString(deviceAddress + "ICON_TYPE_COLOR_BASE64", prefUserIconId).commit();
        }

        /*2.Device name*/
        String deviceName = mDeviceName.getText().toString();
        // The DB name and paired-device rename happen only for a non-empty name, and only then is
        // the result set and the screen closed.
        if (deviceName.length() > 0) {

            dbhelper.updateDeviceName(deviceAddress, deviceName);
            //rename the paired device
            if (device != null) {
                // Guarded by device, which is set in onServiceBinded together with mService, so
                // when device is non-null the service is bound.
                mService.renamePairedDevice(device);
            }
            Toast.makeText(ItemSettingMini.this, getString(R.string.txt_saved), Toast.LENGTH_SHORT).show();


            Intent resultIntent = new Intent();
            resultIntent.putExtra("MAC_ADDRESS", deviceAddress);
            // The caller receives result code REQUEST_DFU_UPDATE with the MAC address, the same
            // result back press gives.
            setResult(REQUEST_DFU_UPDATE, resultIntent);
            mSaveDevice.setBackground(null);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The progress dialog is dismissed before finishing so it is not left attached to a
            // closed activity.
            finish();
        } else {
            Toast.makeText(ItemSettingMini.this, R.string.txt_plese_enter_device_name, Toast.LENGTH_LONG).show();
        }
    }

    private void dialogFirmwareVersion() {
        new AlertDialog.Builder(ItemSettingMini.this)
                .setIcon(R.drawable.key_icon_card_notification)
                .setTitle(R.string.txt_device_firmware_version)
                .setMessage(getString(R.string.txt_device_firmware_version) + getString(R.string.txt_version))
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * On Yes the device is removed from the DB and the screen finishes with result code 2 plus
     * ACTION_DELETE and the MAC, so the caller can tell a delete from a save; No only closes the
     * dialog.
     */
    private int deleteDeviceDialog() {
        final int[] result = new int[1];
        new AlertDialog.Builder(ItemSettingMini.this)
                .setIcon(R.drawable.key_icon_card_notification)
                .setTitle(R.string.txt_delete_keyco_ring)
                .setMessage(R.string.txt_do_you_want_to_delete_device)
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result[0] = dbhelper.removeDevice(deviceAddress);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("ACTION_DELETE", "DELETE");
                        resultIntent.putExtra("MAC_ADDRESS", deviceAddress);
                        setResult(2, resultIntent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        return result[0];
    }


    private void startRingTonePicker() {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Opens the picker with the stored sound preselected; with nothing stored the text Default
        // is parsed as the URI.
        Uri ringTonePref = Uri.parse(sharedPref.getString(deviceAddress + "ALARM_SOUND", "Default"));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringTonePref);
        startActivityForResult(intent, RQS_RINGTONEPICKER);

    }


    /**
     * Ringtone results are matched on requestCode, while icon and DFU results are matched on
     * resultCode, so SelectIconMini and DfuActivity must finish with result codes 3 and 4.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult called");

        if (requestCode == RQS_RINGTONEPICKER && resultCode == RESULT_OK) {

            // The picked URI is null when the user chooses silence; in that case nothing below is
            // stored or enabled.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            String title = ringtone.getTitle(this);
            if (uri != null) {

                //play on device
                if (mService != null) {
                    // The picked URI goes to the device right away through the service's
                    // setAlarmFromApp, even though the preference itself waits for Save.
                    mService.setAlarmFromApp(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress),
                            Uri.parse(uri.toString()));
                }

                //save the uri in userpreference but since the changes are not saved actually so don't call .apply() or
                // .commit()
                prefUriRingTone = uri.toString();
                prefAlarmTitle = title;
                mAlarmTitle.setText(title);
                //set button background changes
                setSettingBtnEnable();
            }

        } else if (resultCode == REQUEST_SELECT_DEVICE_ICON) {
            // The icon arrives as a base64 string in SELECTICON_ICON_ID, is shown at once and is
            // kept in prefUserIconId until Save.
            prefUserIconId = data.getStringExtra("SELECTICON_ICON_ID");
            mEditIcon.setImageBitmap(Utils.base64ToBitmap(prefUserIconId));
            //set button background changes
            setSettingBtnEnable();
        } else if (resultCode == REQUEST_DFU_UPDATE) {
            Log.e(TAG, "DFU result old version= " + tvFirmwareVersion.getText().toString() + " new version = " + mNewFirmwareVersion);
            int result = data.getIntExtra("DFU_RESULT", 0);
            // Only DFU_RESULT 1 counts as success; then the server's version is stored, shown and
            // the update link hidden, and any other value leaves the old version.
            if (result == 1) {
                editor.putString(deviceAddress + "FIRMWARE_VERSION", mNewFirmwareVersion).apply();
                tvFirmwareVersion.setText(mNewFirmwareVersion);
                updatefwtxt.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks for a new name in a dialog and only puts it into the name field, where the TextWatcher
     * enables Save; nothing is written until Save.
     */
    public void updateDeviceName(final String oldname) {

        LayoutInflater li = LayoutInflater.from(ItemSettingMini.this);
        View promptsView = li.inflate(R.layout.activity_devicename, null);

        final EditText userTxt = (EditText) promptsView.findViewById(R.id.et_device_name_id);

        new AlertDialog.Builder(ItemSettingMini.this)
                .setView(promptsView)
                .setTitle(deviceName + getString(R.string.txt_change_to))
                .setPositiveButton(R.string.txt_popup_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String name = userTxt.getText().toString();
                        //update device name
                        if (name.length() > 0) {
                            // An empty entry leaves the field unchanged and only shows a toast.
                            mDeviceName.setText(name);
                        } else {
                            Toast.makeText(ItemSettingMini.this, R.string.txt_plese_enter_device_name, Toast.LENGTH_LONG).show();
                        }
                        Log.e(TAG, "updateDeviceName :" + name + " Result: " + 0);


                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    /**
     * Shows a non-cancelable low-battery warning that only its OK button closes.
     */
    public void AlertLowBattery() {

        // Dismisses a warning already on screen first, so repeated battery reports show a single
        // dialog rather than a stack of them.
        if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
            lowBatteryDialog.dismiss();
        }
        android.support.v7.app.AlertDialog.Builder alertUser = new android.support.v7.app.AlertDialog.Builder(this);
        alertUser.setTitle(R.string.low_battery_title);
        alertUser.setIcon(R.drawable.key_icon_card_notification);
        alertUser.setMessage(R.string.change_battery_msg);
        alertUser.setCancelable(false);
        alertUser.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        lowBatteryDialog = alertUser.create();
        lowBatteryDialog.show();
    }

    public void actionOnBackPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("MAC_ADDRESS", deviceAddress);
        // The result is set before any prompt, so the caller gets the MAC with code
        // REQUEST_DFU_UPDATE however the screen closes.
        setResult(REQUEST_DFU_UPDATE, resultIntent);

        // With unsaved edits a custom dialog asks first; Yes finishes without writing the pending
        // values, No just closes the dialog and stays.
        if (isSettingChanged) {
            final Dialog dialog = Utils.keycoCustomDialog(this, getString(R.string.txt_save_msg));
            Button btnYes = (Button) dialog.findViewById(R.id.btn_alert_yes);
            Button btnNo = (Button) dialog.findViewById(R.id.btn_alert_no);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemSettingMini.this.finish();
                    dialog.dismiss();
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the service with a level for any connected device, not only the one on this
     * screen.
     */
    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {

        if (device != null) {
            batteryLevel = value;
            Log.v(TAG, "onBatteryValueReceived " + batteryLevel + "%");
            // A negative level is treated as unknown: it is not stored, and the last stored level
            // for that device (100 if none) is used instead.
            if (batteryLevel >= 0) {

                //show low battery dialog below 20 percent
                if (batteryLevel < 20) {
                    // Unlike onStart, a reported 0 also triggers the warning, and the warning
                    // shows for whichever device reported.
                    AlertLowBattery();
                }
                // Stored under the reporting device's address, so levels for other devices are
                // kept up to date too.
                editor.putInt(device.getAddress() + "BATTERY_LEVEL", batteryLevel).commit();

            } else {
                batteryLevel = sharedPref.getInt(device.getAddress() + "BATTERY_LEVEL", 100);

            }
            // Only the device this screen edits updates the battery icon; another device's level
            // gives batteryLevel back to this device's stored level, which Save writes.
            if (Objects.equals(deviceAddress, device.getAddress())) {

                //set the battery level
                setBatteryLavelImg(batteryLevel);
            } else {
                batteryLevel = sharedPref.getInt(deviceAddress + "BATTERY_LEVEL", 100);
            }

        }

    }


    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {


    }

    /**
     * The single place that marks the settings as changed; it also turns the Save button on and
     * styles it.
     */
    private void setSettingBtnEnable() {

        mSaveDevice.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue_border1));
        isSettingChanged = true;
        mSaveDevice.setEnabled(true);
        mSaveDevice.setTextColor(Color.BLACK);

    }

    /****************** C  A  L  L  B  A  C  K     O  N     S  E  E  K  B  A  R  *******************************/
    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            // Runs for both user drags and setProgress calls, so prefAlarmTime always follows the
            // bar.
            prefAlarmTime = progress;
            mAlarmDuration.setText(progress + getString(R.string.txt_seconds));
            // The stored value is read with the current progress as its default, so with nothing
            // stored the comparison is equal and Save stays disabled; for example stored 3 and
            // progress 5 enables it.
            if (sharedPref.getInt(deviceAddress + "ALARM_TIME", prefAlarmTime) != prefAlarmTime) {
                setSettingBtnEnable();
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener mDeviceSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Keeps prefDeviceAlarmTime and its label in step with the device duration bar on
            // every progress change, including the initial setProgress.
            prefDeviceAlarmTime = progress;
            mDeviceAlarmDuration.setText(progress + getString(R.string.txt_seconds));
            //create a comparison between previous and new value to enable and disable save button
            if (sharedPref.getInt(deviceAddress + "DEVICE_ALARM_TIME", prefDeviceAlarmTime) != prefDeviceAlarmTime) {
                setSettingBtnEnable();
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Sends a PUT that turns the crowd notification on or off for this device on the server; the
     * reply arrives in asyncResponsePut like a settings save.
     */
    private void settingCrowdPushNoti() {

        String url = DefaultConstants.DEVICE_CROWD_GPS_ENABLE_DISABLE_URL;
        // The device id is the prefix followed by the device's address with every colon removed,
        // so the prefix's own colons are stripped as well.
        String deveui = "D0:25:";
        deveui = deveui + device.getAddress();
        deveui = deveui.replace(":", "");
        // The user key and state are appended as query parameters to the base URL, which must
        // already end ready for the first parameter.
        url += "userkey=" + sharedPref.getString("USER_KEY", null);
        url += "&deveui=" + deveui + "&state=" + CROWD_PUSH_NOTI_STATE;

        SendRequestTask sendRequestTask = new SendRequestTask(ItemSettingMini.this, getString(R.string.txt_saving_setting_changes), false);
        sendRequestTask.setRequestType("PUT");
        sendRequestTask.execute(url, "");
    }

    /**
     * Requests the latest firmware for this device's type in the DB (MINI when it has none); the
     * reply in asyncResponseGet decides whether the update link is shown.
     */
    private void getFirmwareInfoFromServer() {

        Log.e(TAG, "getFirmwareInfoFromServer");
        String productType = dbhelper.getProductTypeByMacAddress(deviceAddress);
        String url = DefaultConstants.DEVICE_GET_FIRMWARE_INFO;
        url += "userkey=" + sharedPref.getString("USER_KEY", null);
        url += "&devtype=" + (productType != null ? productType : "MINI");

        SendRequestTask sendRequestTask = new SendRequestTask(this, getString(R.string.retrieve_device_info), false);
        sendRequestTask.setRequestType("GET");
        sendRequestTask.execute(url, "");

    }


    @Override
    public void asyncResponsePost(String output) {

    }

    /**
     * Handles the reply to the settings PUT: a statuscode of 200 triggers the local save and
     * closes the screen, any other code shows a not-saved toast.
     */
    @Override
    public void asyncResponsePut(String responseFromServer) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (responseFromServer != null) {
            try {
                JSONObject obj = new JSONObject(responseFromServer);
                // An empty JSON object does nothing beyond logging; one that fails to parse or lacks
                // a field shows the not-saved toast.
                if (obj.length() > 0) {
                    String status = obj.getString("status");
                    if (obj.getInt("statuscode") == 200) {
                        updateSettingChangesToLocal();
                    } else {
                        Toast.makeText(ItemSettingMini.this, getString(R.string.txt_not_saved), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "asyncResponsePost: " + status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ItemSettingMini.this, getString(R.string.txt_not_saved), Toast.LENGTH_SHORT).show();
            }

            Log.e(TAG, responseFromServer);
        } else {
            Toast.makeText(ItemSettingMini.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * On a 200 reply, builds a DFU intent from the file name, version and device type and
     * remembers the version for onActivityResult.
     */
    @Override
    public void asyncResponseGet(String responseFromServer) {

        if (responseFromServer != null) {
            try {
                JSONObject obj = new JSONObject(responseFromServer);

                if (obj.length() > 0) {
                    String status = obj.getString("status");
                    if (obj.getInt("statuscode") == 200) {
                        final String fileName = obj.getString("filename");
                        obj.getString("md5");
                        String version = obj.getString("version");
                        mNewFirmwareVersion = version;
                        String deviceType = obj.getString("device_type");
                        final Intent intent = new Intent(this, DfuActivity.class);
                        intent.putExtra("MAC_ADDRESS", deviceAddress);
                        intent.putExtra("FILE_NAME", fileName);
                        intent.putExtra("FW_VERSION", version);
                        intent.putExtra("DEVICE_TYPE", deviceType);

                        Log.e(TAG, deviceAddress + " " + fileName + " " + deviceType + " " + version);

                        String oldVersion = tvFirmwareVersion.getText().toString();
                        Log.e(TAG, "oldVersion " + oldVersion + " newVersion " + version);
                        // The link is shown only when the DB reports the device as connected
                        // (status 1) and Utils.isUpdateRequired says the server version is newer
                        // than the one shown.
                        if (dbhelper.getConnectionStatus(deviceAddress) == 1 && Utils.isUpdateRequired(oldVersion, version)) {
                            updatefwtxt.setVisibility(View.VISIBLE);
                            updatefwtxt.setPaintFlags(updatefwtxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            updatefwtxt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Internet access is checked again at click time, since it may
                                    // have changed since the reply arrived.
                                    if (fileName != null && PermissionUtility.checkInternetConnection(ItemSettingMini.this)) {
                                        startActivityForResult(intent, REQUEST_DFU_UPDATE);
                                    } else {
                                        Toast.makeText(ItemSettingMini.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                    } else {
                        // A non-200 reply shows the server's status text to the user.
                        Toast.makeText(ItemSettingMini.this, status, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "asyncResponsePost: " + status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e(TAG, responseFromServer);
        } else {
            Toast.makeText(ItemSettingMini.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    /************************ API      P  U  T      M  E  T  H  O  D ***************************************/
    private void updateSettingChangesToServer() {

        // Collects the settings into a KeycoFinderSettings object and sends it as a JSON PUT; the
        // local preferences are written only when asyncResponsePut sees a 200.
        String url = DefaultConstants.USER_UPDATE_SETTING_URL_PUT;
        String userKey = sharedPref.getString("USER_KEY", null);
        String deveui = Utils.createDeviceui(deviceAddress);
        String devicename = setDeviceName();
        // setDeviceName has already shown the toast and, for a non-empty name, updated the DB and
        // renamed the device, so an empty name stops here, closing the progress dialog Save opened.
        if (devicename.length() <= 0) {
            dialog.dismiss();
            return;
        }

        // Ten flag digits in a fixed order: KEYCO alert, sensitive mode, then four out-of-range
        // and four in-range digits, for example 1 and 0 followed by 1110 and 0111 give 1011100111.
        String outrangealarm = setKeycooutrange() + setSensitive() + setOutrangeAlarm() + setInrangeAlarm();

        String phonealarmlength = setPhoneAlarmLength();
        String devicealarmlength = setDeviceAlarmLength();
        String melodyType = setMelodyType();
        String crowdnotificationstate = setCrowdNotificationState();

        String phonebatterylevel = null;
        String firmwareversion = null;
        // Battery level and firmware version are sent only while the device is connected,
        // otherwise both stay null; this call needs mService already bound.
        if (mService.isConnected(device)) {
            phonebatterylevel = String.valueOf(sharedPref.getInt(deviceAddress + "BATTERY_LEVEL", 100));
            firmwareversion = sharedPref.getString(deviceAddress + "FIRMWARE_VERSION", "1.0.0");
        }

        String deviceIcon = null;
        // The icon sent is whatever the ImageView currently shows, so a camera image, a stored
        // icon or a newly picked one all go up the same way.
        if (mEditIcon != null) {
            deviceIcon = Utils.bitmapToBase64(mEditIcon);
        } else {
            Toast.makeText(ItemSettingMini.this, "image is null", Toast.LENGTH_SHORT).show();
            return;
        }


        // The strings built above go into KeycoFinderSettings, with null and 0 passed for its last
        // two arguments.
        KeycoFinderSettings settings = new KeycoFinderSettings(userKey, deveui, devicename,
                outrangealarm, phonealarmlength,
                devicealarmlength, melodyType,
                crowdnotificationstate,
                phonebatterylevel, firmwareversion, deviceIcon, null, 0);


        SendRequestTask sendRequestTask = new SendRequestTask(ItemSettingMini.this, getString(R.string.txt_saving_setting_changes), false);
        sendRequestTask.setRequestType("PUT");
        sendRequestTask.setJSONObject(settings.toJSON());
        sendRequestTask.execute(url, "");

    }

    /**
     * Converts the zero-based spinner position to the one-based melody number, for example
     * position 2 is sent as 3.
     */
    private String setMelodyType() {
        return "" + (deviceAlarmSound + 1);
    }

    private String setDeviceAlarmLength() {
        return "" + prefDeviceAlarmTime;
    }


    /**
     * Returns four digits, each 1 or 0: the in-range switch, then text, sound and vibration, for
     * example switch off with all boxes checked gives 0111.
     */
    private String setInrangeAlarm() {
        String inrangealert = mSwchInRangeAlert.isChecked() ? "1" : "0";
        String inrangetxt = mIntoRangeTxtCheckBox.isChecked() ? "1" : "0";
        String inrangesound = mIntoRangeSoundCheckBox.isChecked() ? "1" : "0";
        String inrangevibration = mIntoRangeVibrationCheckBox.isChecked() ? "1" : "0";

        String inrangealarmto = inrangealert + inrangetxt + inrangesound + inrangevibration;
        Log.e(TAG, "mInRangeAlert+mInRangetxt+mInRangeSound+mInRangeVibration " + inrangealarmto);
        return inrangealarmto;
    }

    /**
     * Same four-digit layout for the out-of-range switch and its checkboxes, placed before the
     * in-range digits in the combined string.
     */
    private String setOutrangeAlarm() {
        String outrangealert = mSwchOutRangeAlert.isChecked() ? "1" : "0";
        String outrangetxt = mOutRangeTxtCheckBox.isChecked() ? "1" : "0";
        String outrangesound = mOutRangeSoundCheckBox.isChecked() ? "1" : "0";
        String outrangevibration = mOutRangeVibrationCheckBox.isChecked() ? "1" : "0";

        String outrangealarefrom = outrangealert + outrangetxt + outrangesound + outrangevibration;
        Log.e(TAG, "mOutRangeAlert+mOutRangetxt+mOutRangeVibration+mOutRangeSound " + outrangealarefrom);
        return outrangealarefrom;
    }

    private String setKeycooutrange() {
        return mSwchKeycoOutrangeAlert.isChecked() ? "1" : "0";
    }

    private String setSensitive() {
        return mSwchSensitiveMode.isChecked() ? "1" : "0";
    }

    /**
     * Has side effects despite its name: a non-empty name is written to the DB and the paired
     * device is renamed before the server replies.
     */
    private String setDeviceName() {
        /*1.Device name*/
        String deviceName = mDeviceName.getText().toString();
        if (deviceName.length() > 0) {

            dbhelper.updateDeviceName(deviceAddress, deviceName);
            //rename the paired device
            if (device != null) {
                mService.renamePairedDevice(device);
            }

        } else {
            Toast.makeText(ItemSettingMini.this, R.string.txt_plese_enter_device_name, Toast.LENGTH_SHORT).show();
        }
        return deviceName;
    }

    /**
     * Returns the icon picked in this session, or null if none was picked.
     */
    private String setDeviceIcon() {
        return prefUserIconId;
    }

    /**
     * 1 when crowd notification is on, 0 when it is off, sent as its own field rather than in the
     * flag string.
     */
    private String setCrowdNotificationState() {
        return mSwchCrowdNotiAlert.isChecked() ? "1" : "0";
    }

    private String setPhoneAlarmLength() {
        return "" + prefAlarmTime;
    }

    @Override
    public void asyncResponseDelete(String output) {

    }
}
