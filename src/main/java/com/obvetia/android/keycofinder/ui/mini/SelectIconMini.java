/*
 * Serves both as the icon step of tracker registration and as the icon editor of the item
 * settings, depending on the FROM_ACTIVITY extra. The current icon is read from preferences as a
 * Base64 string. Tapping the image or the choose button opens SelectAnIcon for a result, and
 * onActivityResult replaces the icon shown. The next button either stores the icon and starts the
 * naming screen that getNameActivity returns, which a subclass can override, or hands the icon
 * back to the caller.
 */
package com.obvetia.android.keycofinder.ui.mini;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.ui.SelectAnIcon;
import com.obvetia.android.keycofinder.utility.Utils;

/**
 * Shows the item's icon and opens SelectAnIcon to choose it. In registration the choice is saved
 * as MAC + ICON_TYPE_COLOR_BASE64 and the naming screen opens; from the item settings it goes back
 * as result code 3 with SELECTICON_ICON_ID.
 */
public class SelectIconMini extends AppCompatActivity {

    /**
     * The FROM_ACTIVITY value that switches the screen into settings mode.
     */
    public static final String ITEM_SETTING_ACTIVITY = "ITEM_SETTING_ACTIVITY";
    /**
     * Result code returned in settings mode in place of RESULT_OK.
     */
    public static final int RESULT_SELECT_ICON = 3;

    private String deviceAddress;
    private String deviceName;
    private String activityName;
    /**
     * Null until an icon is stored or chosen; while it is null the next button only shows a
     * prompt.
     */
    private String iconBase64;
    private ImageView iconImage;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_icon);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Bundle extras = getIntent().getExtras();
        // With no extras all three stay null, and the preference key below becomes the text null
        // followed by ICON_TYPE_COLOR_BASE64.
        if (extras != null) {
            deviceAddress = extras.getString("MAC_ADDRESS");
            deviceName = extras.getString(BluetoothDevice.EXTRA_NAME);
            activityName = extras.getString("FROM_ACTIVITY");
        }
        iconBase64 = sharedPref.getString(deviceAddress + "ICON_TYPE_COLOR_BASE64", null);

        iconImage = (ImageView) findViewById(R.id.img_selected_icon_id);
        showIcon();
        View.OnClickListener chooseIcon = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectIconMini.this, SelectAnIcon.class);
                // The mode and the MAC are passed on to the picker.
                intent.putExtra("FROM_ACTIVITY", activityName);
                intent.putExtra("MAC_ADDRESS", deviceAddress);
                startActivityForResult(intent, SelectAnIcon.ACTIVITY_RESULT_FROM_SELECT_AN_ACTION);
            }
        };
        iconImage.setOnClickListener(chooseIcon);
        findViewById(R.id.btn_choose_icon_id).setOnClickListener(chooseIcon);

        Button nextButton = (Button) findViewById(R.id.next_button_selecticon);
        // In settings mode the button returns the icon instead of moving on, so it reads Done.
        if (ITEM_SETTING_ACTIVITY.equals(activityName)) {
            nextButton.setText(R.string.txt_done);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iconBase64 == null) {
                    Toast.makeText(SelectIconMini.this, R.string.txt_please_select_icon, Toast.LENGTH_SHORT).show();
                } else if (ITEM_SETTING_ACTIVITY.equals(activityName)) {
                    // Item settings stores the icon itself on Save.
                    setResult(RESULT_SELECT_ICON, new Intent().putExtra("SELECTICON_ICON_ID", iconBase64));
                    finish();
                } else {
                    // commit writes before the next screen starts, unlike apply.
                    sharedPref.edit().putString(deviceAddress + "ICON_TYPE_COLOR_BASE64", iconBase64).commit();
                    Intent intent = new Intent(SelectIconMini.this, getNameActivity());
                    intent.putExtra("MAC_ADDRESS", deviceAddress);
                    intent.putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
                    // This screen is not finished, so Back from the naming screen returns here.
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The naming screen that follows in registration.
     */
    protected Class<?> getNameActivity() {
        return NameKeycoMini.class;
    }

    private void showIcon() {
        iconImage.setImageBitmap(Utils.base64ToBitmap(iconBase64));
        // The prompt is visible only while no icon is set.
        findViewById(R.id.txt_select_icon_prompt_id).setVisibility(iconBase64 == null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data replaces the icon, and the new value is whatever
        // SELECTANICON_ICON_ID holds, null included.
        if (requestCode == SelectAnIcon.ACTIVITY_RESULT_FROM_SELECT_AN_ACTION && resultCode == RESULT_OK && data != null) {
            iconBase64 = data.getStringExtra("SELECTANICON_ICON_ID");
            showIcon();
        }
    }

    /**
     * Lets a view click act as the system Back.
     */
    public void actionOnBackPressed(View view) {
        onBackPressed();
    }
}
