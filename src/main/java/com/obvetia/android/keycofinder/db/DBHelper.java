/*
 * Stores tracker devices and saved Wi-Fi networks in an SQLite database whose name comes from a
 * string resource. It keeps one DeviceInfo row per device MAC address and one WifiInfo row per
 * SSID. The SQLiteOpenHelper side creates the tables through onCreate. Every query and update
 * method goes through a single static handle that only openDataBase assigns, so createDataBase and
 * then openDataBase have to run before any of them. The handle and the context are static, so all
 * instances share the connection opened last. Most readers look up one row by MAC address, close
 * the cursor, and return a fixed default when no row matches.
 */
package com.obvetia.android.keycofinder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DBHelper extends SQLiteOpenHelper  {
	/**
	 * Passes DB_VERSION to the helper, so opening a file with a lower stored version makes the
	 * helper call onUpgrade.
	 */
	public DBHelper(Context context) {
		super(context, context.getResources().getString(R.string.DB_NAME), null, DB_VERSION);
		this.context = context;
	}


	/**
	 * Table names are concatenated straight into SQL. Changing one makes onCreate build a new,
	 * empty table under the new name.
	 */
	private static String tbl_deviceinfo = "DeviceInfo";
	private static String tbl_wifisafe = "WifiInfo";

	/**
	 * Each constant is both the SQL column name and the key used with ContentValues and cursors.
	 * Changing a value renames the column only in tables created afterwards, not in tables that
	 * already exist.
	 */
	public static String DeviceMacAddress = "DeviceMacAddress";
	public static String DeviceName = "DeviceName";
	private static String productType = "productType";
	/**
	 * insertDeviceInfo never fills this INT column, and getnotificationId reads it back.
	 */
	public static String ID = "ID";
	public static String Latitude = "Latitude";
	public static String Longitude = "Longitude";
	public static String BatteryIndication = "BatteryIndication";
	/**
	 * countItemRingerRequest is written by updateConnectStatus and read by getConnectionStatus and
	 * getConnectOrDisconnectDevices. In the same way, countPhoneFinderRequest backs
	 * trackDisconnectedStatusNoti and getTrackDisconnectedDeviceStatus.
	 */
	public static String countSeparationAlert = "countSeparationAlert";
	public static String countPhoneFinderRequest = "countPhoneFinderRequest";
	public static String countItemRingerRequest = "countItemRingerRequest";
	public static String linkLossNotiStatus = "linkLossNotiStatus";


	private static final String TAG = "DBHelper";
	/**
	 * This field is static, so it holds the context of the DBHelper built most recently, and
	 * copyDataBase, checkDataBase and openDataBase all read it.
	 */
	private static Context context;

	// Opened database handle
	private static SQLiteDatabase db;

	/**
	 * Raising this number makes the next open of an older file call onUpgrade. That only creates
	 * missing tables, so a column added to KEYCO_TABLE_CREATE does not reach a table that already
	 * exists.
	 */
	private static final int DB_VERSION = 7;

	public static String WifiSSID = "WifiSSID";
	public static String MacAddress = "MacAddress";


	/**
	 * DeviceMacAddress is the primary key, so a second insert for the same address fails instead
	 * of adding a row. The INT and DOUBLE types give the columns integer and real affinity in
	 * SQLite.
	 */
	private static final String KEYCO_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + tbl_deviceinfo + " ("
					+ DeviceMacAddress + " TEXT primary key not null, "
					+ ID  + " INT,"
					+ Latitude + " DOUBLE,"
					+ Longitude + " DOUBLE,"
					+ BatteryIndication + " INT,"
					+ countSeparationAlert + " INT,"
					+ countPhoneFinderRequest + " INT,"
					+ countItemRingerRequest + " INT,"
					+ linkLossNotiStatus + " INT,"
					+ productType + " TEXT,"
					+ DeviceName + " TEXT);";


	/**
	 * The SSID is the key, so each network is stored once. MacAddress has no uniqueness rule, so
	 * one address may sit on several SSIDs.
	 */
	private static final String KEYCO_WIFI_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + tbl_wifisafe + " ("
					+ WifiSSID + " TEXT primary key not null, "
					+ MacAddress + " TEXT);";

	/**
	 * Both statements use IF NOT EXISTS, so running this on a database that already has the tables
	 * leaves them and their rows untouched, and onUpgrade relies on that.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(KEYCO_TABLE_CREATE);
		db.execSQL(KEYCO_WIFI_TABLE_CREATE);
	}

	/**
	 * This only reruns onCreate, so existing tables keep their rows and columns and only missing
	 * tables get created; the helper then records newVersion. Example: a version 6 file without
	 * WifiInfo gains that table, while DeviceInfo stays as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		onCreate(db);
	}









	/**
	 * Both branches end with getWritableDatabase, which makes the helper create the file and run
	 * onCreate or onUpgrade as needed. The handle it returns is not kept; the queries use the
	 * separate one that openDataBase opens later.
	 */
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			this.getReadableDatabase();
			this.getWritableDatabase();
		} else {
			this.getWritableDatabase();
		}
	}

	/**
	 * Copies the asset named DB_NAME byte for byte to DB_PATH joined with DB_NAME, overwriting any
	 * file already there. The two strings are joined without adding a separator, so DB_PATH has to
	 * end with one.
	 */
	private void copyDataBase() throws IOException {

		InputStream myInput = context.getAssets().open(context.getString(R.string.DB_NAME));

		// Path to the just created empty db
		String outFileName = context.getString(R.string.DB_PATH) + context.getString(R.string.DB_NAME);

		OutputStream myOutput = new FileOutputStream(outFileName);

		// Copies in 1024-byte blocks until read reports no more bytes. A 2500-byte asset, for
		// example, is written as 1024, 1024 and 452 bytes.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * This opens the helper's file, getDatabasePath(DB_NAME), directly, apart from the handle the helper
	 * itself manages. createDataBase should already have created the file, or this open fails.
	 */
	public void openDataBase() throws SQLException {
		String myPath = context.getDatabasePath(context.getString(R.string.DB_NAME)).getPath();
		// Assigns the static handle that every query and update method here reads. It replaces the
		// reference a previous call stored.
		db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		Log.e(TAG, "DB Table created ");
	}

	/**
	 * The check is only whether the database file of DB_NAME exists. It does not check whether
	 * that file holds the expected tables.
	 */
	private boolean checkDataBase() {
		try {
			String myPath = context.getDatabasePath(context.getString(R.string.DB_NAME)).getPath();
			File dbfile = new File(myPath);
			return dbfile.exists();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return false;
	}


	/*Insert into Table*/
	public int insertDeviceInfo(DeviceInfoModel beaconModel) {

		// Builds one row from the model. ID is not set, so the new row's ID column is NULL.
		// Returns SQLiteDatabase.insert's row id cast to int, or -1 when the insert fails, for
		// example because the MAC address is already stored.
		ContentValues insertValues = new ContentValues();

		insertValues.put(DeviceMacAddress, beaconModel.getDeviceMacAddress());
		insertValues.put(DeviceName, beaconModel.getDeviceName());
		insertValues.put(productType, beaconModel.getProductType());
		insertValues.put(Latitude, beaconModel.getLatitude());
		insertValues.put(Longitude, beaconModel.getLongitude());


		insertValues.put(BatteryIndication, beaconModel.getBatteryIndication());
		insertValues.put(countSeparationAlert, beaconModel.getCountSeparationAlert());
		insertValues.put(countPhoneFinderRequest, beaconModel.getCountPhoneFinderRequest());
		insertValues.put(countItemRingerRequest, beaconModel.getCountItemRingerRequest());

		insertValues.put(linkLossNotiStatus, beaconModel.getLinkLossStatusNoti());

		// Insert it into the database
		return (int) db.insert(tbl_deviceinfo, null, insertValues);
	}

	/*count the devices whose connection status is not 1*/
	public int getConnectOrDisconnectDevices() {
		// Counts rows whose countItemRingerRequest, the value updateConnectStatus writes, is not
		// 1. The INT column's affinity turns the text '1' into the number 1 for the comparison.
		// Rows holding NULL are not counted, because NULL != '1' is not true. Example: stored
		// values 1, 0 and 2 give a count of 2.
		String query = "countItemRingerRequest!='1'";
		Cursor c = db.query(tbl_deviceinfo, null, query, null, null, null, null);
		int count = 0;
		if(c !=null && c.getCount() > 0) {
			count = c.getCount();
			if( c != null)
				c.close();
			return  count;
		}

		if (c != null)
			c.close();
		return 0;
	}

	/*check if mac address exists*/
	public boolean checkIfMacExists(String macAddress) {
		// True when a row holds exactly this MAC text. The default comparison is case sensitive,
		// so the same address in other letter case counts as absent.
		String query = "DeviceMacAddress=?";
		Cursor c = db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			if(c != null) c.close();
			return true;
		}
		else{
			if(c != null) c.close();
			return false;
		}
	}

	/**
	 * Reports only whether DeviceInfo has any row, by fetching all rows and checking the cursor
	 * count.
	 */
	public boolean checkIfDeviceCount(){
		Cursor c = db.query(tbl_deviceinfo, null, null, null, null, null, null);
		if(c !=null && c.getCount() > 0){
			if(c != null) c.close();
			return true;
		}
		else{
			if(c != null) c.close();
			return false;
		}
	}


	/*Get number of devices in the Databse*/
	public static int getDeviceCountFromDB() {
		// This method is static, so it can be called without an instance, but it still needs a
		// handle that openDataBase assigned on some instance. The count is found by loading every
		// row.
		Cursor c = db.query(tbl_deviceinfo, null, null, null, null, null, null);
        int numberOfRows = c.getCount();
        if (c != null && !c.isClosed()) {
            c.close();
        }
        Log.i(TAG, "numberOfRows: " + numberOfRows);
        return numberOfRows;
	}

	/*Get device list in the Databse*/
	public LinkedHashMap<String, DeviceInfoModel> getDeviceListFromDB() {

		// The map is keyed by MAC address and iterates in the order the query returned the rows;
		// there is no ORDER BY. Because the MAC is the primary key, no entry overwrites another.
		LinkedHashMap<String, DeviceInfoModel> devicelist = new LinkedHashMap<>();
		Cursor cursor 	= 	db.query(tbl_deviceinfo, null, null, null, null, null, null);

		if(cursor !=null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {

				DeviceInfoModel beaconData = new DeviceInfoModel();

				beaconData.setDeviceMacAddress(cursor.getString(cursor.getColumnIndex(DeviceMacAddress)));
				beaconData.setDeviceName(cursor.getString(cursor.getColumnIndex(DeviceName)));
				beaconData.setId(cursor.getInt(cursor.getColumnIndex(ID)));
				beaconData.setLatitude(cursor.getDouble(cursor.getColumnIndex(Latitude)));
				beaconData.setLongitude(cursor.getDouble(cursor.getColumnIndex(Longitude)));

				beaconData.setBatteryIndication(cursor.getInt(cursor.getColumnIndex(BatteryIndication)));
				beaconData.setCountSeparationAlert(cursor.getInt(cursor.getColumnIndex(countSeparationAlert)));
				beaconData.setCountPhoneFinderRequest(cursor.getInt(cursor.getColumnIndex(countPhoneFinderRequest)));
				beaconData.setCountItemRingerRequest(cursor.getInt(cursor.getColumnIndex(countItemRingerRequest)));
				beaconData.setProductType(cursor.getString(cursor.getColumnIndex(productType)));

				beaconData.setLinkLossStatusNoti(cursor.getInt(cursor.getColumnIndex(linkLossNotiStatus)));

				devicelist.put(beaconData.getDeviceMacAddress(), beaconData);
				cursor.moveToNext();
			}

		}
		if( cursor != null)
			cursor.close();

		return devicelist;
	}

	/*update the location in the database*/
	public void updateLocation(String macAddress, double lat, double lng) {

		// Overwrites both coordinates of the matching row. An unknown MAC changes nothing and logs
		// nothing.
		ContentValues updateValues = new ContentValues();
		updateValues.put(Latitude, lat);
		updateValues.put(Longitude, lng);

		int updatedRows = db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});
		if (updatedRows > 0)
			Log.e(TAG, "DB updateLocation"+lat+" "+lng+" device"+macAddress);
	}

	/*remove the device from the database*/
	public int removeDevice(String macaddress) {

		Log.e(TAG, "removeDevice"+macaddress);
		// Returns the number of rows deleted, which is 1 for a stored MAC and 0 otherwise, since
		// the MAC is the primary key.
		int deletedRows = db.delete(tbl_deviceinfo, DeviceMacAddress+" = ?", new String[]{String.valueOf(macaddress)});

		if (deletedRows > 0) {
			Log.i(TAG, "Deleted Device Mac ID: " + macaddress);
		}

		return deletedRows;
	}

	/*get the device settings by using macaddress from the database*/
	public DeviceInfoModel getdeviceSettings(String macAddress) {

		// Stays null when no row has this MAC, so callers get null rather than an empty model.
		DeviceInfoModel beaconData = null;

		String query = "DeviceMacAddress=?";
		Cursor cursor 	= 	db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);

		if(cursor !=null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			// The MAC is the primary key, so at most one row matches. The loop reads that first
			// row once and never advances the cursor.
			for (int i = 0; i < cursor.getCount(); i++) {

				beaconData = new DeviceInfoModel();
				beaconData.setDeviceMacAddress(cursor.getString(cursor.getColumnIndex(DeviceMacAddress)));
				beaconData.setDeviceName(cursor.getString(cursor.getColumnIndex(DeviceName)));
				beaconData.setId(cursor.getInt(cursor.getColumnIndex(ID)));
				beaconData.setLatitude(cursor.getDouble(cursor.getColumnIndex(Latitude)));
				beaconData.setLongitude(cursor.getDouble(cursor.getColumnIndex(Longitude)));

				beaconData.setBatteryIndication(cursor.getInt(cursor.getColumnIndex(BatteryIndication)));
				beaconData.setCountSeparationAlert(cursor.getInt(cursor.getColumnIndex(countSeparationAlert)));
				beaconData.setCountPhoneFinderRequest(cursor.getInt(cursor.getColumnIndex(countPhoneFinderRequest)));
				beaconData.setProductType(cursor.getString(cursor.getColumnIndex(productType)));
				beaconData.setCountItemRingerRequest(cursor.getInt(cursor.getColumnIndex(countItemRingerRequest)));

				beaconData.setLinkLossStatusNoti(cursor.getInt(cursor.getColumnIndex(linkLossNotiStatus)));

			}
		}
		if( cursor != null)
			cursor.close();
		return beaconData;
	}

	/*Update the device info with the int values*/
	public void updateDeviceInfoInt(String macAddress, String setting, int value){

		// setting is used as the column name, so it must name a DeviceInfo column. The count of
		// changed rows is discarded, so an unknown MAC goes unnoticed.
		ContentValues updateValues = new ContentValues();
		updateValues.put(setting, value);

		db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});
	}

	/*Update the device info with the String values*/
	public void updateDeviceInfoString(String macAddress, String setting, String value){

		// Same as updateDeviceInfoInt, but it stores text. Under column affinity, a value such as
		// "5" written to an INT column is stored as the number 5.
		ContentValues updateValues = new ContentValues();
		updateValues.put(setting, value);

		db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});
	}

	/*Update the device name*/
	public int updateDeviceName(String macAddress, String newDeviceName){

		// Unlike the other updaters, this returns the number of affected rows, which is 0 when the
		// MAC is not stored.
		ContentValues updateValues = new ContentValues();
		updateValues.put(DeviceName, newDeviceName);

		return db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});

	}

	/*Update the link loss notification status in the database*/
	public void updateLinkLossStatusNoti(String macAddress, int status){

		// Writes linkLossNotiStatus, which getLinkLossNotiStatus reads back.
		ContentValues updateValues = new ContentValues();
		updateValues.put(linkLossNotiStatus, status);

		db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});
	}


	/*update on the deisconnected status countPhoneFinderRequest*/
	public void trackDisconnectedStatusNoti(String macAddress, int status){

		ContentValues updateValues = new ContentValues();
		// Stores the status in countPhoneFinderRequest, the same column
		// getTrackDisconnectedDeviceStatus returns.
		updateValues.put(countPhoneFinderRequest, status);

		db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});
	}

	/*update the connected status in database*/
	public void updateConnectStatus(String macAddress, int status){

		ContentValues updateValues = new ContentValues();
		// Stores the status in countItemRingerRequest, which getConnectionStatus returns and
		// getConnectOrDisconnectDevices compares against 1.
		updateValues.put(countItemRingerRequest, status);

		db.update(tbl_deviceinfo, updateValues, DeviceMacAddress+" = ?", new String[]{String.valueOf(macAddress)});
	}

	/*get the device name from the macaddress from Database*/
	public String getDeviceNameByMacAddress(String macAddress) {

		String query = "DeviceMacAddress=?";
		// This local shadows the static DeviceName constant. The query and the column lookup use
		// the literal "DeviceName", which matches that constant's value. Null is returned when the
		// MAC is not stored.
		String DeviceName = null;
		Cursor c = db.query(tbl_deviceinfo, new String[]{"DeviceName"}, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex("DeviceName");
			DeviceName = c.getString(iColName);
			if( c != null)
				c.close();
			return DeviceName;
		}

		if( c != null)
			c.close();
		return null;
	}

	/*get the product type from the macaddress from Database*/
	public String getProductTypeByMacAddress(String macAddress) {

		String query = "DeviceMacAddress=?";
		// The local shadows the private column constant of the same text. Null is returned when
		// the MAC is not stored.
		String productType = null;
		Cursor c = db.query(tbl_deviceinfo, new String[]{"productType"}, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex("productType");
			productType = c.getString(iColName);
			if( c != null)
				c.close();
			return productType;
		}

		if( c != null)
			c.close();
		return null;
	}

	/*get the Userkey from the macaddress from Database*/
	public String getUserkeyByMacAddress(String macAddress) {

		String query = "DeviceMacAddress=?";
		String Userkey = null;
		Cursor c = db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			// KEYCO_TABLE_CREATE defines no Userkey column, so on a table it built the index is -1
			// and the method returns null even for a stored MAC.
			int iColName = c.getColumnIndex("Userkey");
			if (iColName != -1)
				Userkey = c.getString(iColName);
			if( c != null)
				c.close();
			return Userkey;
		}

		if( c != null)
			c.close();
		return null;
	}

	/*get the separation alert count from database*/
	public int getCountSeparationAlert(String macAddress) {

		String query = "DeviceMacAddress=?";
		// Returns 0 both when the MAC is not stored and when the stored count is 0, so the two
		// cases look the same.
		int separationAlertCount = 0;
		Cursor c = db.query(tbl_deviceinfo,new String[]{countSeparationAlert}, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(countSeparationAlert);
			separationAlertCount = c.getInt(iColName);
			if( c != null)
				c.close();
			return separationAlertCount;
		}

		if( c != null)
			c.close();
		return 0;
	}

	/*get the disconnected alert status for the checkbox status*/
	public int getTrackDisconnectedDeviceStatus(String macAddress) {

		String query = "DeviceMacAddress=?";
		int countTrackDisconnectedDeviceStatus = 0;
		// Reads countPhoneFinderRequest, written by trackDisconnectedStatusNoti. An unknown MAC
		// yields 0.
		Cursor c = db.query(tbl_deviceinfo,new String[]{countPhoneFinderRequest}, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(countPhoneFinderRequest);
			countTrackDisconnectedDeviceStatus = c.getInt(iColName);
			if( c != null)
				c.close();
			return countTrackDisconnectedDeviceStatus;
		}

		if( c != null)
			c.close();
		return 0;
	}

	/*get the connection status from the database*/
	public int getConnectionStatus(String macAddress) {

		String query = "DeviceMacAddress=?";
		int connectionStatus = 0;
		// Reads countItemRingerRequest, written by updateConnectStatus. An unknown MAC yields 0.
		Cursor c = db.query(tbl_deviceinfo,new String[]{countItemRingerRequest}, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(countItemRingerRequest);
			connectionStatus = c.getInt(iColName);
			if( c != null)
				c.close();
			return connectionStatus;
		}

		if( c != null)
			c.close();
		return 0;
	}

	/*get the Link Loss Alert status in Device Settings from the database*/
	public int getLinkLossNotiStatus(String macAddress) {

		String query = "DeviceMacAddress=?";
		int statusLinkLossNoti = 0;
		// Reads linkLossNotiStatus. An unknown MAC yields 0, the same as a stored 0.
		Cursor c = db.query(tbl_deviceinfo,new String[]{linkLossNotiStatus}, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(linkLossNotiStatus);
			statusLinkLossNoti = c.getInt(iColName);
			if( c != null)
				c.close();
			return statusLinkLossNoti;
		}

		if( c != null)
			c.close();
		return 0;
	}

	/*Get the column value param columnName from the database for getting checkbox status*/
	public boolean getColumnValue(String macAddress, String columnName){

		String query = "DeviceMacAddress=?";
		boolean isChecked = false;
		Cursor c = db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(columnName);
			// Only a stored 1 counts as checked: 0, 2 or a missing row all give false. columnName
			// must name a DeviceInfo column.
			isChecked = (c.getInt(iColName) == 1) ? true: false;
		}

		if( c != null)
			c.close();

		return isChecked;
	}

	/*get the BatteryNotificationDate column value from the database*/
	public String getDateTimeValue(String macAddress){

		String query = "DeviceMacAddress=?";
		String lastAlertReceivedTime = "";

		Cursor c = db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			// BatteryNotificationDate is not among the columns KEYCO_TABLE_CREATE defines. On such
			// a table the index is -1 and the initial empty string is returned, which is also the
			// result for an unknown MAC.
			int iColName = c.getColumnIndex("BatteryNotificationDate");
			if (iColName != -1)
				lastAlertReceivedTime = c.getString(iColName);
		}

		if( c != null)
			c.close();
		return lastAlertReceivedTime;
	}

	/*get the value of the column named in columnName from DB else return an empty string*/
	public String getRing(String macAddress, String columnName){
		String query = "DeviceMacAddress=?";
		// The empty string is returned only when no row matches. Otherwise the named column's text
		// is returned, so columnName must name a DeviceInfo column.
		String ring = "";

		Cursor c = db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(columnName);
			ring = c.getString(iColName);
		}

		if( c != null)
			c.close();
		return ring;
	}

	/*get the notification id (ID) of the device from the Database*/
	public int getnotificationId(String macAddress) {

		String query = "DeviceMacAddress=?";
		// Defaults to 1 when no row matches. For a stored device, the ID column is returned, which
		// insertDeviceInfo does not fill; only updateDeviceInfoInt with ID writes to it.
		int notificationId = 1;
		Cursor c = db.query(tbl_deviceinfo, null, query, new String[]{String.valueOf(macAddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			int iColName = c.getColumnIndex(ID);
			notificationId = c.getInt(iColName);
		}

		if( c != null)
			c.close();

		return notificationId;
	}



	/*return true(available) if ssid is available in DB else retun false()*/
	public boolean ssidAvailable(String ssid) {
		Log.e(TAG, "ssidAvailable= "+ssid);
		// Exact, case-sensitive match on the SSID key of WifiInfo.
		String query = "WifiSSID=?";
		Cursor c = db.query(tbl_wifisafe, null, query, new String[]{String.valueOf(ssid)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			if( c != null)
				c.close();
			return true;
		}

		if( c != null)
			c.close();

		return false;
	}

	/*return true(available) if macaddress is available in DB else retun false()*/
	public boolean macAvailable(String macaddress) {
		// MacAddress is not unique in WifiInfo, so this is true when any saved SSID carries the
		// address.
		String query = "MacAddress=?";
		Cursor c = db.query(tbl_wifisafe, null, query, new String[]{String.valueOf(macaddress)}, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
			if( c != null)
				c.close();
			return true;
		}

		if( c != null)
			c.close();

		return false;
	}

	/*add a wifi SSID with its mac address to the Database*/
	public void addWifiSSID(String SSID, String mac) {

        Log.e(TAG,"addwifi "+ SSID + " " + mac);
		// The SSID is the primary key, so adding a stored SSID again makes insert return -1, which
		// is ignored. The old row and its MAC stay as they were.
		ContentValues addWifissid = new ContentValues();
		addWifissid.put(MacAddress, mac);
		addWifissid.put(WifiSSID, SSID);

		db.insert(tbl_wifisafe, null, addWifissid);
	}

	/*get all saved wifi SSIDs from the Database*/
	public ArrayList<String> getWifiSSID() {

		// Returns only the SSIDs, in query order, or an empty list when none are saved.
		ArrayList<String> wifissid = new ArrayList<>();
		Cursor c = db.query(tbl_wifisafe, null, null, null, null, null, null);
		if(c !=null && c.getCount() > 0){
			c.moveToFirst();
            Log.e(TAG,"Numver of SSID "+c.getCount());
            for (int i = 0; i < c.getCount(); i++) {
                int iColName = c.getColumnIndex(WifiSSID);
                wifissid.add(c.getString(iColName));
                c.moveToNext();
            }
		}

		if( c != null)
			c.close();

		return wifissid;
	}

	/*delete the ssid from the DB*/
	public void removeSSID(String SSID) {
		// Deletes at most one row, since the SSID is the key, and the MAC stored with it goes too.
		db.delete(tbl_wifisafe, "WifiSSID=?", new String[]{String.valueOf(SSID)});
	}


}
