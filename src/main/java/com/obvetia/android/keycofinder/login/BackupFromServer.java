/*
 * Restores one device record from a server JSON object into the local database and into per-device
 * shared preferences. All the work happens in the constructor: parseJsonData turns the JSON into a
 * BackupDeviceModel, insertIntoDB updates a known device or inserts a new one, and
 * insertIntoSharedpreference writes the device's settings. The MAC address is derived from the
 * device EUI, and it keys both the database lookup and every preference entry as a prefix. One
 * editor, taken from the given preferences, is shared by all the write steps.
 */
package com.obvetia.android.keycofinder.login;

import android.content.SharedPreferences;
import android.util.Log;

import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.BackupDeviceModel;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupFromServer {

	DBHelper dbhelper;
	SharedPreferences sharedPref;
	/**
	 * Shared by every preference write, and each put is followed at once by apply or commit, so no
	 * step waits on a later flush.
	 */
	private SharedPreferences.Editor editor;

	private static final String TAG = "BackupStoreFromServer";

	public BackupFromServer(DBHelper mDbHelper, JSONObject serverDeviceObj,
			SharedPreferences sharedPref) {
		this.dbhelper = mDbHelper;
		this.sharedPref = sharedPref;
		this.editor = sharedPref.edit();
		// parseJsonData returns null when any required key is missing or has the wrong type; such a
		// record is skipped.
		BackupDeviceModel backupDeviceModel = parseJsonData(serverDeviceObj);
		if (backupDeviceModel == null) return;
		insertIntoDB(backupDeviceModel);
		insertIntoSharedpreference(backupDeviceModel);

	}

	/**
	 * Each getter throws on a missing key, so parsing stops at the first absent field and the
	 * catch below logs it and returns null.
	 */
	private BackupDeviceModel parseJsonData(JSONObject deviceJson) {
		try {
			String device_key = deviceJson.getString("device_key");
			String device_eui = deviceJson.getString("device_eui");
			String device_name = deviceJson.getString("device_name");
			String register_date = deviceJson.getString("register_date");
			String valid_date = deviceJson.getString("valid_date");
			String device_type = deviceJson.getString("device_type");
			Double latitude = deviceJson.getDouble("latitude");
			Double longitude = deviceJson.getDouble("longitude");
			String out_into_range = deviceJson.getString("out_into_range");
			int phone_alarm = deviceJson.getInt("phone_alarm");
			int device_alarm = deviceJson.getInt("device_alarm");
			int melody_type = deviceJson.getInt("melody_type");
			boolean notification_state = deviceJson
					.getBoolean("notification_state");
			String base64 = deviceJson.getString("base64");
			// The MAC address is not read from the JSON but converted from the EUI, and it becomes
			// the key prefix used for every stored setting.
			String mac_address = Utils.convertToMacAddressFormat(device_eui);
			String version = deviceJson.getString("version");
			String device_owner = deviceJson.getString("device_owner");
			String active_user = deviceJson.getString("active_user");
			String linkloss = deviceJson.getString("linkloss_time");
			int battery = deviceJson.getInt("battery");
			Log.e(TAG, "Server linkLossTime = " + linkloss);

			// Fall back to the register date when the server has no link loss time
			if (linkloss == null || linkloss.equals("null")) {
				linkloss = Utils.convertUTCtoLocalTime(register_date);
			} else {
				linkloss = Utils.changeDateFormat(linkloss);
			}
			// If reformatting the server time yields null, the register date is used, as in the
			// missing case.
			if(linkloss == null) linkloss = Utils.convertUTCtoLocalTime(register_date);
			Log.e(TAG, "New linkLossTime = " + linkloss);
			return new BackupDeviceModel(
					device_key, device_eui, device_name, register_date,
					valid_date, device_type, latitude, longitude,
					out_into_range, phone_alarm, device_alarm, melody_type,
					notification_state, base64, mac_address, version,
					device_owner, active_user, linkloss, battery);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return null;

	}

	private void insertIntoSharedpreference(BackupDeviceModel backupsObj) {
		// Insert into MAC address keyed shared preference
		String macAddress = backupsObj.getMacAddress();

		// Cards only get their icon stored, while other device types also get the device alarm
		// length and melody.
		if (backupsObj.getDeviceType().equals("CARD")) {
			editor.putString(macAddress + "ICON_TYPE_COLOR_BASE64",
					backupsObj.getImageBase64()).apply();
		} else {

			editor.putString(macAddress + "ICON_TYPE_COLOR_BASE64",
					backupsObj.getImageBase64()).apply();
			editor.putInt(macAddress + "DEVICE_ALARM_TIME",
					backupsObj.getDeviceAlarmLength()).apply();
			editor.putInt(macAddress + "DEVICE_ALARM_SOUND",
					backupsObj.getMelodyType()).apply();
		}
		// -1 means no battery level has been stored for this device yet.
		int batteryValue = sharedPref.getInt(macAddress + "BATTERY_LEVEL", -1);
		long deviceBatteryLevelUpdateTime = sharedPref.getLong(macAddress + "BATTERY_LEVEL_UPDATE_TIME", 0);

		if (System.currentTimeMillis() > sharedPref.getLong(macAddress + "BATTERY_LEVEL_UPDATE_TIME", 0)) {
			// The server value is written only when nothing is stored or it is lower than the
			// stored level: with 80 stored, a server 60 writes 60 and a server 90 keeps 80.
			if (batteryValue == -1 || backupsObj.getBatteryLavel() < batteryValue) {

				editor.putInt(macAddress + "BATTERY_LEVEL", backupsObj.getBatteryLavel()).commit();
			}

		}

		editor.putString(macAddress + "FIRMWARE_VERSION",
				backupsObj.getVersion()).apply();

		editor.putInt(macAddress + "ALARM_TIME",
				backupsObj.getPhoneAlarmLength()).commit();

		editor.putBoolean(macAddress + "CROWD_NOTI_ALERT",
				backupsObj.isNotificationState()).commit();
		settingOutRangeIntoRangeSensitive(backupsObj, macAddress);

		editor.putString(macAddress + "DEVICE_OWNER",
				backupsObj.getDevice_owner()).apply();

	}

	/**
	 * Turns the server's out_into_range digit string into up to ten boolean preferences, one per
	 * digit.
	 */
	private void settingOutRangeIntoRangeSensitive(BackupDeviceModel backupsObj,
			String macAddress) {

		// A non-digit character makes Integer.parseInt throw NumberFormatException, which is not
		// caught in this class.
		String outRangeintoRangeBit = backupsObj.getOutRangeintoRange();
		// Short strings are left-padded with zeros, so "101" becomes "0000000101" and only bits 8
		// and 10, in-range text and vibration, come out true; longer strings are not trimmed, and
		// only their first ten digits are read.
		while (outRangeintoRangeBit.length() < 10) {
			outRangeintoRangeBit = "0" + outRangeintoRangeBit;
		}
		// A leading placeholder puts the ten flag digits at indexes 1 to 10; any non-0 digit is true.
		String[] bits = ("-" + outRangeintoRangeBit).split("");

		// Only MINI devices get bit 1 stored, and for other types that digit is ignored.
		if (backupsObj.getDeviceType().equals("MINI")) {
			editor.putBoolean(macAddress + "KEYCO_ALERT",
					Integer.parseInt(bits[1]) != 0 ? true : false).commit();
		}
		// Bit 2 sensitive mode
		editor.putBoolean(macAddress + "SENSITIVE_MODE",
				Integer.parseInt(bits[2]) != 0 ? true : false).commit();

		// Bits 3-6: phone out of range alert, text, sound, vibration
		editor.putBoolean(macAddress + "PHONE_OUT_RANGE_ALERT",
				Integer.parseInt(bits[3]) != 0 ? true : false).commit();
		// Bit 4 OUTRANGE_TXT_CHKBOX
		editor.putBoolean(macAddress + "OUTRANGE_TXT_CHKBOX",
				Integer.parseInt(bits[4]) != 0 ? true : false).commit();
		// Bit 5 OUTRANGE_SOUND_CHKBOX
		editor.putBoolean(macAddress + "OUTRANGE_SOUND_CHKBOX",
				Integer.parseInt(bits[5]) != 0 ? true : false).commit();
		// Bit 6 OUTRANGE_VIBRATION_CHKBOX
		editor.putBoolean(macAddress + "OUTRANGE_VIBRATION_CHKBOX",
				Integer.parseInt(bits[6]) != 0 ? true : false).commit();

		// Bits 7-10: phone in range alert, text, sound, vibration
		editor.putBoolean(macAddress + "PHONE_IN_RANGE_ALERT",
				Integer.parseInt(bits[7]) != 0 ? true : false).commit();
		// Bit 8 INTORANGE_TXT_CHKBOX
		editor.putBoolean(macAddress + "INTORANGE_TXT_CHKBOX",
				Integer.parseInt(bits[8]) != 0 ? true : false).commit();
		// Bit 9 INTORANGE_SOUND_CHKBOX
		editor.putBoolean(macAddress + "INTORANGE_SOUND_CHKBOX",
				Integer.parseInt(bits[9]) != 0 ? true : false).commit();
		// Bit 10 INTORANGE_VIBRATION_CHKBOX
		editor.putBoolean(macAddress + "INTORANGE_VIBRATION_CHKBOX",
				Integer.parseInt(bits[10]) != 0 ? true : false).commit();

	}

	/**
	 * A known MAC address gets only a name refresh and a possible location update, while an
	 * unknown one is inserted as a new device with defaults filled in.
	 */
	private void insertIntoDB(BackupDeviceModel backupsObj) {

		if (dbhelper.checkIfMacExists(backupsObj.getMacAddress())) {

			/*
			 * Update the device name from server
			 */
			String macAddres = backupsObj.getMacAddress();
			dbhelper.updateDeviceName(macAddres, backupsObj.getDeviceName());
			insertLatestLinkLossLocation(backupsObj);

		} else {
			DeviceInfoModel deviceInfoModel = new DeviceInfoModel();
			String macAddres = backupsObj.getMacAddress();
			deviceInfoModel.setDeviceMacAddress(macAddres);
			deviceInfoModel.setDeviceName(backupsObj.getDeviceName());

			String productType = backupsObj.getDeviceType();
			// A missing product type is stored as CARD.
			if (productType != null) {
				deviceInfoModel.setProductType(productType);
			} else {
				deviceInfoModel.setProductType("CARD");
			}

			Double latitude = backupsObj.getLatitude();
			Double longitude = backupsObj.getLongitude();
			// set a default location if latitude and longitude are missing
			if (latitude == null || longitude == null) {
				latitude = 37.292198;
				longitude = 127.148410;
			}

			deviceInfoModel.setLatitude(latitude);
			deviceInfoModel.setLongitude(longitude);
			deviceInfoModel.setLinkLossStatusNoti(0);
			Log.e(TAG, "Location info Latitude= " + latitude + " Longitude= "
					+ longitude);
			dbhelper.insertDeviceInfo(deviceInfoModel);
			// A newly inserted device takes the server link loss time as its last-seen time
			// without the comparison made for known devices.
			editor.putString(macAddres + "LAST_SEEN_TIME",
					backupsObj.getLinkLossTime()).commit();

		}

	}

	/**
	 * Moves the stored last-seen time and the database location forward only when the server's
	 * link loss time is strictly later than the local one, so equal or older server times leave
	 * both unchanged.
	 */
	private void insertLatestLinkLossLocation(BackupDeviceModel backupsObj) {

		String macAddres = backupsObj.getMacAddress();
		// A device with no stored last-seen time is read as the string "0".
		long localdbLinkLossTime = Utils.convertDateToMilisecond(sharedPref
				.getString(macAddres + "LAST_SEEN_TIME", "0"));

		// Stays 0 when the model carries no link loss time.
		long serverLinkLossTime = 0;
		String linkloss = backupsObj.getLinkLossTime();
		if (linkloss != null) {
			serverLinkLossTime = Utils.convertDateToMilisecond(linkloss);
		}
		Log.e(TAG, "localdbLinkLossTime : " + localdbLinkLossTime
				+ " serverLinkLossTime : " + serverLinkLossTime);
		if (localdbLinkLossTime < serverLinkLossTime) {
			editor.putString(macAddres + "LAST_SEEN_TIME",
					backupsObj.getLinkLossTime()).commit();
			dbhelper.updateLocation(macAddres, backupsObj.getLatitude(),
					backupsObj.getLongitude());

		}

	}

}
