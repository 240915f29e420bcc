/*
 * Carries one device's stored values as private fields with getter and setter pairs. No setter
 * checks or converts its input, so a value comes out exactly as it was put in. A new instance
 * holds null strings, zero ints and 0.0 coordinates until its setters run.
 */
package com.obvetia.android.keycofinder.model;

/**
 * One device row of the local database, keyed by its MAC address.
 */
public class DeviceInfoModel
{
    private String deviceMacAddress, deviceName, productType;
    /**
     * id is kept apart from the MAC address; neither is checked for uniqueness here.
     */
    private int id, batteryIndication, countSeparationAlert, countPhoneFinderRequest, countItemRingerRequest;
    private int linkLossStatusNoti;
    /**
     * Both coordinates default to 0.0, so an unset position cannot be told apart from a real one
     * at 0,0.
     */
    private double latitude, longitude;

    public DeviceInfoModel()
    {

    }

    public String getDeviceMacAddress()
    {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress)
    {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getProductType()
    {
        return productType;
    }

    public void setProductType(String productType)
    {
        this.productType = productType;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public int getBatteryIndication()
    {
        return batteryIndication;
    }

    public void setBatteryIndication(int batteryIndication)
    {
        // No range is enforced; any int set here is returned unchanged.
        this.batteryIndication = batteryIndication;
    }

    public int getCountSeparationAlert()
    {
        return countSeparationAlert;
    }

    public void setCountSeparationAlert(int countSeparationAlert)
    {
        this.countSeparationAlert = countSeparationAlert;
    }

    public int getCountPhoneFinderRequest()
    {
        return countPhoneFinderRequest;
    }

    public void setCountPhoneFinderRequest(int countPhoneFinderRequest)
    {
        this.countPhoneFinderRequest = countPhoneFinderRequest;
    }

    /**
     * Connection status: 0 disconnected, 1 connected, 2 unknown, 3 connected to another user.
     */
    public int getCountItemRingerRequest()
    {
        return countItemRingerRequest;
    }

    public void setCountItemRingerRequest(int countItemRingerRequest)
    {
        this.countItemRingerRequest = countItemRingerRequest;
    }

    public int getLinkLossStatusNoti()
    {
        return linkLossStatusNoti;
    }

    public void setLinkLossStatusNoti(int linkLossStatusNoti)
    {
        this.linkLossStatusNoti = linkLossStatusNoti;
    }
}
