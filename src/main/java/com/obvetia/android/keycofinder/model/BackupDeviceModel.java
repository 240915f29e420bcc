/*
 * Holds one device record as a flat set of values, all supplied at once through the constructor
 * and read back through getters. There is no setter, so apart from notificationState a record's
 * values stay as constructed; a changed value means building a new instance. Dates, times and the
 * image are kept as strings, with no parsing or checking in this class.
 */
package com.obvetia.android.keycofinder.model;

public class BackupDeviceModel {

    private String deviceKey;
    private String deviceEui;
    private String deviceName;
    private String registerDate;
    private String validDate;
    private String deviceType;
    /**
     * Boxed Double, so a record can hold null coordinates; unboxing a null getter result into a
     * double throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private String outRangeintoRange;
    private int phoneAlarmLength;
    private int deviceAlarmLength;
    private int melodyType;
    /**
     * Unlike the other fields this one has package access, so code in the same package can change
     * it after construction.
     */
    boolean notificationState;
    /**
     * Image kept as encoded text; nothing in this class decodes or validates it.
     */
    private String imageBase64;
    private String macAddress;
    private String version;
    private String device_owner;
    private String active_user;
    private String linkLossTime;
    private int batteryLavel;

    /**
     * All twenty values are positional and many neighbours share a type, so swapping two String or
     * int arguments compiles without error; phoneAlarmLength comes before deviceAlarmLength here,
     * the reverse of the getter order.
     */
    public BackupDeviceModel(String deviceKey, String deviceEui, String deviceName, String registerDate, String validDate,
                             String deviceType, Double latitude, Double longitude, String outRangeintoRange,
                             int phoneAlarmLength, int deviceAlarmLength, int melodyType, boolean notificationState,
                             String imageBase64, String macAddress, String version, String device_owner,
                             String active_user, String linkLossTime, int batteryLavel) {
        this.deviceKey = deviceKey;
        this.deviceEui = deviceEui;
        this.deviceName = deviceName;
        this.registerDate = registerDate;
        this.validDate = validDate;
        this.deviceType = deviceType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.outRangeintoRange = outRangeintoRange;
        this.phoneAlarmLength = phoneAlarmLength;
        this.deviceAlarmLength = deviceAlarmLength;
        this.melodyType = melodyType;
        this.notificationState = notificationState;
        this.imageBase64 = imageBase64;
        this.macAddress = macAddress;
        this.version = version;
        this.device_owner = device_owner;
        this.active_user = active_user;
        this.linkLossTime = linkLossTime;
        this.batteryLavel = batteryLavel;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String  getDeviceEui() {
        return deviceEui;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getRegisterDate() {
        return registerDate;
    }

    public String getValidDate() {
        return validDate;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getOutRangeintoRange() {
        return outRangeintoRange;
    }

    public int getMelodyType() {
        return melodyType;
    }

    public boolean isNotificationState() {
        return notificationState;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getDeviceAlarmLength() {
        return deviceAlarmLength;
    }

    public int getPhoneAlarmLength() {
        return phoneAlarmLength;
    }

    public String getVersion() {
        return version;
    }

    public String getDevice_owner() {
        return device_owner;
    }

    public String getActive_user() {
        return active_user;
    }

    public String getLinkLossTime() {
        return linkLossTime;
    }

    public int getBatteryLavel() {
        return batteryLavel;
    }
}
