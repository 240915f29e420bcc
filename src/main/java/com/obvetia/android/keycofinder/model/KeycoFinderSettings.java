/*
 * Holds one device's settings as strings, plus a status text and numeric code, and serializes the
 * settings into a JSONObject. An instance is either built empty and filled through the setters or
 * given all thirteen values at once. toJSON writes eleven keys and leaves status and statuscode
 * out, so those two exist only in the object itself and in toString.
 */
package com.obvetia.android.keycofinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class KeycoFinderSettings
{
    /**
     * deveui is sent under the key deveui, which differs from the device_eui key used by
     * GenerateShareLinkModel for its device identifier.
     */
    private String user_key, deveui, device_alias, out_into_range;
    /**
     * Each setting is kept as a String, with no range or format check in this class; callers
     * convert values as they need.
     */
    private String phone_alarm, device_alarm, melody_type, notification_state, battery, firmwarevresion;
    /**
     * Sent unchanged under the key base64, so a long value makes both the JSON and the toString
     * output long.
     */
    private String base64;
    /**
     * status and statuscode are not written by toJSON; with the no-argument constructor they start
     * as null and 0.
     */
    private String status;
    private int statuscode;


    /**
     * Leaves every String field null and statuscode 0; since org.json drops null values, toJSON on
     * such an instance returns an empty object until setters are called.
     */
    public KeycoFinderSettings()
    {

    }

    /**
     * Arguments are positional and all but the last are Strings, so a swapped pair compiles
     * unnoticed; the order follows the field declarations.
     */
    public KeycoFinderSettings(String user_key, String deveui, String device_alias, String out_into_range,
                               String phone_alarm, String device_alarm, String melody_type,
                               String notification_state, String battery, String firmwarevresion,
                               String base64, String status, int statuscode)
    {
        this.user_key = user_key;
        this.deveui = deveui;
        this.device_alias = device_alias;
        this.out_into_range = out_into_range;
        this.phone_alarm = phone_alarm;
        this.device_alarm = device_alarm;
        this.melody_type = melody_type;
        this.notification_state = notification_state;
        this.battery = battery;
        this.firmwarevresion = firmwarevresion;
        this.base64 = base64;
        this.status = status;
        this.statuscode = statuscode;
    }

    public String getUser_key()
    {
        return user_key;
    }

    public void setUser_key(String user_key)
    {
        this.user_key = user_key;
    }

    public String getDeveui()
    {
        return deveui;
    }

    public void setDeveui(String deveui)
    {
        this.deveui = deveui;
    }

    public String getDevice_alias()
    {
        return device_alias;
    }

    public void setDevice_alias(String device_alias)
    {
        this.device_alias = device_alias;
    }

    public String getOut_into_range()
    {
        return out_into_range;
    }

    public void setOut_into_range(String out_into_range)
    {
        this.out_into_range = out_into_range;
    }

    public String getPhone_alarm()
    {
        return phone_alarm;
    }

    public void setPhone_alarm(String phone_alarm)
    {
        this.phone_alarm = phone_alarm;
    }

    public String getDevice_alarm()
    {
        return device_alarm;
    }

    public void setDevice_alarm(String device_alarm)
    {
        this.device_alarm = device_alarm;
    }

    public String getMelody_type()
    {
        return melody_type;
    }

    public void setMelody_type(String melody_type)
    {
        this.melody_type = melody_type;
    }

    public String getNotification_state()
    {
        return notification_state;
    }

    public void setNotification_state(String notification_state)
    {
        this.notification_state = notification_state;
    }

    public String getBase64()
    {
        return base64;
    }

    public void setBase64(String base64)
    {
        this.base64 = base64;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public int getStatuscode()
    {
        return statuscode;
    }

    public void setStatuscode(int statuscode)
    {
        this.statuscode = statuscode;
    }

    public String getBattery()
    {
        return battery;
    }

    public void setBattery(String battery)
    {
        this.battery = battery;
    }

    public String getFirmwarevresion()
    {
        return firmwarevresion;
    }

    public void setFirmwarevresion(String firmwarevresion)
    {
        this.firmwarevresion = firmwarevresion;
    }

    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("user_key", user_key);
            jsonObject.put("deveui", deveui);
            jsonObject.put("device_alias", device_alias);
            jsonObject.put("out_into_range", out_into_range);
            jsonObject.put("phone_alarm", phone_alarm);
            jsonObject.put("device_alarm", device_alarm);
            jsonObject.put("melody_type", melody_type);
            jsonObject.put("notification_state", notification_state);
            jsonObject.put("battery", battery);
            // The firmware field goes out under the key version, not its field name, so code
            // reading this JSON must look for version.
            jsonObject.put("version", firmwarevresion);
            jsonObject.put("base64", base64);
        }
        catch (JSONException e)
        {
            // The error is only printed; the object built so far is returned anyway.
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString()
    {
        // Includes status, statuscode and the full base64 string, so this text can be large when
        // logged.
        return "KeycoFinderSettings{" +
                "user_key='" + user_key + '\'' +
                ", deveui='" + deveui + '\'' +
                ", device_alias='" + device_alias + '\'' +
                ", out_into_range='" + out_into_range + '\'' +
                ", phone_alarm='" + phone_alarm + '\'' +
                ", device_alarm='" + device_alarm + '\'' +
                ", melody_type='" + melody_type + '\'' +
                ", notification_state='" + notification_state + '\'' +
                ", battery='" + battery + '\'' +
                ", firmwarevresion='" + firmwarevresion + '\'' +
                ", base64='" + base64 + '\'' +
                ", status='" + status + '\'' +
                ", statuscode=" + statuscode +
                '}';
    }
}
