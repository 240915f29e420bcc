/*
 * Activity that names a newly found device and registers it with the server. onCreate reads the
 * MAC address and name extras and shows the icon stored for that address. Next validates the name,
 * builds a DeviceInfoModel and POSTs the registration when online. SendRequestTask replies through
 * asyncResponsePost; on 200 that saves the device locally and PUTs its settings with the icon. On
 * a 200 reply, asyncResponsePut then writes per-device default preferences and opens the central
 * page. A 406 or any other failure, and leaving with back, disconnect the device through the bound
 * ProximityService and reset its application type to 0.
 */
package com.obvetia.android.keycofinder.ui.mini;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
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
 * this activity shows the obvetia keyco Mini pick item icon and provide the edit text to enter the name of the mini
 *
 */
public class NameKeycoMini extends BleMulticonnectProfileServiceReadyActivity<ProximityService.ProximityBinder> implements
		SendRequestTask.OnAsyncRequestComplete {
	private final static String TAG = "NameKeycoMini";
	/**
	 * Fixed coordinates used as the device's initial location in both the registration request and
	 * the local record; they are not read from any location source.
	 */
	public static final double DEFAULT_LATITUDE = 37.292198;
	public static final double DEFAULT_LONGITUDE = 127.14841;

	/**
	 * Taken from the MAC_ADDRESS extra; it prefixes every per-device preference key this screen
	 * reads or writes.
	 */
	String deviceAddress;
	String userDeviceName;
	private DBHelper dbhelper;

	private KeycoApplication KeycoApp;
	/**
	 * Set only when the launching intent has extras; the registration, response and teardown paths
	 * all use it.
	 */
	private BluetoothDevice mDevice=null;

	/**
	 * Null until onServiceBinded runs, which is why every disconnect path checks it first.
	 */
	private ProximityService.ProximityBinder mService = null;
	private SharedPreferences sharedPref;
	SharedPreferences.Editor editor;
	/**
	 * Read once in onCreate; it is shown on screen and later uploaded in the settings PUT.
	 */
	private String strBase64;
	/**
	 * Built when Next is tapped; asyncResponsePost saves it to the database on a 200 reply.
	 */
	private DeviceInfoModel deviceInfo;

	@Override
	protected void onServiceBinded(ProximityService.ProximityBinder binder)
	{
		mService=binder;
		// The device stays at application type 1 while on this screen; each disconnect path sets
		// it back to 0.
		mService.setApplicationType(mDevice, 1);
	}


	@Override
	protected void onServiceUnbinded() {

	}

	@Override
	public void onDeviceConnected(BluetoothDevice device)
	{

	}

	@Override
	public void onDeviceDisconnected (BluetoothDevice device)
	{
	}

	@Override
	protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
		return ProximityService.class;
	}

	@Override
	protected UUID getFilterUUID() {
		return ProximityManager.LINKLOSS_SERVICE_UUID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name_your_mini);
		KeycoApp= (KeycoApplication)getApplicationContext();
		dbhelper = KeycoApp.getDbhelper();
		Bundle extras= getIntent().getExtras();
		if(extras !=null){
			deviceAddress = extras.getString("MAC_ADDRESS");
			// getRemoteDevice throws IllegalArgumentException when the extra is not a valid
			// Bluetooth address.
			mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
			userDeviceName =extras.getString(BluetoothDevice.EXTRA_NAME);

		}


		ImageView imgview=(ImageView)findViewById(R.id.img_title_name_your_keyco_id);
		//Get SHaredPreference to save key value

		sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = sharedPref.edit();
        /* finding bitmap of selected product type*/
		strBase64 = sharedPref.getString(deviceAddress+"ICON_TYPE_COLOR_BASE64", null);
		imgview.setImageBitmap(Utils.base64ToBitmap(strBase64));
		Button nextbutton=(Button)findViewById(R.id.next_button_nameyourkeyco);

		final EditText deviceName=(EditText)findViewById(R.id.edt_device_name_id);
		nextbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {

				userDeviceName=deviceName.getText().toString();
				// Any non-empty text is accepted, including text made only of spaces.
				if(userDeviceName.length()>0 && userDeviceName!=null){

					deviceInfo = new DeviceInfoModel();
					deviceInfo.setDeviceMacAddress(mDevice.getAddress());
					deviceInfo.setProductType("MINI");
					deviceInfo.setDeviceName(userDeviceName);
					deviceInfo.setLongitude(DEFAULT_LONGITUDE);
					deviceInfo.setLatitude(DEFAULT_LATITUDE);
					deviceInfo.setLinkLossStatusNoti(0);

					// Without connectivity nothing is sent, and the next tap builds a fresh model.
					if(PermissionUtility.checkInternetConnection(NameKeycoMini.this)){
						registerDeviceToServer();
					}else {
						Toast.makeText(NameKeycoMini.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(NameKeycoMini.this, R.string.txt_plese_enter_device_name, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Done only hides the keyboard; registration starts only from the Next button. Returning
		// true consumes the action.
		deviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

	}
	private void registerDeviceToServer() {
		String Url = DefaultConstants.DEVICE_REGISTER_URL_POST;
		// The same derivation is used in uploadDeviceIconToServer, so both requests name the same
		// device.
		String deveui = Utils.createDeviceui(mDevice.getAddress());
		String userkey= sharedPref.getString("USER_KEY", null);

		// Only the name is URI-encoded. The coordinates appear through double-to-string
		// conversion, e.g. latitude=37.292198.
		final String strUrl=Url+"userkey="+userkey+"&"+"deveui="+deveui+"&"+"devname="+Uri.encode(userDeviceName)+"&"+"devtype="+"MINI"+"&"+"latitude="+DEFAULT_LATITUDE+"&"+"longitude="+DEFAULT_LONGITUDE;
		SendRequestTask request= new SendRequestTask(NameKeycoMini.this, getString(R.string.txt_registering_device),true);
		request.setRequestType("POST");
		Log.e(TAG,"Request URL = "+strUrl);
		request.execute(strUrl,"");
	}

	/**
	 * show title on actionbar
	 */
	private void supportActionBar(){
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setCustomView(R.layout.actionbar);
		TextView textview=(TextView)findViewById(R.id.action_bar_title);
		textview.setText(getString(R.string.txt_keyco_item_finder));
		ImageView back = (ImageView) this.findViewById(R.id.title_arrow_id);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public void asyncResponseGet(String output) {}

	@Override
	public void asyncResponsePost(String output) {

        /*{"status":"ACK","statuscode":"200"} successful*/
        /*{"status":"NACK","statuscode":"406"} Failed to Register => already ragister*/

		if(output != null){
			try {
				JSONObject jsonObject = new JSONObject(output);
				Log.e(TAG,"Status from server = "+jsonObject.toString());
				// Both getters throw JSONException when their key is absent, which leads to the
				// catch and the failure dialog. org.json's getInt also parses a numeric string, so
				// "statuscode":"200" yields 200.
				jsonObject.getString("status");
				int resultCode = jsonObject.getInt("statuscode");
				// Status codes: 200 saves the device and uploads its icon; 406 means the device is
				// already registered; anything else, or a reply without them, is treated as failure.
				if(jsonObject.length()>0)
				{
					switch (resultCode){
						case 200:
							// A MAC already in the database gets its name and location updated in
							// place instead of a second insert.
							if(dbhelper.checkIfMacExists(mDevice.getAddress())) {
								dbhelper.updateDeviceName(mDevice.getAddress(), deviceInfo.getDeviceName());
								dbhelper.updateLocation(mDevice.getAddress(), deviceInfo.getLatitude(), deviceInfo.getLongitude());
							}else {
								dbhelper.insertDeviceInfo(deviceInfo);
							}

							String timestamp;
							// A zone ID such as "Europe/Paris" selects the day-first 24-hour
							// pattern; one such as "Asia/Seoul" selects the month-name 12-hour
							// pattern. Month names follow the default locale.
							boolean inEU = TimeZone.getDefault().getID().contains("Europe");
							if (inEU) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy, HH:mm");
								Date now = new Date();
								timestamp = sdf.format(now);
							} else {
								SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, h:mm a");
								Date now = new Date();
								timestamp = sdf.format(now);
							}
							// commit writes synchronously, so the time is stored before the upload
							// request starts.
							editor.putString(deviceAddress + "LAST_SEEN_TIME", timestamp).commit();

							// register image to server
							uploadDeviceIconToServer();
							break;

						case 406:
							// The teardown order is disconnect, closeServer, then application type
							// 0, the same as in onBackPressed.
							if(mService!=null && mService.isConnected(mDevice))
							{
								mService.disconnect(mDevice);
								mService.closeServer(mDevice);
								mService.setApplicationType(mDevice, 0);
							}
							showDialogForAlreadyRegistered(mDevice.getAddress());
							break;

						default:
							if(mService!=null && mService.isConnected(mDevice))
							{
								mService.disconnect(mDevice);
								mService.closeServer(mDevice);
								mService.setApplicationType(mDevice, 0);
							}
							showDialogForUnsuccess();
							break;
					}



				}

			} catch (JSONException e) {
				e.printStackTrace();
				showDialogForUnsuccess();
			}
		}else {
			// A null reply is treated as lost connectivity, and the user stays on this screen.
			Toast.makeText(NameKeycoMini.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}

	private void uploadDeviceIconToServer() {

		String userkey= sharedPref.getString("USER_KEY", null);
		String deveui = Utils.createDeviceui(mDevice.getAddress());
		// Only the user key, device id, icon and two fixed strings are filled in; every other
		// argument is null or 0.
		KeycoFinderSettings settings=new KeycoFinderSettings(userkey,deveui,null,null,null,null,null,null, "100","1.0.0",strBase64,null,0);
		String Url = DefaultConstants.USER_UPDATE_SETTING_URL_PUT;
		SendRequestTask request= new SendRequestTask(NameKeycoMini.this, getString(R.string.txt_registering_device),false);
		request.setRequestType("PUT");
		request.setJSONObject(settings.toJSON());
		request.execute(Url,"");
	}

	private void showDialogForUnsuccess() {
		// Yes only dismisses the dialog, leaving the user here to retry. No opens the device list
		// and finishes every activity in this task.
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.key_icon_card_notification)
				.setTitle(R.string.app_name)
				.setMessage(R.string.crowd_registration_failed)
				.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						startActivity(new Intent(NameKeycoMini.this, ObvetiaDeviceList.class));
						finishAffinity();
					}
				})
				.show();
	}

	private void showDialogForAlreadyRegistered(String mac) {

		final Dialog dialog = Utils.keycoCustomDialogOk(NameKeycoMini.this, getString(R.string.crowd_device_registration_confict)+"\n\n"+mac);
		Button btn_alert_yes=(Button)dialog.findViewById(R.id.btn_alert_yes);
		btn_alert_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored icon is removed before leaving, so the conflicting device's key no
				// longer holds it.
				sharedPref.edit().remove(deviceAddress+"ICON_TYPE_COLOR_BASE64").apply();
				startActivity(new Intent(NameKeycoMini.this, ObvetiaDeviceList.class));
				finishAffinity();
				dialog.dismiss();
			}
		});
	}

	@Override
	public void asyncResponseDelete(String output) {
		/*NOT USED*/
	}

	@Override
	public void asyncResponsePut(String result) {
		// Only a 200 reply moves on; any other code leaves the user on this screen with no
		// message.
		if(result != null){
			try {
				JSONObject jsonObject = new JSONObject(result);
				Log.e(TAG,"Status from server = "+jsonObject.toString());
				jsonObject.getString("status");
				int resultCode = jsonObject.getInt("statuscode");
				if(jsonObject.length()>0)
				{
					if(resultCode == 200) {

						// Per-device defaults, each key prefixed by the address; apply writes them
						// asynchronously.
						editor.putString(deviceAddress+"DEVICE_OWNER","PRIMARY").apply();
						editor.putBoolean(deviceAddress+"CROWD_NOTI_ALERT",false).apply();
						editor.putInt(deviceAddress+"ALARM_TIME",3).apply();

						editor.putInt(deviceAddress+"DEVICE_ALARM_TIME",10).apply();
						editor.putInt(deviceAddress+"DEVICE_ALARM_SOUND",1).apply();
						editor.putBoolean(deviceAddress+"PHONE_OUT_RANGE_ALERT",false).apply();
						editor.putBoolean(deviceAddress+"PHONE_IN_RANGE_ALERT",false).apply();
						editor.putBoolean(deviceAddress+"KEYCO_ALERT",false).apply();
						editor.putBoolean(deviceAddress+"SENSITIVE_MODE",false).apply();

						Intent centralPageIntent = new Intent(NameKeycoMini.this,CentralPageActivity.class);
						centralPageIntent.putExtra(BluetoothDevice.EXTRA_NAME, userDeviceName);
						centralPageIntent.putExtra("DEVICE_FROM_NAME_ACTIVITY", deviceAddress);
						// Saved before starting the central page, alongside the extras that tell
						// it the device came from this screen.
						editor.putString("CURRENT_DEVICE_ADDRESS",deviceAddress).apply();
						centralPageIntent.putExtra("FROM_NAME_ACTIVITY", "FROM_NAME_ACTIVITY");
						startActivity(centralPageIntent);
						// finishAffinity clears the setup screens, so back from the central page
						// does not return here.
						finishAffinity();
					}
				}

			} catch (JSONException e) {
				// A malformed PUT reply is only logged; unlike the POST path, no dialog is shown.
				e.printStackTrace();

			}
		}else {
			Toast.makeText(NameKeycoMini.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
		}

	}
	@Override
	protected void onCreateView(Bundle savedInstanceState) {

	}
	/**
	 * handling events in the ActionBar
	 *
	 * @param v
	 */
	public void actionOnBackPressed(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Leaving releases the connection and resets the application type, but only when the
		// service is bound and the device is connected.
		if (mService != null && mService.isConnected(mDevice))
		{
			mService.disconnect(mDevice);
			mService.closeServer(mDevice);
			mService.setApplicationType(mDevice,0);
		}
		super.onBackPressed();
	}
}
